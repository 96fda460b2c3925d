/*
 * Supplies shared bookkeeping fields on top of GenericEntity: a status, creation and update dates,
 * a version and an update counter.
 */
package cn.torbedex.shop.auction;

import common.db.GenericEntity;

import java.util.Date;

public class DataEntity extends GenericEntity {
	
	/**
	 * For an Auction, parseAuctionInfo sets this from AuctionUtils.getStatus: 0, -1 or -2.
	 */
	private int status = 0;
	
	/**
	 * Both dates default to the moment the object is built.
	 */
	private Date createDate = new Date();
	
	private Date updateDate = new Date();
	
	private int version = 0;

	// 更新的次数 
	private int updates = 0;

	
	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Date getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	public int getUpdates() {
		return updates;
	}

	public void setUpdates(int updates) {
		this.updates = updates;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
	
	
	
}
