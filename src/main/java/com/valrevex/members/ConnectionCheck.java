/*
 * Puts an error view built by MakeErrorView over the given root layout while the device is
 * offline, and takes it away when the connection returns. errorView is non-null exactly while the
 * overlay is attached, so repeated offline reports do not stack views.
 */
package com.valrevex.members;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

/**
 * 通信状態に応じてエラーページを表示／削除する
 */
public class ConnectionCheck {

	private Activity activity;
	private FrameLayout root;
	private View errorView;

	public ConnectionCheck(Activity activity, FrameLayout root, Window window) {
		this.activity = activity;
		this.root = root;
	}

	/**
	 * 未接続ならエラーページを重ねて表示し、接続が戻れば削除する
	 */
	public void connectivityReceieved(boolean connected) {
		if (connected) {
			destroyErrorView();
		} else if (errorView == null) {
			errorView = new MakeErrorView(activity).makeView();
			// 隠れたページにタップを通さない
			errorView.setClickable(true);
			root.addView(errorView, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * エラーページを削除する
	 */
	public void destroyErrorView() {
		if (errorView != null) {
			root.removeView(errorView);
			// Clearing the field lets the next offline report build a fresh view.
			errorView = null;
		}
	}
}
