/*
 * Obtains one location fix and hands it to a listener. getLocation picks the best enabled provider
 * and shows a settings prompt when it finds none or only the passive one. When a location
 * permission is held, it requests updates every 10 seconds, and it then starts a 30-second backup
 * timer. The first onLocationChanged stops the updates and the timer and passes the fix to the
 * OnGeofencHandlerListener. If the timer fires while the chosen provider is GPS, updates move to
 * the network provider, or to the passive one when network is off. getLocation() must run first,
 * because it creates the location manager and the handler that the other methods use.
 */
package com.valrevex.members;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Constructed directly with a caller's context rather than started through the system, and onBind
 * returns null.
 */
public class GPSTracker extends Service implements LocationListener {

    private static final String TAG = GPSTracker.class.getSimpleName();

    /**
     * Receives the single fix; if it is null, the fix is dropped after updates stop.
     */
    public OnGeofencHandlerListener listener;

    public void setListener(OnGeofencHandlerListener listener) {
        this.listener = listener;
    }

    private final Context mContext;

    Location location; // location
    double latitude; // latitude
    double longitude; // longitude

    // Declaring a Location Manager
    protected LocationManager locationManager;
    /**
     * Set by getLocation(), and read by the timer task to decide whether to switch away from GPS.
     * It is not updated when the fallback switches providers.
     */
    private String provider;

    // タイマー用フィールド変数
    private Timer timer;
    private MyTimerTask myTimerTask;

    // ハンドラ用フィールド変数
    private Handler handler;
    /**
     * 位置情報を取得し、取得した位置をリスナーに通知する。
     *
     * @param context アクティビティのコンテキスト
     */
    public GPSTracker(Context context) {
        this.mContext = context;
    }

    /**
     * 利用可能な最適なプロバイダーで位置情報の取得を開始する。
     * 位置情報が有効でない場合は設定ダイアログを表示する。
     */
    public void getLocation() {
        // Kept in the field, which getLocation(String) and stopUsingGPS reuse, so those calls
        // depend on this one having run.
        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();

        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setAltitudeRequired(false);

        // 現在利用可能なプロバイダーの中から最も「良い」条件を満たしているものを取得
        this.provider = locationManager.getBestProvider(criteria, true);
        Log.d(TAG, "provider is " + this.provider);

            // passive 他のプロバイダの位置情報を受動的に得る
            if (this.provider == null || this.provider.equals(LocationManager.PASSIVE_PROVIDER)) {
                // Null means no provider is enabled, and passive only receives fixes that other
                // requests produce, so the user is asked to turn location on. Execution continues,
                // so with passive chosen, updates are still requested.
                this.showSettingsAlert();
            }

            // Either fine or coarse permission is enough. Without both, no updates are requested,
            // but the timer still starts.
            if (PermissionChecker.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    PermissionChecker.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                // 何か利用可能なプロバイダーがあるときに実行
                if (this.provider != null) {

                    // 変化を通知してもらうプロバイダーを設定
                    // 第2引数：通知の間隔
                    // 第3引数：通知する最小距離（0は距離に関係なく通知される）
                    // 第4引数：通知するリスナー
                    locationManager.requestLocationUpdates(provider, 10000, 0, this);
                }

            }

        // タイマーセット※LocationManagerの登録処理を監視する為タイマー起動
        this.timer = new Timer();
        this.myTimerTask = new MyTimerTask();
        // Handler() binds to the calling thread's Looper, so getLocation() must run on a thread
        // that has one, such as the main thread; the timer task posts back through it.
        this.handler = new Handler();

        // Fires once after 30 seconds. A fix that arrives earlier cancels it through stopUsingGPS.
        this.timer.schedule(this.myTimerTask, 30 * 1000); // 位置取得設定から30秒後にバックアップ用タイマー起動
        Log.d(TAG, "位置情報取得開始");
    }

    /**
     * 指定したプロバイダーで位置情報を取得する
     */
    public void getLocation(String provider) {
        // パーミッションチェック
        if (PermissionChecker.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                PermissionChecker.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // 何か利用可能なプロバイダーがあるときに実行
            if (provider != null) {

                // 変化を通知してもらうプロバイダーを設定
                // 第2引数：通知の間隔
                // 第3引数：通知する最小距離（0は距離に関係なく通知される）
                // 第4引数：通知するリスナー
                locationManager.requestLocationUpdates(provider, 10 * 1000, 0, this);
            }
        }
    }

