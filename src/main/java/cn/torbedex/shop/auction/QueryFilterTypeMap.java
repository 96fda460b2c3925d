/*
 * Declares an empty package-private final class with no members.
 */
package cn.torbedex.shop.auction;

final class QueryFilterTypeMap {
}
