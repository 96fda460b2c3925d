/*
 * Builds and runs the SWT client window: a maximized shell with an embedded browser over a status
 * label and progress bar, script-callable functions, a popup menu and an optional tray icon. start
 * creates the widgets and registers the functions and listeners. It then queues StartupTask and
 * the first auction sync, and runs the event loop until the shell is disposed. The fields are
 * package-visible so the listener, task and function classes can read and change this shared state
 * directly.
 */
package cn.torbedex.client.easyauction;

import cn.torbedex.shop.auction.DataManager;
import cn.torbedex.shop.auction.UpdateManager;

import common.web.HttpUtils;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

public class EasyAuctionApp {
	public static final boolean DEBUG = false;

	/**
	 * Root for the log, data and auction page folders. It comes from the first command-line
	 * argument, or else the working directory.
	 */
	String appDir;

	String token;

	String macAddress;

	public static final String APP_VERSION = "1.0";

	public static final String APP_SITE = "http://www.auction-site.example";

	public static final String APP_NAME = "易拍宝_买卖精灵系列";

	/**
	 * Null until StartupTask opens log/client.log, so every writer checks it first.
	 */
	protected PrintWriter updateLog;

	HttpUtils httpUtils;

	Browser browser;

	Display display;

	Shell shell;

	Tray tray;

	TrayItem trayItem;

	/**
	 * Set on iconify and not cleared in the shown code, so only the first minimize shows the tray
	 * hint.
	 */
	boolean minimized;

	Label statusLabel;

	DataManager dataManager;

	UpdateManager updateManager;

	/**
	 * When false, ProgressHandler sends every page except load.html and proxy.html back to
	 * load.html.
	 */
	boolean connected = false;

	/**
	 * Latches true once ProgressHandler finds a non-empty "uid" setting, which ends further
	 * license checks.
	 */
	boolean licensed = false;

	String authorizeId = null;

	long connectTime = 0L;
	/**
	 * True only after StartupTask completes every step; MainShellListener clears it when a close
	 * goes through.
	 */
	boolean running = false;

	/**
	 * Holds JinglingSetParam values in memory only, apart from the DataManager-backed settings.
	 */
	Map configMap = new HashMap();

	/**
	 * Timestamp format prefixed to every line in the update log.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * One shared instance, first scheduled one second after start and run again when the shell is
	 * closed.
	 */
	final Runnable syncAuctionTask = new SyncAuctionTask(this);

	public EasyAuctionApp(String appDir) {
		this.appDir = appDir;
	}

	public boolean isRunning() {
		return this.running;
	}

	public boolean isConnected() {
		return this.connected;
	}

