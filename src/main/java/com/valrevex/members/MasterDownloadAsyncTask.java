/*
 * Downloads master data changed since the last sync and saves it to the local SQLite database,
 * moving a progress bar as it goes. onPreExecute runs on the UI thread and sets the fields that
 * doInBackground needs: the bar, the writable database, the DAOs and an HTTP client carrying the
 * WebView cookies. doInBackground reads the newest timestamp of each table and sends them as query
 * parameters. It stores the returned member id and passes the JSON to MasterAdapter to save.
 * onPostExecute flags ShopListFactory and calls the optional listener, whether or not the download
 * succeeded.
 */
package com.valrevex.members;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.valrevex.members.db.DatabaseOpenHelper;
import com.valrevex.members.db.MasterAdapter;
import com.valrevex.members.db.dao.BeaconActionDao;
import com.valrevex.members.db.dao.BeaconDao;
import com.valrevex.members.db.dao.BeaconNotificationHisDao;
import com.valrevex.members.db.dao.BeaconShopDao;
import com.valrevex.members.db.dao.EventDao;
import com.valrevex.members.db.dao.NewsDao;
import com.valrevex.members.db.dao.ShopActionDao;
import com.valrevex.members.db.dao.ShopDao;
import com.valrevex.members.db.entity.BeaconActionEntity;
import com.valrevex.members.db.entity.BeaconEntity;
import com.valrevex.members.db.entity.BeaconNotificationHisEntity;
import com.valrevex.members.db.entity.BeaconShopEntity;
import com.valrevex.members.db.entity.ShopActionEntity;
import com.valrevex.members.db.entity.ShopEntity;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * マスタデータを更新するための非同期処理を定義する。
 */
public class MasterDownloadAsyncTask extends AsyncTask<Void, Object, Void> {
    private static final String TAG = MasterDownloadAsyncTask.class.getSimpleName();

    private MainActivity mContext;
    private ProgressBar mProgress;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the task;
     * doInBackground uses it to hide the bar from the worker thread.
     */
    private Handler mHandler;
    /**
     * Optional; while null, onPostExecute skips the callback.
     */
    private OnDownloadListener mListener;

    /**
     * The database and DAOs stay null until onPreExecute runs, so doInBackground works only when
     * the task is started through execute.
     */
    private SQLiteDatabase db;
    private ShopDao shopDao;
    private BeaconDao beaconDao;
    private ShopActionDao shopActionDao;
    private BeaconActionDao beaconActionDao;
    private BeaconShopDao beaconShopDao;
    private BeaconNotificationHisDao beaconNotificationHisDao;
    private NewsDao newsDao;
    private EventDao eventDao;
    /**
     * One client and one request object per task; downloadJson reuses httpGet, and the connection
     * manager is shut down at the end of doInBackground.
     */
    private DefaultHttpClient httpClient;
    private HttpGet httpGet;

    /**
     * コンストラクタ。
     *
     * @param context アクティビティ
     * @param progress プログレスバー
     */
    public MasterDownloadAsyncTask(MainActivity context, ProgressBar progress) {
        mContext = context;
        mProgress = progress;
        mHandler = new Handler();
    }

    /**
     * オブジェクトの生成。
     */
    @Override
    protected void onPreExecute() {
        Log.d(TAG, "onPreExecute");
        // プログレスバーを初期化
        mProgress.setMax(100);
        // Progress adds up rather than being set: 10 before the download and 26 after it make 36,
        // and each MasterAdapter save callback adds 8, so eight callbacks reach the maximum of
        // 100.
        mProgress.setProgress(0);
        mProgress.setVisibility(View.VISIBLE);

        // DB
        db = DatabaseOpenHelper.getInstance(mContext).getWritableDatabase();

        // Dao
        shopDao = new ShopDao(db);
        // newsDao and eventDao are the two DAOs not given setSoftDelete(false).
        shopDao.setSoftDelete(false);
        beaconDao = new BeaconDao(db);
        beaconDao.setSoftDelete(false);
        shopActionDao = new ShopActionDao(db);
        shopActionDao.setSoftDelete(false);
        beaconActionDao = new BeaconActionDao(db);
        beaconActionDao.setSoftDelete(false);
        beaconShopDao = new BeaconShopDao(db);
        beaconShopDao.setSoftDelete(false);
        beaconNotificationHisDao = new BeaconNotificationHisDao(db);
        beaconNotificationHisDao.setSoftDelete(false);
        newsDao = new NewsDao(db);
        eventDao = new EventDao(db);

        // WebViewのCookieをHttpClientへ引き継ぐ
        httpClient = new DefaultHttpClient();
        httpGet = new HttpGet();
        // Must come before downloadJson so the request carries the same cookies as the WebView.
        CommonUtilities.webviewCookieTo(httpClient);
    }

