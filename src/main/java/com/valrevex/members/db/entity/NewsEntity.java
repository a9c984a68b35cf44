package com.valrevex.members.db.entity;

import java.util.Date;

/**
 * NEWS エンティティ
 */
public class NewsEntity extends BaseEntity {

	/** 行ID */
	private int rowId;
	/** お知らせID */
	private int newsId;
	/** 期間開始日 */
	private Date periodStart;
	/** 期間終了日 */
	private Date periodEnd;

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
	 * お知らせID取得
	 * @return お知らせID
	 */
	public int getNewsId() {
		return newsId;
	}

	/**
	 * お知らせIDセット
	 * @param newsId お知らせID
	 */
	public void setNewsId(int newsId) {
		this.newsId = newsId;
	}

	/**
	 * 期間開始日取得
	 * @return 期間開始日
	 */
	public Date getPeriodStart() {
		// null means no limit on that side. checkNewsInPeriod includes both the start day and the
		// end day.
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
		// null means the news item never expires.
		return periodEnd;
	}

	/**
	 * 期間終了日セット
	 * @param periodEnd 期間終了日
	 */
	public void setPeriodEnd(Date periodEnd) {
		this.periodEnd = periodEnd;
	}

}
