/*
 * Refreshes one auction on its own thread by fetching its page, copying any parsed values that
 * differ into the stored auction, then saving it and notifying the manager on change. Work only
 * starts while the manager runs and lists the auction's id as being updated.
 */
package cn.torbedex.shop.auction;

import java.util.Date;

final class AuctionUpdater extends Thread {
	private Auction auction;
	private UpdateManager manager;

	AuctionUpdater(UpdateManager manager, Auction auction) {
		this.manager = manager;
		this.auction = auction;
	}

	@Override
	public final void run() {
		// Skips all work if the manager has stopped or the id is no longer marked as updating.
		if (manager.running && manager.updatingIds.contains(this.auction.getId())) {
			System.out.println("updateing auction.id=" + this.auction.getId());
			boolean changed = false;
			try {
				String content = manager.httpClient.getUrlContent(this.auction.getUrl());
				// A bid end already in the past sets status -2 without parsing the fetched page.
				if (this.auction.getBidEnd().getTime() < System.currentTimeMillis()) {
					changed = true;
					this.auction.setStatus(-2);
				} else {
					Auction data = AuctionUtils.parseAuctionInfo(this.auction.getUrl(), content);
					if (data.getName() != null && !data.getName().equals(this.auction.getName())) {
						changed = true;
						this.auction.setName(data.getName());
					}

					if (data.getPrice() != this.auction.getPrice()) {
						changed = true;
						// The old price is kept as the price change before being overwritten.
						this.auction.setPriceChange(this.auction.getPrice());
						this.auction.setPrice(data.getPrice());
						this.auction.setPrice1(data.getPrice1());
						this.auction.setPrice2(data.getPrice2());
					}

					if (data.getBids() != this.auction.getBids()) {
						changed = true;
						this.auction.setBidsChange(this.auction.getBids());
						this.auction.setBids(data.getBids());
					}

					if (data.getQty() != this.auction.getQty()) {
						changed = true;
						this.auction.setQty(data.getQty());
					}

					if (data.getStatus() != this.auction.getStatus()) {
						changed = true;
						this.auction.setStatus(data.getStatus());
					}

					if (changed) {
						this.auction.setAhead(data.getAhead());
						this.auction.setChange(true);
						this.auction.setUpdateDate(new Date());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure in fetching or parsing marks status -1.
				this.auction.setStatus(-1);
			} finally {
				// Runs even on failure, so the id is always released.
				manager.updatingIds.remove(this.auction.getId());
			}

			try {
				// The update count rises and the auction is saved on every pass, changed or not.
				this.auction.setUpdates(this.auction.getUpdates() + 1);
				this.auction.setChange(changed);
				manager.dataManager.updateAuction(this.auction);
				if (changed) {
					manager.onChange(this.auction);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
}
