package com.valrevex.members.db.entity;

import java.util.Date;

/**
 * BEACON_ACTION エンティティ
 */
public class BeaconActionEntity extends BaseEntity {

	/** 行ID */
	private int rowId;
	/** ビーコンアクションID */
	private int beaconActionId;
	/** ビーコンID */
	private int beaconId;
	/** 項目ID */
	private int controlId;
	/** アクションID */
	private int actionId;
	/** 選択項目値 */
	private int controlVal;
	/** 購入商品コード */
	private Integer purchaseItemCd;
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
	 * ビーコンアクションID取得
	 * @return ビーコンアクションID
	 */
	public int getBeaconActionId() {
		return beaconActionId;
	}

	/**
	 * ビーコンアクションIDセット
	 * @param beaconActionId ビーコンアクションID
	 */
	public void setBeaconActionId(int beaconActionId) {
		this.beaconActionId = beaconActionId;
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
	 * 項目ID取得
	 * @return 項目ID
	 */
	public int getControlId() {
		return controlId;
	}

	/**
	 * 項目IDセット
	 * @param controlId 項目ID
	 */
	public void setControlId(int controlId) {
		this.controlId = controlId;
	}

	/**
	 * アクションID取得
	 * @return アクションID
	 */
	public int getActionId() {
		return actionId;
	}

	/**
	 * アクションIDセット
	 * @param actionId アクションID
	 */
	public void setActionId(int actionId) {
		this.actionId = actionId;
	}

	/**
	 * 選択項目値取得
	 * @return 選択項目値
	 */
	public int getControlVal() {
		return controlVal;
	}

	/**
	 * 選択項目値セット
	 * @param controlVal 選択項目値
	 */
	public void setControlVal(int controlVal) {
		this.controlVal = controlVal;
	}

	/**
	 * 購入商品コード取得
	 * @return 購入商品コード
	 */
	public Integer getPurchaseItemCd() {
		return purchaseItemCd;
	}

	/**
	 * 購入商品コードセット
	 * @param purchaseItemCd 購入商品コード
	 */
	public void setPurchaseItemCd(Integer purchaseItemCd) {
		this.purchaseItemCd = purchaseItemCd;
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
