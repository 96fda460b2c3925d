package cn.torbedex.client.easyauction;

import common.util.ValidateUtil;

final class SyncAuctionTask implements Runnable {
  private String lastIds;
  private EasyAuctionApp app;
  
  SyncAuctionTask(EasyAuctionApp app) {
    this.app = app;
    lastIds = null;
  }
  
  /**
   * Reports the current auction ids to the server while connected, then reschedules itself on the
   * display timer.
   */
  public final void run() {
    System.out.println("开始同步:" + System.currentTimeMillis());
    if ((app.connected) && (app.dataManager != null)) {
      try {
        String ids = app.dataManager.getAuctionIds();
        // "none" distinguishes an empty list from the empty ids sent when nothing changed.
        if (ValidateUtil.isNull(ids)) ids = "none";

        // Only send the id list when it changed since the last run
        if (!ids.equals(lastIds)) lastIds = ids;
        else ids = "";
        String url = "http://www.auction-server.example/auction/online.jsp";
        String params = "authorizeId=" + app.authorizeId + "&ids=" + ids;
        app.httpUtils.postUrlContent(url, params);
      } catch (Exception e) {
        // On failure lastIds is cleared, so the next run sends the whole list again.
        lastIds = null;
        e.printStackTrace(app.updateLog);
      }
    }
    // Reschedule every 30 seconds
    if (app.display != null) app.display.timerExec(30000, this);
  }
}
