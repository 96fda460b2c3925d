/*
 * Loads about.html from the app's local auction folder into the main browser when the popup menu's
 * only item is chosen.
 */
package cn.torbedex.client.easyauction;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class AboutMenuListener implements Listener {
	private EasyAuctionApp app;

	AboutMenuListener(EasyAuctionApp app) {
		this.app = app;
	}

	public final void handleEvent(Event event) {
		this.app.browser.setUrl(this.app.appDir + "/" + "auction" + "/"
				+ "about.html");
	}
}
