/*
 * Callback with no arguments that RegistMember calls when the user picks the exit button.
 */
package com.valrevex.members;

public interface OnFinishListener {
    public void onFinish();
}
