/*
 * Brings the main shell back from a hidden or minimized state and shows it maximized and active on
 * whatever event it is registered for.
 */
package cn.torbedex.client.easyauction;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class ShowWindowListener implements Listener
{
  private EasyAuctionApp app;

  ShowWindowListener(EasyAuctionApp app) {
    this.app = app;
  }
  
  public final void handleEvent(Event event) {
    app.shell.setMinimized(false);
    app.shell.setVisible(true);
    app.shell.setActive();
    app.shell.setMaximized(true);
  }
}
