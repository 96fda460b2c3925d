/*
 * Exercises DataManager on a store under a per-test temporary folder. It covers insert, load by
 * id, update, listing with ordering and an id filter, the list of active ids, deletion, and config
 * values that must survive closing and reopening. The auctions come from parsed TestServer pages,
 * so their fields match what AuctionUtilsTest asserts.
 */
package cn.torbedex.shop.auction;

import static cn.torbedex.TestServer.page;
import static cn.torbedex.TestServer.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import common.db.QueryParam;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void storesLoadsUpdatesListsAndDeletesAuctions() throws Exception {
		DataManager data = new DataManager(tmp.getRoot().getPath(), null);
		// The end is cut to whole seconds and set an hour ahead, so the exact millisecond
		// comparison after reloading holds even if storage keeps only seconds.
		long end = System.currentTimeMillis() / 1000 * 1000 + 3600000;
		Auction auction = AuctionUtils.parseAuctionInfo(url("1001"), page("相机", "120.00", 3, end));
		data.insertAuction(auction);
		Auction ended = AuctionUtils.parseAuctionInfo(url("1002"), page("镜头", "80.00", 1, end));
		// Marked -2 so that, with 1001 later at -1, getAuctionIds has nothing to list.
		ended.setStatus(-2);
		data.insertAuction(ended);

		Auction loaded = data.loadAuctionById("1001");
		assertEquals("相机", loaded.getName());
		assertEquals(url("1001"), loaded.getUrl());
		assertEquals("数码相机", loaded.getCategoryName());
		assertEquals("seller01", loaded.getShopId());
		assertEquals("掌柜小王", loaded.getOwnName());
		assertEquals(120f, loaded.getPrice(), 0);
		assertEquals(10f, loaded.getPrice2(), 0);
		assertEquals(3, loaded.getBids());
		assertEquals(2, loaded.getQty());
		assertEquals(end, loaded.getBidEnd().getTime());
		assertEquals(auction.getAhead(), loaded.getAhead());
		// An unknown id gives null, not an exception.
		assertNull(data.loadAuctionById("9999"));

		loaded.setPrice(130f);
		// update must write priceChange as well as price.
		loaded.setPriceChange(120f);
		loaded.setStatus(-1);
		data.updateAuction(loaded);
		assertEquals(130f, data.loadAuctionById("1001").getPrice(), 0);
		assertEquals(120f, data.loadAuctionById("1001").getPriceChange(), 0);

		QueryParam query = new QueryParam();
		query.addOrder("id", QueryParam.OrderType.DESC);
		assertEquals(List.of("1002", "1001"), ids(data.listAuction(query)));
		QueryParam.QueryFilter filter = new QueryParam.QueryFilter();
		filter.name = "id";
		filter.type = QueryParam.FilterType.IN;
		// An IN filter with a single value matches only that id.
		filter.value = "1002";
		query = new QueryParam();
		query.getFilters().add(filter);
		assertEquals(List.of("1002"), ids(data.listAuction(query)));
		// No row has status 0 here, so the list is empty; after 1001 goes back to 0 it is listed
		// with a trailing comma.
		assertEquals("", data.getAuctionIds());
		loaded.setStatus(0);
		data.updateAuction(loaded);
		assertEquals("1001,", data.getAuctionIds());

		data.deleteAuction("1001");
		assertNull(data.loadAuctionById("1001"));
		assertEquals(List.of("1002"), ids(data.listAuction(new QueryParam())));
		data.destory();
	}

	@Test
	public void keepsConfigValuesAcrossARestart() throws Exception {
		DataManager data = new DataManager(tmp.getRoot().getPath(), null);
		assertNull(data.getConfigValue("uid"));
		// The two-argument form returns the given default for a key that is absent.
		assertEquals("http", data.getConfigValue("proxyServerType", "http"));
		data.setConfig("uid", "A");
		// A second set replaces the value, and the replacement is what survives the restart.
		data.setConfig("uid", "B");
		data.setConfig("message1_config_", "1");
		assertEquals("B", data.getConfigValue("uid"));
		data.destory();

		// Reopening on the same folder shows the values were persisted, not only held in memory.
		data = new DataManager(tmp.getRoot().getPath(), null);
		assertEquals("B", data.getConfigValue("uid"));
		assertEquals("1", data.getConfigValue("message1_config_"));
		data.destory();
	}

	/**
	 * listAuction returns a raw List, so each element is cast to Auction.
	 */
	private static List<String> ids(List auctions) {
		List<String> ids = new ArrayList<String>();
		for (Object auction : auctions) {
			ids.add(((Auction) auction).getId());
		}
		return ids;
	}
}
