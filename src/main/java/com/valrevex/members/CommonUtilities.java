/*
 * Gathers the app's static helpers: typed getters and setters over a SharedPreferences instance
 * the caller passes in, UTF-8 text reads and writes in app-private storage, copying the WebView's
 * cookies into an Apache HttpClient, and date and JSON checks that decide what to show. Every
 * setter writes with commit(), so the value is stored when the call returns, and the getters fall
 * back to fixed defaults ("", false, 0 or "1") when a key is absent. The class keeps no state of
 * its own, and the two multi-brand helpers build URL fragments from the same constant.
 */
package com.valrevex.members;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import com.valrevex.members.db.entity.EventEntity;
import com.valrevex.members.db.entity.NewsEntity;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * アプリ共通の定数・設定値の読み書き・判定処理
 */
public final class CommonUtilities {

	/** writeText: ファイルを上書きする */
	public static final int L_OVERWRITE = Context.MODE_PRIVATE;
	/** マルチブランドアプリID(単一ブランドのため空) */
	private static final String MULTI_BRAND_APP_ID = "";

	/**
	 * The class only has static members and is never instantiated.
	 */
	private CommonUtilities() {
	}

	/**
	 * @return nullまたは空文字ならtrue
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * @return 保存済みのAppKey。どちらかのキーが無ければnull
	 */
	public static AppKey getAppKey(SharedPreferences sp) {
		String appKey1 = sp.getString("appKey1", "");
		String appKey2 = sp.getString("appKey2", "");
		// A pair with either half empty or absent reads as no key at all: appKey1 "abc" with
		// appKey2 missing returns null.
		return isEmpty(appKey1) || isEmpty(appKey2) ? null : new AppKey(appKey1, appKey2);
	}

	public static void setAppKey(SharedPreferences sp, AppKey appKey) {
		// Both halves go through one editor and one commit. A null appKey throws
		// NullPointerException before anything is written.
		sp.edit().putString("appKey1", appKey.getAppKey1()).putString("appKey2", appKey.getAppKey2()).commit();
	}

	public static void removeAppKey(SharedPreferences sp) {
		// After this, getAppKey returns null.
		sp.edit().remove("appKey1").remove("appKey2").commit();
	}

	/**
	 * AppID(会員ID)・都道府県名・初期化フラグを保存する
	 */
	public static void registPreferences(SharedPreferences sp, String appId, String prefName, boolean init) {
		// The "id" key written here is the one getNetShopMemberId reads and removeNetShopMemberId
		// deletes.
		sp.edit().putString("id", appId).putString("prefName", prefName).putBoolean("init", init).commit();
	}

	/** @return 会員ID(ネットショップ会員ID) */
	public static String getNetShopMemberId(SharedPreferences sp) {
		// Returns "" when no ID has been registered.
		return sp.getString("id", "");
	}

	public static void removeNetShopMemberId(SharedPreferences sp) {
		sp.edit().remove("id").commit();
	}

	/** @return 前回デバイストークンを送信した会員ID */
	public static String getLastNetShopMemberId(SharedPreferences sp) {
		// Returns "" until an ID has been recorded with editPreferencesLastNetShopMemberId.
		return sp.getString("lastId", "");
	}

	public static void editPreferencesLastNetShopMemberId(SharedPreferences sp, String id) {
		sp.edit().putString("lastId", id).commit();
	}

	/** @return デバイストークン */
	public static String getPreferencesTokenId(SharedPreferences sp) {
		// Uses the same key name that NCMBHelper.setupRegistrationId writes into the "brand_pref"
		// preferences. Returns "" until a token is stored.
		return sp.getString("tokenId", "");
	}

	/** @return 前回送信したデバイストークン */
	public static String getPreferencesLastTokenId(SharedPreferences sp) {
		return sp.getString("lastTokenId", "");
	}

	public static void editPreferencesLastTokenId(SharedPreferences sp, String tokenId) {
		sp.edit().putString("lastTokenId", tokenId).commit();
	}

	/** @return 前回のデバイストークン送信が成功したか */
	public static boolean getPreferencesLastTokenUpdateSuceess(SharedPreferences sp) {
		// Defaults to false, so an install that never recorded a send reads as a failed send.
		return sp.getBoolean("lastTokenUpdateSuccess", false);
	}

	public static void editPreferencesLastTokenUpdateSuccess(SharedPreferences sp, boolean success) {
		sp.edit().putBoolean("lastTokenUpdateSuccess", success).commit();
	}

