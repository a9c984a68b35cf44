/*
 * Keeps platform geofences around shops taken from the local database near the device.
 * updateGeofence() checks the pref_location_switch preference and starts a GPSTracker with this
 * object as its listener; the fix comes back through onGeofencHandlerListener into
 * updateGeofence(Location). That method takes up to 20 shops and removes the fences whose IDs are
 * stored under geofence_target_shop. It then builds a 1000 m enter/exit fence per shop, registers
 * them through the Google Play services GeofencingApi, and saves the new shop IDs under the same
 * key. Request IDs are the shop IDs, which is what lets the next run remove the earlier fences.
 */
package com.valrevex.members;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import com.valrevex.members.db.DatabaseOpenHelper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GeofenceHandler implements OnGeofencHandlerListener {
    private final static String TAG = GeofenceHandler.class.getSimpleName();

    /**
     * Replaced on every updateGeofence() call, so stopUsingGPS acts only on the latest tracker.
     */
    private GPSTracker gps;
    private Context mContext;
    private SharedPreferences sp;

    /**
     * Shops picked in the last run; updateGeofence(Location) clears and refills it.
     */
    private ArrayList<Shop> targetShopList;
    /**
     * The fences sent in the next GeofencingRequest; rebuilt on each run.
     */
    private ArrayList<Geofence> mGeoFenceList;

    // Google APIs client.
    private GoogleApiClient mGoogleApiClient;
    /**
     * Created on first use and then reused for every registration.
     */
    private PendingIntent mGeofencePendingIntent;

    /**
     * The client must be connected by the time a fix arrives; otherwise updateGeofence(Location)
     * returns before any fence is changed.
     */
    public GeofenceHandler(Context context, GoogleApiClient googleApiClient) {
        this.mContext = context;
        // Google APIs client.
        this.mGoogleApiClient = googleApiClient;
        // Shared Preferences
        this.sp = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        this.targetShopList = new ArrayList<>();

        this.mGeoFenceList = new ArrayList<>();

    }

    /**
     * 位置情報の利用が許可されていれば現在地の取得を開始する。
     * 取得した位置を元にターゲットにする店舗のジオフェンスを設定する。
     */
    public void updateGeofence() {

        // 位置情報利用可能かどうかを取得※UIのSharedPreferencesで制御
        boolean locationSwitchFlag = sp.getBoolean("pref_location_switch", true);
        // 更新チェック
        Log.d(TAG, "位置情報取得許可:getTargetShops:" + (locationSwitchFlag ? "ON" : "OFF"));


        // 位置情報が使える場合は処理継続
        if (locationSwitchFlag) {
            // GPSTrackerのインスタンス取得
            this.gps = new GPSTracker(mContext);
            // onGeofencListenerインターフェイスからの
            // 受け取りが出来るようにリスナーセット
            this.gps.setListener(this);

            // 現時点でユーザーが選べる有効なProviderから最も「良い」ものを選択し、その位置周辺のジオフェンスを設定する
            this.gps.getLocation();
            Log.d(TAG, "ジオフェンスのための位置情報取得開始");
        }
    }

    /**
     * インターフェイスOnGeofencHandlerListenerを実装
     */
    @Override
    public void onGeofencHandlerListener(Location location) {
        // Called by GPSTracker after it has already stopped its own updates.
        updateGeofence(location);
    }

    /**
     * updateGeofenceのオーバーロード
     * 指定された位置近辺のジオフェンスをセットする。
     */
    public void updateGeofence(Location location) {
        Log.d(TAG, "位置情報取得終了");

        // SQLiteDatabase
        SQLiteDatabase db = DatabaseOpenHelper.getInstance(mContext).getWritableDatabase();

        // 空でない場合は一部の店舗のみジオフェンスセットする
        String flag = "";

        // A null result skips the whole update, so the old fences and the stored IDs stay as they
        // were.
        List<Shop> shops = ShopListFactory.get(0, location, db);
        if (shops != null) {
            Log.d(TAG, "DB内の店舗総数：" + shops.size() + "件");
            this.targetShopList.clear();
            //現在地に最も近いジオフェンスのみ取得
            int geofencedCnt = 0;
            //上限20で設定する
            for (Shop shop : shops) {
                //ブランドID内にFLAG用の文字列が存在する店舗しか登録しない
                if (!flag.isEmpty()) {
                    // Runs only when flag is non-empty, and then keeps only shops whose brand IDs
                    // contain "##". With flag set to the empty string above, every shop passes.
                    String brandIds = shop.getBrandIds();
                    if (brandIds == null || !brandIds.contains("##")) {
                        continue;
                    }
                }
                // Counts only the shops kept, and the break after the 20th caps the list. For
                // example, 35 shops give 20 fences, and 7 give 7.
                geofencedCnt++;
                this.targetShopList.add(shop);
                if (geofencedCnt >= 20) {
                    break;
                }
            }

            // Checked after targetShopList has been refilled, so a disconnected client leaves the
            // new list in memory with no fence removed or added.
            if (this.mGoogleApiClient.isConnected() == false) {
                Log.d(TAG, "利用端末でGoogle play serviceが利用できません");
                return;
            }
            // 前にセットされているジオフェンスをクリア
            offAllGeofences();

            // The list is a field reused across runs; without clearing it, the previous fences
            // would be sent again.
            this.mGeoFenceList.clear();
            Set<String> geofencedShopSet = new HashSet<>();
            // 取得した店舗リストからジオフェンス作成・GeofencingApi経由でGoogleサーバに登録
            for (Shop shop : this.targetShopList) {
                // IN＆OUTのジオフェンス作成
                Geofence geofence = new Geofence.Builder()
                        .setRequestId(String.valueOf(shop.getShopId()))
                        .setTransitionTypes(
                                Geofence.GEOFENCE_TRANSITION_ENTER
                                        | Geofence.GEOFENCE_TRANSITION_EXIT)
                        .setCircularRegion(shop.getLatitude(),
                                shop.getLongitude(),
                                1000.0F)
                        .setExpirationDuration(
                                Geofence.NEVER_EXPIRE)
                        .build();
                this.mGeoFenceList.add(geofence);
                Log.d(TAG, "監視対象ジオフェンス：shop id:" + String.valueOf(shop.getShopId())
                        + " location is " + shop.getLatitude()
                        + " , " + shop.getLongitude());
                // 監視を掛けた店舗リスト
                geofencedShopSet.add(String.valueOf(shop.getShopId()));
                // Also recorded in the Geofencing singleton, which offAllGeofences clears.
                Geofencing.getInstance().add(geofence);

            }
            // パーミッションがある場合のみジオフェンスを登録
            if (PermissionChecker.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    PermissionChecker.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Fences are registered only when a location permission is held, but the ID set
                // below is saved either way.
                LocationServices.GeofencingApi.addGeofences(
                        mGoogleApiClient,
                        // ターゲットの緯度経度・範囲
                        getGeofencingRequest(),
                        // GeofenceTransitionsIntentServiceクラスを実行
                        getGeofencePendingIntent()
                );
            }
            sp.edit().clear();
            // 新規監視対象のShop.idセット
            sp.edit().putStringSet("geofence_target_shop", geofencedShopSet).commit();
            Log.d(TAG, "ジオフェンス監視開始");
        }
    }

    /**
     * 現在のジオフェンス監視をすべて解除する
     */
    public void offAllGeofences() {
        Log.d(TAG, "offAllGeofences");
        // 位置情報取得を終了する
        stopUsingGPS();
        // マップからジオフェンス削除
        Geofencing.getInstance().clear();
        // Null or empty means no earlier run stored IDs, so no removal is requested; GPS is still
        // stopped and the Geofencing map still cleared.
        Set<String> geofencedShopSet = sp.getStringSet("geofence_target_shop", null);
        if (geofencedShopSet != null && geofencedShopSet.isEmpty() == false) {
            List<String> geofencedShopList = new ArrayList<>();
            // Copied into a List because removeGeofences takes a list of request IDs, which here
            // equal the shop IDs set in updateGeofence(Location).
            geofencedShopList.addAll(geofencedShopSet);

            for (String shopId : geofencedShopList) {
                Log.d(TAG, "監視解除対象のショップ：" + shopId);
            }

            PendingResult<Status> pendingResult = LocationServices.GeofencingApi.removeGeofences(this.mGoogleApiClient, geofencedShopList);
            // Removal completes asynchronously and the callback only logs the result, so the new
            // fences may be added before it runs.
            pendingResult.setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    Log.d(TAG, "remove status code:" + status.getStatusCode()
                            + " message:" + status.getStatusMessage()
                            + " status:" + status.getStatus());
                }
            });
            // セットされていたgeofenceshopをNULLに
            sp.edit().putStringSet("geofence_target_shop", null).commit();
            Log.d(TAG, "ジオフェンス監視解除");
        }
    }

    /**
     * Google Map Geofence
     * ジオフェンスリクエストリスト作成
     */
    private GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // INITIAL_TRIGGER_ENTER fires an enter transition immediately for any fence the device is
        // already inside.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(mGeoFenceList);

        return builder.build();
    }

    /**
     * Google Map Geofence
     */
    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (this.mGeofencePendingIntent != null) {
            return this.mGeofencePendingIntent;
        }
        // One PendingIntent to GeofenceTransitionsIntentService serves every fence, and
        // FLAG_UPDATE_CURRENT keeps a matching existing intent while updating its extras.
        Intent intent = new Intent(mContext, GeofenceTransitionsIntentService.class);

        this.mGeofencePendingIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.
                FLAG_UPDATE_CURRENT);
        return this.mGeofencePendingIntent;
    }

    /**
     * GPS position get Stop(Regist Geofence)
     */
    public void stopUsingGPS() {
        // If no tracker has been created yet, only the log line runs, so offAllGeofences can call
        // this before any location request.
        if (this.gps != null) {
            this.gps.stopUsingGPS();
        }
        Log.d(TAG, "ジオフェンス対象店舗設定のための位置情報検知停止（既に停止済みであっても必ずコールする）");
    }
}
