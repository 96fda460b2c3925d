package cn.torbedex.client.easyauction;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * A single click on the tray icon shows the main window that iconifying had hidden.
 */
final class TraySelectListener implements Listener {
	private EasyAuctionApp app;

	TraySelectListener(EasyAuctionApp app) {
		this.app = app;
	}

	public final void handleEvent(Event event) {
		this.app.shell.setVisible(true);
	}
}