	/** @return 前回デバイストークンを送信したマルチブランドアプリID */
	public static String getPreferencesLastMultiBrandAppId(SharedPreferences sp) {
		return sp.getString("lastMultiBrandAppId", "");
	}

	public static void editPreferencesLastMultiBrandAppId(SharedPreferences sp, String multiBrandAppId) {
		sp.edit().putString("lastMultiBrandAppId", multiBrandAppId).commit();
	}

	/** @return ビーコン機能利用設定 */
	public static boolean getBeaconFunctionSetting(SharedPreferences sp) {
		// Off until it is explicitly set to true.
		return sp.getBoolean("beaconFunctionSetting", false);
	}

	public static void setBeaconFunctionSetting(SharedPreferences sp, boolean setting) {
		sp.edit().putBoolean("beaconFunctionSetting", setting).commit();
	}

	/** @return 位置情報利用許可 */
	public static boolean getLocationPermission(SharedPreferences sp) {
		// Reads false until setLocationPermisson has stored true.
		return sp.getBoolean("locationPermission", false);
	}

	public static void setLocationPermisson(SharedPreferences sp, boolean permission) {
		sp.edit().putBoolean("locationPermission", permission).commit();
	}

	/** @return ログイン中の会員ID(マスタデータの memberId) */
	public static int getLoginMemberId(SharedPreferences sp) {
		// Returns 0 when no member ID has been stored.
		return sp.getInt("loginMemberId", 0);
	}

	public static void setLoginMemberId(SharedPreferences sp, int memberId) {
		sp.edit().putInt("loginMemberId", memberId).commit();
	}

	/** @return ブランドアプリ初回ログインフラグ("1"/"0") */
	public static String getBrandAppFirstLoginFlg(SharedPreferences sp) {
		// Defaults to "1", so a fresh install reports a first login until another value is stored.
		return sp.getString("brandAppFirstLoginFlg", "1");
	}

	public static void editBrandAppFirstLoginFlg(SharedPreferences sp, String flg) {
		sp.edit().putString("brandAppFirstLoginFlg", flg).commit();
	}

	/** @return ブランドアプリ初回マスタ更新フラグ("1"/"0") */
	public static String getBrandAppFirstUpdateFlg(SharedPreferences sp) {
		// Defaults to "1" when the key is absent, like the login flag.
		return sp.getString("brandAppFirstUpdateFlg", "1");
	}

	public static void editBrandAppFirstUpdateFlg(SharedPreferences sp, String flg) {
		sp.edit().putString("brandAppFirstUpdateFlg", flg).commit();
	}

	/** @return ブランドアプリ利用開始日登録フラグ("1"で未登録) */
	public static String getBrandAppStartUsingDateFlg(SharedPreferences sp) {
		// Defaults to "1" (not yet registered) on a fresh install.
		return sp.getString("brandAppStartUsingDateFlg", "1");
	}

	public static void editBrandAppStartUsingDateFlg(SharedPreferences sp, String flg) {
		sp.edit().putString("brandAppStartUsingDateFlg", flg).commit();
	}

