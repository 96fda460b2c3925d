/*
 * Holds one auction listing as AuctionUtils.parseAuctionInfo fills it from a product page: its
 * identity, category, shop, prices, bid counts, timing and recent bid records. The status, dates
 * and counters it inherits come from DataEntity. UpdateManager reads the time left and the status
 * to decide whether to refresh it.
 */
package cn.torbedex.shop.auction;

import java.sql.Timestamp;

public class Auction extends DataEntity {

	/**
	 * Product id taken from the listing URL by AuctionUtils.getProductId; the stored url is
	 * rebuilt from it.
	 */
	private String id;

	// bid name
	private String name;

	// bid url
	private String url;

	// product cat id
	private String categoryId;

	// product cat name
	private String categoryName;

	private String shopId;

	private String ownName;
	private int qty;

	/**
	 * Price from the page's detail-price block; 0 means that block was absent or did not hold a
	 * number.
	 */
	private float price = 0;

	/**
	 * First and second numbers of the bid-price block, in that order.
	 */
	private float price1 = 0;
	private float price2 = 0;
	/**
	 * parseAuctionInfo sets priceChange to price and bidsChange to bids when the auction is first
	 * read.
	 */
	private float priceChange = 0;
	private int bids = 0;
	private int bidsChange;

	private Timestamp bidBegin;

	private Timestamp bidEnd;

	private boolean change;

	/**
	 * Milliseconds from now until bidEnd, negative once the end has passed; UpdateManager skips
	 * auctions with more than seven days left.
	 */
	public long getTimeLeft() {
		return this.bidEnd.getTime() - System.currentTimeMillis();
	}

	/**
	 * Bid rows in the form buyerId,buyerName,price,time, each record followed by an underscore, as
	 * built by AuctionUtils.getAhead.
	 */
	private String ahead;

	public String getAhead() {
		return ahead;
	}

	public void setAhead(String ahead) {
		this.ahead = ahead;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getBidsChange() {
		return bidsChange;
	}

	public void setBidsChange(int bidsChange) {
		this.bidsChange = bidsChange;
	}

	public float getPriceChange() {
		return priceChange;
	}

	public void setPriceChange(float priceChange) {
		this.priceChange = priceChange;
	}

	public Timestamp getBidBegin() {
		return bidBegin;
	}

	public void setBidBegin(Timestamp bidBegin) {
		this.bidBegin = bidBegin;
	}

	public Timestamp getBidEnd() {
		return bidEnd;
	}

	public void setBidEnd(Timestamp bidEnd) {
		this.bidEnd = bidEnd;
	}

	public int getBids() {
		return bids;
	}

	public void setBids(int bids) {
		this.bids = bids;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public boolean isChange() {
		return change;
	}

	public void setChange(boolean change) {
		this.change = change;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOwnName() {
		return ownName;
	}

	public void setOwnName(String ownName) {
		this.ownName = ownName;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public float getPrice1() {
		return price1;
	}

	public void setPrice1(float price1) {
		this.price1 = price1;
	}

	public float getPrice2() {
		return price2;
	}

	public void setPrice2(float price2) {
		this.price2 = price2;
	}

	public int getQty() {
		return qty;
	}

	public void setQty(int qty) {
		this.qty = qty;
	}

	public String getShopId() {
		return shopId;
	}

	public void setShopId(String shopId) {
		this.shopId = shopId;
	}
}
