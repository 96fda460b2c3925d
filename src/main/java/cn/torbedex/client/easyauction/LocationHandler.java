/*
 * Attached to the browser but both callbacks are empty and the app is not kept, so no navigation
 * is blocked.
 */
package cn.torbedex.client.easyauction;

import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;

final class LocationHandler implements LocationListener {
	LocationHandler(EasyAuctionApp app) {
	}

	public final void changed(LocationEvent event) {
	}

	public final void changing(LocationEvent event) {
	}
}
