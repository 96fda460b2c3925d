/*
 * A loopback HTTP server that test clients use as their proxy, so requests for remote absolute
 * URLs arrive here and are routed by the end of their path. Posts to the ping, online and validate
 * pages are recorded in posts and get canned replies. Every other path is treated as an item page:
 * it is looked up in pages by its last segment and counted in fetches. While hold is set, such a
 * page is also delayed until the latch opens. Tests fill pages, read posts and fetches, and call
 * stop when done.
 */
package cn.torbedex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import common.web.HttpUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The vendor's server and the auction site for the tests, reached as the program's HTTP proxy.
 */
public class TestServer {

	public static final String REFUSAL = "{\"code\":403,\"messages\":{},\"errors\":{\"doAction\":\"refused\"}}";

	static {
		// surefire points jdk.net.hosts.file here: the host name maps to an address with a MAC
		String hosts = System.getProperty("jdk.net.hosts.file");
		if (hosts != null) try {
			// Each write replaces the file, so when several interfaces qualify, only the last
			// address stays mapped to the host name.
			String name = new String(Files.readAllBytes(Paths.get("/proc/sys/kernel/hostname"))).trim();
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (ni.isUp() && !ni.isLoopback() && ni.getHardwareAddress() != null
							&& address instanceof Inet4Address) {
						Files.write(Paths.get(hosts), (address.getHostAddress() + " " + name + "\n").getBytes());
					}
				}
			}
		} catch (IOException e) {
			// An I/O error here makes the class fail to initialize.
			throw new IllegalStateException(e);
		}
	}

	private final HttpServer server;

	/**
	 * Item page bodies keyed by file name, such as "item_detail-1001.jhtml"; an absent key gives a
	 * 404.
	 */
	public final Map<String, String> pages = new ConcurrentHashMap<String, String>();

	// bodies posted to online.jsp and validate.jsp, and to ping.jsp
	public final List<String> posts = new CopyOnWriteArrayList<String>();

	public final AtomicInteger fetches = new AtomicInteger();

	// while set, item pages are answered once it is counted down
	public volatile CountDownLatch hold;

	public TestServer() throws IOException {
		// Port 0 lets the system pick a free loopback port, which port() then reports.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread pool replaces the dispatcher thread, so an item request blocked on hold does
		// not stall ping or other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public HttpUtils client() {
		HttpUtils client = new HttpUtils();
		// The proxy type stays at its http default, so every URL this client fetches is sent to
		// this server.
		client.setUseProxy(true);
		client.setProxyServer("127.0.0.1");
		client.setProxyPort(port());
		return client;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		// The body is read in full before replying, even for GETs.
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String reply = "{\"code\":200,\"messages\":{},\"errors\":{}}";
		if (path.endsWith("/auction/ping.jsp")) {
			posts.add(body);
			// The token ends in CRLF, and the tests expect the client to strip it.
			reply = "{\"code\":200,\"messages\":{\"appToken\":\"token-1\\r\\n\"},\"errors\":{}}";
		} else if (path.endsWith("/auction/online.jsp")) {
			posts.add(body);
		} else if (path.endsWith("/auction/validate.jsp")) {
			posts.add(body);
			reply = REFUSAL;
		} else {
			fetches.incrementAndGet();
			try {
				if (hold != null) {
					hold.await();
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			// Keyed by the text after the last slash, so ".../auction/item_detail-1001.jhtml"
			// looks up "item_detail-1001.jhtml".
			reply = pages.get(path.substring(path.lastIndexOf('/') + 1));
		}
		byte[] bytes = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		// A missing page gets a 404 with length -1, meaning no body, and the empty array written
		// below adds nothing.
		exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : bytes.length);
		OutputStream output = exchange.getResponseBody();
		output.write(bytes);
		output.close();
	}

	public static int closedPort() throws IOException {
		// Binds a free port and releases it, so a connection there right afterwards is expected to
		// be refused.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	public static String url(String id) {
		return "http://item.taobao.com/auction/item_detail-" + id + ".jhtml";
	}

	/**
	 * An item page as AuctionUtils reads it.
	 */
	public static String page(String name, String price, int bids, long end) {
		// Only the name, price, bid count and end time vary, and the price also fills the single
		// bid-record row. The rest is fixed markup.
		String endText = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(end));
		return "<html><body><div><a href=\"http://list.taobao.com/browse/cat-50003773.htm\">数码相机</a> &gt; 宝贝详情</div>\n"
				+ "<div class=\"detail-hd\">\n<h3>\n" + name + "\n</h3></div>\n"
				+ "<li class=\"detail-price clearfix\"><span>当前价：</span><strong>" + price + "</strong></li>\n"
				+ "<li class=\"bid-price clearfix\"><em>5.00</em><em>10.00</em></li>\n"
				+ "<li><span>开始:</span>2026-01-01 10:00:00</li><li><span>结束:</span>" + endText + "</li>\n"
				+ "<li>出价次数：<em>" + bids + "</em></li><li>宝贝数量：<em>2件</em></li>\n"
				+ "<a href=\"javascript:doBid()\">出价</a>\n"
				+ "<div>掌柜档案：<a href=\"http://rate.taobao.com/user-rate-seller01.htm\">掌柜小王</a> <span class=\"ww:token\"></span></div>\n"
				+ "<table summary=\"买家出价记录\"><tr><td><a href=\"http://jianghu.taobao.com/n/b1\">买家甲</a>"
				+ " <a href=\"http://rate.taobao.com/user-rate-b1.htm\">信用</a></td><td>" + price
				+ "</td><td>1</td><td>2026-12-12 09:00:00</td><td>领先</td></tr></table></body></html>";
	}
}