    /**
     * GPS position get Stop(Geofence Regist)
     */
    public void stopUsingGPS(){
        // Cancelling drops the pending fallback task. A cancelled Timer cannot be reused, so the
        // next getLocation() call creates a new one.
        if (this.timer != null) {
            this.timer.cancel();
        }
        // Null until getLocation() has run, so calling this earlier does nothing.
        if (this.locationManager != null) {
            // 位置情報の更新リスナーを削除
            this.locationManager.removeUpdates(GPSTracker.this);
            Log.d(TAG, "位置情報検知停止");
        }
    }

    /**
     * Function to get latitude
     * */
    public double getLatitude(){
        // Refreshes the cached value only when location is set; otherwise it returns the last
        // cached value, which starts at 0.0.
        if(location != null){
            latitude = location.getLatitude();
        }
        // return latitude
        return latitude;
    }

    /**
     * Function to get longitude
     * */
    public double getLongitude(){
        if(location != null){
            longitude = location.getLongitude();
        }
        // return longitude
        return longitude;
    }

    /**
     * Function to show settings alert dialog
     * On pressing Settings button will lauch Settings Options
     * */
    public void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

        // Setting Dialog Title
        alertDialog.setTitle("位置情報");

        // Setting Dialog Message
        alertDialog.setMessage("位置情報の設定が有効になっていません。有効化しますか？");

        // On pressing Settings button
        alertDialog.setPositiveButton("設定", new DialogInterface.OnClickListener() {
            // Only opens the system location settings screen; nothing here runs getLocation again
            // when the user comes back.
            public void onClick(DialogInterface dialog,int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                mContext.startActivity(intent);
            }
        });

        // on pressing cancel button
        alertDialog.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Dismisses the shared spinner so it does not cover this prompt.
        DialogManarger.getInstance().dismissLoadingProgressDialog();

        // Showing Alert Message
        alertDialog.show();
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "onLocationChanged lat:" + location.getLatitude() + " lon" + location.getLongitude());

        // 位置情報取得したら一旦取得停止
        stopUsingGPS();
        // Updates are stopped before the listener is notified, so each getLocation() cycle
        // delivers at most one fix.
        if (this.listener != null) {
            this.listener.onGeofencHandlerListener(location);
        }
    }

    /**
     * Provider state changes are ignored; a disabled provider simply delivers nothing, and the
     * backup timer still runs.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * location check timer class ※GPS get position continuous put timer catch
     */
    class MyTimerTask extends TimerTask {
        /**
         * Reference to the enclosing tracker, used inside the posted Runnable to read provider and
         * locationManager.
         */
        GPSTracker outerObj = GPSTracker.this;

        // 位置取得開始から30秒後に一度呼ばれる
        public void run() {
            // Runs on the Timer's background thread, so the work is posted to handler and runs on
            // the thread that called getLocation().
            Log.d(TAG, "GPS連続使用停止タイマー起動：GPSであれば停止");
            // 別スレッドから更新をしようとするためハンドラを取得する
            GPSTracker.this.handler.post(new Runnable() {
                public void run() {
                    // 監視プロバイダーチェック
                    if (outerObj.provider != null) {
                        // GPS以外は止めない
                        if (outerObj.provider.equals(LocationManager.GPS_PROVIDER)) {
                            // Only a GPS request is replaced; a network or passive request keeps
                            // running until a fix arrives. The replacement request gets no new
                            // timer.
                            Log.d(TAG, "GPS連続使用停止タイマー起動：GPSだったので停止");
                            // GPS位置情報取得を停止
                            GPSTracker.this.stopUsingGPS();
                            // locationManagerのリスナーを変更する
                            if (outerObj.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                                // WiFi監視がONの場合
                                GPSTracker.this.getLocation(LocationManager.NETWORK_PROVIDER);
                                Log.d(TAG, "GPS監視を停止してWiFi監視に切替！");
                            } else {
                                // WiFi監視がOFFの場合
                                GPSTracker.this.getLocation(LocationManager.PASSIVE_PROVIDER);
                                Log.d(TAG, "ユーザはWiFi監視を許可していないので受動監視に切替！");
                            }
                        }
                    }
                }
            });
        }
    }
}