    /**
     * 機能の実行、実行中にはUIスレッドをロックしない。
     */
    @Override
    protected Void doInBackground(Void... params) {
        Log.d(TAG, "doInBackground");
        // Only RuntimeException is caught here, and downloadJson turns every failure into one. So
        // an error skips the remaining steps and goes straight to finally, and onPostExecute still
        // runs as if the task had finished.
        try {
            // マスタの最終更新日時取得
            Date fromDate;
            try {
                // Fallback for tables with no rows; parsing this fixed literal cannot fail, and
                // the wrap only satisfies the checked exception.
                fromDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("1900-01-01 00:00:00");
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
            ShopEntity latestShop = shopDao.findByLatestUpdate();
            BeaconEntity latestBeacon = beaconDao.findByLatestUpdate();
            ShopActionEntity latestShopAction = shopActionDao.findByLatestUpdate();
            BeaconActionEntity latestBeaconAction = beaconActionDao.findByLatestUpdate();
            BeaconShopEntity latestBeaconShop = beaconShopDao.findByLatestUpdate();
            BeaconNotificationHisEntity latestBeaconNotificationHis = beaconNotificationHisDao.findByLatestUpdate();
            // Each parameter is the newest row's timestamp, or 1900-01-01 00:00:00 when the DAO
            // returns null for an empty table.
            Date shopUpdateTime = (latestShop != null ? latestShop.getUpdateDatetime() : fromDate);
            Date beaconUpdateTime = (latestBeacon != null ? latestBeacon.getUpdateDatetime() : fromDate);
            Date shopActionUpdateTime = (latestShopAction != null ? latestShopAction.getUpdateDatetime() : fromDate);
            Date beaconActionUpdateTime = (latestBeaconAction != null ? latestBeaconAction.getUpdateDatetime() : fromDate);
            Date beaconShopUpdateTime = (latestBeaconShop != null ? latestBeaconShop.getUpdateDatetime() : fromDate);
            // The notification history is compared by its notification time, not its update time.
            Date beaconNotifHisUpdateTime = (latestBeaconNotificationHis != null ? latestBeaconNotificationHis.getNotificationDatetime() : fromDate);

            // マスタデータを取得
            StringBuilder url = new StringBuilder();
            url.append("https://app-host.example/");
            url.append("myPoint/coupon/");
            url.append("viewGetShopBeaconList");
            url.append("?t=");
            url.append("YOUR_APP_TOKEN");
            url.append("&shopUpdateTime=");
            // The formatted value contains a space between date and time; downloadJson replaces it
            // with %20 before building the URI.
            url.append(DateFormat.format("yyyy-MM-dd kk:mm:ss", shopUpdateTime));
            url.append("&beaconUpdateTime=");
            url.append(DateFormat.format("yyyy-MM-dd kk:mm:ss", beaconUpdateTime));
            url.append("&shopActionUpdateTime=");
            url.append(DateFormat.format("yyyy-MM-dd kk:mm:ss", shopActionUpdateTime));
            url.append("&beaconActionUpdateTime=");
            url.append(DateFormat.format("yyyy-MM-dd kk:mm:ss", beaconActionUpdateTime));
            url.append("&beaconShopUpdateTime=");
            url.append(DateFormat.format("yyyy-MM-dd kk:mm:ss", beaconShopUpdateTime));
            url.append("&beaconNotifHisUpdateTime=");
            url.append(DateFormat.format("yyyy-MM-dd kk:mm:ss", beaconNotifHisUpdateTime));
            String brandAppFirstUpdateFlg = "";
            if (!brandAppFirstUpdateFlg.isEmpty()) {
                SharedPreferences settings =
                        PreferenceManager.getDefaultSharedPreferences(mContext);
                brandAppFirstUpdateFlg = CommonUtilities.getBrandAppFirstUpdateFlg(settings);

                url.append("&brandAppFirstUpdateFlg=");
                url.append(brandAppFirstUpdateFlg);
            }
            publishProgress(10);
            // A reply with status 400 or above makes this null. extractMemberId then throws
            // NullPointerException at json.getJSONArray, the outer catch handles it, and nothing
            // is saved.
            JSONObject json = downloadJson(url.toString());
            publishProgress(26);

            // Stored even when it falls back to 0 because the id is missing.
            int memberId = extractMemberId(json);
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            CommonUtilities.setLoginMemberId(sp, memberId);

            // DB更新
            MasterAdapter masterAdapter = new MasterAdapter(mContext, json);
            // The callback runs on this worker thread, where publishProgress may be called; each
            // call adds 8 to the bar.
            masterAdapter.setOnSavedListener(new MasterAdapter.OnSaved() {
                @Override
                public void onSavedOnce() {
                    publishProgress(8);
                }
            });
            masterAdapter.save();
            try {
                // Keeps the bar on screen for half a second after saving before finally hides it.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (RuntimeException e) {
            Log.d(TAG, e.toString());
            e.printStackTrace();
        } finally {
            // プログレスバーを隠す
            if (mProgress != null) {
                try {
                    // Views may only be touched on the UI thread, so the hide is posted through
                    // the handler rather than done here.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mProgress.setVisibility(View.INVISIBLE);
                        }
                    });
                } catch (RuntimeException e) {
                    Log.w(TAG, e.toString());
                }
            }

            // In finally so the connections are released on failure too; httpClient is non-null
            // because onPreExecute created it.
            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        Log.d(TAG, "onPostExecute");
        // Runs even when doInBackground failed, because the task has no result to tell success
        // from failure.
        ShopListFactory.needsRecreate();

        // プログレスメーターを隠す
        if (mProgress != null) {
            try {
                // The bar is hidden a second time here, on the UI thread, in case the posted hide
                // from doInBackground has not run yet.
                mProgress.setVisibility(View.INVISIBLE);
            } catch (RuntimeException e) {
                Log.w(TAG, e.toString());
            }
        }

        // Called on the UI thread once per completed task, after the bar is hidden.
        if (mListener != null) {
            mListener.onPostDownload();
        }

        String brandAppFirstUpdateFlg = "";
        if (!brandAppFirstUpdateFlg.isEmpty()) {
            SharedPreferences settings =
                    PreferenceManager.getDefaultSharedPreferences(mContext);
            CommonUtilities.editBrandAppFirstUpdateFlg(settings, "0");
        }
    }

