package com.valrevex.members.db.entity;

import java.util.Date;

/**
 * BEACON_SHOP エンティティ
 */
public class BeaconShopEntity extends BaseEntity {
	/** 行ID */
	private int rowId;
	/** ビーコンショップID */
	private int beaconShopId;
	/** ビーコンID */
	private int beaconId;
	/** ショップID */
	private int shopId;
	/** 更新日時 */
	private Date updateDatetime;
	/** 削除日時 */
	private Date deleteDatetime;
	/** 削除フラグ */
	private boolean deleteFlg;

	/* (非 Javadoc)
	 * @see com.valrevex.members.db.entity.BaseEntity#getRowId()
	 */
	@Override
	public int getRowId() {
		return rowId;
	}

	/**
	 * 行IDセット
	 * @param rowId 行ID
	 */
	public void setRowId(int rowId) {
		this.rowId = rowId;
	}

	/**
	 * ビーコンショップID取得
	 * @return ビーコンショップID
	 */
	public int getBeaconShopId() {
		return beaconShopId;
	}

	/**
	 * ビーコンショップIDセット
	 * @param beaconShopId ビーコンショップID
	 */
	public void setBeaconShopId(int beaconShopId) {
		this.beaconShopId = beaconShopId;
	}

	/**
	 * ビーコンID取得
	 * @return ビーコンID
	 */
	public int getBeaconId() {
		return beaconId;
	}

	/**
	 * ビーコンIDセット
	 * @param beaconId ビーコンID
	 */
	public void setBeaconId(int beaconId) {
		this.beaconId = beaconId;
	}

	/**
	 * ショップID取得
	 * @return ショップID
	 */
	public int getShopId() {
		return shopId;
	}

	/**
	 * ショップIDセット
	 * @param shopId ショップID
	 */
	public void setShopId(int shopId) {
		this.shopId = shopId;
	}

	/**
	 * 更新日時取得
	 * @return 更新日時
	 */
	public Date getUpdateDatetime() {
		return updateDatetime;
	}

	/**
	 * 更新日時セット
	 * @param updateDatetime 更新日時
	 */
	public void setUpdateDatetime(Date updateDatetime) {
		this.updateDatetime = updateDatetime;
	}

	/**
	 * 削除日時取得
	 * @return 削除日時
	 */
	public Date getDeleteDatetime() {
		return deleteDatetime;
	}

	/**
	 * 削除日時セット
	 * @param deleteDatetime 削除日時
	 */
	public void setDeleteDatetime(Date deleteDatetime) {
		this.deleteDatetime = deleteDatetime;
	}

	/**
	 * 削除フラグ取得
	 * @return 削除フラグ
	 */
	public boolean getDeleteFlg() {
		return deleteFlg;
	}

	/**
	 * 削除フラグセット
	 * @param deleteFlg 削除フラグ
	 */
	public void setDeleteFlg(boolean deleteFlg) {
		this.deleteFlg = deleteFlg;
	}

}
