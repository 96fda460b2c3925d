/*
 * Returns the value held in the in-memory app.configMap for the key given as the first argument.
 */
package cn.torbedex.client.easyauction;

import common.util.ValidateUtil;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;

final class GetParamFunction
  extends BrowserFunction
{
  private EasyAuctionApp app;

  public GetParamFunction(EasyAuctionApp app, Browser browser, String name)
  {
    super(browser, name);
    this.app = app;
  }
  
  public final Object function(Object[] parameters) {
    String value = "";
    try {
      String key = null;
      if (parameters != null && parameters.length > 0) key = (String)parameters[0];
      if (ValidateUtil.isNull(key)) throw new Exception("无效的参数:id=" + key);
      value = (String)app.configMap.get(key);
      // A missing key, an invalid key and any caught error all return the empty string, so the
      // page cannot tell them apart.
      if (value == null) value = "";
    } catch (Exception e) {
      EasyAuctionApp.log(app, "设置配置错误:" + e.getMessage());
    }
    return new Object[] { value };
  }
}
