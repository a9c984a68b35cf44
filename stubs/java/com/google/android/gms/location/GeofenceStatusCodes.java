// Google Play services location (play-services-location) の代替: ジオフェンスのステータスコード。
package com.google.android.gms.location;

public final class GeofenceStatusCodes {
    public static final int SUCCESS = 0;
    /** 位置情報が使えなくなり、ジオフェンスが無効になった */
    public static final int GEOFENCE_NOT_AVAILABLE = 1000;
    public static final int GEOFENCE_TOO_MANY_GEOFENCES = 1001;
    public static final int GEOFENCE_TOO_MANY_PENDING_INTENTS = 1002;
}
