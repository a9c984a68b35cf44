/*
 * Robolectric tests of push handling: the first-launch question dialog, the page's
 * pushNotification switch, CustomNCMBFirebaseMessagingService receiving messages, and the URL
 * MainActivity ends up loading. The dialog tests read the default and brand_pref preferences and
 * the backend's request log after either answer. The message tests build RemoteMessages with NCMB
 * data keys and, through open, walk each push through NotificationFragmentActivity's dialog and
 * into MainActivity as a new intent. The last test posts pushes with no app task and then with
 * only Splash registered, and launches the app from the notification's saved intent.
 */
package com.valrevex.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;
import com.nifcloud.mbaas.core.NCMBInstallation;
import com.valrevex.members.standin.BackendStandIn;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Job 8: push permission, the push switch, incoming messages and opening their target. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

	/**
	 * The store page request as the backend logs it, method then host and path, and both answers
	 * to the question lead to it.
	 */
	static final String STORE_PAGE = "GET play.google.com/store/apps/details?id=com.valrevex.members";
	static final String NEWS = "https://points.example/myPoint/news/viewNews?newsId=5";
	/**
	 * The page the auto login ends on, and also the one left loaded for a push whose url is not
	 * http(s).
	 */
	static final String PURCHASE_HISTORY = "https://points.example/myPoint/purchaseHis/viewPurchaseHisList?t=b4007f39f33acdca";

	private BackendStandIn standIn;
	private Context app;

	@Before
	public void startBackend() throws Exception {
		standIn = BackendStandIn.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopBackend() {
		standIn.stop();
	}

	@Test
	public void permissionOkRegistersDeviceForPush() {
		MainActivity main = AppHost.launch(new Intent());
		// In this question dialog the negative button is the one that allows push.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.settle();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
		assertTrue(sp.getBoolean("canReceivePush", false));
		assertTrue(sp.getBoolean("firstPushAsked", false));
		// The stored token is the NCMB installation's device token, which shows the device was
		// registered.
		assertEquals(NCMBInstallation.getCurrentInstallation().getDeviceToken(),
				app.getSharedPreferences("brand_pref", Context.MODE_PRIVATE).getString("tokenId", null));
		assertTrue(standIn.requests.contains(STORE_PAGE));

		MainActivity.PushNotification push = (MainActivity.PushNotification) shadowOf(main.webView).getJavascriptInterface("pushNotification");
		assertTrue(push.isEnabled());
		push.disable();
		assertFalse(push.isEnabled());
		// The switch writes canReceivePush directly, so the page and the service read the same
		// value.
		assertFalse(sp.getBoolean("canReceivePush", true));
		push.enable();
		assertTrue(sp.getBoolean("canReceivePush", false));
	}

	@Test
	public void noThankYouOnlyRecordsTheQuestion() {
		MainActivity main = AppHost.launch(new Intent());
		// The positive button declines: only firstPushAsked is written, with no token and no
		// canReceivePush key.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
		assertTrue(sp.getBoolean("firstPushAsked", false));
		assertFalse(sp.contains("canReceivePush"));
		assertFalse(app.getSharedPreferences("brand_pref", Context.MODE_PRIVATE).contains("tokenId"));
		assertTrue(standIn.requests.contains(STORE_PAGE));
		// With canReceivePush never written, the switch reads off.
		assertFalse(((MainActivity.PushNotification) shadowOf(main.webView).getJavascriptInterface("pushNotification")).isEnabled());
	}

	@Test
	public void pushMessageOpensItsTargetInMainActivity() throws Exception {
		ActivityController<MainActivity> main = loggedInMain();
		CustomNCMBFirebaseMessagingService service = Robolectric.buildService(CustomNCMBFirebaseMessagingService.class).create().get();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// 通知を許可していなければ何も出ない
		service.onMessageReceived(message("{\"url\":\"" + NEWS + "\"}", "11"));
		// loggedInMain does not set canReceivePush, so the message is dropped with no notification
		// and no dialog.
		assertEquals(0, shadowOf(notifications).size());
		assertNull(shadowOf(main.get()).getNextStartedActivity());

		((MainActivity.PushNotification) shadowOf(main.get().webView).getJavascriptInterface("pushNotification")).enable();
		// With push enabled and MainActivity registered as the task, a url payload opens through
		// the in-app dialog and loads as given.
		assertEquals(NEWS, open(service, main, "{\"url\":\"" + NEWS + "\"}"));
		Notification posted = shadowOf(notifications).getAllNotifications().get(0);
		// The posted title and text are the "title" and "message" values that message() puts in
		// the data.
		assertEquals("\u304a\u77e5\u3089\u305b", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("新着があります", posted.extras.getString(Notification.EXTRA_TEXT));

		// navigatePages が知っている種類と、http(s) 以外の url
		assertEquals("https://points.example/myPoint/itemList/viewItemList?t=b4007f39f33acdca&fromFlg=2"
				+ "&search_type=1&genderId=2&brandId=3&categoryId=4&keyword=coat&isSearchFlg=1",
				open(service, main, "{\"type\":\"itemList\",\"searchType\":\"1\",\"genderId\":\"2\",\"brandId\":\"3\",\"categoryId\":\"4\",\"keyword\":\"coat\"}"));
		// coordinateList maps to the style list with fromFlg=1, userId is sent as crdUserId, and a
		// missing keyword becomes "keyword=", while itemList above used fromFlg=2.
		assertEquals("https://points.example/myPoint/styleList/viewStyleList?t=b4007f39f33acdca&fromFlg=1"
				+ "&search_type=2&areaId=13&brandId=3&shopId=S1&categoryId=4&crdUserId=U9&keyword=&isSearchFlg=1",
				open(service, main, "{\"type\":\"coordinateList\",\"searchType\":\"2\",\"areaId\":\"13\",\"brandId\":\"3\",\"shopId\":\"S1\",\"categoryId\":\"4\",\"userId\":\"U9\"}"));
		// recentLostPoint maps to the point lapse notice, with app=1 and from=push&appSts=2 added
		// around the payload values.
		assertEquals("https://points.example/myPoint/pointLapseNotice/viewPointLapseNotice?t=b4007f39f33acdca&app=1"
				+ "&noLoginRequiredPage=0&effectivePoint=120&mostRecentLostPoint=30&mostRecentPointLostDate=2024/05/31&from=push&appSts=2",
				open(service, main, "{\"type\":\"recentLostPoint\",\"noLoginRequiredPage\":\"0\",\"effectivePoint\":\"120\",\"mostRecentLostPoint\":\"30\",\"mostRecentPointLostDate\":\"2024/05/31\"}"));
		// rankDown maps to the rank-down notice, with the payload's rank values copied into the
		// query in a fixed order.
		assertEquals("https://points.example/myPoint/rank/viewRankDownPreNotice?t=b4007f39f33acdca&app=1"
				+ "&noLoginRequiredPage=0&currentRank=Gold&nextRank=Silver&nextAmount=5000&nextCount=2&rankUpPattern=1&nextAppraiseDate=2024/12/31&from=push&appSts=2",
				open(service, main, "{\"type\":\"rankDown\",\"noLoginRequiredPage\":\"0\",\"currentRank\":\"Gold\",\"nextRank\":\"Silver\",\"nextAmount\":\"5000\",\"nextCount\":\"2\",\"rankUpPattern\":\"1\",\"nextAppraiseDate\":\"2024/12/31\"}"));
		// A file: url is not opened, and the last loaded URL is the purchase history page.
		assertEquals(PURCHASE_HISTORY, open(service, main, "{\"url\":\"file:///sdcard/news.html\"}"));
	}

	@Test
	public void tappedNotificationOpensTargetThroughSplash() throws Exception {
		String id = standIn.addMember("tap@example.com", "pw");
		BackendStandIn.Member member = standIn.member(id);
		// Stores a member's AppKey pair and allows push without launching any activity.
		CommonUtilities.setAppKey(app.getSharedPreferences("brand_pref", Context.MODE_PRIVATE), new AppKey(member.appKey1, member.appKey2));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("canReceivePush", true).putBoolean("firstPushAsked", true).commit();
		CustomNCMBFirebaseMessagingService service = Robolectric.buildService(CustomNCMBFirebaseMessagingService.class).create().get();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// アプリのタスクがない(プッシュのためだけに起動した)ときも通知は出る
		service.onMessageReceived(message("{\"url\":\"" + NEWS + "\"}", "77"));
		// Even with no app task the message posts a status-bar notification.
		assertEquals(1, shadowOf(notifications).size());

		// アプリが前面にないので、ダイアログは出ずステータスバーの通知だけ
		AppHost.registerTask(Splash.class);
		service.onMessageReceived(message("{\"url\":\"" + NEWS + "\"}", "77"));
		// With only Splash registered as the task, the second message starts no dialog activity.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// The intent saved in the first notification's PendingIntent is what a tap would start.
		Intent tapped = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();

		MainActivity main = AppHost.launch(tapped);
		AppHost.settle();
		// Opening from the notification logs under NCMBPush with push id 77.
		assertTrue(ShadowLog.getLogsForTag("NCMBPush").stream().anyMatch(l -> l.msg.contains("77")));
		assertEquals(NEWS, shadowOf(main.webView).getLastLoadedUrl());
	}

	/** 前回ログインした会員の AppKey があり、自動ログインを終えた MainActivity */
	private ActivityController<MainActivity> loggedInMain() {
		String id = standIn.addMember("push@example.com", "pw");
		BackendStandIn.Member member = standIn.member(id);
		CommonUtilities.setAppKey(app.getSharedPreferences("brand_pref", Context.MODE_PRIVATE), new AppKey(member.appKey1, member.appKey2));
		// firstPushAsked keeps the question dialog away, and canReceivePush stays unset, so pushes
		// are ignored until the switch enables them.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("firstPushAsked", true).commit();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		// Registers MainActivity as the app's task before launch, which the in-app dialog path in
		// open relies on.
		AppHost.registerTask(MainActivity.class);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		AppHost.settle();
		// The automatic login with the stored AppKey pair ends on the purchase history page.
		assertEquals(PURCHASE_HISTORY, shadowOf(main.get().webView).getLastLoadedUrl());
		return main;
	}

	/** プッシュを届け、アプリ内ダイアログの「開く」で MainActivity が読み込んだ URL を返す */
	private String open(CustomNCMBFirebaseMessagingService service, ActivityController<MainActivity> main, String pushData) {
		service.onMessageReceived(message(pushData, "12"));
		// The push opens no page directly; MainActivity starts NotificationFragmentActivity to ask
		// first.
		Intent dialogIntent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(NotificationFragmentActivity.class.getName(), dialogIntent.getComponent().getClassName());
		NotificationFragmentActivity dialog = Robolectric.buildActivity(NotificationFragmentActivity.class, dialogIntent).setup().get();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("新着があります", shadowOf(shown).getMessage());
		// The positive button opens the target and finishes the dialog activity.
		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		assertTrue(dialog.isFinishing());
		// The intent the dialog started is delivered to the running MainActivity as a new intent,
		// as for a task already open.
		main.newIntent(shadowOf(dialog).getNextStartedActivity());
		AppHost.settle();
		return shadowOf(main.get().webView).getLastLoadedUrl();
	}

	private static RemoteMessage message(String pushData, String pushId) {
		Map<String, String> data = new HashMap<>();
		data.put("title", "\u304a\u77e5\u3089\u305b");
		data.put("message", "新着があります");
		// The payload goes under the NCMB data key as a JSON string, and the push id is sent next
		// to it.
		data.put("com.nifcloud.mbaas.Data", pushData);
		data.put("com.nifcloud.mbaas.PushId", pushId);
		return new RemoteMessage("sender-1", data, null, null);
	}
}
