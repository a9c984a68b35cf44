// NIFCLOUD mobile backend SDK (ncmb-android) の代替: SDK の初期化。
// 事業者のバックエンドには接続しないので、キーは受け取るだけで使わない。
package com.nifcloud.mbaas.core;

import android.content.Context;

public class NCMB {
    static Context sContext;

    public static void initialize(Context context, String applicationKey, String clientKey) {
        sContext = context.getApplicationContext();
    }
}
