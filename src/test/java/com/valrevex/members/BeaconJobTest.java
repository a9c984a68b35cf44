/*
 * Drives the beacon feature end to end. Rows for shops, beacons, beacon actions and news go into
 * BackendStandIn, and a member is launched and logged in. The beacon switch is turned on through
 * the regionMonitoring bridge, and the BeaconMonitoringService that this starts is run by hand.
 * Scan results are then fed straight into the LE scan callback that the service registered. Each
 * action's effect is read back from the started activities and from the server's notification
 * history, visit list and grant list. The scan field is set only after the service has started, so
 * scan(int, int) works only from that point on.
 */
package com.valrevex.members;

import static com.valrevex.members.RegionFixture.nextStartedActivity;
import static com.valrevex.members.RegionFixture.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.webkit.CookieManager;

import com.valrevex.members.standin.BackendStandIn;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 12: the beacon switch starts BeaconMonitoringService through RegionMonitoringFragment and
 * BeaconController; scan records of known beacons in range run their actions.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconJobTest {

	/** RSSI for about 1 m, 2 m and 20 m with the records' tx power of -59. */
	static final int AT_1M = -59, AT_2M = -65, AT_20M = -85;

	private BackendStandIn server;
	private BluetoothAdapter.LeScanCallback scan;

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

	/**
	 * Finds live threads whose stack mentions an inner class of BeaconMonitoringService. This is
	 * how the test counts the service's scan threads without holding a reference to them.
	 */
	private static Set<Thread> scanThreads() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> Arrays.toString(t.getStackTrace()).contains("BeaconMonitoringService$")).collect(Collectors.toSet());
	}

	private void scan(int minor, int rssi) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Every record uses major 1 and tx power -59 and comes from one fixed device address, so
		// only the minor and the RSSI change between calls.
		scan.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), rssi, BeaconRulesTest.record(1, minor, -59));
		AppHost.settle();
	}

	@Test
	public void knownBeaconsInRangeNotifyGrantVisitAndPurchasePointsOncePerInterval() throws Exception {
		String memberId = server.addMember("ble@example.com", "ble-pass");
		server.setBeaconFunctionSetting(true);
		server.setItemPoints("5001", 30);
		row(server, "shops", "SHOP_ID", 1, "LATITUDE", "35.680", "LONGITUDE", "139.760");
		row(server, "shops", "SHOP_ID", 2, "LATITUDE", "35.684", "LONGITUDE", "139.760");
		// beacon 1: news; 2: visit point; 3: purchase point; 4: news, only ever seen far away
		int[][] actions = {{1, 1, 11, 1}, {2, 3, 31, 2}, {3, 4, 0, 1}, {4, 1, 11, 2}};
		// Each row is {beacon id and minor, CONTROL_ID, ACTION_ID, shop id}. Only CONTROL_ID 4,
		// the purchase point, gets item 5001, whose points were set to 30 above.
		for (int[] a : actions) {
			// The beacon id is also the minor value, so scan(n, ...) addresses beacon n. Minor 9
			// has no row and is used as the unknown beacon.
			row(server, "beacons", "BEACON_ID", a[0], "PROXIMITY_UUID", BeaconRulesTest.UUID, "MAJOR_VAL", 1, "MINOR_VAL", a[0]);
			row(server, "beaconActions", "BEACON_ACTION_ID", a[0], "BEACON_ID", a[0], "CONTROL_ID", a[1], "ACTION_ID", a[2],
					"CONTROL_VAL", 3600, "PURCHASE_ITEM_CD", a[1] == 4 ? 5001 : "");
			row(server, "beaconShops", "BEACON_SHOP_ID", a[0], "BEACON_ID", a[0], "SHOP_ID", a[3]);
		}
		row(server, "news", "ACTION_ID", 11, "PERIOD_START", "2024-04-01", "PERIOD_END", "2099-12-31");

		MainActivity main = RegionFixture.launchMember(server, memberId);
		MainActivity.RegionMonitoring region = RegionFixture.js(main, "regionMonitoring");
		// Both switches are turned off first, so the service start that follows can only come from
		// enableBeacon.
		region.disable();
		region.disableBeacon();
		RegionFixture.siteLogin(main, memberId);
		// Logging in alone must not start the service while the beacon switch is off.
		assertNull(RegionFixture.nextStartedService(BeaconMonitoringService.class));
		assertFalse(region.isEnabledBeacon());

		region.enableBeacon();
		AppHost.settle();
		Intent start = RegionFixture.nextStartedService(BeaconMonitoringService.class);
		assertNotNull(start);
		Set<Thread> earlier = scanThreads();
		// Start id 2 makes this a repeated start. The thread set compared below must still have
		// grown by exactly one.
		RegionFixture.runService(BeaconMonitoringService.class, start).onStartCommand(start, 0, 2);
		scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().iterator().next();
		// a second start command keeps the one scan thread
		Thread.sleep(500);
		Set<Thread> started = scanThreads();
		// Threads that existed before the service ran are removed, so only new scan threads are
		// counted.
		started.removeAll(earlier);
		assertEquals(1, started.size());

		scan(1, AT_1M);
		// The news URL carries news id 11 (beacon 1's action) and the member id. The notification
		// is also logged on the server under beacon 1.
		assertEquals("https://loyalty-app.example/myPoint/news/viewNewsDetail?newsId=11&memberId=" + memberId + "&t=YOUR_CONTRACT_NUMBER",
				nextStartedActivity(RegionNotificationDialogActivity.class).getStringExtra("url"));
		assertEquals("1", server.notificationHistory().get(0).getString("BEACON_ID"));
		scan(9, AT_1M);
		// Beacon 4 is known but is at about 20 m, outside the range the service acts on. Like
		// minor 9, it must start no dialog.
		scan(4, AT_20M);
		assertNull("unknown beacon, beacon out of range", nextStartedActivity(RegionNotificationDialogActivity.class));

		scan(2, AT_2M);
		Intent visit = nextStartedActivity(AddVisitPointDialogActivity.class);
		// A visit is recorded as member/shop/today, and beacon 2 belongs to shop 2.
		assertEquals(Collections.singletonList(memberId + "/2/" + LocalDate.now()), server.visits());
		// The intent is run through the activity to check that it shows the grant message in an
		// AlertDialog.
		Robolectric.buildActivity(AddVisitPointDialogActivity.class, visit).setup();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("ポイントを付与しました", shadowOf(shown).getMessage().toString());

		scan(3, AT_2M);
		assertEquals("ポイントを付与しました", nextStartedActivity(AddVisitPointDialogActivity.class).getStringExtra("message"));
		assertEquals(1, server.grants().size());
		// The grant string starts with member, item and points. The rest is not checked.
		assertTrue(server.grants().get(0).startsWith(memberId + "/5001/30/"));
		// the session cookies of the purchase point's login go over https only
		assertNull(CookieManager.getInstance().getCookie("http://points.example/myPoint"));

		Thread.sleep(1100); // seen again after more than a second, well within control_val
		scan(1, AT_1M);
		scan(2, AT_2M);
		scan(3, AT_2M);
		// All three beacons were acted on seconds ago, well inside their CONTROL_VAL of 3600. So
		// no new dialog, notification, visit or grant may appear.
		assertNull(nextStartedActivity(RegionNotificationDialogActivity.class));
		assertNull(nextStartedActivity(AddVisitPointDialogActivity.class));
		assertEquals(1, server.notificationHistory().size());
		assertEquals(1, server.visits().size());
		assertEquals(1, server.grants().size());
	}
}
