/*
 * Sends a device token to the member API in the background. doInBackground takes a net shop member
 * id and a token, gets a signed GET URL from ServerUtils.updMember, runs it, and counts the XML
 * reply as a success unless a status tag reads error. On failure, retry sleeps and then re-enters
 * doInBackground with the saved params. loopCount and isSuccess are shared across attempts, and
 * the listener, if set, receives both.
 */
package com.valrevex.members;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class SendDeviceTokenAsyncTask extends AsyncTask<String, Void, Void> {
    String TAG = "SendDeviceTokenAsyncTask";
    public OnSendDeviceTokenListener listener;
    /**
     * Counts the retries made so far; retry stops re-entering at 5, so one call sends at most six
     * requests (the first plus five retries).
     */
    int loopCount = 0;
    boolean isSuccess = false;
    /**
     * Holds the arguments of the failed attempt, so retry can pass the same values to the next
     * one.
     */
    String[] params;
    /**
     * The callback is invoked from doInBackground, so it runs on the AsyncTask worker thread, not
     * the main thread.
     */
    public void setListener(OnSendDeviceTokenListener listener){
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... params) {
        // params[0] and params[1] are required; the optional params[2] only appears in the success
        // log below.
        String netShopID = params[0];
        String deviceToken = params[1];
        String deviceTokenUrl = ServerUtils.updMember(netShopID, deviceToken);
        if(deviceTokenUrl != null) {
            Log.i(TAG + " CPAPI-updMember", deviceTokenUrl);
        }else{
            Log.i(TAG + " CPAPI-updMember", "null");
        }
        // A new client is made for each attempt, and its connection manager is shut down in
        // finally. Connecting times out after 5000 ms and reading after 60000 ms.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
        httpClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 5000);
        httpClient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 60000);
        try {
            HttpGet get = new HttpGet(deviceTokenUrl);
            HttpResponse response = httpClient.execute(get);
            ByteArrayOutputStream outstr = new ByteArrayOutputStream();
            response.getEntity().writeTo(outstr);
            String responseStr = new String(outstr.toByteArray(), "UTF-8");
            Log.d(TAG, "response=" + responseStr);
            // Any exception in the request, read or parse lands in the catch below and counts as a
            // failure.
            isSuccess = isResponseBodyTrue(responseStr);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            isSuccess = false;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        if (!isSuccess) {
            this.params = params;
            // retry blocks this thread for five minutes and then runs this whole method again, so
            // control returns here only after the nested attempts finish.
            retry();
        }else{
            if (params.length > 2 ) {
                long currentTime = System.currentTimeMillis();
                Date date = new Date(currentTime);
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Log.d("sendDeviceTokenStatus", "netShopID = " + netShopID + "\nsend Time = " + dateFormat.format(date) + "\ndevice Token = " + deviceToken + "\nsend Pattern = " + params[2] + ", CP");
            }
        }

        // Every level of the nested attempts reaches this point, passing the values of the shared
        // isSuccess and loopCount as they stand then.
        if(listener != null){
            listener.onSendDeviceTokenListener(isSuccess, loopCount);
        }
        return null;
    }

    /**
     * Returns false when InsStatus, UpdStatus or Dummy, checked in that order, holds the text
     * error. searchXmlTag returns an empty result for a missing tag, so a reply with none of the
     * three counts as a success.
     */
    private boolean isResponseBodyTrue(String responseBody) {
        boolean result = false;

        if (ServerUtils.searchXmlTag(responseBody, "InsStatus").equals("error")) {
            Log.i(TAG,"Cross Point error.");
        } else if (ServerUtils.searchXmlTag(responseBody, "UpdStatus").equals("error")) {
        } else if (ServerUtils.searchXmlTag(responseBody, "Dummy").equals("error")){
        }else{
            result = true;
        }

        return result;
    }

    private void retry() {
        if(loopCount < 5 ){
            loopCount++;
            try {
                // The 5*60*1000 ms wait is five minutes; an interrupt only cuts the wait short,
                // and the retry still runs.
                Thread.sleep(5*60*1000);
            } catch (InterruptedException e) {
            }

            doInBackground(this.params);

        }
    }
}
