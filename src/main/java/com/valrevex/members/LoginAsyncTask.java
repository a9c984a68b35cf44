/*
 * Logs a member in from a background thread in three steps: it fetches an AppID from a URL chosen
 * by prefName and saves it, fetches the two login keys for that AppID from a signed getAppKey
 * request, then posts those keys to the login form. Each of the three requests uses a fresh
 * HttpClient seeded with the WebView's cookies. The cookies the login response leaves behind are
 * copied into the WebView and, when their domain fits the members site, into the shared
 * preferences. onPostExecute then tells the page's JavaScript about the success, may send the
 * device token, and calls the optional login and registration listeners. On failure it passes
 * jsonData to the error listener instead.
 */
package com.valrevex.members;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ログインAsyncTask.
 * AppID・AppKeyを取得してログインを行い、取得したCookieをWebViewと共有する.
 */
public class LoginAsyncTask extends AsyncTask<String, Integer, Boolean> {

    private static final String TAG = "LoginAsyncTask";

    private WebView webView;
    private Context context;
    private SharedPreferences preferences;
    /**
     * Not read during login; it is handed back unchanged to the error listener when the task
     * fails.
     */
    private String jsonData;
    /**
     * Public and also settable through setListener; it is called only on failure.
     */
    public OnLoginAsyncErrorListener listener;
    /**
     * Selects the AppID endpoint and is also passed on when the AppID is saved.
     */
    private String prefName;

    /**
     * リスナー設定.
     * 
     * @param listener
     */
    public void setListener(OnLoginAsyncErrorListener listener) {
        this.listener = listener;
    }
    
    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }
    
    /**
     * コンストラクタ.
     * @param context コンテキスト
     * @param webView WebView
     * @param prefName プリファレンス名
     * @param preferences 共通する SharedPreferences
     */
    public LoginAsyncTask(Context context, WebView webView, String prefName, SharedPreferences preferences) {
        this.context = context;
        this.webView = webView;
        this.prefName = prefName;
        this.preferences = preferences;
    }

    @Override
    protected Boolean doInBackground(String... paramas) {
        
        DefaultHttpClient httpClient = new DefaultHttpClient();
        
        // These parameters apply only to this AppID client; the key and login clients created
        // later keep library defaults.
        httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
        //接続タイムアウトとソケットタイムアウトを設定しておく
        httpClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 5000);
        // 5 seconds to connect and 60 seconds between reads for the AppID request.
        httpClient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 60000);
        Random rnd = new Random();
        // nextInt(900) yields 0 to 899, so the value falls in 100 to 999.
        int aintRandomTime = rnd.nextInt(900) + 100;
        String GetAppIdURL = ServerUtils.getAppId(prefName);
        Log.i("LoginAsyncTaskCPAPI-getAppID", GetAppIdURL);
        
        String response = "";
        
        String appID = "";
