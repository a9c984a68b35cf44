// NIFCLOUD mobile backend SDK (ncmb-android) の代替: この端末のインストール情報とプッシュ用デバイストークン。
// プッシュ配信サービスが無いので、デバイストークンは初回に端末内で作り (UUID)、
// 専用の SharedPreferences に保存して以後は同じものを返す。
package com.nifcloud.mbaas.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class NCMBInstallation {
    private static final String PREFS_NAME = "ncmb_installation";
    private static final String KEY_DEVICE_TOKEN = "deviceToken";

    private final SharedPreferences mPrefs;

    private NCMBInstallation(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * NCMB.initialize の後に呼ぶ
     */
    public static NCMBInstallation getCurrentInstallation() {
        return new NCMBInstallation(NCMB.sContext);
    }

    public String getDeviceToken() {
        String token = mPrefs.getString(KEY_DEVICE_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            mPrefs.edit().putString(KEY_DEVICE_TOKEN, token).commit();
        }
        return token;
    }
}
