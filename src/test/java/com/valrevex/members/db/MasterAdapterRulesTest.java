/*
 * Feeds MasterAdapter hand-built JSON shaped like the master download, one array per table key,
 * and reads back what the DAOs see. save() runs the adapter with a listener that counts tables
 * reported saved; db() opens the singleton helper's database afresh, since the adapter closes it.
 * The tests cover 2001 news rows saved across chunks, later duplicates replacing earlier ones,
 * disabled actions removed, empty or null columns keeping stored values, and a missing table key
 * aborting the save partway. The singleton is closed and cleared before and after each test.
 */
package com.valrevex.members.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.valrevex.members.db.dao.BeaconActionDao;
import com.valrevex.members.db.dao.EventDao;
import com.valrevex.members.db.dao.NewsDao;
import com.valrevex.members.db.dao.ShopActionDao;
import com.valrevex.members.db.dao.ShopDao;
import com.valrevex.members.db.entity.BeaconActionEntity;
import com.valrevex.members.db.entity.EventEntity;
import com.valrevex.members.db.entity.NewsEntity;
import com.valrevex.members.db.entity.ShopActionEntity;
import com.valrevex.members.db.entity.ShopEntity;

import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** How MasterAdapter writes the downloaded master data (the JSON of viewGetShopBeaconList) into SQLite. */
@RunWith(RobolectricTestRunner.class)
public class MasterAdapterRulesTest {

	static final String SHOP = "T_TD_SHP_SHOP";
	static final String SHOP_ACTION = "T_TD_SHP_SHOP_ACTION";
	static final String BEACON = "T_TD_BCN_BEACON";
	static final String BEACON_ACTION = "T_TD_BCN_BEACON_ACTION";
	static final String NEWS = "T_TD_NWS_NEWS";
	static final String EVENT = "T_TD_EVT_EVENT";
	/**
	 * master() fills all eight keys, even with empty arrays, because a missing key makes the save
	 * throw.
	 */
	static final String[] TABLES = {SHOP, SHOP_ACTION, BEACON, BEACON_ACTION, "T_TD_BCN_BEACON_SHOP",
			"T_TT_BCN_BEACON_NOTIFICATION_HIS", NEWS, EVENT};
	static final String TIME = "2024-01-10 12:00:00";

	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Counted up by the adapter's listener; JUnit makes a new test instance for each test, so it
	 * starts at zero every time.
	 */
	private int savedTables;

	@Before
	@After
	public void noHelperLeftOver() {
		// the helper is a process-wide singleton: none may carry one test's database files into another
		DatabaseOpenHelper left = ReflectionHelpers.getStaticField(DatabaseOpenHelper.class, "instance");
		if (left != null) {
			left.close();
		}
		ReflectionHelpers.setStaticField(DatabaseOpenHelper.class, "instance", null);
	}

	private static JSONObject row(Object... keysAndValues) throws JSONException {
		JSONObject row = new JSONObject();
		// Arguments come in key, value pairs; an odd count runs past the array end, and a key that
		// is not a String fails the cast.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			row.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return row;
	}

	/** A shop or beacon action (the keys of the other are ignored). */
	private static JSONObject action(int id, int controlVal, String disable) throws JSONException {
		// Both id keys carry the same id, so one row object works for either action table.
		return row("SHOP_ACTION_ID", id, "BEACON_ACTION_ID", id, "SHOP_ID", 1, "BEACON_ID", 1, "CONTROL_ID", 1,
				"ACTION_ID", 9, "CONTROL_VAL", controlVal, "PURCHASE_ITEM_CD", "300", "UPDATE_DATETIME", TIME,
				"DELETE_FLG", 0, "DISABLE_FLG", disable);
	}

	private static JSONObject master(Object... tablesAndRows) throws JSONException {
		JSONObject json = new JSONObject();
		for (String table : TABLES) {
			json.put(table, new JSONArray());
		}
		for (int i = 0; i < tablesAndRows.length; i += 2) {
			// Rows are appended in argument order, so duplicates within a table keep the order in
			// which they were written.
			json.getJSONArray((String) tablesAndRows[i]).put(tablesAndRows[i + 1]);
		}
		return json;
	}

	private void save(JSONObject json) {
		MasterAdapter adapter = new MasterAdapter(ctx, json);
		adapter.setOnSavedListener(() -> savedTables++);
		adapter.save();
	}

	/** MasterAdapter closes the helper's database after each chunk: open it afresh after a save. */
	private SQLiteDatabase db() {
		return DatabaseOpenHelper.getInstance(ctx).getWritableDatabase();
	}

