/*
 * Drives UpdateManager through a local TestServer that serves pages from its pages map, counts
 * fetches and can hold a response on a latch. The test checks that a refresh in flight blocks exit
 * and absorbs a repeat request for the same auction. It then checks that the stored row gets the
 * new price and bids, with the old values kept in the change fields. Last, it checks that an
 * auction past its end is stored as ended.
 */
package cn.torbedex.shop.auction;

import static cn.torbedex.TestServer.page;
import static cn.torbedex.TestServer.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.torbedex.TestServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final TestServer server;

	public UpdateManagerTest() throws Exception {
		// JUnit makes one instance per test method, so each test gets its own server, which stop
		// shuts down afterwards.
		server = new TestServer();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void refreshRecordsTheAuctionUntilItsPageIsAnswered() throws Exception {
		DataManager data = new DataManager(tmp.getRoot().getPath(), null);
		long end = System.currentTimeMillis() + 3600000;
		Auction auction = AuctionUtils.parseAuctionInfo(url("2001"), page("相机", "100.00", 1, end));
		data.insertAuction(auction);
		// The served page raises the price from 100 to 110 and the bids from 1 to 2.
		server.pages.put("item_detail-2001.jhtml", page("相机", "110.00", 2, end));
		List<Auction> changes = new CopyOnWriteArrayList<Auction>();
		UpdateManager manager = new UpdateManager(server.client(), data);
		manager.setCallback(changes::add);
		manager.init();

		// Holding the response keeps the first refresh in flight while the second request arrives.
		server.hold = new CountDownLatch(1);
		manager.updateAuction(auction);
		assertFalse(manager.canExit());
		waitFor(() -> server.fetches.get() == 1);
		// A repeat update during the held fetch does not fetch again; the count is still 1 after
		// 300 ms.
		manager.updateAuction(auction);
		Thread.sleep(300);
		assertEquals(1, server.fetches.get());
		assertFalse(manager.canExit());

		server.hold.countDown();
		waitFor(() -> changes.size() == 1);
		assertTrue(manager.canExit());
		Auction row = data.loadAuctionById("2001");
		assertEquals(110f, row.getPrice(), 0);
		// The change fields keep the values from before the refresh: 100 and 1.
		assertEquals(100f, row.getPriceChange(), 0);
		assertEquals(2, row.getBids());
		assertEquals(1, row.getBidsChange());
		assertEquals(1, row.getUpdates());
		assertTrue(row.isChange());

		// The end is a minute in the past, so after the refresh the stored status is -2.
		Auction ended = AuctionUtils.parseAuctionInfo(url("2002"), page("镜头", "80.00", 1, System.currentTimeMillis() - 60000));
		data.insertAuction(ended);
		server.pages.put("item_detail-2002.jhtml", page("镜头", "80.00", 1, System.currentTimeMillis() - 60000));
		manager.updateAuction(ended);
		waitFor(() -> changes.size() == 2);
		assertEquals(-2, data.loadAuctionById("2002").getStatus());
		data.destory();
	}

	/**
	 * Polls every 10 ms for up to 1000 rounds, about ten seconds, then asserts, so a timeout fails
	 * instead of hanging.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}
}
