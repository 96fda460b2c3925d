/*
 * Sends the email, mobile and serial number from the page, together with app.authorizeId, to the
 * server's validate action. It returns the server's raw reply, or Response error JSON under
 * doAction on failure.
 */
package cn.torbedex.client.easyauction;

import common.util.ValidateUtil;
import common.web.Response;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;

final class ValidateAuthFunction
  extends BrowserFunction
{
  private EasyAuctionApp app;

  public ValidateAuthFunction(EasyAuctionApp paramEasyAuctionApp, Browser paramBrowser, String paramString)
  {
    super(paramBrowser, paramString);
    app = paramEasyAuctionApp;
  }
  
  public final Object function(Object[] parameters) {
    String result = "";
    try {
      String email = "";
      String mobile = "";
      String sn = "";
      // Missing arguments stay empty strings. For example, a call with only an email sends mobile
      // and sn with empty values.
      if (parameters != null && parameters.length > 0) email = (String)parameters[0];
      if (parameters != null && parameters.length > 1) mobile = (String)parameters[1];
      if (parameters != null && parameters.length > 2) sn = (String)parameters[2];
      String ret = app.httpUtils.postUrlContent("http://www.auction-server.example/auction/validate.jsp", "doAction=validate&email=" + email + "&mobile=" + mobile + "&sn=" + sn + "&authorizeId=" + app.authorizeId);
      // An empty reply returns "" to the page.
      if (!ValidateUtil.isNull(ret)) result = ret.toString();
    } catch (Exception e) {
      EasyAuctionApp.log(app, "错误:" + e.getMessage());
      Response response = new Response();
      // Any failure, such as a failed request, reaches the page as JSON carrying the exception
      // message.
      response.addError("doAction", e.getMessage());
      result = response.toJSON();
    }
    return parameters = new Object[] { result };
  }
}
