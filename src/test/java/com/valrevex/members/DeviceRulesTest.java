/*
 * Unit checks of device-side rules that need no backend. They cover per-beacon last-visit times in
 * visit_point_last_info and the decision whether to send the push token again. They also cover
 * ApplicationStateMonitor's reading of activity lifecycles and Geofencing's stored shop list. Each
 * test works against the Robolectric application and its SharedPreferences.
 */
package com.valrevex.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Rules on the device's side: last visit per beacon, token re-send, app state, geofences kept. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void lastVisitIsSavedPerBeaconAndAgesBySeconds() throws Exception {
		SharedPreferences pref = app.getSharedPreferences("visit_point_last_info", Context.MODE_PRIVATE);
		assertFalse(VisitPointLastInfo.exists(pref, 7));
		try {
			// Loading with nothing saved throws IllegalArgumentException rather than returning
			// null.
			VisitPointLastInfo.load(pref, 7);
			fail("nothing saved for beacon 7");
		} catch (IllegalArgumentException expected) {
		}

		Date afternoon = new GregorianCalendar(2024, 4, 6, 15, 4, 5).getTime();
		// Beacon 7 gets a fixed time, to check that save and load round-trip it exactly. Beacon 8
		// gets a time 100 s ago, to test the elapsed check.
		new VisitPointLastInfo(pref, 7, afternoon).save();
		new VisitPointLastInfo(pref, 8, new Date(System.currentTimeMillis() - 100000)).save();

		assertTrue(VisitPointLastInfo.exists(pref, 7));
		assertEquals(afternoon, VisitPointLastInfo.load(pref, 7).getVisitedDatetime());
		VisitPointLastInfo recent = VisitPointLastInfo.load(pref, 8);
		// 100 s have passed, so checkElapsed(90) is true and checkElapsed(120) is false. This
		// shows the argument is in seconds.
		assertTrue(recent.checkElapsed(90));
		assertFalse(recent.checkElapsed(120));
	}

	/**
	 * Clears brand_pref, then stores the current id and token beside the last sent id, token,
	 * success flag and multi-brand app id. It then asks SendDeviceToken whether to send.
	 */
	private boolean sendsToken(String id, String token, String lastId, String lastToken, boolean lastOk, String lastBrand) {
		SharedPreferences sp = app.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
		sp.edit().clear().putString("id", id).putString("tokenId", token).commit();
		CommonUtilities.editPreferencesLastNetShopMemberId(sp, lastId);
		CommonUtilities.editPreferencesLastTokenId(sp, lastToken);
		CommonUtilities.editPreferencesLastTokenUpdateSuccess(sp, lastOk);
		CommonUtilities.editPreferencesLastMultiBrandAppId(sp, lastBrand);
		return new SendDeviceToken(sp, "SEND_4").judgeToExecuteOrNote();
	}

	@Test
	public void tokenIsSentOnlyWhenSomethingChangedOrTheLastSendFailed() {
		// With nothing sent before, an empty member id or an empty token means no send.
		assertFalse(sendsToken("", "T1", "", "", false, ""));
		assertFalse(sendsToken("M1", "", "", "", false, ""));
		// Same id, token and empty brand as the last successful send, so no send. A failed last
		// send, a new token, a new id or a different brand each causes a send.
		assertFalse(sendsToken("M1", "T1", "M1", "T1", true, ""));
		assertTrue(sendsToken("M1", "T1", "M1", "T1", false, ""));
		assertTrue(sendsToken("M1", "T2", "M1", "T1", true, ""));
		assertTrue(sendsToken("M2", "T1", "M1", "T1", true, ""));
		assertTrue(sendsToken("M1", "T1", "M1", "T1", true, "B1"));
	}

	@Test
	public void appStateFollowsStartedAndLiveActivities() {
		ApplicationStateMonitor monitor = new ApplicationStateMonitor();
		app.registerActivityLifecycleCallbacks(monitor);
		try {
			assertEquals(ApplicationState.NO_ACTIVITY, monitor.getState());
			ActivityController<Activity> a = Robolectric.buildActivity(Activity.class).setup();
			// The first activity started from none counts as a return to foreground. A second one
			// is plain foreground.
			assertEquals(ApplicationState.RETURNED_TO_FOREGROUND, monitor.getState());
			ActivityController<Activity> b = Robolectric.buildActivity(Activity.class).setup();
			assertEquals(ApplicationState.FOREGROUND, monitor.getState());
			a.pause().stop();
			assertEquals(ApplicationState.FOREGROUND, monitor.getState());
			b.pause().stop();
			// The app is in the background only when both activities are stopped. A restart counts
			// as a return.
			assertEquals(ApplicationState.BACKGROUND, monitor.getState());
			b.restart();
			assertEquals(ApplicationState.RETURNED_TO_FOREGROUND, monitor.getState());
			b.stop();
			a.destroy();
			// A stopped but still living activity keeps BACKGROUND. Destroying the last one gives
			// NO_ACTIVITY.
			assertEquals(ApplicationState.BACKGROUND, monitor.getState());
			b.destroy();
			assertEquals(ApplicationState.NO_ACTIVITY, monitor.getState());
		} finally {
			app.unregisterActivityLifecycleCallbacks(monitor);
		}
	}

	/** A Geofencing as the process builds it when it (re)starts. */
	private static Geofencing startedGeofencing() throws Exception {
		// The private constructor is called by reflection, so each call gives a separate instance,
		// as a restarted process would.
		Constructor<Geofencing> constructor = Geofencing.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}

	@Test
	public void geofencesAreKeptAcrossARestartUntilCleared() throws Exception {
		Geofencing before = startedGeofencing();
		before.clear();
		before.add("S1");
		before.add("S2");

		Geofencing after = startedGeofencing();
		assertFalse(after.isEntering());
		// Entering a stored shop makes isEntering true, and exiting it again makes it false.
		after.setState("S2", GeofenceModel.State.ENTER);
		assertTrue(after.isEntering());
		after.setState("S2", GeofenceModel.State.EXIT);
		assertFalse(after.isEntering());

		after.clear();
		// clear leaves the whole preference file named by Geofencing.SHARED_PREFERENCES_NAME
		// empty.
		assertTrue(app.getSharedPreferences(Geofencing.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getAll().isEmpty());
	}
}
