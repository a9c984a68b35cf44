/*
 * Requests two app login keys from a remote API on a background thread and reports them to a
 * listener. The caller identifies the member either by a net-shop member id or by mail address and
 * password, chosen by constructor, and the request is signed with a hash appended as the last
 * query parameter. doInBackground returns the body of a 200 response or null, and onPostExecute
 * parses the XML and reports success only when both steps worked.
 */
package com.valrevex.members;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetAppKeyAsyncTask extends AsyncTask {

    private static final String TAG = GetAppKeyAsyncTask.class.getSimpleName();

    private String mMailAddress;

    private String mPassword;

    private String mNetShopMemberId;

    /**
     * Optional; if it is not set before the task finishes, the result is dropped.
     */
    private OnResultListener mListener;

    public interface OnResultListener {
        void onResult(boolean result, AppKey appKey);
    }

    /**
     * With this constructor buildUrl sends netShopMemberId and never the mail address or password.
     */
    public GetAppKeyAsyncTask(String netShopMemberId) {
        this.mNetShopMemberId = netShopMemberId;
    }

    public GetAppKeyAsyncTask(String mailAddress, String password) {
        this.mMailAddress = mailAddress;
        this.mPassword= password;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        Log.d(TAG, "doInBackground");

        final ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
            @Override
            public String handleResponse(HttpResponse response) throws IOException {
                // Any status other than 200 yields null, which onPostExecute reports as failure.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    return EntityUtils.toString(response.getEntity(), "UTF-8");
                }
                return null;
            }
        };

        final DefaultHttpClient client = new DefaultHttpClient();
        try {
            final HttpGet client_request = new HttpGet(buildUrl());
            return client.execute(client_request, responseHandler);
        } catch (ClientProtocolException e) {
            Log.w(TAG, e.toString());
            return null;
        } catch (IOException e) {
            Log.w(TAG, e.toString());
            return null;
        } finally {
            // The connection manager is shut down after every attempt, so each run uses a fresh
            // client.
            client.getConnectionManager().shutdown();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        Log.d(TAG, "onPostExecute");

        boolean success = false;

        AppKey appKey = null;
        // The result counts as success only if a body arrived and parse returned keys; for
        // example, a 200 body without a success text still reports false with a null key.
        if (result != null) {
            success = true;
            appKey = parse((String)result);
            if (appKey == null) success = false;
        }

        if (mListener != null) {
            mListener.onResult(success, appKey);
        }
    }

    private String buildUrl() {
        final Uri.Builder builder = Uri.parse(String.format("%s://%s", "https", "s2api.point-service.jp")).buildUpon();
        builder.path("/cpapi/getAppKey");
        builder.appendQueryParameter("tenantCd", "YOUR_TENANT_CODE");
        builder.appendQueryParameter("shopCd", "9999");
        if (mNetShopMemberId != null) {
            builder.appendQueryParameter("netShopMemberId", mNetShopMemberId);
        } else {
            builder.appendQueryParameter("mailAddress", mMailAddress);
            builder.appendQueryParameter("password", mPassword);
        }

        // クエリ文字列と署名用キーからMD5の署名を作る
        final String signing = ServerUtils.md5(builder.build().getQuery() + "YOUR_SIGNING_KEY");
        // The hash covers the decoded query (getQuery decodes) plus the signing key and is
        // computed before this parameter is added, so it must stay last and any change to the
        // earlier parameters changes its input.
        builder.appendQueryParameter("signing", signing);
        return builder.build().toString();
    }

    private AppKey parse(String result) {
        boolean success = false;
        String appLoginKey1 = null;
        String appLoginKey2 = null;

        final XmlPullParser xml = Xml.newPullParser();
        try {
            xml.setInput(new StringReader(result));

            int eventType;
            // Walks every parser event, advancing once per pass at the bottom of the loop.
            while ((eventType = xml.getEventType()) != XmlPullParser.END_DOCUMENT) {
                // A text node exactly equal to "success" anywhere in the document sets the flag.
                if (eventType == XmlPullParser.TEXT && xml.getText().equals("success")) {
                    success = true;
                }
                if (eventType == XmlPullParser.START_TAG) {
                    if (xml.getName().equals("AppLoginKey1")) {
                        // Moves to the element's content; for an empty element the parser lands on
                        // END_TAG and getText returns null.
                        xml.next();
                        appLoginKey1 = xml.getText();
                    } else if (xml.getName().equals("AppLoginKey2")) {
                        xml.next();
                        appLoginKey2 = xml.getText();
                    }
                }
                xml.next();
            }

            // For a body containing success and only AppLoginKey1 with text abc, this passes and
            // the key pair is abc and null; without success the method returns null.
            if (success == false) {
                return null;
            }

        } catch (XmlPullParserException e) {
            Log.e(TAG, e.toString());
            return null;
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            return null;
        }

        // Either key can be null when its element was missing or empty.
        return new AppKey(appLoginKey1, appLoginKey2);
    }

    public void setOnResultListener(OnResultListener listener) {
        mListener = listener;
    }

}
