/*
 * Runs on the UI thread through asyncExec and performs the full connection check. It lazily
 * creates the shared HttpUtils with browser-like default headers, configures the proxy from five
 * page arguments or from stored config, then pings the server. On success it saves proxy settings
 * from the page, marks the app connected and gives updateManager the configured client. Whatever
 * the outcome, it calls Jingling.checkInternetCallback with true or false while the browser still
 * exists.
 */
package cn.torbedex.client.easyauction;

import common.util.ValidateUtil;
import common.web.HttpUtils;

import java.util.HashMap;
import java.util.Map;

final class NetworkCheckTask implements Runnable
{
  NetworkCheckTask(ConnectionCheckFunction owner, Object[] args)
  {
    this.owner = owner;
    this.args = args;
  }
  
  public final void run() {
    boolean ret;
    try {
      EasyAuctionApp.log(owner.app, "检查网络状况");
      // The client is created once and reused, so later checks only change its proxy settings.
      if (owner.app.httpUtils == null) {
        owner.app.httpUtils = new HttpUtils();
        Map headers = new HashMap();
        headers.put("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.1) Gecko/20090624 Firefox/3.5 GTB5");
        headers.put("Accept-Language", "zh-cn,zh;q=0.5");
        headers.put("Accept-Charset", "GB2312,utf-8;q=0.7,*;q=0.7");
        headers.put("Accept", "*/*");
        owner.app.httpUtils.setDefaultHeaders(headers);
      }
      boolean saveProxy = false;
      String serverType;
      String proxyServer;
      String proxyPort;
      String proxyUser;
      String proxyPassword;
      // Proxy settings passed from the page are saved once the connection succeeds
      if ((args != null) && (args.length == 5)) {
        // Only exactly five arguments are taken from the page, cast without checks. A non-string
        // entry throws and the check reports failure.
        saveProxy = true;
        serverType = (String)args[0];
        proxyServer = (String)args[1];
        proxyPort = (String)args[2];
        proxyUser = (String)args[3];
        proxyPassword = (String)args[4];
      }
      else {
        // Any other argument count falls back to stored config, with defaults of type http and
        // port 8080.
        serverType = owner.app.dataManager.getConfigValue("proxyServerType", 
          "http");
        proxyServer = owner.app.dataManager.getConfigValue("proxyServer", "");
        proxyPort = owner.app.dataManager.getConfigValue("proxyPort", "8080");
        proxyUser = owner.app.dataManager.getConfigValue("proxyUser", "");
        proxyPassword = owner.app.dataManager.getConfigValue("proxyPassword", "");
      }
      // A proxy is used only when both type and server are non-empty. For example, type http with
      // an empty server turns the proxy off, yet the settings below are still copied.
      owner.app.httpUtils.setUseProxy((!ValidateUtil.isNull(serverType)) && (!ValidateUtil.isNull(proxyServer)));
      if (!ValidateUtil.isNull(serverType)) {
        owner.app.httpUtils.setProxyServerType(serverType);
        owner.app.httpUtils.setProxyServer(proxyServer);
        // parseInt throws NumberFormatException on a non-numeric port. That fails the whole check
        // even when proxyServer is empty, because the type defaults to http.
        owner.app.httpUtils.setProxyPort(Integer.parseInt(proxyPort));
        owner.app.httpUtils.setProxyUser(proxyUser);
        owner.app.httpUtils.setProxyPassword(proxyPassword);
        EasyAuctionApp.log(owner.app, "测试通过代理上网:" + serverType + "," + proxyServer + "," + proxyPort + "," + proxyUser + "," + "******");
      }
      else {
        EasyAuctionApp.log(owner.app, "测试直接连接网络");
      }
      // pingServer catches its own errors and returns false, so this throw sends the failure to
      // the shared catch path.
      ret = owner.pingServer();
      if (!ret) throw new Exception("网络连接失败");
      EasyAuctionApp.log(owner.app, "网络连接正常");

      if (saveProxy) {
        if (!ValidateUtil.isNull(serverType)) {
          owner.app.dataManager.setConfig("proxyServerType", serverType);
          owner.app.dataManager.setConfig("proxyServer", proxyServer);
          owner.app.dataManager.setConfig("proxyPort", proxyPort);
          owner.app.dataManager.setConfig("proxyUser", proxyUser);
          owner.app.dataManager.setConfig("proxyPassword", proxyPassword);
        } else {
          owner.app.dataManager.setConfig("proxyServerType", serverType);
        }
      }
      EasyAuctionApp.setConnected(owner.app, true);
      EasyAuctionApp.setStatusText(owner.app, "网络已连接上.");
      // updateManager receives the client only after a successful ping.
      owner.app.updateManager.setHttpClient(owner.app.httpUtils);
    } catch (Exception e) {
      e.printStackTrace();
      EasyAuctionApp.log(owner.app, "网络连接错误:" + e.getMessage());
      EasyAuctionApp.setStatusText(owner.app, "网络连接错误,部分功能将无法使用.");
      ret = false;
    }
    // ret is formatted with %s, so the script gets the literal true or false. The script's
    // try/catch ignores a page that has no Jingling.
    if (!owner.app.browser.isDisposed()) {
      owner.app.browser.execute(String.format(
        "try{Jingling.checkInternetCallback(%s);}catch(e){}", ret));
    }
  }
  
  private ConnectionCheckFunction owner;
  private Object[] args;
}
