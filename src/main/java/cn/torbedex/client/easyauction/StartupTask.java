/*
 * Runs once on the UI thread after start queues it and builds the back end in a fixed order. It
 * reads the MAC address, opens the log, creates DataManager over appDir/data and UpdateManager,
 * attaches the auction-change callback, initializes both managers, then opens load.html and sets
 * running. Any failure is logged if possible, shown in an error box, and disposes the shell, which
 * ends start's event loop.
 */
package cn.torbedex.client.easyauction;

import cn.torbedex.shop.auction.DataManager;
import cn.torbedex.shop.auction.UpdateManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

final class StartupTask implements Runnable {
	private EasyAuctionApp app;

	StartupTask(EasyAuctionApp app) {
		this.app = app;
	}

	public final void run() {
		try {
			if (this.app.statusLabel != null) {
				this.app.statusLabel.setText("检查系统环境...");
			}
			this.app.macAddress = EasyAuctionApp.getMacAddress();
			if (this.app.appDir == null) {
				throw new Exception("无效的启动参数");
			}
			// If the folder cannot be made, opening the log file below throws and startup fails
			// through the catch.
			File logDir = new File(this.app.appDir + "/" + "log");
			if (!logDir.exists()) {
				logDir.mkdirs();
			}
			File updateLogFile = new File(logDir, "client.log");
			// Opened without append, so each start overwrites the previous client.log. Auto-flush
			// writes each println at once.
			this.app.updateLog = new PrintWriter(new FileOutputStream(
					updateLogFile), true);

			this.app.dataManager = new DataManager(this.app.appDir + "/"
					+ "data", this.app.updateLog);

			this.app.updateManager = new UpdateManager(this.app.httpUtils,
					this.app.dataManager);

			// The callback is attached before either manager is initialized.
			this.app.updateManager
					.setCallback(new AuctionChangeCallback(this.app));

			this.app.dataManager.init();

			this.app.updateManager.init();

			if (this.app.statusLabel != null) {
				this.app.statusLabel.setText("应用已启动,目录=" + this.app.appDir);
			}
			this.app.browser.setUrl(this.app.appDir + "/" + "auction" + "/"
					+ "load.html");

			// Reached only when every step above succeeded.
			this.app.running = true;
		} catch (Exception e) {
			if (this.app.updateLog != null) {
				this.app.updateLog.println(this.app.dateFormat
						.format(new Date())
						+ ":"
						+ "启动出错:"
						+ e.getMessage());
			}
			MessageBox msgBox = new MessageBox(this.app.shell, SWT.ICON_ERROR);
			msgBox.setText("启动出错");
			msgBox.setMessage("应用启动失败:" + e.getMessage());
			msgBox.open();
			this.app.shell.dispose();
		}
	}
}
