/*
 * Fetches a URL's body as text over HttpURLConnection, by GET or by form POST, and can route the
 * request through an HTTP or SOCKS proxy. The setters fill fields that every request reads again:
 * the proxy settings, the proxy credentials and headers added to each request. A request first
 * sends those headers and writes the body when one is given. It then turns any status outside 2xx
 * into an IOException and decodes the body with the charset named in Content-Type.
 */
package common.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

import common.util.ValidateUtil;

public class HttpUtils {

	/**
	 * Raw map whose keys and values are cast to String when sent, so it must not be null.
	 */
	private Map defaultHeaders = new HashMap();

	private boolean useProxy = false;

	// http or socks
	private String proxyServerType = "http";

	private String proxyServer;

	private int proxyPort;

	private String proxyUser;

	private String proxyPassword;

	public String getUrlContent(String url) throws IOException {
		return request(url, null);
	}

	/**
	 * Posts params ("a=b&c=d") as a form.
	 */
	public String postUrlContent(String url, String params) throws IOException {
		return request(url, params);
	}

	private String request(String url, String params) throws IOException {
		Proxy proxy = Proxy.NO_PROXY;
		if (useProxy) {
			// Any type other than "socks", in any letter case, gives an HTTP proxy.
			proxy = new Proxy("socks".equalsIgnoreCase(proxyServerType) ? Proxy.Type.SOCKS : Proxy.Type.HTTP,
					new InetSocketAddress(proxyServer, proxyPort));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
		for (Iterator iter = defaultHeaders.entrySet().iterator(); iter.hasNext();) {
			Map.Entry header = (Map.Entry) iter.next();
			connection.setRequestProperty((String) header.getKey(), (String) header.getValue());
		}
		// Basic credentials are sent only when proxying and the user name is not blank.
		if (useProxy && !ValidateUtil.isNull(proxyUser)) {
			String user = proxyUser + ":" + proxyPassword;
			connection.setRequestProperty("Proxy-Authorization",
					"Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		}
		try {
			// A null params means GET, while an empty string still POSTs an empty body.
			if (params != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream output = connection.getOutputStream();
				output.write(params.getBytes(StandardCharsets.UTF_8));
				output.close();
			}
			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("请求失败:" + code + "," + url);
			}
			String charset = "UTF-8";
			// For "text/html; charset=UTF-8" the group is UTF-8. A missing header becomes the text
			// "null", which has no match, so UTF-8 stays.
			Matcher matcher = Pattern.compile("charset=\"?([^;\"\\s]+)", Pattern.CASE_INSENSITIVE)
					.matcher(String.valueOf(connection.getContentType()));
			if (matcher.find()) {
				charset = matcher.group(1);
			}
			InputStream input = connection.getInputStream();
			try {
				return IOUtils.toString(input, charset);
			} finally {
				input.close();
			}
		} finally {
			// The finally block releases the connection on success and on every exception thrown
			// above.
			connection.disconnect();
		}
	}

	public void setDefaultHeaders(Map defaultHeaders) {
		this.defaultHeaders = defaultHeaders;
	}

	public void setUseProxy(boolean useProxy) {
		this.useProxy = useProxy;
	}

	public void setProxyServerType(String proxyServerType) {
		this.proxyServerType = proxyServerType;
	}

	public void setProxyServer(String proxyServer) {
		this.proxyServer = proxyServer;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}
}
