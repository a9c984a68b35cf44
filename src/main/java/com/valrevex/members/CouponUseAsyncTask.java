/*
 * Reports the use of a single coupon to the server on a background thread and, once the server
 * accepts it, removes that coupon from the local coupon.json store. The caller passes the store
 * and the coupon as the two execute arguments, in that order. The request has the same shape as
 * the batch upload, with a one-item list.
 */
package com.valrevex.members;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CouponUseAsyncTask extends AsyncTask<Object, Void, Void>
{
	private Context mContext;

	public CouponUseAsyncTask(Context pContext)
	{
		mContext = pContext;
	}

	@Override
	protected Void doInBackground(Object... params)
	{
		// 送信に成功したとき coupon.json のローカルデータを削除
		CouponUtils aCu = (CouponUtils)params[0];
		// A wrong order or type of arguments throws ClassCastException here on the background
		// thread.
		CouponInfo aCouponInfo = (CouponInfo)params[1];
		boolean aResult = sendServer(aCouponInfo);
		if (aResult)
		{
			// The coupon is matched by event id and shop id, and it leaves memory and file only
			// when the send succeeded.
			aCu.deleteCoupon(aCouponInfo.mEventId, aCouponInfo.mShopId);
		}
		return null;
	}

	// クーポン情報送信メソッド
	private boolean sendServer(CouponInfo pCoupon)
	{
		boolean result = false;
		try
		{
			JSONObject aJson = new JSONObject();
			JSONArray  aItems = new JSONArray();
			JSONObject aOne = new JSONObject();
			aOne.put("eventId", pCoupon.mEventId);
			aOne.put("shopId", pCoupon.mShopId);
			// Counts are sent as strings, so a used count of 3 goes out as "3".
			aOne.put("useCount", String.valueOf(pCoupon.mUsedCount));
			aOne.put("maxCount", String.valueOf(pCoupon.mMaxCount));
			aItems.put(aOne);
			aJson.put("memberId", pCoupon.mMemberId);
			aJson.put("items", aItems);
			String aParam = aJson.toString();
			String aEncodeParam = URLEncoder.encode(aParam, "UTF-8");
			String aUrl = "https://coupon-api.example/myPoint/couponDetail/insEventCouponUsed?t=YOUR_API_TOKEN&json=" + aEncodeParam + "&app=1";
			HttpGet httpGet = new HttpGet(aUrl);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			httpGet.setHeader("Connection", "Keep-Alive");
			HttpResponse response = httpClient.execute(httpGet);
			
			int status = response.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK)
			{
				result = false;
			}
			else
			{
				String src = EntityUtils.toString(response.getEntity(), "UTF-8");
				// Only HTTP 200 with a body of exactly true counts as success.
				result = src.equals("true");
			}
			httpClient.getConnectionManager().shutdown();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.v("Splash", "CouponUseAsyncTask:exception");
		}
		return(result);
	}
}
