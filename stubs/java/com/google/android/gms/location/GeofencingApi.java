// Google Play services location (play-services-location) の代替: この端末のジオフェンスサービス。
// 登録されたジオフェンスを保持し、プラットフォームの LocationManager (GPS / ネットワーク) から受け取った位置で
// ENTER / EXIT を判定して、登録時の PendingIntent にイベントを付けて送る (GeofencingEvent.fromIntent で読む)。
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {
    private static final String TAG = GeofencingApi.class.getSimpleName();
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    /** 登録中のジオフェンス (requestId ごと) */
    private final Map<String, Fence> mFences = new LinkedHashMap<>();
    private Context mContext;
    private LocationManager mLocationManager;

    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            check(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            for (String p : PROVIDERS) {
                if (mLocationManager.isProviderEnabled(p)) {
                    return;
                }
            }
            // 位置情報が使えなくなったらジオフェンスはすべて無効になり、その旨を各 PendingIntent に送る
            List<PendingIntent> sent = new ArrayList<>();
            for (Fence fence : mFences.values()) {
                if (!sent.contains(fence.pendingIntent)) {
                    sent.add(fence.pendingIntent);
                    send(fence.pendingIntent, new Intent().putExtra(GeofencingEvent.EXTRA_ERROR_CODE,
                            GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
                }
            }
            mFences.clear();
            mLocationManager.removeUpdates(mListener);
        }
    };

    GeofencingApi() {
    }

    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
                                              PendingIntent pendingIntent) {
        attach(client);
        for (Geofence geofence : request.geofences) {
            mFences.put(geofence.requestId, new Fence(geofence, pendingIntent, request.initialTrigger));
        }
        for (String provider : PROVIDERS) {
            mLocationManager.requestLocationUpdates(provider, 0, 0, mListener, Looper.getMainLooper());
        }
        // 登録時点の位置は最後に分かっている位置で判定する
        Location last = null;
        for (String provider : PROVIDERS) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        if (last != null) {
            check(last);
        }
        // Always SUCCESS, whatever the count; Play services returns GEOFENCE_TOO_MANY_GEOFENCES
        // beyond 100 geofences per app and GEOFENCE_TOO_MANY_PENDING_INTENTS beyond 5
        // PendingIntents.
        return new PendingResult<>(new Status(GeofenceStatusCodes.SUCCESS, null));
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        attach(client);
        for (String requestId : requestIds) {
            mFences.remove(requestId);
        }
        if (mFences.isEmpty()) {
            mLocationManager.removeUpdates(mListener);
        }
        return new PendingResult<>(new Status(GeofenceStatusCodes.SUCCESS, null));
    }

    private void attach(GoogleApiClient client) {
        Context context = client.getContext().getApplicationContext();
        // アプリケーションが替われば (端末の再起動に当たる) 以前のジオフェンスは残らない
        if (context != mContext) {
            mFences.clear();
            mContext = context;
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /**
     * 位置から各ジオフェンスの内外を判定し、遷移があったものを PendingIntent ごと・遷移ごとにまとめて送る。
     */
    private void check(Location location) {
        Map<PendingIntent, ArrayList<String>> entered = new LinkedHashMap<>();
        Map<PendingIntent, ArrayList<String>> exited = new LinkedHashMap<>();
        for (Iterator<Fence> it = mFences.values().iterator(); it.hasNext(); ) {
            Fence fence = it.next();
            if (fence.expiresAt >= 0 && SystemClock.elapsedRealtime() >= fence.expiresAt) {
                it.remove();
                continue;
            }
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    fence.geofence.latitude, fence.geofence.longitude, distance);
            boolean inside = distance[0] <= fence.geofence.radius;
            int transition = 0;
            if (fence.inside == null) {
                // 登録後はじめての位置: INITIAL_TRIGGER_ENTER の指定があり、中にいれば ENTER
                if (inside && (fence.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
                    transition = Geofence.GEOFENCE_TRANSITION_ENTER;
                }
            } else if (inside != fence.inside) {
                transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            }
            fence.inside = inside;
            if ((fence.geofence.transitionTypes & transition) != 0) {
                Map<PendingIntent, ArrayList<String>> target =
                        transition == Geofence.GEOFENCE_TRANSITION_ENTER ? entered : exited;
                target.computeIfAbsent(fence.pendingIntent, k -> new ArrayList<>()).add(fence.geofence.requestId);
            }
        }
        sendTransitions(entered, Geofence.GEOFENCE_TRANSITION_ENTER);
        sendTransitions(exited, Geofence.GEOFENCE_TRANSITION_EXIT);
        if (mFences.isEmpty()) {
            mLocationManager.removeUpdates(mListener);
        }
    }

    private void sendTransitions(Map<PendingIntent, ArrayList<String>> transitions, int transition) {
        for (Map.Entry<PendingIntent, ArrayList<String>> entry : transitions.entrySet()) {
            Log.d(TAG, "transition " + transition + ": " + entry.getValue());
            send(entry.getKey(), new Intent()
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                    .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, entry.getValue()));
        }
    }

    private void send(PendingIntent pendingIntent, Intent event) {
        try {
            pendingIntent.send(mContext, 0, event);
        } catch (PendingIntent.CanceledException e) {
            Log.w(TAG, e);
        }
    }

    /** 登録されたジオフェンス 1 件と、その状態 */
    private static class Fence {
        final Geofence geofence;
        final PendingIntent pendingIntent;
        final int initialTrigger;
        /** 期限 (SystemClock.elapsedRealtime)。無期限なら -1 */
        final long expiresAt;
        /** 中にいるか。まだ位置が分からなければ null */
        Boolean inside;

        Fence(Geofence geofence, PendingIntent pendingIntent, int initialTrigger) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.initialTrigger = initialTrigger;
            this.expiresAt = geofence.expirationDuration == Geofence.NEVER_EXPIRE
                    ? -1 : SystemClock.elapsedRealtime() + geofence.expirationDuration;
        }
    }
}
