/*
 * Starts the NIFCLOUD mobile backend SDK with the app's keys and stores the current installation's
 * device token in the "brand_pref" preferences under "tokenId". init must run before
 * setupRegistrationId, because the token comes from the SDK's current installation.
 */
package com.valrevex.members;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.nifcloud.mbaas.core.NCMB;
import com.nifcloud.mbaas.core.NCMBInstallation;

/**
 * NIFCLOUD mobile backend（プッシュ通知）の設定とデバイストークンの取得
 */
public class NCMBHelper {
    private static final String TAG = NCMBHelper.class.getSimpleName();

    // NIFCLOUD mobile backend のアプリケーションキー・クライアントキー
    private static final String APPLICATION_KEY = "YOUR_APPLICATION_KEY";
    private static final String CLIENT_KEY = "YOUR_CLIENT_KEY";

    private Context mContext;

    private NCMBHelper(Context context) {
        // Keeps only the application context, so the helper holds no reference to an activity.
        this.mContext = context.getApplicationContext();
    }

    /**
     * SDKを初期化する
     *
     * @param context コンテキスト
     * @return NCMBHelper
     */
    public static NCMBHelper init(Context context) {
        NCMB.initialize(context.getApplicationContext(), APPLICATION_KEY, CLIENT_KEY);
        return new NCMBHelper(context);
    }

    /**
     * デバイストークンを取得してプリファレンスに保存する
     * ※SendDeviceTokenがCommonUtilities.getPreferencesTokenIdで読み出して送信する
     */
    public void setupRegistrationId() {
        String tokenId = NCMBInstallation.getCurrentInstallation().getDeviceToken();
        Log.d(TAG, "device Token = " + tokenId);

        SharedPreferences membersPreferences = mContext.getSharedPreferences("brand_pref",
                Context.MODE_PRIVATE);
        // commit writes synchronously, so the token can be read as soon as this method returns.
        membersPreferences.edit().putString("tokenId", tokenId).commit();
    }
}
