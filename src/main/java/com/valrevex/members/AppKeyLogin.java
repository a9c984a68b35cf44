/*
 * Decides whether an app-key login is needed and, if so, runs AppKeyLoginAsyncTask on the thread
 * pool. It reports success only when the HTTP login worked and the logout service's account check
 * also passes. Two flags track progress: loggingIn is raised on each login call and lowered once
 * the dialog is dismissed, and loggedIn becomes true after a successful login.
 */
package com.valrevex.members;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.client.CookieStore;

public class AppKeyLogin {

    private final static String TAG = AppKeyLogin.class.getSimpleName();

    private boolean loggingIn = false;
    private boolean loggedIn = false;

    private OnResultListener mListener;

    public void login(final AppKey appKey, final ProgressDialog loginProgressDialog, boolean isReturnedToForeGround, long sessionRemaining, final OnResultListener listener) {
        loggingIn = true;
        // Login runs on a fresh start, or on a return to the foreground with a negative session
        // time remaining. A return with sessionRemaining of 0 or more skips the network.
        if ((isReturnedToForeGround && sessionRemaining < 0) || !isReturnedToForeGround) {
            Log.d(TAG, "need login");
            AppKeyLoginAsyncTask task = new AppKeyLoginAsyncTask(appKey);
            task.setOnResultListener(new AppKeyLoginAsyncTask.OnResultListener() {
                @Override
                public void onResult(boolean success, CookieStore cookieStore) {
                    boolean loginSuccess = false;
                    try {
                        // Both must hold: the HTTP login must have produced a body, and the
                        // account check must pass.
                        loginSuccess = success && MyApplication.getInstance().getLogoutService().checkAccountAvailable();
                        if (loginSuccess) {
                            Log.d(TAG, "login success");
                            loggedIn = true;
                        } else {
                            Log.d(TAG, "login failure");
                        }
                        if (listener != null) {
                            listener.onResult(loginSuccess, cookieStore);
                        }
                    } finally {
                        // In finally, so the dialog closes and loggingIn resets even if the
                        // account check or the listener throws.
                        if (loginProgressDialog != null) {
                            loginProgressDialog.dismiss();
                        }
                        loggingIn = false;
                    }
                }
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // This branch never calls the listener; it only rechecks the account and clears the
            // dialog.
            Log.d(TAG, "no login");
            MyApplication.getInstance().getLogoutService().checkAccountAvailable();
            if (loginProgressDialog != null) {
                loginProgressDialog.dismiss();
            }
            loggingIn = false;
        }
    }

    public boolean isLoggingIn() {
        return loggingIn;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setOnResultListener(OnResultListener listener) {
        mListener = listener;
    }

    public interface OnResultListener {

        public void onResult(boolean success, CookieStore cookieStore);

    }

}
