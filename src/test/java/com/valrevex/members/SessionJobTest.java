/*
 * Checks how the app keeps a member session alive after login and drops it on the start page. It
 * drives Splash and MainActivity against BackendStandIn and counts logged requests by prefix.
 * Login counts only once updateMemberId receives a well-formed id. After that, a timer, a return
 * to the foreground or a restored network each log in again once the session has lapsed or
 * reported an error. setUp resets ApplicationStateMonitor's fields by reflection and tearDown
 * clears the logged-in flag, because both outlive a single test.
 */
package com.valrevex.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.CookieManager;

import com.valrevex.members.standin.BackendStandIn;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 5 and 6: member session upkeep after the site's login, and logout on the start page. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobTest {

	/**
	 * Request prefixes as BackendStandIn logs them, method first and then host and path, matched
	 * by count with startsWith.
	 */
	static final String LOGIN = "POST points-service.example/myPoint/login/login";
	static final String BEACON_SETTING = "GET points.example/myPoint/coupon/getBeaconFunctionSetting";
	/**
	 * The start page; loading it while logged in logs the member out.
	 */
	static final String TOP_PAGE = "https://points.example/t/7032/design/ap/template/top.html?app=1&t=b4007f39f33acdca";

	private BackendStandIn standIn;
	private Context app;
	private SharedPreferences brand;

	@Before
	public void startBackend() throws Exception {
		standIn = BackendStandIn.start();
		app = RuntimeEnvironment.getApplication();
		brand = app.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
		// 前のテストで動いたままのアクティビティの数を、このアプリの起動前の状態に戻す
		ApplicationStateMonitor monitor = ApplicationStateMonitor.getInstance();
		ReflectionHelpers.setField(monitor, "alive", 0);
		ReflectionHelpers.setField(monitor, "running", 0);
		ReflectionHelpers.setField(monitor, "mState", ApplicationState.NO_ACTIVITY);
	}

	@After
	public void stopBackend() {
		// 再ログインのタイマーを止める
		MyApplication.getInstance().setLoggedIn(false);
		standIn.stop();
	}

	@Test
	public void sessionIsKeptAliveByTimerAndReturnToForeground() throws Exception {
		// A one-second session lets expiry happen well within waitFor's 10-second limit.
		standIn.sessionTimeoutSeconds = 1;
		// With a stored AppKey pair and id, the app logs in at start; that login is the first
		// LOGIN counted below.
		String id = loggedInBefore("keep@example.com");
		// Splash から起動し、MainActivity が前面に出たら Splash は止まる(端末と同じ順)
		AppHost.registerTask(MainActivity.class);
		// setup runs create, start and resume; the 750 ms idle lets the splash delay pass so
		// Splash starts MainActivity.
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class, new Intent()).setup();
		ShadowLooper.idleMainLooper(750, TimeUnit.MILLISECONDS);
		// Built from the intent Splash started, so MainActivity receives what a device would
		// deliver.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				shadowOf(splash.get()).getNextStartedActivity()).setup();
		splash.pause().stop().destroy();
		AppHost.settle();
		assertEquals(1, count(LOGIN));
		RegistMember regist = (RegistMember) shadowOf(main.get().webView).getJavascriptInterface("regist");

		// 形式に合わない会員IDではログイン扱いにならない
		regist.updateMemberId("undefined");
		AppHost.settle();
		assertFalse(MyApplication.getInstance().isLoggedIn());
		// No beacon setting fetch either; that request follows only an accepted member id.
		assertEquals(0, count(BEACON_SETTING));

		long before = System.currentTimeMillis();
		// The id with '00' added on both sides is accepted as well-formed, unlike 'undefined'.
		regist.updateMemberId("00" + id + "00");
		AppHost.settle();
		assertTrue(MyApplication.getInstance().isLoggedIn());
		assertEquals(1, count(BEACON_SETTING));
		long expires = brand.getLong("SESSION_EXPIRES", 0);
		// Expiry lies one session timeout (1 s) after login: no earlier than the start time plus
		// 1000 ms, no later than now plus 1000 ms.
		assertTrue(expires >= before + 1000 && expires <= System.currentTimeMillis() + 1000);

		// セッション切れをタイマーが見つけて再ログインする
		waitFor(() -> count(LOGIN) == 2);

		// バックグラウンドでセッションが切れ、前面に戻ると再ログインする
		main.pause().stop();
		// Waits in the background until the stored expiry has passed, so the return to the
		// foreground finds the session lapsed.
		waitFor(() -> System.currentTimeMillis() > brand.getLong("SESSION_EXPIRES", 0));
		// Counted after the wait, because the timer may log in again in the meantime; exactly one
		// more login must come from the resume.
		int logins = count(LOGIN);
		main.restart().resume();
		AppHost.settle();
		assertEquals(logins + 1, count(LOGIN));
		// The login on resume fetches the beacon setting again, bringing the count to 2.
		assertEquals(2, count(BEACON_SETTING));
		main.pause();
	}

	@Test
	public void networkBackLogsInAfterSessionError() {
		String id = standIn.addMember("net@example.com", "secret1");
		MainActivity main = AppHost.launch(new Intent());
		((MainActivity.Authentication) shadowOf(main.webView).getJavascriptInterface("authentication")).login("net@example.com", "secret1");
		AppHost.settle();
		((RegistMember) shadowOf(main.webView).getJavascriptInterface("regist")).updateMemberId("00" + id + "00");
		AppHost.settle();
		// Site login plus an accepted member id makes the app logged in, with one LOGIN so far.
		assertTrue(MyApplication.getInstance().isLoggedIn());
		assertEquals(1, count(LOGIN));

		((MainActivity.OnJsEventListener) shadowOf(main.webView).getJavascriptInterface("listener")).onSessionError();
		AppHost.settle();
		// A session error reported by the page script clears the logged-in state.
		assertFalse(MyApplication.getInstance().isLoggedIn());

		// まだつながっていない通知ではログインしない
		network(main, false);
		assertEquals(1, count(LOGIN));
		network(main, true);
		// Once a connected network is reported, exactly one login follows and the purchase history
		// page is loaded.
		assertEquals(2, count(LOGIN));
		assertEquals("https://points.example/myPoint/purchaseHis/viewPurchaseHisList?t=b4007f39f33acdca",
				shadowOf(main.webView).getLastLoadedUrl());
	}

	@Test
	public void startPageWhileLoggedInLogsOut() {
		standIn.setBeaconFunctionSetting(true);
		String id = loggedInBefore("out@example.com");
		// With location permission, an accepted member id also adds RegionMonitoringFragment, and
		// the logout at the end stops BeaconMonitoringService.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MainActivity main = AppHost.launch(new Intent());
		AppHost.settle();
		// The stored pair logs in at launch, which sets the site cookie.
		assertNotNull(CookieManager.getInstance().getCookie("https://points.example/myPoint"));

		// 未ログインのうちはスタートページを読んでも何も消さない
		shadowOf(main.webView).performSuccessfulPageLoadClientCallbacks();
		// With the load callbacks enabled above, this start page reaches the app's page handling,
		// which removes nothing while no member id has been accepted.
		main.webView.loadUrl(TOP_PAGE);
		AppHost.settle();
		// The AppKey survives that load.
		assertNotNull(CommonUtilities.getAppKey(brand));

		((RegistMember) shadowOf(main.webView).getJavascriptInterface("regist")).updateMemberId("00" + id + "00");
		AppHost.settle();
		assertTrue(MyApplication.getInstance().isLoggedIn());
		assertNotNull(main.getFragmentManager().findFragmentByTag(RegionMonitoringFragment.class.getSimpleName()));
		// Drains the services stopped so far, so the final getNextStoppedService returns only the
		// stop that the logout causes.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) {
		}
		// Another page under the same template path leaves the login in place.
		main.webView.loadUrl("https://points.example/t/7032/design/ap/template/desktop.html");
		AppHost.settle();
		assertTrue(MyApplication.getInstance().isLoggedIn());

		// Loading the start page while logged in clears the login, the site cookie, the AppKey,
		// the member id and the expiry.
		main.webView.loadUrl(TOP_PAGE);
		AppHost.settle();
		assertFalse(MyApplication.getInstance().isLoggedIn());
		assertNull(CookieManager.getInstance().getCookie("https://points.example/myPoint"));
		assertNull(CommonUtilities.getAppKey(brand));
		assertEquals("", CommonUtilities.getNetShopMemberId(brand));
		assertFalse(brand.contains("SESSION_EXPIRES"));
		assertEquals(new ComponentName(app, BeaconMonitoringService.class),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent());
	}

	/** 以前ログインした会員として AppKey と会員IDを保存しておく */
	private String loggedInBefore(String mail) {
		String id = standIn.addMember(mail, "pw");
		BackendStandIn.Member member = standIn.member(id);
		CommonUtilities.setAppKey(brand, new AppKey(member.appKey1, member.appKey2));
		brand.edit().putString("id", id).commit();
		return id;
	}

	private void network(MainActivity main, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Passing null leaves no active network; otherwise a connected Wi-Fi network is reported.
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		// The change reaches MainActivity as a connectivity broadcast; settle runs any login it
		// starts.
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHost.settle();
	}

	private int count(String request) {
		// Counts logged requests that start with the prefix. The log is read without draining, so
		// counts only grow during a test.
		return (int) standIn.requests.stream().filter(r -> r.startsWith(request)).count();
	}

	/**
	 * Polls every 50 ms and runs main-thread work each time, failing after 10 seconds. Real time
	 * has to pass because the expiry is compared with the wall clock.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			AppHost.settle();
			Thread.sleep(50);
		}
	}
}
