/*
 * Sends a GET on a background thread with the WebView's cookies copied into the request. It
 * returns the body as UTF-8 text only for status 200, and returns null for any other status or any
 * exception. Each run builds its own client and shuts it down, so no connection state carries over
 * between tasks.
 */
package com.valrevex.members;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * params[0]のURLへWebViewのCookieを付けてGETする非同期処理。
 * 結果はステータス200のときの本文、それ以外と通信エラーはnullでonPostExecuteに渡る。
 */
public class HttpAsyncTask extends AsyncTask<String, Void, String> {

    private static final String TAG = HttpAsyncTask.class.getSimpleName();

    @Override
    protected String doInBackground(String... params) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        //接続タイムアウトとソケットタイムアウトを設定しておく
        httpClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 5000);
        // The connect timeout is 5 s and the socket read timeout is 60 s, both given in
        // milliseconds.
        httpClient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 60000);
        try {
            // WebViewのCookieを持ち回す
            CommonUtilities.webviewCookieTo(httpClient);
            HttpResponse response = httpClient.execute(new HttpGet(params[0]));
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                return EntityUtils.toString(response.getEntity(), "UTF-8");
            }
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        } finally {
            // Runs on every path, including the return of the 200 body, so each task releases its
            // connections.
            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }
}
