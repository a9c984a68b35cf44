package com.valrevex.members.db.entity;

import java.util.Date;

/**
 * SHOP エンティティ
 */
public class ShopEntity extends BaseEntity {

	/** 行ID */
	private int rowId;
	/** ショップID */
	private int shopId;
	/** ブランドID一覧 */
	private String brandIds;
	/** 緯度 */
	private Double latitude;
	/** 経度 */
	private Double longitude;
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
		// Row ID of the local table, separate from shopId.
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
	 * ブランドID一覧取得
	 * @return ブランドID一覧
	 */
	public String getBrandIds() {
		// Kept as a single string exactly as given; no separator is parsed here.
		return brandIds;
	}

	/**
	 * ブランドID一覧セット
	 * @param brandIds ブランドID一覧
	 */
	public void setBrandIds(String brandIds) {
		this.brandIds = brandIds;
	}

	/**
	 * 緯度取得
	 * @return 緯度
	 */
	public Double getLatitude() {
		// Double rather than double, so a shop without coordinates can hold null. Unboxing a null
		// into double throws NullPointerException.
		return latitude;
	}

	/**
	 * 緯度セット
	 * @param latitude 緯度
	 */
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	/**
	 * 経度取得
	 * @return 経度
	 */
	public Double getLongitude() {
		return longitude;
	}

	/**
	 * 経度セット
	 * @param longitude 経度
	 */
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	/**
	 * 更新日時取得
	 * @return 更新日時
	 */
	public Date getUpdateDatetime() {
		// Null until set. The Date is returned as stored, without a copy.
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
