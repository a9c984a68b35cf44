/*
 * Exposes JavaScript-callable methods to a WebView and keeps the member ID, cookies and token-send
 * state in the "brand_pref" preferences. insMember starts a LoginAsyncTask with the page's JSON
 * and routes its callbacks back: registration and login go to listeners set beforehand, and errors
 * come back to onLoginAsyncErrorListener. updateMemberId and getNetShopMemberId strip two
 * characters from each end of the ID, store the result and then build a SendDeviceToken over the
 * same preferences. setCookie saves a JSON cookie string that createSession later replays into the
 * WebView cookie store, together with the tenant cookies.
 */
package com.valrevex.members;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/* WebViewからの会員登録に関する処理を担当するクラス。
 * 通信処理はLoginAsyncTaskクラスに依存する
 * 
 */
public class RegistMember implements OnLoginAsyncErrorListener {
	private String TAG = "RegistMember";
	private Context context;
	/**
	 * Bound to the looper of the thread that builds this object; posting to it moves callbacks
	 * from JavaScript-bridge calls, which arrive on another thread, back to that thread.
	 */
	private Handler handler;
	private WebView webView;
	private OnRegistrationMemberListener mRegistrationListener;
	private OnLoginListener mLoginListener;
	private OnFinishListener mFinishListener;

	public RegistMember(Context context, WebView webView) {
		this.context = context;
		this.webView = webView;
		handler = new Handler();
	}

	/**
	 * Opens the given url in an external browser
	 * @param  url   url to open
	 */
	public void callBrowser (final String url) {
		Log.d(TAG + " callBrowser", "url = " + url);
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(i);
	}

	@JavascriptInterface
	public void insMember(String jsonData) {// jsonData = WebViewクライアント側のJavaScriptで生成されたJson文字列

		Log.d(TAG + " jsonData", jsonData);

		// These defaults survive if parsing fails: an empty prefName and push "1". A JSON error is
		// only printed, and the task still runs with the raw string.
		String prefName = "";
		String push = "1";
		try{

	    	/* 解析対象のJSONデータを読み込みJSONオブジェクトとして生成する */
			JSONObject rootObject = new JSONObject(jsonData);

			prefName = rootObject.getString("prefName");
			push = rootObject.getString("push");//初期値 = 1
		} catch(JSONException e) {
			e.printStackTrace();
        }

		Log.d(TAG + " prefName no-dec", prefName);
		Log.d(TAG + " prefName", URLDecoder.decode(prefName));
		Log.d(TAG + " push", push);

		// prefName is URL-decoded before it is handed to the task, along with the brand_pref
		// preferences.
		LoginAsyncTask loginAsyncTask = new LoginAsyncTask(context , webView, URLDecoder.decode(prefName)
				, (context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE)));
		// The task's registration callback is re-posted through handler so that
		// mRegistrationListener runs on the handler's thread; the field is read when the callback
		// fires, not now.
		loginAsyncTask.setOnRegistrationListener(new OnRegistrationMemberListener() {
			@Override
			public void onRegistration(final String netShopMemberId) {
                handler.post(new Runnable() {

                    @Override
					public void run() {
						mRegistrationListener.onRegistration(netShopMemberId);
					}
                });
			}
		});
		// The login listener is copied into the task now, so setOnLoginListener must be called
		// before insMember for the task to see it.
		loginAsyncTask.setOnLoginListener(mLoginListener);
		// Errors from the task come back to onLoginAsyncErrorListener below.
		loginAsyncTask.setListener(this);
		loginAsyncTask.setJsonData(jsonData);
		loginAsyncTask.execute();

