/*
 * Callback interface with two hooks, neither taking arguments.
 */
package com.valrevex.members;

public interface OnLoadPageListener {
	public void onPostLoadStartPage();
	public void onPostLoadSmStartPage();
}
