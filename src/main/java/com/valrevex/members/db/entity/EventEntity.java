package com.valrevex.members.db.entity;

import java.util.Date;

/**
 * EVENT エンティティ
 */
public class EventEntity extends BaseEntity {

	/** 行ID */
	private int rowId;
	/** イベントID */
	private int eventId;
	/** 期間開始日 */
	private Date periodStart;
	/** 期間終了日 */
	private Date periodEnd;
	/** マイページ非表示フラグ */
	private boolean mypageNonDispFlg;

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
	 * イベントID取得
	 * @return イベントID
	 */
	public int getEventId() {
		return eventId;
	}

	/**
	 * イベントIDセット
	 * @param eventId イベントID
	 */
	public void setEventId(int eventId) {
		this.eventId = eventId;
	}

	/**
	 * 期間開始日取得
	 * @return 期間開始日
	 */
	public Date getPeriodStart() {
		// In CommonUtilities.isTodayInPeriod, null means no start limit, and the date is compared
		// with today's midnight.
		return periodStart;
	}

	/**
	 * 期間開始日セット
	 * @param periodStart 期間開始日
	 */
	public void setPeriodStart(Date periodStart) {
		this.periodStart = periodStart;
	}

	/**
	 * 期間終了日取得
	 * @return 期間終了日
	 */
	public Date getPeriodEnd() {
		return periodEnd;
	}

	/**
	 * 期間終了日セット
	 * @param periodEnd 期間終了日
	 */
	public void setPeriodEnd(Date periodEnd) {
		this.periodEnd = periodEnd;
	}

	/**
	 * マイページ非表示フラグ取得
	 * @return マイページ非表示フラグ
	 */
	public boolean getMypageNonDispFlg() {
		// true makes CommonUtilities.checkEventAvailable report the event as unavailable, whatever
		// its period.
		return mypageNonDispFlg;
	}

	/**
	 * マイページ非表示フラグセット
	 * @param mypageNonDispFlg マイページ非表示フラグ
	 */
	public void setMypageNonDispFlg(boolean mypageNonDispFlg) {
		this.mypageNonDispFlg = mypageNonDispFlg;
	}

}
