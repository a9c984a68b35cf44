/*
 * Robolectric tests that seed three shops with actions in BackendStandIn, feed location fixes
 * through RegionFixture, and run the geofence transitions the app sends through
 * GeofenceTransitionsIntentService by hand. setUp gives each test a fresh backend and a reset
 * device, and tearDown destroys what the test opened before stopping whichever backend is current.
 * The first test turns region monitoring on from the page, enters between shops 1 and 2, and
 * checks the news dialog, the beacon service start and the history row, then checks that turning
 * it off removes the fences. The second test closes the app and checks the status-bar
 * notification, the history row kept in SQLite while the send fails, the beacon stop on leaving,
 * and the later resend.
 */
package com.valrevex.members;

import static com.valrevex.members.RegionFixture.moveTo;
import static com.valrevex.members.RegionFixture.nextStartedActivity;
import static com.valrevex.members.RegionFixture.nextStartedService;
import static com.valrevex.members.RegionFixture.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.valrevex.members.db.DatabaseOpenHelper;
import com.valrevex.members.db.dao.BeaconNotificationHisTransFilDao;
import com.valrevex.members.standin.BackendStandIn;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 11: fences around the nearest shops from one location fix; entering one runs the shop's
 * action through GeofenceTransitionsIntentService.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceJobTest {

	/** Latitudes on one meridian: shops 1 and 2 about 440 m apart, shop 3 1.3 km north of shop 2. */
	static final double SHOP1 = 35.680, SHOP2 = 35.684, BETWEEN_1_AND_2 = 35.682, SHOP3 = 35.696, AWAY = 35.710;

	/**
	 * Not final: the second test stops this backend and assigns a new one, so tearDown stops the
	 * one in use at the end.
	 */
	private BackendStandIn server;

	@Before
	public void setUp() throws Exception {
		server = BackendStandIn.start();
		// prepareDevice drops static state left by an earlier test, so it has to run before
		// anything launches the app.
		RegionFixture.prepareDevice();
	}

	@After
	public void tearDown() {
		// Destroys the app's services and activities before the backend goes away.
		RegionFixture.closeAll();
		server.stop();
	}

	/** Shop 1: news in period; shop 2: an event that has ended; shop 3: news, at most every 0 s. */
	private String seed() throws Exception {
		// The member id returned here is what the later URL and history assertions compare
		// against.
		String memberId = server.addMember("geo@example.com", "geo-pass");
		server.setBeaconFunctionSetting(true);
		double[] lat = {SHOP1, SHOP2, SHOP3};
		// Runs i from 1 to 3, so SHOP_ID i sits at lat[i - 1]: shop 1 at 35.680, shop 2 at 35.684,
		// shop 3 at 35.696, all on longitude LNG.
		for (int i = 1; i <= 3; i++) {
			row(server, "shops", "SHOP_ID", i, "BRAND_IDS", "##1##", "LATITUDE", String.valueOf(lat[i - 1]), "LONGITUDE", String.valueOf(RegionFixture.LNG));
		}
		// Shop actions link each shop to one action id: shop 1 to news 11, shop 2 to event 21 and
		// shop 3 to news 12.
		row(server, "shopActions", "SHOP_ACTION_ID", 1, "SHOP_ID", 1, "CONTROL_ID", 1, "ACTION_ID", 11, "CONTROL_VAL", 3600);
		row(server, "shopActions", "SHOP_ACTION_ID", 2, "SHOP_ID", 2, "CONTROL_ID", 2, "ACTION_ID", 21, "CONTROL_VAL", 3600);
		// The second test enters shop 3 twice and expects two history rows, so this action's
		// CONTROL_VAL is 0 and not 3600.
		row(server, "shopActions", "SHOP_ACTION_ID", 3, "SHOP_ID", 3, "CONTROL_ID", 1, "ACTION_ID", 12, "CONTROL_VAL", 0);
		row(server, "news", "ACTION_ID", 11, "PERIOD_START", "2024-04-01", "PERIOD_END", "2099-12-31");
		row(server, "news", "ACTION_ID", 12, "PERIOD_START", "2024-04-01", "PERIOD_END", "2099-12-31");
		// This period ended in 2020, so shop 2 has nothing to show even when its fence is entered.
		row(server, "events", "ACTION_ID", 21, "PERIOD_START", "2020-01-01", "PERIOD_END", "2020-12-31", "MYPAGE_NON_DISP_FLG", 0);
		return memberId;
	}

	/** Runs the transitions service for the event the geofencing service sent, as the host does. */
	private static void deliverTransition() {
		// Other service starts recorded before this one are consumed and skipped, and null means
		// no transition was sent at all.
		Intent event = nextStartedService(GeofenceTransitionsIntentService.class);
		assertNotNull("no geofence transition was sent", event);
		// Robolectric records a service start without running it, so the test builds the
		// IntentService itself and passes the transition's intent to handleIntent.
		Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, event).create().handleIntent().destroy();
		// Lets the work the service queued run before the caller asserts on its effects.
		AppHost.settle();
	}

	@Test
	public void enteringShopFenceShowsItsNewsSendsHistoryAndStartsBeacons() throws Exception {
		String memberId = seed();
		MainActivity main = RegionFixture.launchMember(server, memberId);
		// Both objects are the JavaScript bridges the page would call on the WebView.
		MainActivity.OptionSetting option = RegionFixture.js(main, "optionSetting");
		MainActivity.RegionMonitoring region = RegionFixture.js(main, "regionMonitoring");
		// Starting with the option off lets the later assertion show that enabling region
		// monitoring turns it on.
		option.set("off");
		RegionFixture.siteLogin(main, memberId);
		// A site login alone does not start region monitoring.
		assertFalse(region.isEnabled());

		region.enable();
		assertEquals("on", option.get());
		// 35.710 is about 1.5 km north of shop 3 (0.014° × 111 km), so the first fix registers
		// fences without being inside any.
		moveTo(AWAY);
		assertNull("fences are registered from the fix, none entered yet", nextStartedService(GeofenceTransitionsIntentService.class));

		// 35.682 lies about 220 m from both shop 1 and shop 2, so the transition can cover both
		// fences, and the next checks separate the shop with current news from the one whose event
		// has ended.
		moveTo(BETWEEN_1_AND_2);
		deliverTransition();
		Intent dialog = nextStartedActivity(RegionNotificationDialogActivity.class);
		// newsId=11 is shop 1's action, followed by the seeded member id.
		assertEquals("https://loyalty-app.example/myPoint/news/viewNewsDetail?newsId=11&memberId=" + memberId + "&t=YOUR_CONTRACT_NUMBER",
				dialog.getStringExtra("url"));
		assertNull("shop 2's event has ended", nextStartedActivity(RegionNotificationDialogActivity.class));
		assertNotNull(nextStartedService(BeaconMonitoringService.class));
		// Exactly one history row: shop 1 and action 11 for the member, and nothing for shop 2.
		List<JSONObject> history = server.notificationHistory();
		assertEquals(1, history.size());
		assertEquals("1/11/" + memberId, history.get(0).getString("SHOP_ID") + "/" + history.get(0).getString("ACTION_ID")
				+ "/" + history.get(0).getString("MEMBER_ID"));

		// After disabling, moving out and back into shop 3 must send no transition.
		region.disable();
		moveTo(AWAY);
		moveTo(SHOP3);
		assertNull("fences are removed", nextStartedService(GeofenceTransitionsIntentService.class));
	}

	@Test
	public void closedAppGetsStatusNotificationKeepsUnsentHistoryAndStopsBeaconsOnLeaving() throws Exception {
		String memberId = seed();
		RegionFixture.siteLogin(RegionFixture.launchMember(server, memberId), memberId);
		// Fences are registered from a fix outside every shop before the app is closed.
		moveTo(AWAY);
		RegionFixture.closeApp();
		while (RegionFixture.nextStoppedService(BeaconMonitoringService.class) != null) {
			// closing stopped the beacon service as no fence was entered
		}

		server.stop(); // no network: the history send fails
		// With the app closed and the backend down, entering shop 3 has to produce a notification
		// and keep the history locally.
		moveTo(SHOP3);
		deliverTransition();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> notifications = shadowOf(nm).getAllNotifications();
		assertEquals(1, notifications.size());
		// The notification carries fixed text and not the news content.
		assertEquals("お知らせがあります。", shadowOf(notifications.get(0)).getContentText().toString());
		// Reads the table of history rows whose send failed.
		BeaconNotificationHisTransFilDao unsent = new BeaconNotificationHisTransFilDao(
				DatabaseOpenHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase());
		assertEquals(1, unsent.findAll().size());

		server = BackendStandIn.start(); // back online, the same member
		// The resend is only checked under the same member id, so the new backend must hand back
		// the id the kept row was stored with.
		assertEquals(memberId, server.addMember("geo@example.com", "geo-pass"));
		moveTo(AWAY);
		// Moving away delivers an exit transition, and with no activity open and no fence entered
		// the beacon service is stopped.
		deliverTransition();
		assertNotNull("no activity and no fence entered", RegionFixture.nextStoppedService(BeaconMonitoringService.class));

		moveTo(SHOP3);
		deliverTransition();
		// this notification and the kept one
		assertEquals(2, server.notificationHistory().size());
		// Sending the new row also sent the kept one and emptied the unsent table.
		assertTrue(unsent.findAll().isEmpty());
	}
}
