/*
 * Uses the machine's MAC address as the authorization id. It stores the address in config under
 * uid and reports it back to the page. It fails when offline or when no address is found, and the
 * page then gets the error under doAction.
 */
package cn.torbedex.client.easyauction;

import common.util.ValidateUtil;
import common.web.Response;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;

final class AuthorizeFunction
  extends BrowserFunction
{
  private EasyAuctionApp app;

  public AuthorizeFunction(EasyAuctionApp paramEasyAuctionApp, Browser paramBrowser, String paramString)
  {
    super(paramBrowser, paramString);
    app = paramEasyAuctionApp;
  }
  
  public final Object function(Object[] parameters) {
    Response result = new Response(200);
    try {
      boolean refresh = false;
      if (parameters != null && parameters.length > 1) refresh = ((Boolean)parameters[1]).booleanValue();
      if (!app.connected) { throw new Exception("无法连接到网络");
      }
      String uid = EasyAuctionApp.getMacAddress();
      if (ValidateUtil.isNull(uid)) { throw new Exception("无效的授权号");
      }
      // The config is written before the message is added, so a page that sees uid knows the value
      // is already stored.
      app.dataManager.setConfig("uid", uid);
      result.addMessage("uid", uid);
    } catch (Exception e) {
      Exception e2 = e;
      e.printStackTrace();
      EasyAuctionApp.log(app, "校验授权号出错:" + e2.getMessage());
      result.addError("doAction", e2.getMessage());
    }
    // Success and failure both return a one-element array of the Response JSON.
    return parameters = new Object[] { result.toJSON() };
  }
}