    /**
     * JSONをダウンロードする。
     */
    private JSONObject downloadJson(String url) {
        // Logs the full request URL, query parameters included.
        Log.d(TAG, url);
        JSONObject result = null;
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            // Only spaces are encoded; the timestamps are the one source of spaces in this URL.
            url = url.replace(" ", "%20");
            httpGet.setURI(new URI(url));

            HttpResponse resp = this.httpClient.execute(httpGet);
            // Any status below 400, redirects included, is parsed as JSON; otherwise the method
            // returns null instead of throwing.
            if (resp.getStatusLine().getStatusCode() < 400) {
                // The whole body is buffered in memory and turned into a String with the platform
                // default charset.
                resp.getEntity().writeTo(os);
                String s = os.toString();
                result = new JSONObject(s);
            }
        } catch (Exception e) {
            // URI syntax, network and JSON parse errors all become this one RuntimeException with
            // a fixed message, which doInBackground's catch logs.
            throw new RuntimeException("masterdata download error");
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        try {
            if (mProgress != null) {
                // values[0] must be an Integer; it is added to the current position rather than
                // replacing it.
                mProgress.setProgress(mProgress.getProgress() + (Integer) values[0]);
            }
        } catch (RuntimeException e) {
            Log.d(TAG, e.toString());
        }
    }

    private int extractMemberId(JSONObject json) {
        int memberId = 0;
        try {
            // Expects the shape {"memberId":[{"memberId":<int>}]} and reads only the first
            // element.
            JSONArray idList = json.getJSONArray("memberId");
            JSONObject idObj = (JSONObject) idList.get(0);
            // A missing key, a non-integer value or an empty array ends in one of the catches, and
            // the method returns 0.
            memberId = idObj.getInt("memberId");
        } catch (JSONException e) {
            Log.d(TAG, "memberId not found");
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.d(TAG, "memberId not found");
        }
        return memberId;
    }

    /**
     * このAsyncTaskの動作状況をClientに伝える用のリスナを登録する。
     */
    public void setOnDownloadListener(OnDownloadListener listener) {
        // Read in onPostExecute, so it must be set before the task finishes to be called.
        mListener = listener;
    }

}
