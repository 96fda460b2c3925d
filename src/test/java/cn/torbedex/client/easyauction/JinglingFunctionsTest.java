/*
 * Exercises the auction client's browser functions and listeners against a TestServer used as
 * proxy. Each test gets an app assembled field by field on the current Display, with its database
 * in a temporary folder. Functions are called directly from the test thread, which is also the UI
 * thread. Asynchronous results arrive through SWT events, so waitFor pumps the event loop until a
 * condition holds. Most results are an Object array whose first element is JSON text with messages
 * and errors, read through first, messages and error.
 */
package cn.torbedex.client.easyauction;

import static cn.torbedex.TestServer.page;
import static cn.torbedex.TestServer.url;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.torbedex.TestServer;
import cn.torbedex.shop.auction.AuctionUtils;
import cn.torbedex.shop.auction.DataManager;
import cn.torbedex.shop.auction.UpdateManager;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TrayItem;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs the pages reach through the Jingling* functions, on a real Display, Shell and Browser.
 */
public class JinglingFunctionsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by all tests, and its pages, posts and fetches are never cleared, so each test uses
	 * its own item ids.
	 */
	private static TestServer server;

	private EasyAuctionApp app;

	private Browser browser;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new TestServer();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void startApp() throws Exception {
		// Pages load from src/main/app, so tests must run with the project root as the working
		// directory.
		app = new EasyAuctionApp(new File("src/main/app").getAbsolutePath());
		// SWT allows one Display per thread, so a Display left by an earlier test is reused.
		app.display = Display.getCurrent() == null ? new Display() : Display.getCurrent();
		app.shell = new Shell(app.display);
		app.browser = browser = new Browser(app.shell, SWT.NONE);
		app.statusLabel = new Label(app.shell, SWT.NONE);
		app.tray = app.display.getSystemTray();
		app.trayItem = new TrayItem(app.tray, SWT.NONE);
		app.macAddress = EasyAuctionApp.getMacAddress();
		app.updateLog = new PrintWriter(new File(tmp.getRoot(), "client.log"));
		// Data goes to the temporary folder, so each test starts with no auctions and no saved
		// settings.
		app.dataManager = new DataManager(tmp.getRoot().getPath(), app.updateLog);
		app.updateManager = new UpdateManager(app.httpUtils, app.dataManager);
		app.updateManager.setCallback(new AuctionChangeCallback(app));
		app.updateManager.init();
		app.running = true;
	}

	@After
	public void closeApp() throws Exception {
		// Waits until the update manager allows exit before anything is torn down.
		waitFor(app.updateManager::canExit);
		// The exit test has already disposed the display.
		if (!app.display.isDisposed()) {
			// A delay of -1 cancels the pending run of the sync timer.
			app.display.timerExec(-1, app.syncAuctionTask);
			app.trayItem.dispose();
			app.shell.dispose();
		}
		// Releases the database; the closing test checks that its data.lck file is gone.
		app.dataManager.destory();
	}

	@Test
	public void networkCheckConnectsThroughTheGivenProxyAndSavesIt() throws Exception {
		// The check reports through Jingling.checkInternetCallback, which this page turns into the
		// document title.
		loadCallbackPage();
		String port = String.valueOf(server.port());
		BrowserFunction check = new ConnectionCheckFunction(app, browser, "JinglingCheckInternet");
		// The arguments are proxy type, host, port and two empty strings. The call returns null at
		// once, and the outcome comes through the callback.
		assertNull(check.function(new Object[] { "http", "127.0.0.1", port, "", "" }));
		waitFor(() -> "cb:true".equals(browser.evaluate("return document.title")));
		assertTrue(app.connected);
		// The server's token ends in CRLF, so this equality shows the client strips it.
		assertEquals("token-1", app.token);
		assertTrue(app.connectTime >= 0);
		assertTrue(server.posts.contains("client=" + app.macAddress));
		assertEquals("网络已连接上.", app.statusLabel.getText());
		// The update manager now uses the client built for this proxy.
		assertEquals(app.httpUtils, app.updateManager.getHttpClient());
		assertEquals("127.0.0.1", app.dataManager.getConfigValue("proxyServer"));
		assertEquals(port, app.dataManager.getConfigValue("proxyPort"));

		// without arguments the saved proxy is used
		app.connected = false;
		// Clearing the client shows that the no-argument call builds a new one instead of reusing
		// it.
		app.httpUtils = null;
		check.function(new Object[0]);
		waitFor(() -> app.connected);
	}

	@Test
	public void networkCheckFailsOnAClosedPortAndSavesNothing() throws Exception {
		loadCallbackPage();
		new ConnectionCheckFunction(app, browser, "JinglingCheckInternet")
				.function(new Object[] { "http", "127.0.0.1", String.valueOf(TestServer.closedPort()), "", "" });
		waitFor(() -> "cb:false".equals(browser.evaluate("return document.title")));
		assertFalse(app.connected);
		assertEquals("网络连接错误,部分功能将无法使用.", app.statusLabel.getText());
		assertNull(app.dataManager.getConfigValue("proxyServer"));
	}

	@Test
	public void proxySettingsHaveDefaultsThenTheSavedValues() throws Exception {
		BrowserFunction load = new GetProxyFunction(app, browser, "JinglingLoadProxy");
		// Before anything is saved, the defaults are http, no host and port 8080.
		assertArrayEquals(new Object[] { "http", "", "8080", "", "" }, (Object[]) load.function(new Object[0]));
		connect();
		assertArrayEquals(new Object[] { "http", "127.0.0.1", String.valueOf(server.port()), "", "" },
				(Object[]) load.function(new Object[0]));
	}

	@Test
	public void licenceStoresTheMacAddressAsUidWhileConnected() throws Exception {
		BrowserFunction license = new AuthorizeFunction(app, browser, "JinglingCheckLicense");
		// Without a connection, an error is returned instead of a uid.
		assertEquals("无法连接到网络", error(license.function(new Object[0])));
		connect();
		ProgressHandler progress = new ProgressHandler(app, new ProgressBar(app.shell, SWT.NONE));
		// Completing a page load while unlicensed sends the browser to license.html.
		progress.completed(new ProgressEvent(browser));
		waitFor(() -> browser.getUrl().endsWith("/auction/license.html"));
		assertFalse(app.licensed);

		String mac = EasyAuctionApp.getMacAddress();
		assertTrue(mac, mac.matches("[0-9A-F]{12}"));
		// The licence call answers with the MAC address as uid and saves it.
		assertEquals(mac, messages(license.function(new Object[0])).getString("uid"));
		assertEquals(mac, app.dataManager.getConfigValue("uid"));
		browser.setUrl(app.appDir + "/auction/index.html");
		waitFor(() -> browser.getUrl().endsWith("/auction/index.html"));
		// Once a uid is saved, completing the index page load marks the app licensed with that uid
		// as its authorizeId.
		progress.completed(new ProgressEvent(browser));
		assertTrue(app.licensed);
		assertEquals(mac, app.authorizeId);
	}

	@Test
	public void offlineLicencePassesTheServersReplyThrough() throws Exception {
		connect();
		app.authorizeId = "AID";
		BrowserFunction validate = new ValidateAuthFunction(app, browser, "JinglingValidateOffline");
		BrowserFunction fetch = new FetchAuthFunction(app, browser, "JinglingFetchOffline");
		// The server's REFUSAL text comes back unchanged as the first result element.
		assertEquals(TestServer.REFUSAL, ((Object[]) validate.function(new Object[] { "a@b.cn", "138", "SN1" }))[0]);
		// The form body carries the three arguments and then the authorizeId.
		assertTrue(server.posts.contains("doAction=validate&email=a@b.cn&mobile=138&sn=SN1&authorizeId=AID"));
		assertEquals(TestServer.REFUSAL, ((Object[]) fetch.function(new Object[0]))[0]);
		assertTrue(server.posts.contains("doAction=fetch&authorizeId=AID"));

		// With the proxy moved to a closed port, both calls return an error message instead of
		// throwing.
		app.httpUtils.setProxyPort(TestServer.closedPort());
		assertTrue(error(validate.function(new Object[] { "a@b.cn", "138", "SN1" })).length() > 0);
		assertTrue(error(fetch.function(new Object[0])).length() > 0);
	}

	@Test
	public void addsListsSortedByTimeLeftAndDeletesAuctions() throws Exception {
		long now = System.currentTimeMillis();
		// End times 3, 1 and 2 hours ahead give the list order 1002, 1003, 1001 checked below.
		server.pages.put("item_detail-1001.jhtml", page("相机", "120.00", 3, now + 3 * 3600000));
		server.pages.put("item_detail-1002.jhtml", page("镜头", "80.00", 1, now + 3600000));
		server.pages.put("item_detail-1003.jhtml", page("三脚架", "30.00", 0, now + 2 * 3600000));
		// Item 1004 is served under a different URL shape, which the add call rejects as an
		// invalid link.
		server.pages.put("item-1004.html", page("闪光灯", "50.00", 0, now + 3600000));
		BrowserFunction add = new AddAuctionFunction(app, browser, "JinglingAddProduct");
		assertEquals("网络未连接，不能添加.", error(add.function(new Object[] { url("1001") })));
		connect();
		for (String id : new String[] { "1001", "1002", "1003" }) {
			assertNull(error(add.function(new Object[] { url(id) })));
		}
		assertEquals("该拍卖宝贝已经存在", error(add.function(new Object[] { url("1001") })));
		assertEquals("无效地址:", error(add.function(new Object[] { "" })));
		assertEquals("无效的宝贝链接", error(add.function(new Object[] { "http://www.example.com/item-1004.html" })));
		// A page without the expected name markup is refused.
		server.pages.put("item_detail-1005.jhtml", "<html><body>此宝贝已下架</body></html>");
		assertEquals("无效的宝贝名称信息", error(add.function(new Object[] { url("1005") })));

		JSONArray datas = list();
		assertEquals(List.of("1002", "1003", "1001"), ids(datas));
		// Index 2 is the item that ends last.
		JSONObject camera = datas.getJSONObject(2);
		assertEquals("相机", camera.getString("name"));
		assertEquals(120.0, camera.getDouble("price"), 0);
		assertEquals(3, camera.getInt("bids"));
		assertEquals(0, camera.getInt("status"));
		assertTrue(camera.getString("bidEnd").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		BrowserFunction delete = new DeleteAuctionFunction(app, browser, "JinglingDeleteProduct");
		assertNull(error(delete.function(new Object[] { "1003" })));
		assertEquals("无效的参数", error(delete.function(new Object[] { "" })));
		assertEquals(List.of("1002", "1001"), ids(list()));
	}

	@Test
	public void aChangedAuctionShowsATrayNoticeWhenMessage1IsOn() throws Exception {
		long end = System.currentTimeMillis() + 3600000;
		server.pages.put("item_detail-3001.jhtml", page("相机", "120.00", 3, end));
		connect();
		new AddAuctionFunction(app, browser, "JinglingAddProduct").function(new Object[] { url("3001") });
		server.pages.put("item_detail-3001.jhtml", page("相机", "130.00", 4, end));
		// Listing after the page changed leads to a background refresh of the stored auction.
		list();
		// With message1 off, the refresh stores 130 but shows no tray notice.
		waitFor(() -> app.trayItem.getToolTip() == null && app.updateManager.canExit());
		assertEquals(130f, app.dataManager.loadAuctionById("3001").getPrice(), 0);

		// Turning message1 on makes the next price change, 140.00 here, appear as a tray notice
		// that names the item.
		new SetConfigFunction(app, browser, "JinglingSetConfig").function(new Object[] { "message1", "1" });
		server.pages.put("item_detail-3001.jhtml", page("相机", "140.00", 5, end));
		list();
		waitFor(() -> app.trayItem.getToolTip() != null);
		assertEquals("拍卖有更新:拍卖宝贝:相机,最新价格：140.00", app.trayItem.getToolTip().getMessage());
	}

	@Test
	public void settingsAndPageValuesAreReadBack() throws Exception {
		BrowserFunction setConfig = new SetConfigFunction(app, browser, "JinglingSetConfig");
		BrowserFunction getConfig = new GetConfigFunction(app, browser, "JinglingGetConfig");
		assertEquals(true, first(setConfig.function(new Object[] { "message1", "1" })));
		assertEquals("1", first(getConfig.function(new Object[] { "message1" })));
		// Config values are stored under the key plus the suffix _config_.
		assertEquals("1", app.dataManager.getConfigValue("message1_config_"));
		// An empty key or an empty value is refused with false.
		assertEquals(false, first(setConfig.function(new Object[] { "", "1" })));
		assertEquals(false, first(setConfig.function(new Object[] { "message1", "" })));
		assertNull(first(getConfig.function(new Object[] { "message2" })));

		BrowserFunction setParam = new SetParamFunction(app, browser, "JinglingSetParam");
		BrowserFunction getParam = new GetParamFunction(app, browser, "JinglingGetParam");
		// Params are kept outside the stored config. They read back as set, blank values are
		// refused, an unknown name gives an empty string rather than null, and nothing reaches the
		// database.
		assertEquals(true, first(setParam.function(new Object[] { "proxyReturn", "index.html" })));
		assertEquals("index.html", first(getParam.function(new Object[] { "proxyReturn" })));
		assertEquals(false, first(setParam.function(new Object[] { "", "x" })));
		assertEquals(false, first(setParam.function(new Object[] { "proxyReturn", " " })));
		assertEquals("", first(getParam.function(new Object[] { "other" })));
		assertNull(app.dataManager.getConfigValue("proxyReturn_config_"));
	}

	@Test
	public void aboutShowsTheAppsFields() throws Exception {
		connect();
		app.authorizeId = "AID";
		JSONObject about = messages(new AboutFunction(app, browser, "JinglingAbout").function(new Object[0]));
		// The version is fixed text; the other fields mirror app values set by connect and by this
		// test.
		assertEquals("1.0", about.getString("version"));
		assertEquals(EasyAuctionApp.APP_SITE, about.getString("site"));
		assertTrue(about.getBoolean("connected"));
		assertEquals(app.connectTime, about.getLong("connectTime"));
		assertEquals("AID", about.getString("authorizeId"));
		assertEquals("token-1", about.getString("token"));
	}

	@Test
	public void exitDisposesTheDisplay() {
		new CloseWindowFunction(app, browser, "JinglingExit").function(new Object[0]);
		// closeApp then skips disposing the widgets.
		assertTrue(app.display.isDisposed());
	}

	@Test
	public void closingSyncsShutsTheDatabaseDownAndDisposesTheFunctions() throws Exception {
		connect();
		app.authorizeId = "AID-close";
		BrowserFunction[] f = functions();
		// The listener takes the fourteen functions by position, in the order that functions
		// builds them.
		app.shell.addShellListener(new MainShellListener(app, f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8],
				f[9], f[10], f[11], f[12], f[13]));
		// Closing the shell syncs first, and with no auctions stored the posted ids are none.
		app.shell.close();
		assertTrue(app.shell.isDisposed());
		assertTrue(server.posts.contains("authorizeId=AID-close&ids=none"));
		for (BrowserFunction function : f) {
			assertTrue(function.isDisposed());
		}
		assertFalse(app.running);
		// The lock file's absence shows the database was shut down.
		assertFalse(new File(tmp.getRoot(), "data.lck").exists());
	}

	@Test
	public void minimizingHidesToTheTrayAndTheTrayShowsTheWindow() throws Exception {
		BrowserFunction[] f = functions();
		MainShellListener listener = new MainShellListener(app, f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8],
				f[9], f[10], f[11], f[12], f[13]);
		app.shell.open();
		app.shell.setMinimized(true);
		// Called directly instead of waiting for SWT to deliver the event.
		listener.shellIconified(null);
		assertTrue(app.minimized);
		assertFalse(app.shell.isVisible());
		waitFor(() -> app.trayItem.getToolTip() != null);
		assertEquals("双击这里可以激活", app.trayItem.getToolTip().getMessage());

		new TrayRestoreListener(app).handleEvent(null);
		assertTrue(app.shell.isVisible());
		new TrayHideListener(app).handleEvent(null);
		assertFalse(app.shell.isVisible());
		new TraySelectListener(app).handleEvent(null);
		assertTrue(app.shell.isVisible());
		app.shell.setVisible(false);
		app.shell.setMaximized(false);
		// Showing the window also restores and maximizes it, even though it was just un-maximized.
		new ShowWindowListener(app).handleEvent(null);
		assertTrue(app.shell.isVisible());
		assertFalse(app.shell.getMinimized());
		assertTrue(app.shell.getMaximized());
	}

	@Test
	public void syncPostsTheIdsOnlyWhenConnectedAndChanged() throws Exception {
		app.authorizeId = "AID-sync";
		SyncAuctionTask sync = new SyncAuctionTask(app);
		// Not connected yet, so nothing is posted.
		sync.run();
		assertFalse(server.posts.contains("authorizeId=AID-sync&ids=none"));
		connect();
		sync.run();
		// Connected with no auctions, the ids part is none.
		assertTrue(server.posts.contains("authorizeId=AID-sync&ids=none"));
		app.dataManager.insertAuction(AuctionUtils.parseAuctionInfo(url("4001"),
				page("相机", "120.00", 3, System.currentTimeMillis() + 3600000)));
		sync.run();
		// Each id is followed by a comma.
		assertTrue(server.posts.contains("authorizeId=AID-sync&ids=4001,"));
		sync.run();
		// A run with nothing changed since the previous one posts an empty ids list.
		assertEquals("authorizeId=AID-sync&ids=", server.posts.get(server.posts.size() - 1));
		// Cancels any timer run of the task so it cannot fire after the test.
		app.display.timerExec(-1, sync);
	}

	private void connect() {
		// Runs the check task on this thread, so the connection is set up by the time run returns.
		new NetworkCheckTask(new ConnectionCheckFunction(app, browser, "JinglingCheckInternet"),
				new Object[] { "http", "127.0.0.1", String.valueOf(server.port()), "", "" }).run();
		assertTrue(app.connected);
	}

	private void loadCallbackPage() throws Exception {
		// The stub page supplies the callback that the network check invokes.
		browser.setText("<script>var Jingling = { checkInternetCallback: function (ok) { document.title = 'cb:' + ok; } };</script>");
		// Loading text is asynchronous, and the script is ready once Jingling is defined.
		waitFor(() -> "object".equals(browser.evaluate("return typeof Jingling")));
	}

	private BrowserFunction[] functions() {
		return new BrowserFunction[] { new ConnectionCheckFunction(app, browser, "JinglingCheckInternet"),
				new SetConfigFunction(app, browser, "JinglingSetConfig"), new GetConfigFunction(app, browser, "JinglingGetConfig"),
				new SetParamFunction(app, browser, "JinglingSetParam"), new GetParamFunction(app, browser, "JinglingGetParam"),
				new GetProxyFunction(app, browser, "JinglingLoadProxy"), new AuthorizeFunction(app, browser, "JinglingCheckLicense"),
				new AboutFunction(app, browser, "JinglingAbout"), new CloseWindowFunction(app, browser, "JinglingExit"),
				new AddAuctionFunction(app, browser, "JinglingAddProduct"),
				new ListAuctionsFunction(app, browser, "JinglingListProductData"),
				new DeleteAuctionFunction(app, browser, "JinglingDeleteProduct"),
				new ValidateAuthFunction(app, browser, "JinglingValidateOffline"),
				new FetchAuthFunction(app, browser, "JinglingFetchOffline") };
	}

	private JSONArray list() {
		// Asserts that the listing returned no errors, then returns its datas array.
		JSONObject result = JSONObject.fromObject(first(new ListAuctionsFunction(app, browser, "JinglingListProductData")
				.function(new Object[0])));
		assertTrue(result.getJSONObject("errors").isEmpty());
		return result.getJSONObject("messages").getJSONArray("datas");
	}

	private static List<String> ids(JSONArray datas) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < datas.size(); i++) {
			ids.add(datas.getJSONObject(i).getString("id"));
		}
		return ids;
	}

	private static Object first(Object result) {
		return ((Object[]) result)[0];
	}

	private static JSONObject messages(Object result) {
		return JSONObject.fromObject(first(result)).getJSONObject("messages");
	}

	private static String error(Object result) {
		// The error a function reports under doAction, or null when there is none.
		return JSONObject.fromObject(first(result)).getJSONObject("errors").optString("doAction", null);
	}

	private void waitFor(BooleanSupplier done) throws InterruptedException {
		// Fails after 20 seconds of waiting.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Pumping SWT events lets browser loads and UI-thread work run. The loop sleeps only
			// when no event was pending or the display is gone.
			if (app.display.isDisposed() || !app.display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
	}
}