	/**
	 * アプリ専用領域のテキストファイルを読む
	 * @return ファイルの内容。読めなければnull
	 */
	public static String readText(Context context, String fileName) {
		// try-with-resources closes the stream on every path. A missing file raises
		// FileNotFoundException, which is an IOException, so the method returns null instead of
		// throwing.
		try (InputStream in = context.openFileInput(fileName)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Bytes are gathered in 4096-byte chunks until read returns -1 and are decoded only
			// after the loop. This keeps a multi-byte UTF-8 character that is split across two
			// chunks intact.
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * アプリ専用領域にテキストファイルを書く
	 * @param mode L_OVERWRITE など Context.openFileOutput のモード
	 */
	public static void writeText(Context context, String fileName, String text, int mode) {
		// With L_OVERWRITE (MODE_PRIVATE) the old contents are replaced, while Context.MODE_APPEND
		// adds to the end.
		try (FileOutputStream out = context.openFileOutput(fileName, mode)) {
			out.write(text.getBytes("UTF-8"));
		} catch (IOException e) {
			// The exception is printed and not rethrown, so the caller does not learn whether the
			// write happened.
			e.printStackTrace();
		}
	}

	/**
	 * 会員サイトのWebViewのCookieをHttpClientへ引き継ぐ(同じドメイン配下の各APIサーバへ送る)
	 */
	public static void webviewCookieTo(DefaultHttpClient client) {
		CookieManager cookieManager = CookieManager.getInstance();
		String cookies = cookieManager.getCookie("https://points.example/myPoint");
		// getCookie returns null when the WebView holds no cookies for that address, and the
		// client is then left unchanged.
		if (cookies == null) {
			return;
		}
		// The cookie string has the form "a=1; b=2". Each part is trimmed and split at its first
		// "=" only, so "t=x=y" becomes name "t" and value "x=y".
		for (String pair : cookies.split(";")) {
			String[] nameValue = pair.trim().split("=", 2);
			// Parts without any "=" are skipped.
			if (nameValue.length == 2) {
				BasicClientCookie cookie = new BasicClientCookie(nameValue[0], nameValue[1]);
				// With this domain and the root path, the client sends the cookie to every host
				// under that domain and to every path.
				cookie.setDomain(".example");
				cookie.setPath("/");
				client.getCookieStore().addCookie(cookie);
			}
		}
	}

	/**
	 * ビーコン機能利用設定の応答 {"beaconFunctionSetting":"1"} の値が "1"(または true)ならtrue、null や解析できない応答はfalse
	 */
	public static boolean checkBeaconFunctionSetting(String response) {
		if (response == null) {
			return false;
		}
		try {
			// optString returns "" for a missing key, which gives false. It also turns non-string
			// values into text, so {"beaconFunctionSetting":1} gives "1" and
			// {"beaconFunctionSetting":true} gives "true", and both count as on.
			String value = new JSONObject(response).optString("beaconFunctionSetting");
			return "1".equals(value) || "true".equals(value);
		} catch (JSONException e) {
			// A response that is not a JSON object gives false.
			return false;
		}
	}

	/**
	 * @return 今日がお知らせの掲載期間内ならtrue
	 */
	public static boolean checkNewsInPeriod(NewsEntity news) {
		return isTodayInPeriod(news.getPeriodStart(), news.getPeriodEnd());
	}

	/**
	 * @return マイページ非表示でなく、今日がイベント期間内ならtrue
	 */
	public static boolean checkEventAvailable(EventEntity event) {
		// A hidden event is unavailable whatever its dates, and its period is not checked.
		return !event.getMypageNonDispFlg() && isTodayInPeriod(event.getPeriodStart(), event.getPeriodEnd());
	}

	// 期間の開始日・終了日(日付のみ)が無い側は無制限とする
	private static boolean isTodayInPeriod(Date start, Date end) {
		// Today is cut to local midnight so only the date is compared: 15:30 on the 10th becomes
		// 00:00 on the 10th.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		Date today = calendar.getTime();
		// before and after are strict, so both ends are inclusive. With an end at 00:00 on the
		// 10th, the 10th passes and the 11th does not. If a stored start carries a time, such as
		// 09:00 on the 10th, then midnight of the 10th is before it, and the 10th is excluded.
		return (start == null || !today.before(start)) && (end == null || !today.after(end));
	}

	/**
	 * @return アプリがフォアグラウンドならtrue
	 */
	public static boolean isForeground(Context context) {
		// The application context must be MyApplication, or the cast throws ClassCastException.
		ApplicationState state = ((MyApplication) context.getApplicationContext()).getApplicationState();
		// Only these two states count as foreground, and every other state returns false.
		return state == ApplicationState.RETURNED_TO_FOREGROUND || state == ApplicationState.FOREGROUND;
	}

	/**
	 * @return プッシュ通知データ(JSON)の url が http(s) ならそのURL、それ以外はnull
	 */
	public static String buildPushContentUrl(Context context, String pushData) {
		if (pushData == null) {
			return null;
		}
		try {
			String url = new JSONObject(pushData).optString("url");
			return url.startsWith("http://") || url.startsWith("https://") ? url : null;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * @return マルチブランドアプリIDのリクエストパラメータ(IDが空なら空文字)
	 */
	public static String getMultiBrandAppIdRequestParameter() {
		// Returns either "" or "&multiBrandAppId=" followed by the ID, ready to append to a query
		// that already has parameters.
		return isEmpty(MULTI_BRAND_APP_ID) ? "" : "&multiBrandAppId=" + MULTI_BRAND_APP_ID;
	}

	/**
	 * @return マルチブランドアプリのフォルダパス(IDが空なら空文字)
	 */
	public static String getMultiBrandFolderPath() {
		// Returns either "" or "/" followed by the ID, for use as an extra path segment.
		return isEmpty(MULTI_BRAND_APP_ID) ? "" : "/" + MULTI_BRAND_APP_ID;
	}
}
