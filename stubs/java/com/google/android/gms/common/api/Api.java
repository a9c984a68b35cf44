// Google Play services (play-services-base) の代替: GoogleApiClient に加える API の目印。
package com.google.android.gms.common.api;

public final class Api {
}