	@Test
	public void longTablesAreSavedInChunksAndEachTableReported() throws Exception {
		JSONObject json = master();
		// Rows at positions 0, 999 and 2000 must carry ids 1, 1000 and 2001, so no row was
		// dropped, repeated or reordered at a chunk boundary.
		for (int i = 1; i <= 2001; i++) {
			json.getJSONArray(NEWS).put(row("ACTION_ID", i));
		}
		save(json);
		// Every table is reported once, the seven empty ones included.
		assertEquals(TABLES.length, savedTables);
		List<NewsEntity> news = new NewsDao(db()).findAll();
		assertEquals(2001, news.size());
		assertEquals(1, news.get(0).getNewsId());
		assertEquals(1000, news.get(999).getNewsId());
		assertEquals(2001, news.get(2000).getNewsId());
	}

	@Test
	public void laterDuplicatesOfNewsAndEventsWinAndKnownEventsAreUpdated() throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// Each id appears twice; only one row survives, holding the second row's values: the end
		// of February and the flag 1.
		save(master(NEWS, row("ACTION_ID", 5, "PERIOD_END", "2024-01-31"),
				NEWS, row("ACTION_ID", 5, "PERIOD_END", "2024-02-29"),
				EVENT, row("ACTION_ID", 6, "PERIOD_END", "2024-01-31", "MYPAGE_NON_DISP_FLG", 0),
				EVENT, row("ACTION_ID", 6, "PERIOD_END", "2024-02-29", "MYPAGE_NON_DISP_FLG", 1)));
		List<NewsEntity> news = new NewsDao(db()).findAll();
		assertEquals(1, news.size());
		assertEquals(day.parse("2024-02-29"), news.get(0).getPeriodEnd());
		List<EventEntity> events = new EventDao(db()).findAll();
		assertEquals(1, events.size());
		assertEquals(day.parse("2024-02-29"), events.get(0).getPeriodEnd());
		assertTrue(events.get(0).getMypageNonDispFlg());

		// a later download: the stored event is updated, an empty flag keeps the stored one
		save(master(EVENT, row("ACTION_ID", 6, "PERIOD_END", "2024-03-31", "MYPAGE_NON_DISP_FLG", "")));
		events = new EventDao(db()).findAll();
		assertEquals(1, events.size());
		assertEquals(day.parse("2024-03-31"), events.get(0).getPeriodEnd());
		assertTrue(events.get(0).getMypageNonDispFlg());
	}

	@Test
	public void disabledActionsAreDeletedAndKnownRowsUpdated() throws Exception {
		save(master(SHOP, row("SHOP_ID", 1, "LATITUDE", "35.5", "LONGITUDE", "139.5", "UPDATE_DATETIME", TIME, "DELETE_FLG", 0),
				SHOP_ACTION, action(1, 0, "0"), SHOP_ACTION, action(2, 0, "0"),
				BEACON_ACTION, action(1, 0, "0"), BEACON_ACTION, action(2, 0, "0")));
		// an empty or JSON null optional column keeps the stored value
		save(master(SHOP, row("SHOP_ID", 1, "LATITUDE", "35.6", "LONGITUDE", "", "UPDATE_DATETIME", TIME, "DELETE_FLG", 0,
				"DELETE_DATETIME", JSONObject.NULL),
				SHOP_ACTION, action(1, 0, "1"), SHOP_ACTION, action(2, 60, "0"),
				BEACON_ACTION, action(2, 0, "1")));

		List<ShopEntity> shops = new ShopDao(db()).findAll();
		assertEquals(1, shops.size());
		assertEquals(35.6, shops.get(0).getLatitude(), 0);
		assertEquals(139.5, shops.get(0).getLongitude(), 0);
		ShopActionDao shopActions = new ShopActionDao(db());
		// With soft delete off, even deleted rows would be listed, so a single row left means the
		// disabled one is gone outright.
		shopActions.setSoftDelete(false);
		List<ShopActionEntity> kept = shopActions.findAll();
		assertEquals(1, kept.size());
		assertEquals(2, kept.get(0).getShopActionId());
		assertEquals(60, kept.get(0).getControlVal());
		BeaconActionDao beaconActions = new BeaconActionDao(db());
		beaconActions.setSoftDelete(false);
		List<BeaconActionEntity> keptBeacon = beaconActions.findAll();
		assertEquals(1, keptBeacon.size());
		assertEquals(1, keptBeacon.get(0).getBeaconActionId());
		// The code arrived as the string "300" and is stored as the number 300.
		assertEquals(Integer.valueOf(300), keptBeacon.get(0).getPurchaseItemCd());
	}

	@Test
	public void aMissingTableKeyStopsTheSave() throws Exception {
		JSONObject json = master(SHOP, row("SHOP_ID", 1, "UPDATE_DATETIME", TIME, "DELETE_FLG", 0),
				BEACON_ACTION, action(1, 0, "0"));
		json.remove(BEACON);
		// The exception escapes save() itself, with nothing caught inside the adapter.
		assertThrows(IllegalStateException.class, () -> save(json));
		// Two tables were reported before the stop: the shop row is kept, while the beacon action,
		// listed after the missing table, is never written.
		assertEquals(2, savedTables);
		assertEquals(1, new ShopDao(db()).findAll().size());
		assertEquals(0, new BeaconActionDao(db()).findAll().size());
	}
}
