/*
 * Asks the server for the authorization record of app.authorizeId and hands the server's raw text
 * back to the page unchanged.
 */
package cn.torbedex.client.easyauction;

import common.util.ValidateUtil;
import common.web.Response;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;

final class FetchAuthFunction
  extends BrowserFunction
{
  private EasyAuctionApp app;

  public FetchAuthFunction(EasyAuctionApp paramEasyAuctionApp, Browser paramBrowser, String paramString)
  {
    super(paramBrowser, paramString);
    app = paramEasyAuctionApp;
  }
  
  public final Object function(Object[] parameters) {
    String result = "";
    try {
      String ret = app.httpUtils.postUrlContent("http://www.auction-server.example/auction/validate.jsp", "doAction=fetch&authorizeId=" + app.authorizeId);
      // An empty reply leaves result as the empty string, so the page gets "" rather than JSON.
      if (!ValidateUtil.isNull(ret)) result = ret.toString();
    } catch (Exception e) {
      EasyAuctionApp.log(app, "错误:" + e.getMessage());
      Response response = new Response();
      response.addError("doAction", e.getMessage());
      // On failure the page gets Response JSON with the error under doAction, so it must handle
      // both shapes.
      result = response.toJSON();
    }
    return parameters = new Object[] { result };
  }
}
