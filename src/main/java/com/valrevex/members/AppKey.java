/*
 * Holds the two app key strings that are sent as the login id and password. The constructor
 * rejects a null in either one with IllegalArgumentException, and neither changes afterwards.
 */
package com.valrevex.members;

public class AppKey {

    private String mAppKey1;
    private String mAppKey2;

    AppKey(String appKey1, String appKey2) {
        if (appKey1 == null || appKey2 == null) {
            throw new IllegalArgumentException();
        }
        mAppKey1 = appKey1;
        mAppKey2 = appKey2;
    }

    public String getAppKey1() {
        return mAppKey1;
    }

    public String getAppKey2() {
        return mAppKey2;
    }

}
