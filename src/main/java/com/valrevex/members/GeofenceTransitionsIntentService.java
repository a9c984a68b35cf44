/*
 * Handles geofence intents from the location service. On entry it runs a notification check for
 * each triggering shop, marks that geofence entered and starts beacon monitoring. On exit it marks
 * geofences exited and stops monitoring only when no activity is running and none is still
 * entered. The entry check reads the shop, its configured action and the linked news or event from
 * the local database, throttles by the last notification time, notifies, records history and sends
 * the new record plus any earlier unsent ones to a server. The context field is set in
 * onHandleIntent before the entry path runs, and the database code depends on it.
 */
package com.valrevex.members;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valrevex.members.db.DatabaseOpenHelper;
import com.valrevex.members.db.dao.BeaconNotificationHisDao;
import com.valrevex.members.db.dao.BeaconNotificationHisTransFilDao;
import com.valrevex.members.db.dao.EventDao;
import com.valrevex.members.db.dao.NewsDao;
import com.valrevex.members.db.dao.ShopActionDao;
import com.valrevex.members.db.dao.ShopDao;
import com.valrevex.members.db.entity.BeaconNotificationHisEntity;
import com.valrevex.members.db.entity.BeaconNotificationHisTransFilEntity;
import com.valrevex.members.db.entity.EventEntity;
import com.valrevex.members.db.entity.NewsEntity;
import com.valrevex.members.db.entity.ShopActionEntity;
import com.valrevex.members.db.entity.ShopEntity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ジオフェンス入退場に応答するIntentService
 */
public class GeofenceTransitionsIntentService extends IntentService {

    private static final String TAG = GeofenceTransitionsIntentService.class.getSimpleName();

    /**
     * Application context, assigned on each non-error intent before onGeofenceShopEnter runs; the
     * HTTP callback and registerNotificationHisTransFil also read it, and it stays null if only
     * error intents have arrived.
     */
    private Context context;

