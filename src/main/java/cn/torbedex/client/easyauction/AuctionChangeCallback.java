/*
 * Turns auction changes from the update manager into tray balloons. A notice is queued on the UI
 * thread only when a tray exists, the data manager is loaded, and the stored "message1" setting
 * equals "1". Any exception is printed and swallowed.
 */
package cn.torbedex.client.easyauction;

import cn.torbedex.shop.auction.Auction;
import cn.torbedex.shop.auction.ICallback;

final class AuctionChangeCallback implements ICallback {
	private EasyAuctionApp app;

	AuctionChangeCallback(EasyAuctionApp app) {
		this.app = app;
	}

	public final void onChange(Auction auction) {
		try
		{
			System.out.println("发生变化..........");

			if ((this.app.tray != null)
					&& (this.app.dataManager != null)) {
				// The key carries the "_config_" suffix that SetConfigFunction appends, so a page
				// saving "message1" controls this switch.
				String allow = this.app.dataManager
						.getConfigValue("message1_config_");

				if ("1".equals(allow)) {
					String msg = String.format(
							"拍卖有更新:拍卖宝贝:%s,最新价格：%.2f",
							auction.getName(), auction.getPrice());

					// A status of -2 swaps in the ended-auction text, which shows the final price
					// with two decimals.
					if (auction.getStatus() == -2) {
						msg = String.format("拍卖已结束:拍卖宝贝:%s,成交价格：%.2f",
								auction.getName(), auction.getPrice());
					}
					this.app.display.asyncExec(new TooltipTask(this.app,
							msg));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
