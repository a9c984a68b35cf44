// Android Support Library (support-v4) の代替: 実行時パーミッションの要求をプラットフォームの Activity に渡す。
package android.support.v4.app;

import android.app.Activity;

/**
 * No pre-API-23 fallback, unlike the support library.
 */
public class ActivityCompat {

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
