/*
 * Keeps the locally saved coupons, one entry per event id and shop id pair, in an in-memory list
 * that is loaded from coupon.json when the object is built. Each change method finds the entry,
 * edits the list and then rewrites the whole file through writeCouponInfo, so the file follows the
 * list. An empty list deletes the file instead of writing it. The search and get methods return
 * the list's own entries, so editing one of them changes the store on the next write.
 */
package com.valrevex.members;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponUtils
{
	private Context mContext;
	private ArrayList<CouponInfo> mCouponInfo;
	
	public CouponUtils(Context pContext)
	{
		mContext = pContext;
		mCouponInfo = new ArrayList<CouponInfo>();
		// クーポンファイルが存在するとき読み込んでメンバに置く
		String aRead = CommonUtilities.readText(mContext, "coupon.json");
		// A missing or empty file leaves the list empty; a JSONException partway through keeps the
		// items read before it.
		if (!TextUtils.isEmpty(aRead))
		{
			try
			{
				JSONObject aJsoCoupon = new JSONObject(aRead);
				
				JSONArray aItems = aJsoCoupon.getJSONArray("items");
				for (int i=0; i<aItems.length(); i++)
				{
					JSONObject aOne = aItems.getJSONObject(i);
					CouponInfo aCouponInfo = new CouponInfo();
					aCouponInfo.mEventId  = aOne.getString("EVENT_ID");
					aCouponInfo.mShopId   = aOne.getString("SHOP_ID");
					aCouponInfo.mMemberId = aOne.getString("MEMBER_ID");
					// The file stores both counts as JSON numbers under upper-case keys, unlike
					// the camel-case string fields of the upload request.
					aCouponInfo.mUsedCount = aOne.getInt("COUPON_COUNT");
					aCouponInfo.mMaxCount = aOne.getInt("GRANT_COUNT_LIMIT");
					mCouponInfo.add(aCouponInfo);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public int getSize()
	{
		return mCouponInfo.size();
	}
	
	private boolean writeCouponInfo()
	{
		boolean aRes = true;
		if (mCouponInfo.isEmpty())
		{
			mContext.deleteFile("coupon.json");
		}
		else
		{
			try
			{
				JSONObject aJson = new JSONObject();
				
				JSONArray aCoupons = new JSONArray();
				for (int i=0; i<mCouponInfo.size(); i++)
				{
					CouponInfo aCoupon = mCouponInfo.get(i);
					JSONObject aOne = new JSONObject();
					aOne.put("EVENT_ID",  aCoupon.mEventId);
					aOne.put("SHOP_ID",   aCoupon.mShopId);
					aOne.put("MEMBER_ID", aCoupon.mMemberId);
					aOne.put("COUPON_COUNT", aCoupon.mUsedCount);
					aOne.put("GRANT_COUNT_LIMIT", aCoupon.mMaxCount);
					aCoupons.put(aOne);
				}
				aJson.put("items", aCoupons);
				
				// toString(4) writes indented JSON; the result is false only when building the
				// JSON throws.
				CommonUtilities.writeText(mContext, "coupon.json", aJson.toString(4), CommonUtilities.L_OVERWRITE);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				aRes = false;
			}
		}
		return(aRes);
	}
	
	public CouponInfo searchCoupon(String pEventId, String pShopId)
	{
		CouponInfo aRet = null;
		// Returns the first entry that matches both ids, or null when none does.
		for (CouponInfo aCoupon : mCouponInfo)
		{
			if ((aCoupon.mEventId.equals(pEventId)) && (aCoupon.mShopId.equals(pShopId)))
			{
				aRet = aCoupon;
				break;
			}
		}
		return(aRet);
	}

	// イベントIDのみで検索
	public CouponInfo searchCoupon(String pEventId)
	{
		CouponInfo aRet = null;
		for (CouponInfo aCoupon : mCouponInfo)
		{
			if (aCoupon.mEventId.equals(pEventId))
			{
				aRet = aCoupon;
				break;
			}
		}
		return(aRet);
	}

	// すでに同一イベントに対しクーポンが発行されているときfalseを返す
	public boolean addCoupon(String pEventId, String pShopId, String pMemberId, int pCount, int pMaxCount)
	{
		boolean aRes = true;
		// The duplicate key is the event id and shop id pair; a duplicate returns false and leaves
		// the list and file unchanged.
		CouponInfo aCoupon = searchCoupon(pEventId, pShopId);
		if (aCoupon != null)
		{
			aRes = false;
		}
		else
		{
			CouponInfo aNew = new CouponInfo();
			aNew.mEventId = pEventId;
			aNew.mShopId = pShopId;
			aNew.mMemberId = pMemberId;
			aNew.mUsedCount = pCount;
			aNew.mMaxCount = pMaxCount;
			mCouponInfo.add(aNew);
			aRes = writeCouponInfo();
		}
		return(aRes);
	}

	// 発行済のクーポンを更新
	public boolean updateCoupon(String pEventId, String pShopId, int pUseCount)
	{
		boolean aRes = true;
		CouponInfo aCoupon = searchCoupon(pEventId, pShopId);
		// A coupon that is not found returns false without writing; otherwise the count is set in
		// place and the file is rewritten.
		if (aCoupon == null)
		{
			aRes = false;
		}
		else
		{
			aCoupon.mUsedCount = pUseCount;
			aRes = writeCouponInfo();
		}
		return(aRes);
	}
	
	// 発行済のクーポンを更新
	public boolean updateCoupon(String pEventId, String pShopId, int pUseCount, int pMaxCount)
	{
		boolean aRes = true;
		CouponInfo aCoupon = searchCoupon(pEventId, pShopId);
		if (aCoupon == null)
		{
			aRes = false;
		}
		else
		{
			aCoupon.mUsedCount = pUseCount;
			aCoupon.mMaxCount = pMaxCount;
			aRes = writeCouponInfo();
		}
		return(aRes);
	}

	// 発行済のクーポンを削除
	public boolean deleteCoupon(String pEventId, String pShopId)
	{
		boolean aRes = true;
		boolean aModFlag = false;
		for (int i=0; i<mCouponInfo.size(); i++)
		{
			CouponInfo aOne = mCouponInfo.get(i);
			if ((aOne.mEventId.equals(pEventId)) && (aOne.mShopId.equals(pShopId)))
			{
				mCouponInfo.remove(i);
				aModFlag = true;
			}
		}
		// When nothing matched, the file is left untouched and true is returned.
		if (aModFlag)
		{
			aRes = writeCouponInfo();
		}
		return(aRes);
	}
	
	// すべてのクーポンを削除
	public void deleteAll()
	{
		mCouponInfo.clear();
		mContext.deleteFile("coupon.json");
	}
	
	// coupon.jsonに書き込まれているクーポンのうちn個目のCouponInfoを返す
	// n個目が存在しないときはnullを返す
	public CouponInfo getCouponInfo(int pIndex)
	{
		CouponInfo aRes = null;
		int aSize = mCouponInfo.size();
		// Out-of-range indexes return null instead of throwing; for example, with 2 coupons an
		// index of 2 or -1 gives null.
		if ((pIndex < aSize) && (pIndex >= 0))
		{
			aRes = mCouponInfo.get(pIndex);
		}
		return(aRes);
	}
}
