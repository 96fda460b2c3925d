/*
 * Closes the application from the page by disposing the SWT display; failures are only logged and
 * the page always receives false.
 */
package cn.torbedex.client.easyauction;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;

final class CloseWindowFunction
  extends BrowserFunction
{
  private EasyAuctionApp app;

  public CloseWindowFunction(EasyAuctionApp app, Browser browser, String name)
  {
    super(browser, name);
    this.app = app;
  }
  
  public final Object function(Object[] parameters) {
    try {
      // Disposing the Display also disposes every shell on it, including the browser making this
      // call.
      app.display.dispose();
    } catch (Exception e) {
      EasyAuctionApp.log(app, "错误:" + e.getMessage());
    }
    return new Object[] { Boolean.valueOf(false) };
  }
}
