package com.valrevex.members.db.entity;

import java.util.Date;

/**
 * BEACON_NOTIFICATION_HIS エンティティ
 */
public class BeaconNotificationHisEntity extends BaseEntity {

	/** 行ID */
	private int rowId;
	/** ビーコン通知ID */
	private Integer beaconNotificationId = null;
	/** ビーコンID */
	private Integer beaconId;
	/** ショップID */
	private Integer shopId;
	/** 項目ID */
	private int controlId;
	/** アクションID */
	private int actionId;
	/** メンバーID */
	private int memberId;
	/** 通知日時 */
	private Date notificationDatetime;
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
	 * ビーコン通知ID取得
	 * @return ビーコン通知ID
	 */
	public Integer getBeaconNotificationId() {
		return beaconNotificationId;
	}

	/**
	 * ビーコン通知IDセット
	 * @param beaconNotificationId ビーコン通知ID
	 */
	public void setBeaconNotificationId(Integer beaconNotificationId) {
		this.beaconNotificationId = beaconNotificationId;
	}

	/**
	 * 行IDセット
	 * @param rowId 行ID
	 */
	public void setRowId(int rowId) {
		this.rowId = rowId;
	}

	/**
	 * ビーコンID取得
	 * @return ビーコンID
	 */
	public Integer getBeaconId() {
		return beaconId;
	}

	/**
	 * ビーコンIDセット
	 * @param beaconId ビーコンID
	 */
	public void setBeaconId(Integer beaconId) {
		this.beaconId = beaconId;
	}

	/**
	 * ショップID取得
	 * @return ショップID
	 */
	public Integer getShopId() {
		return shopId;
	}

	/**
	 * ショップIDセット
	 * @param shopId ショップID
	 */
	public void setShopId(Integer shopId) {
		this.shopId = shopId;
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
	 * メンバーID取得
	 * @return メンバーID
	 */
	public int getMemberId() {
		return memberId;
	}

	/**
	 * メンバーIDセット
	 * @param memberId メンバーID
	 */
	public void setMemberId(int memberId) {
		this.memberId = memberId;
	}

	/**
	 * 通知日時取得
	 * @return 通知日時
	 */
	public Date getNotificationDatetime() {
		return notificationDatetime;
	}

	/**
	 * 通知日時セット
	 * @param notificationDatetime 通知日時
	 */
	public void setNotificationDatetime(Date notificationDatetime) {
		this.notificationDatetime = notificationDatetime;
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
