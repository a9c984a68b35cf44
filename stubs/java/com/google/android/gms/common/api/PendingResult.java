// Google Play services (play-services-base) の代替: 呼び出し時に結果が決まっているので、コールバックはすぐに呼ばれる。
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    /**
     * Calls back before returning, unlike Play services, which posts the result to a looper.
     */
    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(mResult);
    }
}
