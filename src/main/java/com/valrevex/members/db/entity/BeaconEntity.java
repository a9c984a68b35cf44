package com.valrevex.members.db.entity;

import java.util.Date;

/**
 * BEACON エンティティ
 */
public class BeaconEntity extends BaseEntity {

	/** 行ID */
	private int rowId;
	/** ビーコンID */
	private int beaconId;
	/** Proximity UUID */
	private String proximityUUID;
	/** Major値 */
	private int majorVal;
	/** Minor値 */
	private int minorVal;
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
		// Row ID of the local table, separate from beaconId.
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
	 * Proximity UUID取得
	 * @return Proximity UUID
	 */
	public String getProximityUUID() {
		// The Proximity UUID, major and minor values together identify one beacon. The UUID is
		// kept as the string it was given.
		return proximityUUID;
	}

	/**
	 * Proximity UUIDセット
	 * @param proximityUUID Proximity UUID
	 */
	public void setProximityUUID(String proximityUUID) {
		this.proximityUUID = proximityUUID;
	}

	/**
	 * Major値取得
	 * @return Major値
	 */
	public int getMajorVal() {
		// Beacon major and minor values are unsigned 16-bit (0 to 65535), which an int holds
		// without sign problems.
		return majorVal;
	}

	/**
	 * Major値セット
	 * @param majorVal Major値
	 */
	public void setMajorVal(int majorVal) {
		this.majorVal = majorVal;
	}

	/**
	 * Minor値取得
	 * @return Minor値
	 */
	public int getMinorVal() {
		return minorVal;
	}

	/**
	 * Minor値セット
	 * @param minorVal Minor値
	 */
	public void setMinorVal(int minorVal) {
		this.minorVal = minorVal;
	}

	/**
	 * 更新日時取得
	 * @return 更新日時
	 */
	public Date getUpdateDatetime() {
		// Null until set. The Date is returned as stored, so changing it also changes this entity.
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
		// false for a new entity until it is set.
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
