/*
 * Tracks whether the app has a visible activity by counting activity lifecycle callbacks in one
 * shared instance, which counts only once it is registered with the Application. Started and
 * stopped callbacks move the state between foreground and background. Created and destroyed
 * callbacks decide when no activity is left.
 */
package com.valrevex.members;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

public class ApplicationStateMonitor implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = ApplicationStateMonitor.class.getSimpleName();

    private static ApplicationStateMonitor instance = null;

    public static synchronized ApplicationStateMonitor getInstance() {
        if (instance == null) {
            instance = new ApplicationStateMonitor();
        }
        return instance;
    }

    private ApplicationState mState = ApplicationState.NO_ACTIVITY;

    /* アプリ内にあるすべてのActivityの数 */
    private int alive = 0;

    /* startedのActivityの数 */
    private int running = 0;

    public ApplicationState getState() {
        return mState;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, String.format("%s: %s", "onActivityCreated", activity.getLocalClassName()));
        alive++;
        stateLog();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(TAG, String.format("%s: %s", "onActivityStarted", activity.getLocalClassName()));
        // The first started activity after none marks a return to the foreground. For example,
        // launching A gives running 1 and RETURNED_TO_FOREGROUND. Opening B starts B before A
        // stops, giving running 2 and FOREGROUND, and A's stop then leaves the state FOREGROUND at
        // 1.
        running++;
        if (running == 1) {
            mState = ApplicationState.RETURNED_TO_FOREGROUND;
        } else if (running > 1) {
            mState = ApplicationState.FOREGROUND;
        }
        stateLog();
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d(TAG, String.format("%s: %s", "onActivityStopped", activity.getLocalClassName()));
        running--;
        // Only reaching zero changes the state; any count above zero keeps the previous one.
        if (running == 0) {
            mState = ApplicationState.BACKGROUND;
        }
        stateLog();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(TAG, String.format("%s: %s", "onActivityDestroyed", activity.getLocalClassName()));
        alive--;
        // NO_ACTIVITY is set only once every created activity is destroyed. While alive stays
        // above zero, the state is left as it was.
        if (alive == 0) {
            mState = ApplicationState.NO_ACTIVITY;
        }
        stateLog();
    }

    private void stateLog() {
        Log.d(TAG, String.format("state: %s, alive: %s, running: %s", mState, alive, running));
    }

}
