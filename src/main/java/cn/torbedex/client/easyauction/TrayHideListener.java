package cn.torbedex.client.easyauction;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Hides the main window on the tray item's Hide event; the shell stays alive and can be shown
 * again.
 */
final class TrayHideListener implements Listener {
	private EasyAuctionApp app;

	TrayHideListener(EasyAuctionApp app) {
		this.app = app;
	}

	public final void handleEvent(Event event) {
		this.app.shell.setVisible(false);
	}
}
