/*
 * Application object holding process-wide state: a static reference to itself, the lifecycle state
 * monitor, a LogoutService, an in-memory login flag and the current main activity. onCreate fills
 * the static instance, the monitor and the service, so getInstance returns null and the getters
 * return unset values until the platform has run onCreate.
 */
package com.valrevex.members;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class MyApplication extends Application {

    private static final String TAG = MyApplication.class.getSimpleName();
    private static MyApplication instance = null;

    private ApplicationStateMonitor applicationStateMonitor;
    private LogoutService logoutService;
    /**
     * Kept in memory only, so it is false again in every new process until setLoggedIn is called.
     */
    private boolean isLoggedIn = false;
    private Activity mainActivity;

    @Override
    public void onCreate() {
        super.onCreate();

        // A static field assigned through this; it is the value getInstance returns.
        this.instance = this;

        // Lifecycle callbacks may be unavailable on older platforms
        try {
            applicationStateMonitor = ApplicationStateMonitor.getInstance();
            registerActivityLifecycleCallbacks(applicationStateMonitor);
        } catch (NoClassDefFoundError e) {
            // If only registration is missing (NoSuchMethodError), applicationStateMonitor stays set but
            // receives no lifecycle callbacks.
            applicationStateMonitor = null;
        } catch (NoSuchMethodError e) {
        }

        // Built after the monitor setup, so it is created even when lifecycle registration failed.
        logoutService = new LogoutService(this);
    }

    public static MyApplication getInstance(){
        return instance;
    }

    public ApplicationState getApplicationState() {
        return applicationStateMonitor == null ? null : applicationStateMonitor.getState();
    }

    public LogoutService getLogoutService() {
        return logoutService;
    }

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    public void setLoggedIn(boolean isLoggedIn) {
        this.isLoggedIn = isLoggedIn;
    }

    public void setMainActivity(Activity activity) {
        mainActivity = activity;
    }

    public Activity getMainActivity() {
        return mainActivity;
    }

    public boolean hasAppKey() {
        // True only when CommonUtilities.getAppKey finds a key in the private brand_pref
        // preferences file.
        SharedPreferences preferences = getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
        AppKey appKey = CommonUtilities.getAppKey(preferences);
        return appKey != null;
    }

}