    public GeofenceTransitionsIntentService() {
        super("GeofenceTransitionsIntentService");
        Log.d(TAG, "Created");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        Log.d(TAG, "catch a intent");

        if (event.hasError()) {
            String errorMessage = getErrorString(event.getErrorCode());
            Log.e(TAG, errorMessage);

            // Only GEOFENCE_NOT_AVAILABLE gets handling beyond the log, and even then monitoring
            // stops only while no activity is running, so an open screen keeps beacon detection
            // going.
            switch (event.getErrorCode()) {
                case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                    if (MyApplication.getInstance().getApplicationState() == ApplicationState.NO_ACTIVITY) {
                        Log.d(TAG, "ビーコン検知を停止する");
                        BeaconController.stopMonitoring();
                    }
                    break;
                default:
                    break;
            }
        } else {
            context = this.getApplicationContext();
            int transition = event.getGeofenceTransition();

            if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                List<Geofence> triggeringGeofences = event.getTriggeringGeofences();
                // Request ids must be decimal shop ids; parseInt runs as an argument outside
                // onGeofenceShopEnter's try, so a non-numeric id throws out of onHandleIntent
                // before the state is set.
                for (Geofence geofence : triggeringGeofences) {
                    // requestId はショップIDの文字列なので int に戻している。
                    onGeofenceShopEnter(Integer.parseInt(geofence.getRequestId()));
                    // The state changes after the notification check, and setState needs this id
                    // to be already registered in Geofencing.
                    Geofencing.getInstance().setState(geofence.getRequestId(), GeofenceModel.State.ENTER);
                }
                // 周辺に店舗が存在するのでビーコン検知を開始する
                Log.d(TAG, "ビーコン検知を開始する");
                // Runs after the loop whatever the number of triggering geofences, so every entry
                // event starts monitoring.
                BeaconController.startMonitoring();
            } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                Log.d(TAG, "ApplicationState: " + MyApplication.getInstance().getApplicationState().toString());

                List<Geofence> triggeringGeofences = event.getTriggeringGeofences();
                for (Geofence geofence : triggeringGeofences) {
                    Log.d(TAG, String.format("ショップID: %s のGeofenceから退場", geofence.getRequestId()));
                    Geofencing.getInstance().setState(geofence.getRequestId(), GeofenceModel.State.EXIT);

                    // Checked per geofence after its EXIT is stored: if shops 3 and 5 are the only
                    // entered ones and both exit together, the first iteration still sees 5 as
                    // ENTER and keeps monitoring, and the second stops it.
                    if (MyApplication.getInstance().getApplicationState() == ApplicationState.NO_ACTIVITY &&
                            !Geofencing.getInstance().isEntering()) {
                        Log.d(TAG, "ビーコン検知を停止する");
                        BeaconController.stopMonitoring();
                    }
                }
            } else {
                Log.d(TAG, "ジオフェンスタイプは侵入、退出ではありません");
            }
        }
    }

    /**
     * Each refusal returns early with only a log line; any exception, such as a null shop entity
     * when the id is unknown, falls to the outer catch and is logged, so no notification and no
     * history row result.
     */
    private void onGeofenceShopEnter(int shopId) {
        try {
            SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();
            ShopDao shopDao = new ShopDao(db);
            ShopEntity shopEntity = shopDao.findByShopId(shopId);
            Shop shop = new Shop(shopEntity.getShopId(), shopEntity.getBrandIds(),
                    shopEntity.getLatitude(), shopEntity.getLongitude());

            ShopActionDao shopActionDao = new ShopActionDao(db);
            BeaconNotificationHisDao beaconNotificationHisDao = new BeaconNotificationHisDao(db);
            BeaconNotificationHisTransFilDao beaconNotificationHisTransFilDao = new BeaconNotificationHisTransFilDao(db);
            NewsDao newsDao = new NewsDao(db);
            EventDao eventDao = new EventDao(db);

            // This first lookup only logs; the second result below decides whether to continue.
            if (shopActionDao.findByShopId(shop.getShopId()) != null) {
                Log.d(TAG, "ジオフェンスに反応したShopId: " + shop.getShopId());
            }

            ShopActionEntity shopActionEntity = shopActionDao.findByShopId(shop.getShopId());
            if (shopActionEntity == null) {
                Log.d(TAG, "shopActionデータが存在しない: " + shop.getShopId());
                return;
            }

            // コントロールIDの取得、おしらせを通知するかチェック
            if (shopActionEntity.getControlId() == 1) {
                // Control id 1 points actionId at a news row, which must exist and be within its
                // publication period.
                NewsEntity newsEntity = newsDao.findByNewsId(shopActionEntity.getActionId());
                if (newsEntity == null) {
                    Log.d(TAG, "newsデータが存在しない: " + shopActionEntity.getActionId());
                    return;
                }
                if (!CommonUtilities.checkNewsInPeriod(newsEntity)) {
                    Log.d(TAG, "お知らせの掲載期間外です");
                    return;
                }
            } else if (shopActionEntity.getControlId() == 2) {
                // Control id 2 points actionId at an event row; other control ids skip both
                // content checks and go straight to throttling.
                EventEntity eventEntity = eventDao.findByEventId(shopActionEntity.getActionId());
                if (eventEntity == null) {
                    Log.d(TAG, "eventデータが存在しない: " + shopActionEntity.getActionId());
                    return;
                }
                if (!CommonUtilities.checkEventAvailable(eventEntity)) {
                    return;
                }
            }

            // 通知可能かチェック
            final BeaconNotificationHisEntity entity = beaconNotificationHisDao.findByShopIdOfLatestUpdate(shopActionEntity.getShopId());
            // controlVal is the minimum gap in seconds since the latest history row for this shop;
            // a shop with no history always passes.
            if (!canNotification(entity, shopActionEntity.getControlVal())) {
                Log.d(TAG, "前回通知日時から指定時間経過していない: " + shopActionEntity.getControlVal());
                return;
            }

            // 通知処理
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            RegionNotifier regionNotifier = new RegionNotifier(context);
            // The member id comes from the default shared preferences; the second argument is
            // passed as null.
            RegionNotificationContent notificationContent = new RegionNotificationContent(shop.getShopId(), null,
                    CommonUtilities.getLoginMemberId(sp),
                    shopActionEntity.getActionId(), shopActionEntity.getControlId(), shop.getLatitude(), shop.getLongitude());

            // A foreground app gets an in-app dialog; otherwise a status-bar notification is
            // posted.
            if (CommonUtilities.isForeground(context.getApplicationContext())) {
                Log.d(TAG, "イベント/お知らせをダイアログで通知する: " + shopActionEntity.getActionId());
                regionNotifier.dialog(notificationContent);
            } else {
                Log.d(TAG, "イベント/お知らせをステータス通知する: " + shopActionEntity.getActionId());
                regionNotifier.statusBar(notificationContent);
            }

            // 通知履歴をDBに登録する
            BeaconNotificationHisEntity beaconNotificationHisEntity = new BeaconNotificationHisEntity();
            // The history row stores the current time, which is what canNotification compares
            // against on the next entry for this shop.
            beaconNotificationHisEntity.setShopId(notificationContent.getShopId());
            beaconNotificationHisEntity.setControlId(notificationContent.getControlId());
            beaconNotificationHisEntity.setActionId(notificationContent.getActionId());
            beaconNotificationHisEntity.setMemberId(notificationContent.getMemberId());
            beaconNotificationHisEntity.setNotificationDatetime(new Date());

            beaconNotificationHisDao.insert(beaconNotificationHisEntity);

            // 通知送信しきれなかった通知データ(BeaconNotificationHisTransFil)を取得する
            List<BeaconNotificationHisTransFilEntity> beaconNotificationHisTransFilEntityList = beaconNotificationHisTransFilDao.findAll();

            // JsonArrayにBeaconNotificationHisTransFilデータとregionNotificationHisデータを追加する
            JSONArray array = new JSONArray();
            // The current notification is always first, followed by every pending row read just
            // before, so one request carries both new and retried records.
            array.put(createNotificationHisJsonObject(notificationContent));
            for (BeaconNotificationHisTransFilEntity beaconNotificationHisTransFilEntity : beaconNotificationHisTransFilEntityList) {
                array.put(createNotificationHisJsonObject(beaconNotificationHisTransFilEntity));
            }

            // JsonArray を Uri型に加工
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("https");
            builder.authority("service.example");
            builder.path("/myPoint/coupon/updateBeaconNotifHisList");
            builder.appendQueryParameter("t", "YOUR_TENANT_TOKEN");
            // The JSON is encoded here and again by appendQueryParameter; decoding the whole URI
            // string once below leaves the JSON value encoded a single time.
            builder.appendQueryParameter("json", Uri.encode(array.toString()));
            Uri uri = builder.build();
            // Uri を 文字列型に変換する
            final String url = Uri.decode(uri.toString());

            // httpリクエストを送る
            final HttpAsyncTask task = new HttpAsyncTask() {
                @Override
                protected void onPostExecute(String result) {
                    Log.d(TAG, "onPostExecute");
                    try {
                        // Any non-null result is treated as success; null means failure.
                        if (result != null) {
                            Log.d(TAG, "通知履歴の送信成功");
                            // 送信に成功した時、今回送信した送信しきれなかったデータ(BeaconNotificationHisTransFil)をDBから削除する
                            SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();
                            // Deletes only the rows captured before the request, so pending rows
                            // added by other failures meanwhile survive for the next send.
                            BeaconNotificationHisTransFilDao dao = new BeaconNotificationHisTransFilDao(db);
                            for (BeaconNotificationHisTransFilEntity sent : beaconNotificationHisTransFilEntityList) {
                                dao.delete(sent.getRowId());
                            }
                        } else {
                            // 送信が失敗した場合
                            Log.d(TAG, "通知履歴の送信失敗");
                            // Only the current notification is stored as pending; earlier pending
                            // rows were not deleted and will be resent with it next time.
                            registerNotificationHisTransFil(notificationContent);
                        }
                    } catch (Exception e) {
                        Log.w(TAG, e.toString());
                        e.printStackTrace();
                    }
                }
            };
            // ユーザートークン, ビーコンID, 店舗ID, コントロールID, アクションID, 会員ID
            Log.d(TAG, "通知履歴を送信する");
            // The request runs asynchronously, so its callback can run after onHandleIntent has
            // returned.
            task.execute(url);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Returns true when there is no history row or it has no time; otherwise compares whole
     * elapsed seconds against controlVal.
     */
    private boolean canNotification (BeaconNotificationHisEntity entity, int controlVal) {
        if (entity == null) {
            return true;
        }
        if (entity.getNotificationDatetime() == null) {
            return true;
        }

        long now = new Date().getTime();
        // Millisecond difference divided by 1000, truncated to whole seconds.
        long notificationInterval = (now - entity.getNotificationDatetime().getTime()) / 1000;

        // With controlVal 120, a notification 90 seconds ago gives 90 < 120 and blocks; exactly
        // 120 seconds allows it.
        if (notificationInterval < controlVal) {
            return false;
        }

        return true;

    }

    // 通知履歴情報をjson形式に変換する(regionNotificationHisData)
    private JSONObject createNotificationHisJsonObject(RegionNotificationContent content) {
        // Numeric ids are sent as decimal strings, and beaconId is always empty for a notification
        // raised by a geofence.
        JSONObject json = new JSONObject();
        try {
            json.put("t", "YOUR_TENANT_TOKEN");
            json.put("beaconId", "");
            json.put("shopId", content.getShopId());
            json.put("controlId", Integer.toString(content.getControlId()));
            json.put("actionId", Integer.toString(content.getActionId()));
            json.put("memberId", Integer.toString(content.getMemberId()));
            return json;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    // 通知履歴情報をjson形式に変換する(beaconNotificationHisTransFilData)
    private JSONObject createNotificationHisJsonObject(BeaconNotificationHisTransFilEntity entity) {
        // Same layout as the other overload, with null beaconId or shopId replaced by an empty
        // string so every key is present.
        JSONObject json = new JSONObject();
        try {
            json.put("t", "YOUR_TENANT_TOKEN");
            if (entity.getBeaconId() != null) {
                json.put("beaconId", entity.getBeaconId());
            } else {
                json.put("beaconId", "");
            }
            if (entity.getShopId() != null) {
                json.put("shopId", entity.getShopId());
            } else {
                json.put("shopId", "");
            }
            json.put("controlId", Integer.toString(entity.getControlId()));
            json.put("actionId", Integer.toString(entity.getActionId()));
            json.put("memberId", Integer.toString(entity.getMemberId()));
            return json;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }


    // DBに通知送信履歴情報を登録する
    private void registerNotificationHisTransFil(RegionNotificationContent regionNotificationContent) {
        // Copies shop, control, action and member ids plus the current time; no beacon id is set
        // here.
        BeaconNotificationHisTransFilEntity entity = new BeaconNotificationHisTransFilEntity();
        entity.setShopId(regionNotificationContent.getShopId());
        entity.setControlId(regionNotificationContent.getControlId());
        entity.setActionId(regionNotificationContent.getActionId());
        entity.setMemberId(regionNotificationContent.getMemberId());
        entity.setUpdateDatetime(new Date());

        SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();
        BeaconNotificationHisTransFilDao beaconNotificationHisTransFilDao = new BeaconNotificationHisTransFilDao(db);
        beaconNotificationHisTransFilDao.insert(entity);
    }

    /**
     * Maps a geofencing error code to a log message, with a generic message for codes not listed.
     */
    private String getErrorString(int errorCode) {
        String errorMessage;
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                errorMessage = "ジオフェンスが有効でありません。";
                break;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                errorMessage = "ジオフェンスが100個を越えて登録されています。";
                break;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                errorMessage = "Pending Intentが5つを越えて登録されています。";
                break;
            default:
                errorMessage = "ジオフェンスコードにない不明なエラーです。";
                break;
        }

        return errorMessage;
    }

}
