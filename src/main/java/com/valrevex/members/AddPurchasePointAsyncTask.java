/*
 * Grants the visit point for one purchase item code by running four GET requests in a fixed order
 * off the main thread. The four requests fetch the grant points for the item, fetch a slip number,
 * post the purchase with those points and that slip, then confirm the granted points. Each step
 * uses values parsed from earlier responses, so the order cannot change. Any response that
 * isResponseBodyTrue judges an error stops the chain with false. Values the caller should keep are
 * gathered in callbackData and handed to the listener, with the result, in onPostExecute on the
 * main thread.
 */
package com.valrevex.members;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

/**
 * 来店ポイント（購入ポイント付与）結果API呼び出し処理 AsyncTask
 */
public class AddPurchasePointAsyncTask extends AsyncTask<String, Void, Boolean> {
	String TAG = AddPurchasePointAsyncTask.class.getSimpleName();

	/** コンテキスト */
	private Context context;

	/** 終了リスナー */
	public OnResultListener listener;

	// 各APIの返却値
	private HashMap<String, String> callbackData = new HashMap<String, String>();

	/**
	 * コンストラクタ.
	 *
	 * @param context
	 *            コンテキスト
	 */
	public AddPurchasePointAsyncTask(Context context) {
		this.context = context;
	}

	@Override
	protected Boolean doInBackground(String... params) {

		// 発行ポイント取得(購入明細版)
		// 伝票番号取得
		// 購入ポイント更新(購入明細版)
		// 付与ポイント確定

		Log.d(TAG, "来店ポイント（購入ポイント付与）バックグラウンド処理開始");
		// Callers must pass at least one argument. params[0] is read before the try, so a call
		// with no arguments throws instead of returning false.
		String purchaseItemCd = params[0];
		Boolean result = false;
		boolean isSuccess = false;

		try {
			// 変数定義
			SharedPreferences sp = context.getSharedPreferences("brand_pref",
					Context.MODE_PRIVATE);
			// The member id goes into the URLs of the first, third and fourth requests.
			String netShopMemberId = CommonUtilities.getNetShopMemberId(sp);
			String apiURL = null;

			HttpGet httpRequest;
			HttpResponse httpResponse;
			DefaultHttpClient httpClient;
			ByteArrayOutputStream bos;
			String response;

			// 発行ポイント取得(購入明細版)
			apiURL = ServerUtils.getGrantPointByDetailUrl(netShopMemberId, purchaseItemCd);

			// HttpClient
			httpClient = new DefaultHttpClient();
			// Each request uses a fresh client with a 5-second connect timeout and a 60-second
			// read timeout.
			httpClient.getParams().setParameter(
					ClientPNames.COOKIE_POLICY,
					CookiePolicy.BROWSER_COMPATIBILITY);
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 5 * 1000);
			httpClient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 60 * 1000);
			// GETメソッド実行
			httpRequest = new HttpGet(apiURL);
			httpResponse = httpClient.execute(httpRequest);
			// 結果取得
			bos = new ByteArrayOutputStream();
			httpResponse.getEntity().writeTo(bos);
			// The client is shut down only after writeTo has drained the entity into memory,
			// because closing the connection manager first would cut off the body.
			httpClient.getConnectionManager().shutdown();
			response = new String(bos.toByteArray(), "UTF-8");
			Log.d(TAG, "response=" + response);

			// 結果判定
			isSuccess = isResponseBodyTrue(response);
			if (!isSuccess) {
				Log.d(TAG, "発行ポイント取得(購買明細版)APIエラー");
				return false;
			}

			// XMLから取得ポイントを取得する
			String pointId = ServerUtils.searchXmlTag(response, "PointId");
			String baseGrantPoint = ServerUtils.searchXmlTag(response, "BaseGrantPoint");
			String specialGrantPoint = ServerUtils.searchXmlTag(response, "SpecialGrantPoint");

			// Integer.valueOf throws on a non-numeric value, and the catch turns that into false.
			// Zero or negative special points end the task here with true and make no slip, update
			// or confirm call; for example, "0" reports success with SpecialGrantPoint "0".
			if (Integer.valueOf(specialGrantPoint) <= 0) {
				// 特別ポイントが1未満の場合は何もしない
// TODO: 何もしない場合、isSuccessはtrueである
				callbackData.put("SpecialGrantPoint", specialGrantPoint);
				return isSuccess;
			}

