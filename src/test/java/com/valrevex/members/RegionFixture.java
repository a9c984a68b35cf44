package com.valrevex.members;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.valrevex.members.db.DatabaseOpenHelper;
import com.valrevex.members.standin.BackendStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part for the geofence, beacon and region-notification jobs: location permission,
 * BLE and Bluetooth on, location fixes, iBeacon scan records, and the app's activities and
 * services opened and closed as the host does.
 */
final class RegionFixture {

	/**
	 * Every shop and fix shares this longitude, so distances depend on latitude only: 0.001° is
	 * about 111 m.
	 */
	static final double LNG = 139.76;

	/**
	 * Static, so prepareDevice clears them for each test.
	 */
	private static final List<ActivityController<?>> activities = new ArrayList<>();
	private static final List<ServiceController<?>> services = new ArrayList<>();
	/** The MainActivity of the last launch */
	static ActivityController<MainActivity> main;

	private RegionFixture() {
	}

	/** A fresh device: static state of earlier tests dropped, location and Bluetooth usable. */
	static void prepareDevice() {
		activities.clear();
		services.clear();
		main = null;
		// the DB helper, the activity counts and the fence states outlive the application of an earlier test
		ReflectionHelpers.setStaticField(DatabaseOpenHelper.class, "instance", null);
		ApplicationStateMonitor monitor = ApplicationStateMonitor.getInstance();
		// The state and both counts are reset together, so the app starts with no activity.
		ReflectionHelpers.setField(monitor, "mState", ApplicationState.NO_ACTIVITY);
		ReflectionHelpers.setField(monitor, "alive", 0);
		ReflectionHelpers.setField(monitor, "running", 0);
		Geofencing.getInstance().clear();

		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Both providers on, as moveTo sends a fix from each.
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	/** Destroys what the test opened (the beacon service's scan thread runs until then). */
	static void closeAll() {
		// Services first; their scan threads stop only when destroyed.
		for (ServiceController<?> service : services) {
			service.destroy();
		}
		services.clear();
		closeApp();
		Geofencing.getInstance().clear();
	}

	/** The user closes the app: every activity it opened is paused, stopped and destroyed. */
	static void closeApp() {
		for (ActivityController<?> activity : activities) {
			// An activity already destroyed, for example one that finished itself, is not taken
			// through the lifecycle again.
			if (!activity.get().isDestroyed()) {
				activity.pause().stop().destroy();
			}
		}
		activities.clear();
		// Runs what the destroys posted, so the stops they cause are recorded before the caller
		// looks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stores the member's AppKey pair, as after an earlier login, and launches through Splash. */
	static MainActivity launchMember(BackendStandIn server, String memberId) {
		BackendStandIn.Member member = server.member(memberId);
		// Stored AppKeys make Splash start logged in.
		CommonUtilities.setAppKey(RuntimeEnvironment.getApplication().getSharedPreferences("brand_pref", Context.MODE_PRIVATE),
				new AppKey(member.appKey1, member.appKey2));
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** As AppHost.launch, keeping the controllers so that the app can be closed. */
	static MainActivity launch(Intent splashIntent) {
		// Registers a MainActivity task, so the app counts as in front.
		AppHost.registerTask(MainActivity.class);
		ActivityController<Splash> splash = open(Robolectric.buildActivity(Splash.class, splashIntent));
		// Advances the main looper 750 ms so Splash's start of MainActivity happens; the next line
		// needs that intent.
		ShadowLooper.idleMainLooper(750, TimeUnit.MILLISECONDS);
		// Built from the intent Splash started, so its extras reach MainActivity.
		main = open(Robolectric.buildActivity(MainActivity.class, shadowOf(splash.get()).getNextStartedActivity()));
		AppHost.settle();
		return main.get();
	}

	static <T extends Activity> ActivityController<T> open(ActivityController<T> controller) {
		// Recorded before setup, so closeApp destroys it.
		activities.add(controller);
		return controller.setup();
	}

	/** Runs a service the app asked the host to start, as the host does. */
	static <T extends Service> T runService(Class<T> type, Intent intent) {
		ServiceController<T> controller = Robolectric.buildService(type, intent);
		services.add(controller);
		// Flags 0 and start id 1, as for a first start of the service.
		return controller.create().startCommand(0, 1).get();
	}

	/** The site's page reports the logged-in member (regist.updateMemberId): onLogin, then the master download. */
	static void siteLogin(MainActivity main, String memberId) {
		((RegistMember) shadowOf(main.webView).getJavascriptInterface("regist")).updateMemberId("00" + memberId + "00");
		AppHost.settle();
	}

	static <T> T js(MainActivity main, String name) {
		@SuppressWarnings("unchecked")
		T bridge = (T) shadowOf(main.webView).getJavascriptInterface(name);
		return bridge;
	}

	/** A location fix at the given latitude (longitude LNG) from both providers. */
	static void moveTo(double latitude) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Both providers get the fix, so whichever the app listens to sees it.
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			Location location = new Location(provider);
			location.setLatitude(latitude);
			location.setLongitude(LNG);
			location.setAccuracy(10);
			location.setTime(System.currentTimeMillis());
			shadowOf(lm).simulateLocation(location);
		}
		AppHost.settle();
	}

	/** The next start of the given service the app asked for, or null (other starts are passed over). */
	static Intent nextStartedService(Class<? extends Service> type) {
		return next(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), type);
	}

	/** The next stop of the given service the app asked for, or null. */
	static Intent nextStoppedService(Class<? extends Service> type) {
		return next(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService(), type);
	}

	/** The next start of the given activity the app asked for, or null (other starts are passed over). */
	static Intent nextStartedActivity(Class<? extends Activity> type) {
		return next(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), type);
	}

	private static Intent next(Supplier<Intent> recorded, Class<?> type) {
		// Each recorded intent read is consumed, so skipped starts of other types are lost to
		// later calls.
		for (Intent intent = recorded.get(); intent != null; intent = recorded.get()) {
			// Intents with no component are passed over.
			if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	/** A master row for the stand-in: the given columns, updated before now and not deleted. */
	static void row(BackendStandIn server, String table, Object... columnsAndValues) throws Exception {
		// Put first, so given columns can override them; arguments alternate a String name and a
		// value, and an odd count throws ArrayIndexOutOfBoundsException.
		JSONObject row = new JSONObject().put("UPDATE_DATETIME", "2024-04-01 10:00:00").put("DELETE_FLG", 0);
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
		}
		server.addMasterRow(table, row.toString());
	}
}
