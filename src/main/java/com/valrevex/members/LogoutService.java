/*
 * Logs the member out locally and tells registered listeners afterwards. logout() clears the
 * application's logged-in flag and every WebView cookie. It then removes the saved cookie and
 * session-expiry entries, the app key and the member id from the brand_pref preferences, and only
 * then calls each listener's didLogout. checkAccountAvailable separately inspects the WebView
 * cookies for the members site.
 */
package com.valrevex.members;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.CookieManager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class LogoutService {

    private final String TAG = LogoutService.class.getSimpleName();
    
    private Context context;
    
    public LogoutService(Context context) {
        this.context = context;
    }
    
    public static interface Listener {
        void didLogout();
    }
    
    public void logout() {
        Log.d(TAG, "logout");
        // The flag is cleared before any stored data is removed.
        MyApplication.getInstance().setLoggedIn(false);
        CookieManager.getInstance().removeAllCookie();
        clearCookiePreferences();
        clearSessionExpires();
        SharedPreferences sharedPreferences = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
        CommonUtilities.removeAppKey(sharedPreferences);
        CommonUtilities.removeNetShopMemberId(sharedPreferences);
        if(!"".isEmpty()) {
            CommonUtilities.editBrandAppStartUsingDateFlg(PreferenceManager.getDefaultSharedPreferences(context), "1");
        }
        // The copy-on-write set lets a listener remove itself inside didLogout without breaking
        // this loop; adding the same listener twice keeps one entry.
        for (Listener listener : listenerSet) {
            listener.didLogout();
        }
    }
    
    private void clearCookiePreferences() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("COOKIE_KEY");
        editor.commit();
    }
    
    /**
     * Returns false only when the ACCOUNT_AVAILABLE cookie has the value "0"; no cookies, a
     * missing key or any other value give true. For example, "A=1; ACCOUNT_AVAILABLE=0" returns
     * false.
     */
    public boolean checkAccountAvailable() {
        String cookie = CookieManager.getInstance().getCookie("https://members.example/myPoint");
        if(cookie != null) {
            for (String cookiePair : cookie.split(";")) {
                String key = cookiePair.trim().split("=")[0];
                Log.d(TAG, "Cookie: " + key);
                String val = "";
                if(cookiePair.trim().split("=").length > 1) {
                    // Only the text between the first and second "=" is kept, so "K=a=b" yields
                    // "a".
                    val  = cookiePair.trim().split("=")[1];
                }

                if("ACCOUNT_AVAILABLE".equals(key) && "0".equals(val)) {
                    return false;
                }
            }
        }
        return true;
    }
    
    private void clearSessionExpires() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("SESSION_EXPIRES");
        editor.commit();
    }
    
    public void addListener(Listener listener) {
        this.listenerSet.add(listener);
    }

    public void removeListener(Listener listener) {
        this.listenerSet.remove(listener);
    }
    
    private Set<Listener> listenerSet = new CopyOnWriteArraySet<Listener>();
}
