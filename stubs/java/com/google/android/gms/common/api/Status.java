// Google Play services (play-services-base) の代替: API 呼び出しの結果コードとメッセージ。
package com.google.android.gms.common.api;

public final class Status {
    private final int mStatusCode;
    private final String mStatusMessage;

    public Status(int statusCode, String statusMessage) {
        mStatusCode = statusCode;
        mStatusMessage = statusMessage;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getStatusMessage() {
        return mStatusMessage;
    }

    public Status getStatus() {
        return this;
    }
}
