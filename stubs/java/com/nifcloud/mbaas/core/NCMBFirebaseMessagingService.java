// NIFCLOUD mobile backend SDK (ncmb-android) の代替: プッシュメッセージを受け取って通知を出すサービス。
// メッセージは RemoteMessage を onMessageReceived に渡して届ける (RemoteMessage を参照)。
package com.nifcloud.mbaas.core;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

public class NCMBFirebaseMessagingService extends Service {

    /**
     * データペイロードから通知を作って出す
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Bundle data = new Bundle();
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            data.putString(entry.getKey(), entry.getValue());
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(new Random().nextInt(), notificationSettings(data).build());
    }

    /**
     * アプリのアイコン、データの title (無ければアプリ名) と message、
     * タップでランチャーアクティビティをデータ付きで開く PendingIntent を設定した Builder を返す
     */
    public NotificationCompat.Builder notificationSettings(Bundle data) {
        String title = data.getString("title");
        if (title == null || title.isEmpty()) {
            title = getApplicationInfo().loadLabel(getPackageManager()).toString();
        }
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.putExtras(data);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, new Random().nextInt(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(data.getString("message"))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
