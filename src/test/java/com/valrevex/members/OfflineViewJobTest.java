/*
 * Robolectric test of the view MainActivity lays over its page when there is no connection. The
 * network helper sets or clears the active network and sends the CONNECTIVITY_ACTION broadcast the
 * activity reacts to. Before any my page has been shown, going offline adds a connection error
 * view that takes touches, and after the my page loads, going offline adds the cached view with
 * the cache date and a background image. Each time the connection returns, the added view is
 * removed again.
 */
package com.valrevex.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrevex.members.standin.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 17: without a connection the cached my page (or the connection error view) covers the page. */
@RunWith(RobolectricTestRunner.class)
public class OfflineViewJobTest {

	/**
	 * Loading this my page URL sets the opened-page flag and stores the cache date.
	 */
	static final String MY_PAGE = "https://points.example/myPoint/mypage/viewMyPage?app=1&t=b4007f39f33acdca";

	private BackendStandIn standIn;

	@Before
	public void startBackend() throws Exception {
		standIn = BackendStandIn.start();
	}

	@After
	public void stopBackend() {
		standIn.stop();
	}

	@Test
	public void offlineShowsCachedMyPageOrConnectionError() {
		MainActivity main = AppHost.launch(new Intent());
		FrameLayout root = main.findViewById(R.id.viewRoot);
		// The page's own child count is the baseline, so an offline overlay is the child at that
		// index.
		int pageViews = root.getChildCount();

		// まだマイページのキャッシュがないので接続エラーの表示
		network(main, false);
		// Going offline adds exactly one view on top.
		assertEquals(pageViews + 1, root.getChildCount());
		View error = root.getChildAt(pageViews);
		// No capeDate field marks this as the error view and not the cached page.
		assertNull(error.findViewById(R.id.capeDate));
		// the message takes the taps, so none reaches the page under it
		assertTrue(error.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
		// The error view's first child is the TextView with the connection_error string.
		assertEquals(main.getString(R.string.connection_error), ((TextView) ((FrameLayout) error).getChildAt(0)).getText().toString());
		network(main, true);
		assertEquals(pageViews, root.getChildCount());

		// マイページを表示するとキャッシュされる
		shadowOf(main.webView).performSuccessfulPageLoadClientCallbacks();
		// The page-load callbacks were switched on just before, so loading the my page runs the
		// WebViewClient and caches it.
		main.webView.loadUrl(MY_PAGE);
		AppHost.settle();
		// The preference key is spelled "opendMmberPage" as the app writes it.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("opendMmberPage", false));
		String cachedAt = new MyPageCache().loadCacheDate(main);
		// The date matches yyyy/MM/dd HH:mm followed by a fixed suffix, for example 2024/05/01
		// 09:00 and then the suffix.
		assertTrue(cachedAt, cachedAt.matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2} 現在"));

		network(main, false);
		View cached = root.getChildAt(pageViews);
		// The cached view shows the same date text that MyPageCache stored.
		assertEquals(cachedAt, ((TextView) cached.findViewById(R.id.capeDate)).getText().toString());
		assertNotNull(((ImageView) cached.findViewById(R.id.backgroundImage)).getDrawable());
		network(main, true);
		assertEquals(pageViews, root.getChildCount());
	}

	private static void network(MainActivity main, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means offline, and a connected Wi-Fi info means online.
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		// Changing the shadow alone notifies nobody, so the activity only reacts to this
		// broadcast.
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHost.settle();
	}
}