		// The push check reads the default preferences, not brand_pref. registGCM runs right after
		// the task starts, without waiting for it to finish.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean canPush = prefs.getBoolean("canReceivePush", false);
		if(canPush){
			registGCM();
		}
	}

	@Override
	public Void onLoginAsyncErrorListener(String jsonData) {

		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle("通信エラーが発生しました。");
		alertDialog.setCancelable(true);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setMessage("お手数ですが、もう一度最初からやり直してください。");
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "やり直す", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id){
				dialog.cancel();
				// The top-page URL wraps the fixed t value with the brand folder path and the
				// app-ID parameter from CommonUtilities.
				webView.loadUrl("https://loyalty-app.example/t/7032/design"+ CommonUtilities.getMultiBrandFolderPath() + "/ap/template/top.html?app=1&t=" + "YOUR_CONTRACT_NUMBER" + CommonUtilities.getMultiBrandAppIdRequestParameter());
			}
		});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "アプリ終了", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id){
				dialog.cancel();
				mFinishListener.onFinish();
			}
		});
		alertDialog.show();

		return null;
	}

	/**
	 * Logs the stored token, or NO_DATA when it is empty, with a timestamp and pattern SEND_4. It
	 * then clears the last-token-update-success flag in brand_pref, so the next SendDeviceToken
	 * check sends again even when the IDs are unchanged, provided both are non-empty. Any
	 * exception is printed and swallowed.
	 */
	protected void registGCM(){
		try {
            SharedPreferences membersPreferences = context.getSharedPreferences("brand_pref",
                    Context.MODE_PRIVATE);
            String regId = CommonUtilities.getPreferencesTokenId(membersPreferences);

            long sendTime = System.currentTimeMillis();
            Date date = new Date(sendTime);
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

            if (regId.equals("")) {
                regId = "NO_DATA";
            }
            String stringValue = "send Time = " + sdf.format(date) + "\n"
                    + "device Token = " + regId + "\n"
                    + "send Pattern = " + "SEND_4";

            Log.d("sendDeviceTokenStatus", stringValue + ", "
                    + "SP");

            // デバイストークン送信成功フラグ
            SharedPreferences sp = context.getSharedPreferences("brand_pref",
                    Context.MODE_PRIVATE);
            CommonUtilities.editPreferencesLastTokenUpdateSuccess(sp, false);

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void updateMemberId(String netId) {
		Log.d(TAG + " updateMemberId:", netId);

		/* 会員IDの形式チェック */
		if(isNetIdRightFormat(netId) ){
			String memberId = this.netIdDecodeToMemberID(netId);
			SharedPreferences.Editor editor = context.getSharedPreferences("brand_pref",
					Context.MODE_PRIVATE).edit();
			editor.putString("id", memberId);
			editor.putBoolean("init", true);
			editor.commit();

			/* デバイストークン送信 */
			SharedPreferences membersPreferences = context.getSharedPreferences("brand_pref",
					Context.MODE_PRIVATE);
			Log.d("SendDeviceToken", "execute from RegistMember.updateMemberId");
			SendDeviceToken sendToken = new SendDeviceToken(membersPreferences, "SEND_5");
			sendToken.execute();

			// onLogin is posted to the handler's thread, and it is skipped when no login listener
			// is set.
			if(mLoginListener != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						mLoginListener.onLogin();
					}
				});
			}
		}
	}

	@JavascriptInterface
	public void setCookie(String cookieStr) {

		Log.d(TAG + " setCookie:", "cookie received");
		SharedPreferences.Editor editor = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE).edit();
		editor.putString("COOKIE_KEY", cookieStr);
		editor.commit();

		// createInstance has to run before the CookieSyncManager.getInstance().sync() calls below,
		// because getInstance throws without it.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();

		try {
			JSONObject json = new JSONObject(cookieStr);
			Iterator<String> keys = json.keys();
			// json を key,value に分割してwebViewに登録する
			while (keys.hasNext()) {
				String key = keys.next();

				Object value = json.get(key);
				cookieManager.setCookie("https://loyalty-app.example", key + "=" + value);
				CookieSyncManager.getInstance().sync();
            }
        } catch (JSONException e) {
			e.printStackTrace();
        }
	}

	@JavascriptInterface
	public void createSession() {

		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();

        String webViewCookieStr = cookieManager.getCookie("https://loyalty-app.example");
		if (webViewCookieStr == null){
            // Cookieが保存されていない
            Log.d(TAG+"::createSession()", "https://loyalty-app.example" + ":" + "No Cookie!!!");
        }else{
            String[] cookies = webViewCookieStr.split(";");
            for ( String cookie : cookies ){
                cookie = cookie.trim();
                // Cookieの値はログに出さず名前のみ出力する
                Log.d(TAG+"::createSession()", "https://loyalty-app.example" + ":" + cookie.split("=")[0] );
            }
        }
		/**
		 * 1. sharedPreference から cookie を取得する
		 * 2. cookie を JSON 解析する
		 * 3. json を key,value に分解する、webViewにcookieとして保存する
		 */
		SharedPreferences preferences = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
		// A missing COOKIE_KEY gives an empty string, which is not valid JSON, so the replay is
		// skipped while the two tenant cookies below are still set.
		String preferencesCookieStr = preferences.getString("COOKIE_KEY", "");
		String tenantCode = preferences.getString("TENANTCODE", "");
		// The tenant code read above is itself the preference key for the second tenant cookie's
		// value.
		String d3SecureCode = preferences.getString(tenantCode, "");

		try {
			JSONObject json = new JSONObject(preferencesCookieStr);
			Iterator<String> keys = json.keys();
			// json を key,value に分割してwebViewに登録する
			while (keys.hasNext()) {
				String key = keys.next();

				Object value = json.get(key);
				cookieManager.setCookie("https://loyalty-app.example", key + "=" + value);
				CookieSyncManager.getInstance().sync();
            }
        } catch (JSONException e) {
			e.printStackTrace();
        }

		// TENANTCODEとd3Secureをsharedpreferenceから取り出してCookieとしてwebview登録する　
		cookieManager.setCookie("https://loyalty-app.example", "TENANTCODE" + "=" + tenantCode);
		CookieSyncManager.getInstance().sync();

		cookieManager.setCookie("https://loyalty-app.example", tenantCode + "=" + d3SecureCode);
		CookieSyncManager.getInstance().sync();

	}

	/**
	 * Rejects null, empty, the literal "undefined" and anything shorter than five characters, so
	 * netIdDecodeToMemberID always has at least one character left.
	 */
	public boolean isNetIdRightFormat(String netShopMemberId){
        if( TextUtils.isEmpty(netShopMemberId) || netShopMemberId.equals( "undefined") || netShopMemberId.length() < 5 ){
            return false;
        }else{
            return true;
        }

	}

	/**
	 * Drops the first two and the last two characters; for example, "ab1234yz" gives "1234". Both
	 * callers here check isNetIdRightFormat first.
	 */
	public String netIdDecodeToMemberID(String netId){
		return netId.substring(2, netId.length()-2);
	}

	@JavascriptInterface
	public void getNetShopMemberId(String memNetIdEncode) {
		if(isNetIdRightFormat(memNetIdEncode)){
			String memberId = this.netIdDecodeToMemberID(memNetIdEncode);
			/* SharedPreferenceを準備し、会員IDをセットする */
			SharedPreferences membersPreferences = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
			membersPreferences.edit().putString("id", memberId).commit();

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean canPush = prefs.getBoolean("canReceivePush", false);
			if(canPush){
				// プッシュ通知受信する場合　デバイストークン送信
				Log.d("SendDeviceToken", "execute from RegistMember.getNetShopMemberId");
				SendDeviceToken sendToken = new SendDeviceToken(membersPreferences, "SEND_5");
				sendToken.execute();
			}
		}
	}

	/**
	 * The stored listener is read when the task's registration callback fires, so it may be set
	 * after insMember.
	 */
	public void setOnRegistrationListener(OnRegistrationMemberListener listener) {
		mRegistrationListener = listener;
	}

	public void setOnLoginListener(OnLoginListener listener) {
		mLoginListener = listener;
	}

	public void setOnFinishListener(OnFinishListener listener) {
		mFinishListener = listener;
	}
}
