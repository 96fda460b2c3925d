package cn.torbedex.client.easyauction;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.ToolTip;

final class TooltipTask implements Runnable {
	private String message;
	private EasyAuctionApp app;

	TooltipTask(EasyAuctionApp app, String message) {
		this.app = app;
		this.message = message;
	}

	/**
	 * Runs on the UI thread and needs trayItem to be non-null, which holds only when a system tray
	 * exists.
	 */
	public final void run() {
		// The previous notice is disposed before a new one takes its place on the tray item.
		if (this.app.trayItem.getToolTip() != null) {
			this.app.trayItem.getToolTip().dispose();
		}
		ToolTip toolTip = new ToolTip(this.app.shell, SWT.BALLOON | SWT.ICON_INFORMATION);
		toolTip.setMessage(this.message);
		toolTip.setText("易拍宝提示");
		this.app.trayItem.setToolTip(toolTip);
		toolTip.setVisible(true);
		// Auto-hide is set after the balloon is shown, so it closes on its own.
		toolTip.setAutoHide(true);
	}
}
