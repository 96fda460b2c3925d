/*
 * Gives the page the five proxy settings in a fixed order: type, host, port, user, password.
 * Fallbacks passed to getConfigValue are "http", "8080" and empty strings. These keys carry no
 * "_config_" suffix. Any failure is logged and null is returned instead of an array.
 */
package cn.torbedex.client.easyauction;

import java.util.Date;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;

final class GetProxyFunction extends BrowserFunction {
	private EasyAuctionApp app;

	public GetProxyFunction(EasyAuctionApp app, Browser browser, String name) {
		super(browser, name);
		this.app = app;
	}

	public final Object function(Object[] arguments) {
		try {
			String serverType = this.app.dataManager.getConfigValue(
					"proxyServerType", "http");
			String serverHost = this.app.dataManager.getConfigValue(
					"proxyServer", "");
			String serverPort = this.app.dataManager.getConfigValue(
					"proxyPort", "8080");
			String username = this.app.dataManager.getConfigValue("proxyUser",
					"");
			String password = this.app.dataManager.getConfigValue(
					"proxyPassword", "");
			Object[] results = new Object[] { serverType, serverHost,
					serverPort, username, password };

			return results;
		} catch (Exception e) {
			if (this.app.updateLog != null) {
				this.app.updateLog.println(this.app.dateFormat
						.format(new Date())
						+ ":"
						+ "读取代理信息出错:"
						+ e.getMessage());
			}
		}
		return null;
	}
}
