/*
 * Returns one stored setting to the page. The first argument is taken as the id, "_config_" is
 * appended, and the key is looked up in DataManager. A missing argument, a non-string, an id
 * ValidateUtil.isNull rejects, or any lookup failure is logged and yields null at index 0.
 */
package cn.torbedex.client.easyauction;

import common.util.ValidateUtil;

import java.util.Date;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;

final class GetConfigFunction extends BrowserFunction {
	private EasyAuctionApp app;

	public GetConfigFunction(EasyAuctionApp app, Browser browser, String name) {
		super(browser, name);
		this.app = app;
	}

	public final Object function(Object[] arguments) {
		String value = null;
		try {
			String id = null;

			if ((arguments != null) && (arguments.length > 0)) {
				id = (String) arguments[0];
			}
			if (ValidateUtil.isNull(id)) {
				throw new Exception("无效的参数:id=" + id);
			}
			id = id + "_config_";
			value = this.app.dataManager.getConfigValue(id);
		} catch (Exception e) {
			if (this.app.updateLog != null) {
				this.app.updateLog.println(this.app.dateFormat
						.format(new Date())
						+ ":"
						+ "读取配置错误:"
						+ e.getMessage());
			}
		}
		Object[] results = new Object[] { value };
		return results;
	}
}
