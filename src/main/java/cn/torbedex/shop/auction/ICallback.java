/*
 * Receives each Auction that UpdateManager reports through onChange.
 */
package cn.torbedex.shop.auction;

public interface ICallback {
	
	public void onChange(Auction auction);
}
