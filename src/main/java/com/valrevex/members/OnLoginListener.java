/*
 * Login callback that RegistMember posts to its Handler after storing the member ID.
 */
package com.valrevex.members;

public interface OnLoginListener {
	public void onLogin();
}
