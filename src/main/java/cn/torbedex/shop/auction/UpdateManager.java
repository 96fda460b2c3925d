/*
 * Refreshes auctions by id. A stored auction is handed to an AuctionUpdater, while an unknown id
 * is fetched, parsed, inserted and reported to the optional ICallback. updatingIds holds the ids
 * already given an updater, so a second request for the same id starts none. canExit is true only
 * while that set is empty.
 */
package cn.torbedex.shop.auction;

import common.web.HttpUtils;

import java.util.HashSet;
import java.util.Set;

public class UpdateManager {
	private ICallback callback;

	HttpUtils httpClient;
	
	DataManager dataManager;
	
	boolean running  = false;
	
	Set updatingIds = new HashSet();
	
	public ICallback getCallback() {
		return callback;
	}

	public void setCallback(ICallback callback) {
		this.callback = callback;
	}

	
	public boolean canExit() {
		 
		
		if (this.updatingIds.size() ==0) {
			return true;
		}
		  
		return false;
	}
	
	public UpdateManager (HttpUtils httpClient, DataManager dataManager) {
		this.httpClient = httpClient;
		this.dataManager = dataManager;
	}
	 

	public HttpUtils getHttpClient() {
		return httpClient;
	}

	public void setHttpClient(HttpUtils httpClient) {
		this.httpClient = httpClient;
	}


	public void init() {
		 running = true;
	}
	
	public void destory() {
		 this.running = false;
	}
	
	// 按拍卖品编码更新拍卖品的信息
	
	public void updateAuction(String id) {
		
		try {
			
			Auction auction = dataManager.loadAuctionById(id);
			
			if (auction == null)
			{
				String url = AuctionUtils.getProductUrl(id);
				auction = AuctionUtils.parseAuctionInfo(url, this.httpClient.getUrlContent(url));
				// Only a page lacking the bid link (status -1 or -2) is flagged as changed before
				// insertion.
				if (auction.getStatus()!=0)
				{
					auction.setChange(true);
				}
				this.dataManager.insertAuction(auction);
				
				onChange(auction);
			}
			else
			{
				updateAuction(auction);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		 
	}
	
	public void updateAuction(Auction auction) {
		
				// Auctions ending more than seven days away (604,800,000 ms) or marked -2 are
				// skipped without an updater.
				if (auction.getTimeLeft()>7*24*60*60*1000)
		{
			System.out.println("auction is out of date."+"Id="+auction.getId());
			return ;
		}
		 
			if (auction.getStatus() == -2)
			{
				System.out.println("auction is out of date."+"Status="+auction.getStatus());
				return ;
			}
		
	 
		// An id already in updatingIds gets no new AuctionUpdater.
		if (!updatingIds.contains(auction.getId()))
		{
			this.updatingIds.add(auction.getId());
			AuctionUpdater ua = new AuctionUpdater(this,auction);
			
		ua.start();
			 
		}
	
	}

	public void onChange(Auction auction) {
		if (callback!=null)
		{
			callback.onChange(auction);
		}
	}
}
