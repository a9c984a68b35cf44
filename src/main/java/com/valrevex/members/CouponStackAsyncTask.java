/*
 * Uploads every coupon saved in coupon.json to the server in one request on a background thread,
 * then clears the local store once the server accepts it. doInBackground loads the store through
 * CouponUtils and sendServer builds and sends the request. onPostExecute then runs on the main
 * thread and resets the shared pref_now_sending flag whatever the outcome.
 */
package com.valrevex.members;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CouponStackAsyncTask extends AsyncTask<Void, Void, Void>
{
	private Context mContext;

	public CouponStackAsyncTask(Context pContext)
	{
		mContext = pContext;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		CouponUtils aCu = new CouponUtils(mContext);
		int aSize = aCu.getSize();
		// An empty store sends nothing, which also keeps sendServer from reading coupon 0 of an
		// empty list.
		if (aSize > 0)  // coupon.json にクーポンが存在するとき
		{
			boolean aResult = sendServer(aCu);
			if (aResult)  // coupon.json の送信結果が成功のとき
			{
				// Local data is removed only after the server reports success; on failure or an
				// exception the coupons stay for a later run.
				aCu.deleteAll();  // coupon.json のローカルデータを削除
			}
		}
		return null;
	}

	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);
		// 送信が完了した時点で本体に通知
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		sp.edit().putBoolean("pref_now_sending", false).commit();
	}

	// coupon.json 送信メソッド
	private boolean sendServer(CouponUtils pCu)
	{
		boolean result = false;
		try
		{
			JSONObject aJson = new JSONObject();
			JSONArray  aItems = new JSONArray();
			int aSize = pCu.getSize();
			for (int i=0; i<aSize; i++)
			{
				CouponInfo aCoupon = pCu.getCouponInfo(i);
				JSONObject aOne = new JSONObject();
				aOne.put("eventId", aCoupon.mEventId);
				aOne.put("shopId", aCoupon.mShopId);
				aOne.put("useCount", String.valueOf(aCoupon.mUsedCount));
				aOne.put("maxCount", String.valueOf(aCoupon.mMaxCount));
				aItems.put(aOne);
			}
			// One memberId is sent for the whole batch, taken from the first coupon, so every item
			// goes out under that member id.
			aJson.put("memberId", pCu.getCouponInfo(0).mMemberId);
			aJson.put("items", aItems);
			String aParam = aJson.toString();
			// URLEncoder uses form encoding, so the JSON text travels as a single query value; for
			// example {"a":1} becomes %7B%22a%22%3A1%7D.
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
				// Success needs HTTP 200 and a body of exactly true; any other body leaves the
				// result false.
				if (src.equals("true"))
				{
					result = true;
				}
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
