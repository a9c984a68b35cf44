/*
 * Robolectric tests for the master download that starts when the page reports the logged-in member
 * id. setUp clears the DatabaseOpenHelper singleton, loads the backend's data file, stores the
 * member's AppKey pair in brand_pref and grants location permission, so the launch starts logged
 * in. The first test checks the row count of each master table, the stored member id and the
 * finished progress bar, then relaunches after adding a newer shop and checks that the second
 * download asks only from the latest stored update time. The second test turns the beacon function
 * off in the backend and checks that no download request is made and the shop table stays empty.
 */
package com.valrevex.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;

import com.valrevex.members.db.DatabaseOpenHelper;
import com.valrevex.members.standin.BackendStandIn;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Job 10: with the beacon function on, a member's login downloads the master data into SQLite. */
@RunWith(RobolectricTestRunner.class)
public class MasterDownloadTest {

	/**
	 * The Robolectric application, shared by the preferences, the database and the permission
	 * grant.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private BackendStandIn standIn;
	private BackendStandIn.Member member;

	@Before
	public void setUp() throws Exception {
		// the helper is a process-wide singleton; one left by an earlier test points at that test's files
		ReflectionHelpers.setStaticField(DatabaseOpenHelper.class, "instance", null);
		standIn = BackendStandIn.start();
		// The row counts asserted below come from this data file: two rows in each shop,
		// shop-action, beacon, beacon-action and beacon-shop table, and one news and one event
		// row.
		standIn.loadData(new File("stubs/standin-data.json"));
		member = standIn.member(standIn.addMember("hanako@example.com", "hanako-pass"));
		// With the AppKey pair already stored, the launch skips the login screen.
		app.getSharedPreferences("brand_pref", Context.MODE_PRIVATE).edit()
				.putString("appKey1", member.appKey1).putString("appKey2", member.appKey2).commit();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	/** Starts logged in; the site then reports the member id, which runs the login handling. */
	private MainActivity startAndReportMember() {
		// The member id is reported wrapped as "m-" + id + "-x", and the first test checks that
		// the stored login id is the bare number.
		MainActivity main = AppHost.launch(new Intent());
		AppHost.settle();
		((RegistMember) shadowOf(main.webView).getJavascriptInterface("regist")).updateMemberId("m-" + member.id + "-x");
		AppHost.settle();
		return main;
	}

	private long rows(String table) {
		SQLiteDatabase db = DatabaseOpenHelper.getInstance(app).getReadableDatabase();
		// Counts rows in the helper's current database, which setUp renewed for this test.
		return DatabaseUtils.queryNumEntries(db, table);
	}

	private List<String> downloads() {
		// Picks the master download calls out of every request line the backend logged, in order.
		return standIn.requests.stream().filter(r -> r.contains("/viewGetShopBeaconList?")).collect(Collectors.toList());
	}

	@Test
	public void loginDownloadsMasterDataAndLaterOnlyNewerRows() throws Exception {
		MainActivity main = startAndReportMember();

		assertEquals(2, rows(DatabaseOpenHelper.TABLE_NAME_SHOP));
		assertEquals(2, rows(DatabaseOpenHelper.TABLE_NAME_SHOP_ACTION));
		assertEquals(2, rows(DatabaseOpenHelper.TABLE_NAME_BEACON));
		assertEquals(2, rows(DatabaseOpenHelper.TABLE_NAME_BEACON_ACTION));
		assertEquals(2, rows(DatabaseOpenHelper.TABLE_NAME_BEACON_SHOP));
		assertEquals(1, rows(DatabaseOpenHelper.TABLE_NAME_NEWS));
		assertEquals(1, rows(DatabaseOpenHelper.TABLE_NAME_EVENT));
		assertEquals(Integer.parseInt(member.id), CommonUtilities.getLoginMemberId(PreferenceManager.getDefaultSharedPreferences(app)));
		ProgressBar progress = main.findViewById(R.id.progressbar);
		// After the download the progress bar ends at 100 and is hidden, not removed.
		assertEquals(100, progress.getProgress());
		assertEquals(View.INVISIBLE, progress.getVisibility());

		// the app started again: only rows newer than the stored ones are asked for
		standIn.addMasterRow("shops", "{\"SHOP_ID\": 3, \"LATITUDE\": \"35.0\", \"LONGITUDE\": \"135.0\","
				+ " \"UPDATE_DATETIME\": \"2024-05-01 09:00:00\", \"DELETE_FLG\": 0}");
		// A second launch in the same process with the tables already filled.
		AppHost.launch(new Intent());
		AppHost.settle();

		List<String> downloads = downloads();
		assertEquals(2, downloads.size());
		// The first download had no stored rows and asks from 1900-01-01 00:00:00, with the space
		// URL-encoded as %20.
		assertTrue(downloads.get(0).contains("shopUpdateTime=1900-01-01%2000:00:00"));
		// The second asks from 2024-04-01 10:00:00, the latest shop update time stored by the
		// first download, which brings in only the added shop with 2024-05-01.
		assertTrue(downloads.get(1).contains("shopUpdateTime=2024-04-01%2010:00:00"));
		assertEquals(3, rows(DatabaseOpenHelper.TABLE_NAME_SHOP));
	}

	@Test
	public void beaconFunctionOffDownloadsNothing() {
		// Turned off in the backend before launch, so the app reads it as off when the member is
		// reported.
		standIn.setBeaconFunctionSetting(false);

		startAndReportMember();

		// The app stores the backend's setting in its default preferences.
		assertFalse(CommonUtilities.getBeaconFunctionSetting(PreferenceManager.getDefaultSharedPreferences(app)));
		assertTrue(downloads().isEmpty());
		assertEquals(0, rows(DatabaseOpenHelper.TABLE_NAME_SHOP));
	}
}
