/*
 * Sends a membership-withdrawal request as an HTTP GET on a background thread and reports success
 * or failure to an optional listener on the UI thread. doInBackground takes three string
 * parameters in this order: member id, leave reason id and remarks, and ServerUtils builds the URL
 * from them. The response body is decoded as UTF-8 and checked for four status tags. Any exception
 * thrown during the request or the check yields false. setListener returns the task, so it can be
 * chained before execute.
 */
package com.valrevex.members;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class WithdrawMembershipAsyncTask extends AsyncTask<String, Void, Boolean> {
    String TAG = WithdrawMembershipAsyncTask.class.getSimpleName();
    boolean isSuccess = false;
    public OnResultListener listener;

    public interface OnResultListener {
        void onResult(boolean success);    // 成功または失敗を返す
    }

    @Override
    protected Boolean doInBackground(String... params) {

        String netShopMemberId = params[0];
        // params must hold at least three entries, and params[1] must be a decimal integer string.
        int leaveReasonId = Integer.valueOf(params[1]);
        String leaveRemarks = params[2];
        String apiURL = ServerUtils.withdrawMembership(netShopMemberId, leaveReasonId, leaveRemarks);

        Log.i(TAG+" CPAPI-delMember",apiURL);

        // httpClientの設定
        DefaultHttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
        // Connect timeout is 5 s and socket read timeout is 60 s.
        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
        httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);

        // HTTPのGETリクエスト生成
        HttpGet httpGet = new HttpGet(apiURL);

        try {
            HttpResponse response = httpClient.execute(httpGet);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            response.getEntity().writeTo(byteArrayOutputStream);

            // Decodes the bytes explicitly as UTF-8 rather than with the platform default charset.
            String responseBody = new String(byteArrayOutputStream.toByteArray(), "UTF-8");
            Log.d(TAG, "response=" + responseBody);
            isSuccess = isResponseBodyTrue(responseBody);

        } catch(Exception e) {
            Log.e(TAG, e.getMessage(), e);
            isSuccess = false;
        }

        return isSuccess;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        Log.d(TAG, "onPostExecute");
        // Without a listener, the result is computed and then dropped.
        if(listener != null) {
            listener.onResult(isSuccess);  // 成功または失敗のbooleanを返す
        }
    }

    private boolean isResponseBodyTrue(String responseBody){
        boolean isSuccess = false;
        // Checks the tags in order and stops at the first one whose value is "error"; only a body
        // in which none of InsStatus, UpdStatus, DelStatus or Dummy equals "error" counts as
        // success.
        if (ServerUtils.searchXmlTag(responseBody, "InsStatus").equals("error")){
            Log.i(TAG, "Cross Point error.");
        } else if(ServerUtils.searchXmlTag(responseBody, "UpdStatus").equals("error")){
        } else if(ServerUtils.searchXmlTag(responseBody, "DelStatus").equals("error")){
        } else if(ServerUtils.searchXmlTag(responseBody, "Dummy").equals("error")){
        } else {
            isSuccess = true;
        }
        return isSuccess;
    }

    public WithdrawMembershipAsyncTask setListener(OnResultListener listener) {
        this.listener = listener;
        return this;
    }
}