//      ・AppIdを取得する
        try {
            // WebViewのCookieを持ち回す
            CommonUtilities.webviewCookieTo(httpClient);

            HttpResponse httpResponse = httpClient.execute(new HttpGet(GetAppIdURL));

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            httpResponse.getEntity().writeTo(out);
            // The AppID response is decoded as Windows-31J, unlike the getAppKey response, which
            // is read as UTF-8.
            response = new String(out.toByteArray(), "Windows-31J");
            Log.d(TAG, "response=" + response);
            
            String insStatus = ServerUtils.searchXmlTag(response,"InsStatus");
            
            // An InsStatus of "error" logs the server's Code and Message and ends the whole task
            // with false; the finally block still shuts the client down.
            if (insStatus.equals("error")) {
            	Log.e(TAG, "code:" + ServerUtils.searchXmlTag(response,"Code") + "Message:" + ServerUtils.searchXmlTag(response,"Message"));
            	return false;
            }
	        else{
	            //APPID
	            appID = ServerUtils.searchXmlTag(response,"AppID");
	        }
    	} catch (Exception e) {
            Log.e("LoginAsyncTask", e.getMessage(), e);
            return false;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        //AppIDを保存
        CommonUtilities.registPreferences(preferences,appID,prefName,true);

//      ・getAppKeyを実行する
        AppKey appKey = getAppkey(appID);
        
        // Null covers a network error, a non-200 status, an XML error and a response with no
        // "success" text.
        if (appKey==null) {
            Log.e("LoginAsyncTask", "error has been occurred in GetAppKey.");
            return false;
        } else {
            //APPID、KEYを保存する
            CommonUtilities.setAppKey(preferences,appKey);
            Log.i("LoginAsyncTask", "getAppKey id:" + appKey.getAppKey1());
        }

        //AppKeyでログインを行う
        DefaultHttpClient appKeyHttpClient = new DefaultHttpClient();
        // The brand-specific query from getMultiBrandAppIdRequestParameter is appended after the
        // fixed token.
        String url = "https://members.example/myPoint/login/login?t=APP_TOKEN_PLACEHOLDER" + CommonUtilities.getMultiBrandAppIdRequestParameter();
        HttpPost httpPost = new HttpPost(url);
        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
        // The first key is sent as the form's id and the second as pw; chk and app are fixed
        // flags.
        nameValuePair.add(new BasicNameValuePair("id", appKey.getAppKey1()));
        nameValuePair.add(new BasicNameValuePair("pw", appKey.getAppKey2()));
        nameValuePair.add(new BasicNameValuePair("chk", "on"));
        nameValuePair.add(new BasicNameValuePair("app", "1"));
        try {
            
            // WebViewのCookieを持ち回す
            CommonUtilities.webviewCookieTo(appKeyHttpClient);

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
            HttpResponse appKeyHttpResponse = appKeyHttpClient.execute(httpPost);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            appKeyHttpResponse.getEntity().writeTo(out);
            // The body is only logged: any response that arrives without an exception counts as a
            // login, and what matters afterwards is the cookies it set.
            response = new String(out.toByteArray(), "Windows-31j");

            Log.d("LoginAsyncTask", "response=" + response);

            out.close();
        } catch (Exception e) {
            Log.e("LoginAsyncTask", e.getMessage(), e);
            // The failure path shuts this client down here; the success path does it after the
            // cookies are copied.
            appKeyHttpClient.getConnectionManager().shutdown();
            return false;
        }

        CookieStore cookieStore = appKeyHttpClient.getCookieStore();
        // Expired cookies are dropped first, so neither the WebView nor the preferences receive
        // them.
        cookieStore.clearExpired(new Date());
        List<Cookie> cookies = cookieStore.getCookies();

        //ログインで取得したCookieをWebViewに渡す
        setCookiesToWebView(cookieStore);

        //対象ドメインのCookieをSharedPreferencesに保存
        SharedPreferences.Editor editor = preferences.edit();
        for (Cookie cookie : cookies) {
            //デバッグログ
            Log.d(TAG, "cookie domain " + cookie.getDomain());
            // This is a substring test on the URL text, so a cookie domain of "members.example" or
            // ".example" passes while "points.example" does not.
            if ("https://members.example".contains(cookie.getDomain())) {
                Log.d(TAG, "cookieString=" + cookie.getName());
                Log.d(TAG, "cookieString=" + cookie.getName() + " path=" + cookie.getPath());
                Log.d(TAG, "cookieString=" + cookie.getName() + " exp=" + String.valueOf(cookie.getExpiryDate()));
                Log.d(TAG, "cookieString=" + cookie.getName() + " domain=" + cookie.getDomain());
                Log.d(TAG, "cookieString=" + cookie.getName() + " ports=" + cookie.getPorts());
                Log.d(TAG, "cookieString=" + cookie.getName() + " version=" + cookie.getVersion());

                // Each cookie value is stored under the cookie's own name, so a second cookie with
                // the same name overwrites the first.
                editor.putString(cookie.getName(), cookie.getValue());
                Log.d(TAG, "putString");
            }
        }
        editor.commit();
        Log.d(TAG, "commit");

        appKeyHttpClient.getConnectionManager().shutdown();
        Log.d(TAG, "connection shutdown");
        return true;
    }

    /**
     * Wipes every WebView cookie, then writes each login cookie to both the members and points
     * URLs with only name, value and Secure. The original domain, path and expiry are dropped, so
     * the WebView holds them as session cookies for those two hosts.
     */
    private void setCookiesToWebView(CookieStore cookieStore) {
        //前回保持したCookieを消してから設定する
        CookieManager.getInstance().removeAllCookie();
        for (Cookie cookie : cookieStore.getCookies()) {
            Log.d(TAG,"cookie.: " + cookie.getName());
            CookieManager.getInstance().setCookie("https://members.example/myPoint", cookie.getName() + "=" + cookie.getValue() + "; Secure");
            CookieManager.getInstance().setCookie("https://points.example/myPoint", cookie.getName() + "=" + cookie.getValue() + "; Secure");
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * AppKey取得関数
     * @param appID
     * @return AppKeyクラス
     */
    private AppKey getAppkey (String appID) {
        Log.d("LoginAsyncTask", "synced getAppkey is started in " + TAG);

        // ステータス200のときだけ本文を返すハンドラ
        ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
            @Override
            public String handleResponse(HttpResponse response)
                    throws IOException {
                String responseText = null;
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    responseText = EntityUtils.toString(response.getEntity(), "UTF-8");
                }
                return responseText;
            }
        };
        // A fresh client with library-default timeouts.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        String response;
        try {
            // WebViewのCookieを持ち回す
            CommonUtilities.webviewCookieTo(httpClient);

            HttpGet httpGet = new HttpGet(buildUrl(appID));
            response = httpClient.execute(httpGet, responseHandler);
        } catch (ClientProtocolException e) {
            Log.w(TAG, e.toString());
            return null;
        } catch (IOException e) {
            Log.w(TAG, e.toString());
            return null;
        } finally {
            // httpClientの終了処理
            httpClient.getConnectionManager().shutdown();
        }
        if (response == null) {
            return null;
        }
        return parse(response);
    }

    /**
     * Builds the getAppKey URL from fixed tenant and shop codes plus the AppID. For AppID "A1" the
     * encoded query is "tenantCd=7032&shopCd=9999&netShopMemberId=A1"; ServerUtils.md5 of that
     * text followed by the fixed key is appended as signing, so parameter order must not change.
     * Uri.decode then turns any percent escapes in the finished URL back into raw characters.
     */
    private String buildUrl(String appID) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.authority("pointapi.example");
        builder.path("/cpapi/getAppKey");
        builder.appendQueryParameter("tenantCd", "7032");
        builder.appendQueryParameter("shopCd", "9999");
        builder.appendQueryParameter("netShopMemberId", appID);
        String encodedQuery = builder.build().getQuery();
        String signing = ServerUtils.md5(encodedQuery + "SIGNING_KEY_PLACEHOLDER");
        builder.appendQueryParameter("signing", signing);
        return Uri.decode(builder.build().toString());
    }

    /**
     * Returns an AppKey only if some text node equals "success" exactly. Otherwise, or on a parse
     * error, it returns null. The key values are taken from whatever event directly follows the
     * AppLoginKey1 and AppLoginKey2 start tags, so an empty element yields a null key.
     */
    private AppKey parse(String targetXml) {
        boolean isSuccess = false;
        String appKeyId = null;
        String appKeyPass = null;
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            xmlPullParser.setInput(new StringReader(targetXml));
            // イベントタイプを取得
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // テキストが"success"のとき
                if (eventType == XmlPullParser.TEXT
                        && xmlPullParser.getText().equals("success")) {
                    isSuccess = true;
                }

                // 開始タグのとき
                if (eventType == XmlPullParser.START_TAG) {
                    // タグの種類を取得
                    String tagName = xmlPullParser.getName();
                    // 該当するタグであれば処理実行
                    if (tagName.equals("AppLoginKey1")) {
                        //値の取得
                        eventType = xmlPullParser.next();
                        appKeyId = xmlPullParser.getText();
                    } else if (tagName.equals("AppLoginKey2")) {
                        //値の取得
                        eventType = xmlPullParser.next();
                        appKeyPass = xmlPullParser.getText();
                    }
                }

                // 次のイベントを取得
                eventType = xmlPullParser.next();
            }
            if(isSuccess) {
                return new AppKey(appKeyId, appKeyPass);
            }
        } catch (XmlPullParserException e) {
            Log.e(TAG, e.toString());
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Boolean result) { 
        Log.d(TAG, "onPostExecute - " + result);
        if (result) {
            // Passed to the page as the address to show after registration.
            String registeredUrlFromJava = "https://members.example/myPoint/staticpage/staticPage?page=uWd5eceVm" + "&app=1&t=APP_TOKEN_PLACEHOLDER" + CommonUtilities.getMultiBrandAppIdRequestParameter();
            Log.d(TAG, registeredUrlFromJava);
            
            // The device token is sent only when the default preferences flag is true, using
            // brand_pref and the "SEND_4" label.
            boolean canReceivePush = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("canReceivePush", false);
            if(canReceivePush) {
                SharedPreferences membersSharedPreferences = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
                Log.d("SendDeviceToken", "execute from LoginAsyncTask.onPostExecute");
                SendDeviceToken sendDeviceToken = new SendDeviceToken(membersSharedPreferences,"SEND_4");
                sendDeviceToken.execute();
            }
            // Javascriptにログイン成功を通知
            webView.loadUrl("javascript:java2JsRegistSuccess('" + registeredUrlFromJava + "');");
            if (mListener != null) {
                mListener.onLogin();
            }
            if (mRegistrationListener != null) {
                // The registration listener receives the member id currently held in the
                // preferences.
                mRegistrationListener.onRegistration(CommonUtilities.getNetShopMemberId(preferences));
            }
        } else{
            // The failure path assumes setListener was called; jsonData goes back unchanged.
            listener.onLoginAsyncErrorListener(jsonData);
        }
    }

    /**
     * リスナーの設定
     * 
     * @param listener
     *            リスナー
     */
    public void setOnRegistrationListener(final OnRegistrationMemberListener listener) {
        mRegistrationListener = listener;
    }

    /**
     * リスナーの設定
     * 
     * @param listener
     *            リスナー
     */
    public void setOnLoginListener(final OnLoginListener listener) {
        mListener = listener;
    }

    private OnRegistrationMemberListener mRegistrationListener;

    private OnLoginListener mListener;
}
