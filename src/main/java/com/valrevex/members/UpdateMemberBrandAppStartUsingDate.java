/*
 * Calls a brand-app first-use-date endpoint with an HTTP GET on a background thread, reusing the
 * WebView session cookie, and schedules itself again when the request fails. onPreExecute builds a
 * new client and request and copies the cookie into the client. doInBackground builds the URL with
 * the multi-brand app id parameter and calls execute, which parses the body as JSON when the
 * status is below 400. Any exception inside execute is rethrown as a RuntimeException, caught in
 * doInBackground and handed to retry. retry posts a new task after five minutes until the loop
 * count reaches 5; the count passes from task to task only through the constructor.
 */
package com.valrevex.members;

import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateMemberBrandAppStartUsingDate extends AsyncTask<Void, Object, JSONObject> {
    private static final String TAG = UpdateMemberBrandAppStartUsingDate.class.getSimpleName();
    private DefaultHttpClient httpClient;
    private HttpGet httpGet;
    /**
     * The Handler binds to the looper of the thread that constructs the task; retry can run on the
     * background thread because postDelayed hands the runnable to that looper.
     */
    private Handler mHandler = new Handler();
    private Runnable retryRunnable;
    private MainActivity mContext;
    /**
     * Counts the retries already scheduled, and retry stops once it reaches 5. For a first task
     * created with 0, tasks run with counts 0 through 5, so at most six requests are made.
     */
    private int mLoopCount;

    // コンストラクタ
    public UpdateMemberBrandAppStartUsingDate(MainActivity context, ProgressBar progress, int loopCount) {
        // 呼び元
        mContext = context;
        mLoopCount = loopCount;
    }

    // 事前処理
    @Override
    protected void onPreExecute() {
        Log.d(TAG, "onPreExecute");

        // Created on the UI thread before doInBackground, so the cookie copy below is done before
        // the request is sent.
        httpClient = new DefaultHttpClient();
        httpGet = new HttpGet();

        // セッションIDを同期
        CommonUtilities.webviewCookieTo(httpClient);

    }
    // 本処理
    @Override
    protected JSONObject doInBackground(Void... arg0) {
        Log.d(TAG, "doInBackground");

        JSONObject result = null;

        try {
            String apiURL = "https://members.example/myPoint/brand/updateMemberBrandAppStartUsingDate"
                    + "?t=YOUR_API_TOKEN"
                    + CommonUtilities.getMultiBrandAppIdRequestParameter();

            // execute returns null without throwing when the status is 400 or above, so that case
            // does not reach retry; only exceptions do.
            result = execute(apiURL);

        } catch(RuntimeException e) {
            Log.d(TAG, e.toString());
            e.printStackTrace();
            retry();
        }

        return result;
    }


    // 事後処理(UIスレッド)
    @Override
    protected void onPostExecute(JSONObject result) {
        Log.d(TAG, "onPostExecute");

        String errorMsg = "";
        String updateDate = "";

        // errorMsgは常に空のため、以下の処理は実行されない
        if (!errorMsg.isEmpty() && (result != null)) {
            try {
                updateDate = result.getString("updateDate");
                if (!TextUtils.isEmpty(updateDate)) {
                    CommonUtilities.editBrandAppStartUsingDateFlg(PreferenceManager.getDefaultSharedPreferences(mContext), "0");
                    CommonUtilities.editBrandAppFirstLoginFlg(PreferenceManager.getDefaultSharedPreferences(mContext), "0");
                } else {
                    CommonUtilities.editBrandAppStartUsingDateFlg(PreferenceManager.getDefaultSharedPreferences(mContext), "1");
                    CommonUtilities.editBrandAppFirstLoginFlg(PreferenceManager.getDefaultSharedPreferences(mContext), "1");
                    retry();
                }
            } catch (JSONException e) {
                retry();
            }

        }

    }

    /**
     * Brand Appの初回利用日登録APIの実行。
     */
    private JSONObject execute(String url) {
        Log.d(TAG, url);

        JSONObject jsonObject = null;

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try {
            httpGet.setURI(new URI(url));

            // HttpClientの実行
            HttpResponse response = httpClient.execute(httpGet);
            int status = response.getStatusLine().getStatusCode();
            // A status below 400 has its body read as JSON; a body that is not valid JSON throws
            // inside this try and becomes the RuntimeException below.
            if (status < 400) {
                response.getEntity().writeTo(byteArrayOutputStream);
                String rcvData = byteArrayOutputStream.toString();
                jsonObject = new JSONObject(rcvData);
            }
        } catch (Exception e) {
            // The original cause is not attached; callers only see this fixed message.
            throw new RuntimeException("BrandAppStartUsingDate update error");
        }

        return jsonObject;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);

    }

    private void retry() {

        // Example: a task holding 4 fails, the count becomes 5 and one more task is posted; if
        // that task fails, 5 < 5 is false and nothing more is scheduled.
        if (mLoopCount < 5) {
            mLoopCount++;
            try {
                // 5 × 60 × 1000 = 300000 ms, which is five minutes.
                final int DELAY = 5 * 60 * 1000; //1000が1秒間に対応してるからね
                retryRunnable = new Runnable() {
                    public void run() {
                        // Passes the count after the increment, so the next task continues toward
                        // the same limit; the progress bar argument is null.
                        UpdateMemberBrandAppStartUsingDate retryTask = new UpdateMemberBrandAppStartUsingDate(mContext, null, mLoopCount);
                        // THREAD_POOL_EXECUTOR runs the retry alongside other AsyncTasks instead
                        // of queueing it on the default serial executor.
                        retryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                };

                mHandler.postDelayed(retryRunnable, DELAY);
            } catch (Exception e) {
            }
        }

    }
}
