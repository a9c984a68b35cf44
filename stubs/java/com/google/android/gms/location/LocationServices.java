// Google Play services location (play-services-location) の代替: 位置情報 API の入口。
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api();

    public static final GeofencingApi GeofencingApi = new GeofencingApi();
}
