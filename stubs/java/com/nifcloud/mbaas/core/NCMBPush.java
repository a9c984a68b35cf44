// NIFCLOUD mobile backend SDK (ncmb-android) の代替: プッシュ通知の開封分析。
// 分析は事業者のサービスなので、開封されたプッシュの ID をログに出すだけ。
package com.nifcloud.mbaas.core;

import android.content.Intent;
import android.util.Log;

public class NCMBPush {
    private static final String TAG = NCMBPush.class.getSimpleName();

    public static void trackAppOpened(Intent intent) {
        String pushId = intent.getStringExtra("com.nifcloud.mbaas.PushId");
        if (pushId != null) {
            Log.d(TAG, "push opened: " + pushId);
        }
    }
}
