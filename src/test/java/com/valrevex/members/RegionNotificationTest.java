package com.valrevex.members;

import static com.valrevex.members.RegionFixture.moveTo;
import static com.valrevex.members.RegionFixture.nextStartedActivity;
import static com.valrevex.members.RegionFixture.nextStartedService;
import static com.valrevex.members.RegionFixture.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.valrevex.members.standin.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 13: a region notification opens its page in MainActivity, from the dialog shown while the
 * app is in front and from the status-bar notification posted while it is closed.
 */
@RunWith(RobolectricTestRunner.class)
public class RegionNotificationTest {

	/** Shop 1 and shop 2 2.2 km apart on one meridian, the first fix 3.3 km north of shop 1. */
	static final double SHOP1 = 35.680, SHOP2 = 35.660, AWAY = 35.710;

	private BackendStandIn server;

	@Before
	public void setUp() throws Exception {
		server = BackendStandIn.start();
		RegionFixture.prepareDevice();
	}

	@After
	public void tearDown() {
		RegionFixture.closeAll();
		server.stop();
	}

	/** Runs each geofence event the geofencing service sent, as the host does. */
	private static void deliverTransitions() {
		// Robolectric only records service starts. Each recorded intent is run through a full
		// create, handleIntent and destroy cycle until none is left, so several fences crossed in
		// one move are all handled.
		for (Intent event; (event = nextStartedService(GeofenceTransitionsIntentService.class)) != null; ) {
			Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, event).create().handleIntent().destroy();
		}
		// Settling after the loop puts the dialog or notification from the handling in place
		// before the assertions.
		AppHost.settle();
	}

	@Test
	public void regionNotificationOpensItsPageInMainActivity() throws Exception {
		String memberId = server.addMember("region@example.com", "region-pass");
		server.setBeaconFunctionSetting(true);
		double[] lat = {SHOP1, SHOP2};
		for (int i = 1; i <= 2; i++) {
			// Row i gets SHOP_ID i, so lat[0] belongs to shop 1; both shops share
			// RegionFixture.LNG.
			row(server, "shops", "SHOP_ID", i, "LATITUDE", String.valueOf(lat[i - 1]), "LONGITUDE", String.valueOf(RegionFixture.LNG));
		}
		// Shop 1 gets a news action (control 1) and shop 2 a coupon action (control 2). Their
		// action ids 11 and 21 come back as newsId and eventId in the opened URLs.
		row(server, "shopActions", "SHOP_ACTION_ID", 1, "SHOP_ID", 1, "CONTROL_ID", 1, "ACTION_ID", 11, "CONTROL_VAL", 3600);
		row(server, "shopActions", "SHOP_ACTION_ID", 2, "SHOP_ID", 2, "CONTROL_ID", 2, "ACTION_ID", 21, "CONTROL_VAL", 3600);
		row(server, "news", "ACTION_ID", 11, "PERIOD_START", "2024-04-01", "PERIOD_END", "2099-12-31");
		row(server, "events", "ACTION_ID", 21, "PERIOD_START", "2024-04-01", "PERIOD_END", "2099-12-31", "MYPAGE_NON_DISP_FLG", 0);
		RegionFixture.siteLogin(RegionFixture.launchMember(server, memberId), memberId);
		// The first fix is outside both fences, so the move to SHOP1 is an entry rather than the
		// starting position.
		moveTo(AWAY);

		// in front: the dialog's confirm hands the page to the running MainActivity
		moveTo(SHOP1);
		deliverTransitions();
		RegionNotificationDialogActivity dialogActivity = RegionFixture.open(Robolectric.buildActivity(
				RegionNotificationDialogActivity.class, nextStartedActivity(RegionNotificationDialogActivity.class))).get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("お知らせがあります。\nお知らせを確認しますか？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		// Robolectric does not route the started intent to the running activity, so it is handed
		// to MainActivity's onNewIntent by hand.
		RegionFixture.main.newIntent(shadowOf(dialogActivity).getNextStartedActivity());
		AppHost.settle();
		assertEquals("https://loyalty-app.example/myPoint/news/viewNewsDetail?newsId=11&memberId=" + memberId + "&t=YOUR_CONTRACT_NUMBER",
				shadowOf(RegionFixture.main.get().webView).getLastLoadedUrl());
		assertTrue(dialogActivity.isFinishing());

		// closed: the status-bar notification starts the app through Splash with the page
		RegionFixture.closeApp();
		moveTo(SHOP2);
		deliverTransitions();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("クーポンがあります。", shadowOf(notification).getContentText().toString());
		// Launches the intent saved in the notification's PendingIntent, as a tap on it would.
		MainActivity main = RegionFixture.launch(shadowOf(notification.contentIntent).getSavedIntent());
		// latitude=35.66 is SHOP2 (35.660) as a double prints it, with the trailing zero gone.
		assertEquals("https://loyalty-app.example/myPoint/couponDetail/viewCouponDetail?shopId=2&memberId=" + memberId
				+ "&eventId=21&latitude=35.66&longitude=139.76&t=YOUR_CONTRACT_NUMBER", shadowOf(main.webView).getLastLoadedUrl());
		moveTo(SHOP2); // the restarted app's master download asked for a fix again
	}
}
