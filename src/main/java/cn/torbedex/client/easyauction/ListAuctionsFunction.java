package cn.torbedex.client.easyauction;

import cn.torbedex.shop.auction.Auction;

import common.db.QueryParam;
import common.web.Response;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.sf.json.JSONArray;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;

/**
 * Loads all stored auctions, refreshes each through updateManager and returns them to the page as
 * a JSON array under datas.
 */
final class ListAuctionsFunction extends BrowserFunction {
	private EasyAuctionApp app;

	public ListAuctionsFunction(EasyAuctionApp app,
			Browser browser, String name) {
		super(browser, name);
		this.app = app;
	}

	public final Object function(Object[] parameters) {
		Response result = new Response(200);
		try {
			QueryParam query = new QueryParam();
			// Collections.sort below is stable, so auctions with equal time left keep this
			// newest-update-first order from the query.
			query.addOrder("updateDate", QueryParam.OrderType.DESC);
			List auctions = this.app.dataManager.listAuction(query);
			// The sort happens in place, so listAuction must return a modifiable list.
			Collections.sort(auctions, new AuctionTimeLeftComparator());
			JSONArray data = new JSONArray();

			for (Iterator iter = auctions.iterator(); iter.hasNext();) {
				Auction auction = (Auction) iter.next();
				// Each auction is refreshed before toJSON so the page sees current state. If any
				// update throws, no datas are returned, only the error.
				this.app.updateManager.updateAuction(auction);
				data.add(auction.toJSON());
			}

			result.addMessage("datas", data);
		} catch (Exception e) {
			EasyAuctionApp.log(this.app, "读取数据错误:" + e.getMessage());
			result.addError("doAction", e.getMessage());
		}
		return new Object[] { result.toJSON() };
	}
}
