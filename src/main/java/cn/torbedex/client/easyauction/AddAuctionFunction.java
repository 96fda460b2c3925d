/*
 * Lets the page add an auction by its URL: the page at that URL is fetched, parsed into an Auction
 * and stored only if no stored auction has the same id. Every outcome returns a one-element array
 * holding the Response JSON, with any error recorded under doAction.
 */
package cn.torbedex.client.easyauction;

import cn.torbedex.shop.auction.Auction;
import cn.torbedex.shop.auction.AuctionUtils;

import common.util.ValidateUtil;
import common.web.Response;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;

final class AddAuctionFunction
  extends BrowserFunction
{
  private EasyAuctionApp app;

  public AddAuctionFunction(EasyAuctionApp app, Browser browser, String name)
  {
    super(browser, name);
    this.app = app;
  }
  
  public final Object function(Object[] parameters) {
    Response result = new Response();
    try {
      String url = null;
      // A non-string first argument throws ClassCastException, which the catch below reports like
      // any other error.
      if (parameters != null && parameters.length > 0) url = (String)parameters[0];
      if (ValidateUtil.isNull(url)) throw new Exception("无效地址:" + url);
      // Checked before any HTTP request, so nothing is fetched while offline.
      if (!app.connected) throw new Exception("网络未连接，不能添加.");
      String content = app.httpUtils.getUrlContent(url);
      Auction auction = AuctionUtils.parseAuctionInfo(url, content);
      // The duplicate check uses the parsed id, not the URL, so two different URLs for the same
      // auction are rejected.
      if (app.dataManager.loadAuctionById(auction.getId()) != null) throw new Exception("该拍卖宝贝已经存在");
      app.dataManager.insertAuction(auction);
    } catch (Exception e) {
      e.printStackTrace();
      EasyAuctionApp.log(app, "发生错误:" + e.getMessage());
      result.addError("doAction", e.getMessage());
    }
    return new Object[] { result.toJSON() };
  }
}