			// 伝票番号取得
			apiURL = ServerUtils.getSlipNoUrl();
			// HttpClient
			httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(
					ClientPNames.COOKIE_POLICY,
					CookiePolicy.BROWSER_COMPATIBILITY);
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 5 * 1000);
			httpClient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 60 * 1000);
			// GETメソッド実行
			httpRequest = new HttpGet(apiURL);
			httpResponse = httpClient.execute(httpRequest);
			// 結果取得
			bos = new ByteArrayOutputStream();
			httpResponse.getEntity().writeTo(bos);
			httpClient.getConnectionManager().shutdown();
			response = new String(bos.toByteArray(), "UTF-8");
			Log.d(TAG, "response=" + response);

			// 結果判定
			isSuccess = isResponseBodyTrue(response);
			if (!isSuccess) {
				Log.d(TAG, "伝票番号取得APIエラー");
				return false;
			}

			// XMLから伝票番号を取得する
			String slipNo = ServerUtils.searchXmlTag(response, "SlipNo");

			// An empty or null slip number skips the update and confirm calls, and that empty
			// value is what the caller receives as SlipNo.
			if (TextUtils.isEmpty(slipNo)) {
				// 伝票番号取得できなかったらなにもしない
// TODO: 何もしない場合、isSuccessはtrueである
				callbackData.put("SlipNo", slipNo);
				return isSuccess;
			}

			// 購入ポイント更新(購入明細版)
			String slipDate = new SimpleDateFormat("yyyyMMddHHmmss")
					.format(new Date());
			String posNo = "9999";
			String itemName = "来店ポイント";

			apiURL = ServerUtils.updPurchasePointByDetailUrl(
					netShopMemberId,
					slipDate,
					posNo,
					pointId,
					baseGrantPoint,
					specialGrantPoint,
					purchaseItemCd,
					itemName,
					slipNo);

			// HttpClient
			httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(
					ClientPNames.COOKIE_POLICY,
					CookiePolicy.BROWSER_COMPATIBILITY);
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 5 * 1000);
			httpClient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 60 * 1000);
			// GETメソッド実行
			httpRequest = new HttpGet(apiURL);
			httpResponse = httpClient.execute(httpRequest);
			// 結果取得
			bos = new ByteArrayOutputStream();
			httpResponse.getEntity().writeTo(bos);
			httpClient.getConnectionManager().shutdown();
			response = new String(bos.toByteArray(), "UTF-8");
			Log.d(TAG, "response=" + response);

			// 結果判定
			isSuccess = isResponseBodyTrue(response);
			if (!isSuccess) {
				Log.d(TAG, "購買ポイント更新(購買明細版) APIエラー");
				return false;
			}

			// Recorded before the confirm call, so the caller sees the point count even if
			// confirmation then fails.
			callbackData.put("SpecialGrantPoint", specialGrantPoint);

			// 付与ポイント確定
			apiURL = ServerUtils.fixGrantPointUrl(netShopMemberId, slipNo);

			// HttpClient
			httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(
					ClientPNames.COOKIE_POLICY,
					CookiePolicy.BROWSER_COMPATIBILITY);
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 5 * 1000);
			httpClient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 60 * 1000);
			// GETメソッド実行
			httpRequest = new HttpGet(apiURL);
			httpResponse = httpClient.execute(httpRequest);
			// 結果取得
			bos = new ByteArrayOutputStream();
			httpResponse.getEntity().writeTo(bos);
			httpClient.getConnectionManager().shutdown();
			response = new String(bos.toByteArray(), "UTF-8");
			Log.d(TAG, "response=" + response);

			// 結果判定
			isSuccess = isResponseBodyTrue(response);
			if (!isSuccess) {
				Log.d(TAG, "付与ポイント確定APIエラー");
				return false;
			}
			result = isSuccess;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// コールバック
		if (listener != null) {
			// Runs on the main thread; with no listener set, the result is dropped.
			listener.onResult(result, callbackData);
		}
	}

	/**
	 * 最終来店情報取得.
	 *
	 * @param beaconId
	 *            ビーコンID
	 * @return 最終来店情報
	 */
	private VisitPointLastInfo getVisitPointLastInfo(int beaconId) {
		// Returns null when nothing is stored for beaconId or when loading throws.
		VisitPointLastInfo info = null;
		// ローカルストレージ取得
		SharedPreferences pref = context.getSharedPreferences("visit_point_last_info",
				Context.MODE_PRIVATE);
		// 最終来店情報を返却する
		if (VisitPointLastInfo.exists(pref, beaconId)) {
			// Reads from its own preference file, separate from "brand_pref". Existence is checked
			// before load, so a beacon id with nothing stored is not treated as a read error.
			try {
				info = VisitPointLastInfo.load(pref, beaconId);
			} catch (Exception e) {
				// ローカルストレージ読み取りエラー
				// ログだけ出力して、何もしない
				e.printStackTrace();
			}
		}
		return info;
	}

	/**
	 * レスポンス結果判定.
	 *
	 * @param response
	 *            レスポンスボディ
	 * @return true:問題なし false:エラー
	 */
	private boolean isResponseBodyTrue(String response) {

		// An "InsStatus" of error fails at once. Otherwise the body passes only if none of
		// UpdStatus, DelStatus, GetStatus or Dummy equals exactly "error"; for example, GetStatus
		// "error" gives false, while "ok" counts as passing.
		boolean result = false;
		if (ServerUtils.searchXmlTag(response, "InsStatus").equals(
				"error")) {
			Log.i(TAG, "Cross Point error.");
		} else if (!ServerUtils.searchXmlTag(response, "UpdStatus").equals(
				"error")
				&& !ServerUtils.searchXmlTag(response, "DelStatus").equals(
				"error")
				&& !ServerUtils.searchXmlTag(response, "GetStatus").equals(
				"error")
				&& !ServerUtils.searchXmlTag(response, "Dummy").equals(
				"error")) {
			result = true;
		}
		return result;
	}

	/**
	 * 終了リスナー設定.
	 *
	 * @param listener
	 *            リスナー
	 * @return 来店情報送信処理タスククラス
	 */
	public AddPurchasePointAsyncTask setListener(OnResultListener listener) {
		// Returns this so the listener can be set in the same expression that creates and executes
		// the task.
		this.listener = listener;
		return this;
	}

	/**
	 * 終了リスナー.
	 */
	public interface OnResultListener {
		/**
		 * 終了通知.
		 *
		 * @param isSuccess
		 *            成功
		 * @param callbackData
		 *            コールバック時にローカルに保持するデータ
		 */
		public void onResult(boolean isSuccess, HashMap<String, String> callbackData);
	}

}
