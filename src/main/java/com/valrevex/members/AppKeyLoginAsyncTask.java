/*
 * Logs in with an app key by POSTing form fields to a fixed HTTPS login endpoint off the main
 * thread, then reports the outcome with the client's cookies. doInBackground returns the response
 * body or null, and onPostExecute turns that into a success flag. The listener receives the flag
 * together with the cookie store of the same client that made the request, which is why the client
 * is kept in a field.
 */
package com.valrevex.members;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class AppKeyLoginAsyncTask extends AsyncTask {

    private static final String TAG = AppKeyLoginAsyncTask.class.getSimpleName();

    private OnResultListener mListener;
    private AppKey mAppKey;
    // 結果通知時にクッキーを取り出すため保持する
    private DefaultHttpClient httpClient;

    public AppKeyLoginAsyncTask(AppKey appKey) {
        mAppKey = appKey;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        Log.d(TAG, "doInBackground");
        // Only a 200 status yields the body. Any other status yields null, which later counts as
        // failure.
        ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
            @Override
            public String handleResponse(HttpResponse response) throws IOException {
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    return EntityUtils.toString(response.getEntity(), "UTF-8");
                } else {
                    return null;
                }
            }
        };

        httpClient = new DefaultHttpClient();
        try {
            // buildRequest is called twice, and each call builds a new request with the same URL
            // and fields.
            HttpPost httpPost = new HttpPost(buildRequest().getUrl());
            httpPost.setEntity(new UrlEncodedFormEntity(buildRequest().getParamPairs()));
            String responseBody = httpClient.execute(httpPost, responseHandler);
            return responseBody;
        } catch (ClientProtocolException e) {
            Log.w(TAG, e.toString());
        } catch (IOException e) {
            Log.w(TAG, e.toString());
        } finally {
            // The connection manager is shut down on every path, yet the client object stays in
            // the field so its cookies can still be read.
            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        Log.d(TAG, "onPostExecute");
        // Success means any non-null body, so an empty body from a 200 response counts as success.
        boolean success = result != null;
        if (mListener != null) {
            // Runs on the main thread after doInBackground, which assigned httpClient at its
            // start.
            mListener.onResult(success, httpClient.getCookieStore());
        }
    }

    /**
     * Pairs a URL with its form fields. Both constructors percent-decode the URL with Uri.decode.
     */
    class HttpRequest {

        private String mUrl;
        private List<NameValuePair> mParamPairs = new ArrayList<NameValuePair>();

        public HttpRequest(String url) {
            mUrl = Uri.decode(url);
        }

        public HttpRequest(String url, List<NameValuePair> paramPairs) {
            mUrl = Uri.decode(url);
            mParamPairs = paramPairs;
        }

        public String getUrl() {
            return mUrl;
        }

        public List<NameValuePair> getParamPairs() {
            return mParamPairs;
        }

    }

    /**
     * Builds the login URL with the query parameter t, plus the form fields: the two app key
     * values as id and pw, and the constant flags chk, app and isLoginAppKey.
     */
    private HttpRequest buildRequest() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.authority("points-service.example");
        builder.path("/myPoint/login/login");
        builder.appendQueryParameter("t", "YOUR_TENANT_ID");
        if (!"".isEmpty()) {
            builder.appendQueryParameter("multiBrandAppId", "");
        }

        List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
        paramPairs.add(new BasicNameValuePair("id", mAppKey.getAppKey1()));
        paramPairs.add(new BasicNameValuePair("pw", mAppKey.getAppKey2()));
        paramPairs.add(new BasicNameValuePair("chk", "on"));
        paramPairs.add(new BasicNameValuePair("app", "1"));
        paramPairs.add(new BasicNameValuePair("isLoginAppKey", "1"));

        HttpRequest request = new HttpRequest(builder.build().toString(), paramPairs);

        return request;
    }

    public void setOnResultListener(OnResultListener listener) {
        mListener = listener;
    }

    public interface OnResultListener {

        public void onResult(boolean success, CookieStore cookieStore);

    }

}
