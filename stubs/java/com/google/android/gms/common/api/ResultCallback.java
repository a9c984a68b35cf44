// Google Play services (play-services-base) の代替: PendingResult の結果を受け取るコールバック。
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
