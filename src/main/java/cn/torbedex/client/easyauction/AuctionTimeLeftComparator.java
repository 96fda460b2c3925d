package cn.torbedex.client.easyauction;

import cn.torbedex.shop.auction.Auction;

import java.util.Comparator;

// Orders auctions by ascending time left.
final class AuctionTimeLeftComparator implements Comparator
{
  AuctionTimeLeftComparator(ListAuctionsFunction paramListAuctionsFunction) {}
  
  public final int compare(Object paramObject1, Object paramObject2) {
    Auction o1 = (Auction)paramObject1;
    Auction o2 = (Auction)paramObject2;
    return Long.compare(o1.getTimeLeft(), o2.getTimeLeft());
  }
}
