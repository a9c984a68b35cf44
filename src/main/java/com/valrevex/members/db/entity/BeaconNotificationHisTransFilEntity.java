package com.valrevex.members.db.entity;

import java.util.Date;

/**
 * BEACON_NOTIFICATION_HIS_TRANS_FIL エンティティ
 */
public class BeaconNotificationHisTransFilEntity extends BaseEntity {

	/** 行ID */
	private int rowId;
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
	/** 更新日時 */
	private Date updateDatetime;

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
}
