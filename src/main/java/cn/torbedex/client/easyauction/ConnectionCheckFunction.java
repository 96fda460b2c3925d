/*
 * Runs the network check for the page. function only queues a NetworkCheckTask on the UI thread
 * and returns null at once, and that task calls pingServer. pingServer posts the MAC address,
 * requires Response code 200, and stores the appToken in app.token and the round-trip time in
 * app.connectTime.
 */
package cn.torbedex.client.easyauction;

import common.web.Response;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;

final class ConnectionCheckFunction extends BrowserFunction {
	final EasyAuctionApp app;

	public ConnectionCheckFunction(EasyAuctionApp app,
			Browser browser, String name) {
		super(browser, name);
		this.app = app;
	}

	final boolean pingServer() {
		try {
			long startTime = System.currentTimeMillis();
			String check = this.app.httpUtils
					.postUrlContent("http://www.auction-server.example/auction/ping.jsp", "client="
							+ this.app.macAddress);
			Response result = Response.valueOf(check);
			if (result.getCode() != 200) {
				throw new Exception("校验无效:" + check);
			}
			this.app.token = result.getStringMessage("appToken");
			// A missing appToken makes replaceAll throw on null, so the ping counts as failed.
			// Otherwise, for example, "abc\r\n" becomes "abc".
			this.app.token = this.app.token.replaceAll("\r|\n", "");
			this.app.connectTime = (System.currentTimeMillis() - startTime);

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			EasyAuctionApp.log(this.app, "尝试连接网络失败:" + e.getMessage());
		}
		return false;
	}

	public final Object function(Object[] parameters) {
		// asyncExec on a disposed Display would throw, so the check is skipped once the display is
		// gone.
		if (!this.app.display.isDisposed()) {
			this.app.display.asyncExec(new NetworkCheckTask(this, parameters));
		}
		// The result reaches the page later through the callback the task executes, not through
		// this return value.
		return null;
	}
}
