/*
 * Keeps an in-memory map of geofence models keyed by request id, mirrored in a private preferences
 * file where each model is stored as its serialized string under its id. The single instance is
 * built when the class loads and immediately reloads every stored entry, so MyApplication must
 * already exist by then. add and clear write to the preferences; setState changes only the
 * in-memory model, and isEntering reads those states.
 */
package com.valrevex.members;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.location.Geofence;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Geofencing {

    private static final String TAG = Geofencing.class.getSimpleName();

    private static final Geofencing instance = new Geofencing();

    public static final String SHARED_PREFERENCES_NAME = "geofencing";

    private HashMap<String, GeofenceModel> geofences;

    private SharedPreferences prefs;

    private Geofencing() {
        prefs = MyApplication.getInstance().getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        geofences = new HashMap<>();

        try {
            loadAll();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return インスタンス
     */
    public static Geofencing getInstance() {
        return instance;
    }

    /**
     * ジオフェンスを追加して保存する
     *
     * @param requestId ショップID
     */
    public void add(String requestId) {
        GeofenceModel model = new GeofenceModel(requestId);
        // Adding an id that is already present replaces both the map entry and its stored string.
        geofences.put(requestId, model);

        try {
            save(model);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * ジオフェンスを追加して保存する
     *
     * @param geofence ジオフェンス情報
     */
    public void add(Geofence geofence) {
        add(geofence.getRequestId());
    }

    /**
     * ジオフェンスをまとめて追加して保存する
     *
     * @param geofences ジオフェンスリスト
     */
    public void addAll(List<Geofence> geofences) {
        for (Geofence geofence : geofences) {
            add(geofence);
        }
    }

    /**
     * 全ジオフェンスの削除
     */
    public void clear() {
        geofences.clear();
        // commit writes synchronously, so the file is empty when this returns.
        prefs.edit().clear().commit();
    }

    /**
     * ジオフェンスの状態を更新する
     *
     * @param requestId ジオフェンスに関連付けられているショップID
     * @param newState  更新を望むジオフェンスの状態
     */
    public void setState(String requestId, GeofenceModel.State newState) {
        // The id must have been added or loaded; otherwise get returns null and setState throws.
        // The new state is not written to the preferences.
        GeofenceModel model = geofences.get(requestId);
        model.setState(newState);
    }

    /**
     * @return 入場中のGeofenceが一つでも存在すればtrue。存在しなければfalse。
     */
    public boolean isEntering() {
        // Returns at the first ENTER model found; an empty map gives false.
        for (GeofenceModel model : geofences.values()) {
            if (model.getState() == GeofenceModel.State.ENTER) {
                Log.d(TAG, String.format("isEntering: ショップID: %s, %s", model.getRequestId(), model.getState()));
                return true;
            }
        }
        return false;
    }

    private void save(GeofenceModel model) throws IOException {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(model.getRequestId(), model.serialize());
        editor.commit();
    }

    private void loadAll() throws IOException, ClassNotFoundException {
        Map<String, ?> entries = prefs.getAll();

        // Keys are ignored and the request id comes from each deserialized model; an entry that
        // fails to deserialize is logged and skipped, so loading continues.
        for (Object entry : entries.values()) {
            try {
                GeofenceModel model = GeofenceModel.deserialize(entry.toString());
                geofences.put(model.getRequestId(), model);
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

}
