/*
 * Registers the shared ApplicationStateMonitor for activity lifecycle callbacks at startup and
 * reports its current state. It returns null when the monitor class could not be loaded.
 */
package com.valrevex.members;

import android.app.Application;

public class MembersApplication extends Application {

    private static final String TAG = MembersApplication.class.getSimpleName();

    private ApplicationStateMonitor applicationStateMonitor;

    @Override
    public void onCreate() {
        super.onCreate();
        // Lifecycle callbacks may be unavailable on older platforms
        try {
            applicationStateMonitor = ApplicationStateMonitor.getInstance();
            registerActivityLifecycleCallbacks(applicationStateMonitor);
        } catch (NoClassDefFoundError e) {
            // Leaving the field null makes getApplicationState return null instead of failing.
            applicationStateMonitor = null;
        } catch (NoSuchMethodError e) {
        }
    }

    public ApplicationState getApplicationState() {
        return applicationStateMonitor == null ? null : applicationStateMonitor.getState();
    }
}
