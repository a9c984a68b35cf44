/*
 * Error callback that RegistMember implements to show a retry-or-exit dialog.
 */
package com.valrevex.members;

public interface OnLoginAsyncErrorListener {
	Void onLoginAsyncErrorListener(String jsonData);
}
