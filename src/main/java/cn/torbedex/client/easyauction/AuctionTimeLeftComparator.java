/*
 * The raw Comparator casts both arguments to Auction, so a list holding anything else fails with
 * ClassCastException.
 */
package cn.torbedex.client.easyauction;

import cn.torbedex.shop.auction.Auction;

import java.util.Comparator;

// Orders auctions by ascending time left.
final class AuctionTimeLeftComparator implements Comparator
{
  public final int compare(Object first, Object second) {
    Auction o1 = (Auction)first;
    Auction o2 = (Auction)second;
    // Long.compare avoids the overflow that subtracting two longs and casting to int could cause.
    return Long.compare(o1.getTimeLeft(), o2.getTimeLeft());
  }
}
