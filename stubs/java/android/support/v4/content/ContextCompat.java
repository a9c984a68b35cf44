// Android Support Library (support-v4) の代替: パーミッションの確認をプラットフォームの Context に渡す。
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    /**
     * Calls the API 23 platform method directly; the support library also falls back to
     * checkPermission on older versions.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
