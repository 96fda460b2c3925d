/*
 * Answers the page's JinglingAbout call with one JSON string holding the authorization id,
 * connection flag and time, version, token and site. If filling the Response fails, the error is
 * printed and logged when the update log is open. The same JSON then carries a "doAction" error
 * instead.
 */
package cn.torbedex.client.easyauction;

import common.web.Response;

import java.util.Date;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;

final class AboutFunction extends BrowserFunction {
	private EasyAuctionApp app;

	public AboutFunction(EasyAuctionApp app, Browser browser, String name) {
		super(browser, name);
		this.app = app;
	}

	public final Object function(Object[] arguments) {
		Response response = new Response();
		try {
			response.addMessage("authorizeId", this.app.authorizeId);
			response.addMessage("connected", this.app.connected);
			response.addMessage("connectTime", this.app.connectTime);
			response.addMessage("version", EasyAuctionApp.APP_VERSION);
			response.addMessage("token", this.app.token);
			response.addMessage("site", EasyAuctionApp.APP_SITE);
		} catch (Exception ex) {
			ex.printStackTrace();
			if (this.app.updateLog != null)
				this.app.updateLog.println(this.app.dateFormat
						.format(new Date())
						+ ":"
						+ "读取数据错误:"
						+ ex.getMessage());
			response.addError("doAction", ex.getMessage());
		}

		// SWT hands a returned Object[] to the script as an array, so the page reads the JSON text
		// from index 0.
		Object[] results = new Object[] { response.toJSON() };
		return results;
	}
}
