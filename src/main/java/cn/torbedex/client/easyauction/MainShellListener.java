/*
 * Handles main-window events. Closing runs one last auction sync and asks for confirmation when
 * the update manager reports it cannot exit. If the close goes ahead, it shuts down the data and
 * update managers, disposes every browser function made in start, and clears running. Iconifying
 * hides the shell so only the tray icon remains, with a hint balloon the first time. The other
 * shell events are ignored.
 */
package cn.torbedex.client.easyauction;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.widgets.MessageBox;

final class MainShellListener implements ShellListener {
	/**
	 * These references are kept only so shellClosed can dispose them.
	 */
	private BrowserFunction checkInternetFunction;
	private BrowserFunction setConfigFunction;
	private BrowserFunction getConfigFunction;
	private BrowserFunction setParamFunction;
	private BrowserFunction getParamFunction;
	private BrowserFunction loadProxyFunction;
	private BrowserFunction checkLicenseFunction;
	private BrowserFunction aboutFunction;
	private BrowserFunction exitFunction;
	private BrowserFunction addProductFunction;
	private BrowserFunction listProductDataFunction;
	private BrowserFunction deleteProductFunction;
	private BrowserFunction validateOfflineFunction;
	private BrowserFunction fetchOfflineFunction;
	private EasyAuctionApp app;

	MainShellListener(EasyAuctionApp app,
			BrowserFunction checkInternetFunction,
			BrowserFunction setConfigFunction,
			BrowserFunction getConfigFunction,
			BrowserFunction setParamFunction,
			BrowserFunction getParamFunction,
			BrowserFunction loadProxyFunction,
			BrowserFunction checkLicenseFunction,
			BrowserFunction aboutFunction, BrowserFunction exitFunction,
			BrowserFunction addProductFunction,
			BrowserFunction listProductDataFunction,
			BrowserFunction deleteProductFunction,
			BrowserFunction validateOfflineFunction,
			BrowserFunction fetchOfflineFunction) {
		this.app = app;
		this.checkInternetFunction = checkInternetFunction;
		this.setConfigFunction = setConfigFunction;
		this.getConfigFunction = getConfigFunction;
		this.setParamFunction = setParamFunction;
		this.getParamFunction = getParamFunction;
		this.loadProxyFunction = loadProxyFunction;
		this.checkLicenseFunction = checkLicenseFunction;
		this.aboutFunction = aboutFunction;
		this.exitFunction = exitFunction;
		this.addProductFunction = addProductFunction;
		this.listProductDataFunction = listProductDataFunction;
		this.deleteProductFunction = deleteProductFunction;
		this.validateOfflineFunction = validateOfflineFunction;
		this.fetchOfflineFunction = fetchOfflineFunction;
	}

	public final void shellActivated(ShellEvent event) {
	}

	public final void shellClosed(ShellEvent event) {
		// The sync runs before any confirmation, so it happens even when the user then cancels the
		// close.
		this.app.syncAuctionTask.run();

		// Setting event.doit false keeps the shell open, and returning here skips all shutdown
		// steps. When canExit is true the window closes without asking.
		if (!this.app.updateManager.canExit()) {
			MessageBox msgBox = new MessageBox(this.app.shell, SWT.APPLICATION_MODAL
					| SWT.YES | SWT.NO | SWT.ICON_QUESTION);
			msgBox.setText("退出确认");
			msgBox.setMessage("确定退出吗?");
			int status = msgBox.open();
			event.doit = (status == SWT.YES);
			if (!event.doit) {
				return;
			}
		}

		// dataManager stays null when StartupTask failed before creating it. A failure here is
		// logged and the shutdown continues.
		if (this.app.dataManager != null) {
			try {
				this.app.dataManager.destory();
			} catch (Exception e) {
				e.printStackTrace(this.app.updateLog);
			}
		}

		this.app.updateManager.destory();

		// Once disposed, these functions can no longer be called from page scripts.
		this.checkInternetFunction.dispose();
		this.setConfigFunction.dispose();
		this.getConfigFunction.dispose();
		this.setParamFunction.dispose();
		this.getParamFunction.dispose();
		this.loadProxyFunction.dispose();
		this.checkLicenseFunction.dispose();
		this.aboutFunction.dispose();
		this.exitFunction.dispose();
		this.addProductFunction.dispose();
		this.listProductDataFunction.dispose();
		this.deleteProductFunction.dispose();
		this.validateOfflineFunction.dispose();
		this.fetchOfflineFunction.dispose();

		// Cleared last, only on a close that went through.
		this.app.running = false;
	}

	public final void shellDeactivated(ShellEvent event) {
	}

	public final void shellDeiconified(ShellEvent event) {
	}

	public final void shellIconified(ShellEvent event) {
		// The hint is queued only while minimized is still false, before the flag is set.
		if (!this.app.minimized) {
			this.app.display.asyncExec(new TooltipTask(this.app, "双击这里可以激活"));
		}
		this.app.minimized = true;
		this.app.shell.setVisible(false);
	}
}