	/**
	 * Blocks in the event loop until the shell is disposed. The creating thread becomes the UI
	 * thread that every asyncExec and timerExec task runs on.
	 */
	public void start() {
		this.display = new Display();
		this.shell = new Shell(this.display);

		// Loaded from the classpath root; the same image is reused for the tray item below.
		Image icon = new Image(this.display, EasyAuctionApp.class
				.getResourceAsStream("/auction.ico"));

		this.shell.setImage(icon);
		this.shell.setText(APP_NAME + "_" + APP_VERSION);

		// Three columns: the browser spans all three and takes the spare space, the label spans
		// two, and the progress bar sits right-aligned in the third.
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		this.shell.setLayout(layout);
		try {
			// When no embedded browser can be created, SWT throws SWTError. The error box is shown
			// and the display disposed, and start returns before any function, listener or task
			// exists.
			this.browser = new Browser(this.shell, SWT.NONE);
		} catch (SWTError e) {
			MessageBox msgBox = new MessageBox(this.shell, SWT.ICON_ERROR);
			msgBox.setText("启动出错");
			msgBox.setMessage("应用启动失败:" + e.getMessage());
			msgBox.open();
			this.display.dispose();
			return;
		}
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
		gridData.horizontalSpan = 3;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;

		this.browser.setLayoutData(gridData);

		this.statusLabel = new Label(this.shell, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		this.statusLabel.setLayoutData(gd);

		ProgressBar progressBar = new ProgressBar(this.shell, SWT.NONE);
		GridData progressBarGridData = new GridData();
		progressBarGridData.horizontalAlignment = GridData.END;
		progressBar.setLayoutData(progressBarGridData);

		// functions callable from the pages' JavaScript
		BrowserFunction checkInternetFunction = new ConnectionCheckFunction(
				this, this.browser, "JinglingCheckInternet");
		BrowserFunction setParamFunction = new SetParamFunction(this,
				this.browser, "JinglingSetParam");

		BrowserFunction getParamFunction = new GetParamFunction(this,
				this.browser, "JinglingGetParam");

		BrowserFunction setConfigFunction = new SetConfigFunction(this,
				this.browser, "JinglingSetConfig");

		BrowserFunction getConfigFunction = new GetConfigFunction(this,
				this.browser, "JinglingGetConfig");

		BrowserFunction loadProxyFunction = new GetProxyFunction(this,
				this.browser, "JinglingLoadProxy");

		BrowserFunction checkLicenseFunction = new AuthorizeFunction(this,
				this.browser, "JinglingCheckLicense");

		BrowserFunction aboutFunction = new AboutFunction(this, this.browser,
				"JinglingAbout");

		BrowserFunction exitFunction = new CloseWindowFunction(this,
				this.browser, "JinglingExit");

		BrowserFunction addProductFunction = new AddAuctionFunction(this,
				this.browser, "JinglingAddProduct");

		BrowserFunction listProductDataFunction = new ListAuctionsFunction(
				this, this.browser, "JinglingListProductData");

		BrowserFunction deleteProductFunction = new DeleteAuctionFunction(this,
				this.browser, "JinglingDeleteProduct");

		BrowserFunction validateOfflineFunction = new ValidateAuthFunction(
				this, this.browser, "JinglingValidateOffline");

		BrowserFunction fetchOfflineFunction = new FetchAuthFunction(this,
				this.browser, "JinglingFetchOffline");

		// The progress listener also redirects to the load or license page after each load, so it
		// must be attached before StartupTask opens the first page.
		this.browser.addProgressListener(new ProgressHandler(this,
				progressBar));

		this.browser.addStatusTextListener(new StatusTextHandler(this));

		this.browser.addLocationListener(new LocationHandler(this));

		Menu menu = new Menu(this.shell, SWT.POP_UP);

		MenuItem helpMenu = new MenuItem(menu, SWT.PUSH);
		helpMenu.setText("关于");

		helpMenu.addListener(SWT.Selection, new AboutMenuListener(this));

		this.browser.setMenu(menu);

		this.shell.setMaximized(true);
		this.shell.open();

		// Receives all fourteen functions so it can dispose each of them when the window closes.
		this.shell.addShellListener(new MainShellListener(this,
				checkInternetFunction, setConfigFunction, getConfigFunction,
				setParamFunction, getParamFunction, loadProxyFunction,
				checkLicenseFunction, aboutFunction, exitFunction,
				addProductFunction, listProductDataFunction,
				deleteProductFunction, validateOfflineFunction,
				fetchOfflineFunction));

		// StartupTask runs once the loop starts dispatching. Until then updateLog, dataManager and
		// updateManager are null, and code reached earlier must cope with that.
		this.display.asyncExec(new StartupTask(this));

		this.display.timerExec(1000, this.syncAuctionTask);

		// getSystemTray returns null where the platform has no tray; then no tray item is made and
		// tray notices are skipped.
		this.tray = this.display.getSystemTray();

		if (this.tray != null) {
			this.trayItem = new TrayItem(this.tray, SWT.NONE);

			this.trayItem.setToolTipText(APP_NAME);

			// Tray Show and Hide events toggle shell visibility, a single click shows it, and a
			// double-click goes to ShowWindowListener.
			this.trayItem.addListener(SWT.Show, new TrayRestoreListener(this));

			this.trayItem.addListener(SWT.Hide, new TrayHideListener(this));

			this.trayItem.addListener(SWT.Selection, new TraySelectListener(this));

			this.trayItem.addListener(SWT.DefaultSelection, new ShowWindowListener(this));

			this.trayItem.setImage(this.shell.getImage());
		}
		while (!this.shell.isDisposed()) {
			if (!this.display.readAndDispatch())
				this.display.sleep();
		}
		this.display.dispose();
	}

	/**
	 * Messages logged before StartupTask opens the file are dropped.
	 */
	static void log(EasyAuctionApp app, String message) {
		if (app.updateLog != null) {
			app.updateLog.println(app.dateFormat.format(new Date()) + ":"
					+ message);
		}
	}

	static void setConnected(EasyAuctionApp app, boolean connected) {
		app.connected = connected;
	}

	/**
	 * Guards against a label not yet created or already disposed during shutdown.
	 */
	static void setStatusText(EasyAuctionApp app, String text) {
		if ((app.statusLabel != null) && (!app.statusLabel.isDisposed())) {
			app.statusLabel.setText(text);
		}
	}

	/**
	 * Takes the interface bound to the local host address and writes each hardware-address byte as
	 * two upper-case hex digits with no separator. For example, bytes 0x0A, 0x1B, 0xFF give
	 * "0A1BFF". A failed host lookup, no matching interface or no hardware address yields an empty
	 * string.
	 */
	static String getMacAddress() {
		InetAddress ip = null;
		NetworkInterface ni = null;
		StringBuffer sb = new StringBuffer();
		try {
			ip = InetAddress.getLocalHost();

			ni = NetworkInterface.getByInetAddress(ip);

			if (ni != null) {
				byte[] mac = ni.getHardwareAddress();
				if (mac != null) {
					for (int i = 0; i < mac.length; i++)
						sb.append(String.format("%02X", new Object[] { Byte
								.valueOf(mac[i]) }));
				}
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * An exception escaping start is printed rather than rethrown.
	 */
	public static void main(String[] args) {
		try {
			String appDir = System.getProperty("user.dir");
			if ((args != null) && (args.length > 0)) {
				appDir = args[0];
			}
			EasyAuctionApp app = new EasyAuctionApp(appDir);

			app.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
