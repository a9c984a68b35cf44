/*
 * Result callback for a token send; SendDeviceToken stores the success flag.
 */
package com.valrevex.members;

public interface OnSendDeviceTokenListener {
    Void onSendDeviceTokenListener(boolean isSuccess, int loopCount);
}
