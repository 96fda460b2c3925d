/*
 * Checks the static helpers of AuctionUtils against item pages built by TestServer.page. The tests
 * cover field extraction, which addresses count as item addresses, the message thrown for each
 * missing block, the fallbacks when a field cannot be read, and the output of main run in a
 * separate JVM. Most tests start from the same template page and break one fragment with
 * String.replace, so each expectation depends on that fragment being in the template.
 */
package cn.torbedex.shop.auction;

import static cn.torbedex.TestServer.page;
import static cn.torbedex.TestServer.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AuctionUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Built through Timestamp.valueOf, so it is wall-clock time in the JVM's default zone; the
	 * main test expects that same wall-clock time printed back.
	 */
	private static final long END = Timestamp.valueOf("2026-12-20 10:00:00").getTime();

	@Test
	public void parsesEveryFieldOfAnItemPage() {
		// Only the name, price text, bid count and end come from the arguments; the category,
		// shop, increments, begin time, quantity and leading bid asserted below come from the
		// template.
		Auction auction = AuctionUtils.parseAuctionInfo(url("1001"), page("佳能 相机", "120.00", 3, END));
		assertEquals("1001", auction.getId());
		assertEquals(url("1001"), auction.getUrl());
		assertEquals("佳能 相机", auction.getName());
		assertEquals("50003773", auction.getCategoryId());
		assertEquals("数码相机", auction.getCategoryName());
		assertEquals("seller01", auction.getShopId());
		assertEquals("掌柜小王", auction.getOwnName());
		assertEquals(120f, auction.getPrice(), 0);
		// A fresh parse copies the price and bid count into their change fields.
		assertEquals(120f, auction.getPriceChange(), 0);
		assertEquals(5f, auction.getPrice1(), 0);
		assertEquals(10f, auction.getPrice2(), 0);
		assertEquals(Timestamp.valueOf("2026-01-01 10:00:00"), auction.getBidBegin());
		assertEquals(END, auction.getBidEnd().getTime());
		assertEquals(3, auction.getBids());
		assertEquals(3, auction.getBidsChange());
		assertEquals(2, auction.getQty());
		assertEquals(0, auction.getStatus());
		// The leading bid comes back as one comma-separated record (bidder id, name, amount, time)
		// ending in an underscore.
		assertEquals("b1,买家甲,120.00,2026-12-12 09:00:00_", auction.getAhead());
		// An extra link after the amount must not stop the leading bid from being read; only the
		// start of the record is checked, so what happens to the link text is left open.
		String linked = page("相机", "120.00", 3, END).replace("120.00</td>", "120.00 <a href=\"http://m.taobao.com/\">手机出价</a></td>");
		assertTrue(AuctionUtils.parseAuctionInfo(url("1002"), linked).getAhead().startsWith("b1,买家甲,120.00"));
	}

	@Test
	public void acceptsTheThreeAddressFormsOnly() {
		assertEquals("1001", AuctionUtils.getProductId(url("1001")));
		// An extra x_id parameter is put in front of the item id with a hyphen: 77 and 1001 give
		// 77-1001.
		assertEquals("77-1001", AuctionUtils.getProductId("http://item.taobao.com/auction/item_detail.jhtml?item_id=1001&x_id=77"));
		assertEquals("1001", AuctionUtils.getProductId("http://item.taobao.com/auction/item_detail-1001.htm"));
		assertTrue(AuctionUtils.isProductUrl("http://item.taobao.com/auction/item_detail-1001.htm?a=1"));
		// The same path on another host is refused, so the host is part of the check.
		assertFalse(AuctionUtils.isProductUrl("http://www.example.com/auction/item_detail-1001.jhtml"));
		assertFalse(AuctionUtils.isProductUrl(url("1-2-3")));
		// An id of 51 digits is refused, so the id length is bounded.
		assertFalse(AuctionUtils.isProductUrl(url("123456789012345678901234567890123456789012345678901")));
		assertFalse(AuctionUtils.isProductUrl(""));
	}

	@Test
	public void refusesAPageWithoutNameCategoryOrShop() {
		// Apart from the one fragment each case removes, the page is valid, so each failure comes
		// from that fragment or, in the first case, from the foreign host.
		String page = page("相机", "120.00", 3, END);
		assertParseFails("无效的宝贝链接", "http://www.example.com/1001.html", page);
		assertParseFails("无效的宝贝名称信息", url("1"), page.replace("detail-hd", "detail"));
		// Replacing the name together with its surrounding newlines counts as a missing name, the
		// same as renaming the detail-hd marker.
		assertParseFails("无效的宝贝名称信息", url("1"), page.replace("\n相机\n", " "));
		assertParseFails("无效的宝贝类别信息", url("1"), page.replace("宝贝详情", ""));
		assertParseFails("无效的宝贝掌柜信息", url("1"), page.replace("掌柜档案", ""));
	}

	@Test
	public void readsStatusAndFallsBackToDefaults() {
		String page = page("相机", "120.00", 3, END);
		// Changing the bid link's text gives -2; pointing the link away from the bid script gives
		// -1.
		assertEquals(-2, AuctionUtils.getStatus(page.replace("出价</a>", "此宝贝已下架</a>")));
		assertEquals(-1, AuctionUtils.getStatus(page.replace("javascript:doBid()", "#")));
		// A price that is not a number yields 0 rather than an exception.
		assertEquals(0f, AuctionUtils.getProductPrice(page.replace("120.00</strong>", "面议</strong>")), 0);
		// The bid count is also found under the alternative label.
		assertEquals(7, AuctionUtils.getBids(page.replace("出价次数：<em>3", "出价记录<em>7")));
		// A quantity with no digits falls back to 0.
		assertEquals(0, AuctionUtils.getQty(page.replace("2件", "两件")));
	}

	@Test
	public void mainPrintsTheFieldsOfTheSavedPage() throws Exception {
		File dir = tmp.newFolder();
		// main runs with this folder as its working directory, and a subfolder literally named c:
		// makes the relative path c:/bid_html.txt resolve inside it.
		new File(dir, "c:").mkdir();
		Files.write(new File(dir, "c:/bid_html.txt").toPath(), page("相机", "120.00", 3, END).getBytes(StandardCharsets.UTF_8));
		// The child JVM uses the current java.home and class path; UTF-8 is forced for files and
		// stdout so the Chinese output compares equal.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8",
				"-Dsun.stdout.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), AuctionUtils.class.getName())
				.directory(dir).redirectErrorStream(true).start();
		// Stderr is merged in and read to the end before waitFor, so a full pipe cannot block the
		// child.
		String out = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
		// The captured output is the assertion message, so a failure shows what main printed.
		assertEquals(out, 0, process.waitFor());
		assertTrue(out, out.contains("update product name. =相机\n"));
		assertTrue(out, out.contains("category name. =50003773,数码相机\n"));
		assertTrue(out, out.contains("shops =seller01,掌柜小王\n"));
		// The price and both increments print on separate lines after one label.
		assertTrue(out, out.contains("update product price. =120.0\n5.0\n10.0\n"));
		assertTrue(out, out.contains("update product bids. =3\nupdate product qty. =2\n"));
		assertTrue(out, out.contains("update dates =2026-01-01 10:00:00.0,2026-12-20 10:00:00.0\n"));
		assertTrue(out, out.contains("status=0"));
	}

	/**
	 * Passes only if parsing throws with exactly this message; the AssertionError from fail is an
	 * Error, not an Exception, so it escapes the catch instead of being compared.
	 */
	private static void assertParseFails(String message, String url, String page) {
		try {
			AuctionUtils.parseAuctionInfo(url, page);
			fail("parsed " + url);
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}
}
