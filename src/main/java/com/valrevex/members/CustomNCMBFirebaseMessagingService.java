/*
 * Receives Firebase push messages and, when the user has allowed push, both opens an in-app dialog
 * activity and posts a system notification for each one. onMessageReceived turns the data map into
 * a JSONObject and a Bundle. It takes the title and body from the notification part only when the
 * data holds neither a title nor a message, and otherwise from the data keys. sendNotification
 * opens NotificationFragmentActivity only while the app's MainActivity or SubWebViewActivity is on
 * top. printNotification builds the notification through notificationSettings and posts it, and
 * toBundle converts the JSON recursively.
 */
package com.valrevex.members;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.nifcloud.mbaas.core.NCMBFirebaseMessagingService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomNCMBFirebaseMessagingService extends NCMBFirebaseMessagingService {
    private static final String TAG = "CustomNCMBFcmMessaging";
    /**
     * A fixed request code derived from the class name, so every dialog launch reuses one
     * PendingIntent slot and FLAG_UPDATE_CURRENT replaces its extras each time.
     */
    private static final int REQUEST_CODE = CustomNCMBFirebaseMessagingService.class.getName().hashCode();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onReceive");

        String remoteMessageData = String.valueOf(remoteMessage.getData());
        Log.d(TAG, remoteMessageData);

        // Values from the data map are strings, so toBundle later stores each of them as a string
        // extra.
        JSONObject json = new JSONObject(remoteMessage.getData());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag defaults to false, so until it is set to true every message is only logged and
        // dropped.
        Boolean pushPermission = sp.getBoolean("canReceivePush", false);

        if(pushPermission) {
            Log.d(TAG, "From: " + remoteMessage.getFrom());

            // A message with both a notification part and a data title or message is shown once,
            // from its data.
            if (remoteMessage.getNotification() != null
                    && remoteMessage.getData().get("title") == null && remoteMessage.getData().get("message") == null) {
                Log.d(TAG, "getNotification Message");
                String title = remoteMessage.getNotification().getTitle();
                Log.d(TAG, "getNotification Message Title: " + title);
                String body = remoteMessage.getNotification().getBody();
                Log.d(TAG, "getNotification Message Body: " + body);
                // When the notification part has neither a title nor a body, nothing is shown.
                if (title != null || body != null) {
                    sendNotification(title,body,null,null,json,toBundle(json));
                    printNotification(toBundle(json));
                }
            }

            if (remoteMessage.getData() != null) {
                Log.d(TAG, "Data Message");
                Map<String, String> data = remoteMessage.getData();
                String customTitle = data.get("title");
                Log.d(TAG, "Notification Message Title: " + customTitle);
                String customBody = data.get("message");
                Log.d(TAG, "Notification Message Body: " + customBody);
                String customData = data.get("com.nifcloud.mbaas.Data");
                Log.d(TAG, "Notification Message Data: " + customData);
                String customPushId = data.get("com.nifcloud.mbaas.PushId");
                Log.d(TAG, "Notification Message com.nifcloud.mbaas.PushId: " + customPushId);

                // A data message needs a title or a message to be shown; data alone, such as a
                // push id with no text, is ignored.
                if (customTitle != null || customBody != null) {
                    sendNotification(customTitle, customBody, customData, customPushId, json, toBundle(json));
                    printNotification(toBundle(json));
                }
            }
        }
    }

    private void sendNotification(String customTitle, String customBody, String customData, String customPushId, JSONObject json, Bundle bundle) {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task's top activity is checked; with no task of the app there is no dialog.
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        if (list.isEmpty() || list.get(0).topActivity == null) {
            return;
        }
        ActivityManager.RunningTaskInfo info = list.get(0);
        String className = info.topActivity.getClassName();

        Log.d(TAG, "TopActive ClassName = " + className);
        // The names are built from the app's package name, so package com.valrevex.members gives
        // com.valrevex.members.MainActivity; any other top activity, such as the dialog itself,
        // gets no dialog.
        String nameMainActivity = getPackageName() + "." +"MainActivity";
        String nameSubWebViewActivity = getPackageName() + "." +"SubWebViewActivity";

        if(!className.equals(nameMainActivity) && !className.equals(nameSubWebViewActivity)){
            return ;
        }

        Intent dialogIntent = new Intent(this, NotificationFragmentActivity.class);

        dialogIntent.putExtra("pushTitle", customTitle);
        dialogIntent.putExtra("pushBody", customBody);
        dialogIntent.putExtra("pushData", customData);
        dialogIntent.putExtra("pushId", customPushId);
        dialogIntent.putExtra("pushJson", String.valueOf(json));
        dialogIntent.putExtra("com.nifcloud.mbaas.PushId",customPushId);
        // Keys from the message bundle are copied last and overwrite any same-named extra set
        // above.
        dialogIntent.putExtras(bundle);
        Log.d(TAG,
                "put:" + dialogIntent.getIntExtra("com.nifcloud.mbaas.PushId", -1) + ", " + dialogIntent.getStringExtra("messageKey"));

        PendingIntent pendingIntent = PendingIntent.getActivity(this, REQUEST_CODE,
                dialogIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            // The PendingIntent is sent at once to start the dialog rather than attached to a
            // notification.
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    private void printNotification(Bundle data) {
        NotificationCompat.Builder nb = notificationSettings(data);
        ApplicationInfo appInfo;
        try {
            // GET_META_DATA is needed so that appInfo.metaData is filled from the manifest.
            appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch(PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException(e);
        }

        // The containsKey check is needed because getInt returns 0 for a missing key, which would
        // look like a configured 0.
        Boolean hasOverlap = appInfo.metaData.containsKey("notificationOverlap");
        int overlap = appInfo.metaData.getInt("notificationOverlap");

        Random rand = new Random();
        int notificationId = rand.nextInt();
        // With the key set to 0, every notification reuses id 0 and replaces the previous one;
        // otherwise a random id lets them stack, so two messages show one notification in the
        // first case and two in the second.
        if (overlap == 0 && hasOverlap) {
            notificationId = 0;
        }

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // id allows you to update the notification later on.
        mNotificationManager.notify(notificationId, nb.build());
    }
    @Override
    public NotificationCompat.Builder notificationSettings(Bundle data){
        String applicationName;
        try {
            applicationName = getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(getPackageName(), 0)).toString();
        } catch(PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        // The app label is the fallback title when the data has no title or an empty one.
        String titleValue = applicationName;
        if(data.getString("title") != null && !data.getString("title").isEmpty()){
            titleValue = data.getString("title");
        }

        // The superclass builder is kept, and only the large icon and the title are overridden.
        NotificationCompat.Builder nb = super.notificationSettings(data);
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher);
        nb.setLargeIcon(largeIcon);
        nb.setContentTitle(titleValue);
        return nb;
    }

    public static Bundle toBundle(JSONObject jsonObject) {
        Bundle bundle = new Bundle();
        Iterator iter = jsonObject.keys();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            // JSON null values become null string entries, so the key is still present in the
            // Bundle.
            if (jsonObject.isNull(key)) {
                bundle.putString(key, null);

            } else {
                Object value = jsonObject.opt(key);
                // Nested objects become nested Bundles and arrays become lists of Bundles; a value
                // of any type not listed here is dropped without error.
                if (value instanceof JSONObject) {
                    bundle.putBundle(key, toBundle((JSONObject) value));
                } else if (value instanceof JSONArray) {
                    bundle.putParcelableArrayList(key, toBundle((JSONArray) value));
                } else if (value instanceof Boolean) {
                    bundle.putBoolean(key, (Boolean) value);
                } else if (value instanceof String) {
                    bundle.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    bundle.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    bundle.putLong(key, (Long) value);
                } else if (value instanceof Double) {
                    bundle.putDouble(key, (Double) value);
                }
            }
        }
        return bundle;
    }

    public static ArrayList<Bundle> toBundle(JSONArray jsonArray) {
        ArrayList<Bundle> array = new ArrayList<Bundle>();
        // Each element is read with optJSONObject, so the array is expected to hold JSON objects.
        for (int i = 0, len = jsonArray.length(); i < len; i++) {
            array.add(toBundle(jsonArray.optJSONObject(i)));
        }
        return array;
    }
}
