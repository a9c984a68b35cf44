// Google Play services location (play-services-location) の代替: GeofencingApi が PendingIntent で送ったイベントを読み戻す。
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    /** エラーコード (GeofenceStatusCodes)。エラーでなければ無い */
    static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.EXTRA_ERROR_CODE";
    /** 遷移の種類 (Geofence.GEOFENCE_TRANSITION_ENTER / EXIT) */
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    /** 遷移したジオフェンスの requestId の一覧 (ArrayList<String>) */
    static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.EXTRA_REQUEST_IDS";

    private int mErrorCode;
    private int mTransition;
    private ArrayList<String> mRequestIds;

    public static GeofencingEvent fromIntent(Intent intent) {
        GeofencingEvent event = new GeofencingEvent();
        event.mErrorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        event.mTransition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        event.mRequestIds = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        return event;
    }

    public boolean hasError() {
        return mErrorCode != -1;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public int getGeofenceTransition() {
        return mTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        if (mRequestIds == null) {
            return null;
        }
        List<Geofence> geofences = new ArrayList<>();
        for (String requestId : mRequestIds) {
            // Only the request ID is set here; Play services returns the geofences as they were
            // registered.
            geofences.add(new Geofence.Builder().setRequestId(requestId).build());
        }
        return geofences;
    }
}
