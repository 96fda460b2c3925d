/*
 * Registered on the browser for status text changes but ignores them; the label is set by other
 * code.
 */
package cn.torbedex.client.easyauction;

import org.eclipse.swt.browser.StatusTextEvent;
import org.eclipse.swt.browser.StatusTextListener;

final class StatusTextHandler implements StatusTextListener {
	StatusTextHandler(EasyAuctionApp app) {
	}

	public final void changed(StatusTextEvent event) {
	}
}
