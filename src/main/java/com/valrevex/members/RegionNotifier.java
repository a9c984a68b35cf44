/*
 * Presents a RegionNotificationContent to the user either as a status-bar notification or as a
 * dialog activity, and can also open a dialog activity that shows a plain message. Both content
 * paths first log the beacon ID if it is set, otherwise the shop ID, then pass the content's
 * action URL as the "url" extra. The stored Context supplies the application context, resources
 * and the notification service.
 */
package com.valrevex.members;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Date;

public class RegionNotifier {

    private static final String TAG = RegionNotifier.class.getSimpleName();

    private Context mContext;
    public RegionNotifier(Context context) {
        mContext = context;
    }

    /**
     * Posts a notification that opens Splash with the URL when tapped. content.hashCode() is both
     * the request code and the notification ID, so content with the same hash replaces the earlier
     * notification, and FLAG_UPDATE_CURRENT refreshes the extras of its intent.
     */
    public void statusBar(RegionNotificationContent content) {
        Log.d(TAG, "statusBar");
        if (content.getBeaconId() != null) {
            Log.d(TAG, "beaconId: " + Integer.toString(content.getBeaconId()) + " " + new Date().toString());
        } else if (content.getShopId() != null) {
            Log.d(TAG, "shopId: " + Integer.toString(content.getShopId()) + " " + new Date().toString());
        }
        Intent intent = new Intent(mContext.getApplicationContext(), Splash.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("url", content.getActionUrl());
        PendingIntent contentIntent = PendingIntent.getActivity(mContext.getApplicationContext(),
                content.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher);
        NotificationCompat.Builder builder
                = new NotificationCompat.Builder(mContext.getApplicationContext());
        builder.setContentIntent(contentIntent);
        builder.setTicker(content.getStatusMessage());
        builder.setContentTitle(mContext.getString(R.string.app_name));
        builder.setContentText(content.getStatusMessage());
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setLargeIcon(bmp);
        builder.setAutoCancel(true);

        NotificationManager manager
                = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(content.hashCode(), builder.build());
    }

    /**
     * Starts the dialog activity at once, with no notification; NEW_TASK is set because the start
     * goes through the application context rather than an activity.
     */
    public void dialog(RegionNotificationContent content) {
        Log.d(TAG, "dialog");
        if (content.getBeaconId() != null) {
            Log.d(TAG, "beaconId: " + Integer.toString(content.getBeaconId()) + " " + new Date().toString());
        } else if (content.getShopId() != null) {
            Log.d(TAG, "shopId: " + Integer.toString(content.getShopId()) + " " + new Date().toString());
        }
        Intent i = new Intent(mContext.getApplicationContext(), RegionNotificationDialogActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("message", content.getDialogMessage());
        i.putExtra("url", content.getActionUrl());
        mContext.getApplicationContext().startActivity(i);
    }

    /**
     * Shows the given message in its own dialog activity, with no URL extra.
     */
    public void addVisitPointResultDialog(String message) {
        Log.d(TAG, "addVisitPointResultDialog");
        Intent i = new Intent(mContext.getApplicationContext(), AddVisitPointDialogActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("message", message);
        mContext.getApplicationContext().startActivity(i);
    }
}
