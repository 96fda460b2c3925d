/*
 * Saves one persistent setting from the page. Both the id in the first argument and the value in
 * the second must be strings that ValidateUtil.isNull accepts. The result is a one-element array,
 * true only when DataManager.setConfig returns without throwing. Otherwise the error is logged and
 * false is returned.
 */
package cn.torbedex.client.easyauction;

import common.util.ValidateUtil;

import java.util.Date;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;

final class SetConfigFunction extends BrowserFunction {
	private EasyAuctionApp app;

	public SetConfigFunction(EasyAuctionApp app, Browser browser, String name) {
		super(browser, name);
		this.app = app;
	}

	public final Object function(Object[] arguments) {
		boolean success = false;
		try {
			String id = null;
			String value = null;
			if ((arguments != null) && (arguments.length > 0)) {
				id = (String) arguments[0];
			}
			if ((arguments != null) && (arguments.length > 1)) {
				value = (String) arguments[1];
			}
			if ((ValidateUtil.isNull(id)) || (ValidateUtil.isNull(value))) {
				throw new Exception("无效的参数:id=" + id + ",value=" + value);
			}
			// For example, id "message1" is stored as "message1_config_", the key
			// GetConfigFunction and AuctionChangeCallback read.
			id = id + "_config_";
			this.app.dataManager.setConfig(id, value);
			success = true;
		} catch (Exception e) {
			if (this.app.updateLog != null) {
				this.app.updateLog.println(this.app.dateFormat
						.format(new Date())
						+ ":"
						+ "设置配置错误:"
						+ e.getMessage());
			}
		}
		Object[] results = new Object[] { Boolean.valueOf(success) };
		return results;
	}
}
