/*
 * Drives the progress bar from browser load events and routes the user after each page finishes
 * loading. When connected without a valid "uid" setting it opens license.html, and when not
 * connected it opens load.html. In other cases it calls the page's Jingling.onLoad hook.
 */
package cn.torbedex.client.easyauction;

import common.util.ValidateUtil;

import java.util.Date;

import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.widgets.ProgressBar;

final class ProgressHandler implements ProgressListener {
	private ProgressBar progressBar;
	private EasyAuctionApp app;

	ProgressHandler(EasyAuctionApp app, ProgressBar progress) {
		this.app = app;
		this.progressBar = progress;
	}

	public final void changed(ProgressEvent event) {
		// A zero total would divide by zero, so such events leave the bar unchanged.
		if (event.total == 0) {
			return;
		}
		// Integer percent, truncated: current 30 of total 120 gives 30*100/120 = 25.
		int ratio = event.current * 100 / event.total;
		this.progressBar.setSelection(ratio);
		this.progressBar.setVisible(true);
	}

	public final void completed(ProgressEvent event) {
		this.progressBar.setSelection(0);
		this.progressBar.setVisible(false);

		// Skipping license.html itself stops a redirect loop. Because licensed latches, "uid" is
		// read after each load only until a valid one is found.
		if ((this.app.connected) && (!this.app.licensed)
				&& (this.app.browser.getUrl().indexOf("license.html") < 0)) {
			try {
				this.app.authorizeId = this.app.dataManager
						.getConfigValue("uid");
				// An empty uid goes to the catch, which opens license.html and returns before
				// onLoad runs for this page.
				if (ValidateUtil.isNull(this.app.authorizeId)) {
					throw new Exception("无效的授权号:" + this.app.authorizeId);
				}
				this.app.licensed = true;
			} catch (Exception e) {
				if (this.app.updateLog != null) {
					this.app.updateLog.println(this.app.dateFormat
							.format(new Date())
							+ ":"
							+ "检查用户授权失败!"
							+ e.getMessage());
				}

				if (!this.app.browser.isDisposed()) {
					this.app.browser
							.setUrl(this.app.appDir + "/auction/"
									+ "license.html");
				}
				return;
			}
		}
		// While disconnected only load.html and proxy.html may stay open; any other page is sent
		// back to load.html.
		if ((!this.app.connected)
				&& (this.app.browser.getUrl().indexOf("load.html") < 0)
				&& (this.app.browser.getUrl().indexOf("proxy.html") < 0)) {
			this.app.browser.setUrl(this.app.appDir + "/" + "auction" + "/"
					+ "load.html");
		}
		// The try/catch keeps pages without a Jingling.onLoad function from raising a script
		// error.
		this.app.browser.execute("try{Jingling.onLoad();}catch(e){}");
	}
}
