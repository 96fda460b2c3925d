/*
 * Deletes one stored auction by the id given as the first argument and returns the Response JSON
 * in a one-element array.
 */
package cn.torbedex.client.easyauction;

import common.util.ValidateUtil;
import common.web.Response;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;

final class DeleteAuctionFunction
  extends BrowserFunction
{
  private EasyAuctionApp app;

  public DeleteAuctionFunction(EasyAuctionApp app, Browser browser, String name)
  {
    super(browser, name);
    this.app = app;
  }
  
  public final Object function(Object[] parameters) {
    Response result = new Response(200);
    try {
      String id = null;
      if (parameters != null && parameters.length > 0) id = (String)parameters[0];
      // A missing argument and an empty id both end in this invalid-parameter error, so nothing is
      // deleted.
      if (ValidateUtil.isNull(id)) throw new Exception("无效的参数");
      app.dataManager.deleteAuction(id);
    } catch (Exception e) {
      // No stack trace is printed here; the message is only logged and returned under doAction.
      EasyAuctionApp.log(app, "错误:" + e.getMessage());
      result.addError("doAction", e.getMessage());
    }
    return new Object[] { result.toJSON() };
  }
}
