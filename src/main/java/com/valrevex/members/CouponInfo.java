package com.valrevex.members;

/**
 * 発行済クーポン1件分の情報(coupon.json の1要素)
 */
public class CouponInfo
{
	/** イベントID */
	public String mEventId;
	/** ショップID */
	public String mShopId;
	/** 会員ID */
	public String mMemberId;
	/** 使用回数 */
	public int mUsedCount;
	/** 使用回数上限 */
	public int mMaxCount;
}
