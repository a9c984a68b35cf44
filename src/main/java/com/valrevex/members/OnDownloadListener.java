/*
 * Callback interface with a single no-argument method, onPostDownload.
 */
package com.valrevex.members;

public interface OnDownloadListener {
	public void onPostDownload();
}
