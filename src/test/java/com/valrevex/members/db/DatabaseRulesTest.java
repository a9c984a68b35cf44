/*
 * Tests the master database on two fronts. The first creates a fresh version-6 database, then for
 * each older version 1 to 5 replays the helper's private updateDbVersionN steps by reflection to
 * rebuild that version's schema, lets getWritableDatabase upgrade it, and compares its
 * sqlite_master dump with the fresh one. The second fills six DAOs' tables with three rows each,
 * row 2 soft-deleted and newest, and checks that each finder, findAll and findByLatestUpdate hides
 * or shows that row as setSoftDelete is switched.
 */
package com.valrevex.members.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valrevex.members.db.dao.BaseDao;
import com.valrevex.members.db.dao.BeaconActionDao;
import com.valrevex.members.db.dao.BeaconDao;
import com.valrevex.members.db.dao.BeaconNotificationHisDao;
import com.valrevex.members.db.dao.BeaconShopDao;
import com.valrevex.members.db.dao.ShopActionDao;
import com.valrevex.members.db.dao.ShopDao;
import com.valrevex.members.db.entity.BaseEntity;
import com.valrevex.members.db.entity.BeaconActionEntity;
import com.valrevex.members.db.entity.BeaconEntity;
import com.valrevex.members.db.entity.BeaconNotificationHisEntity;
import com.valrevex.members.db.entity.BeaconShopEntity;
import com.valrevex.members.db.entity.ShopActionEntity;
import com.valrevex.members.db.entity.ShopEntity;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The master database: its schema across versions and the DAOs' soft delete, latest update and finders. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseRulesTest {

	private static final String DB_NAME = "masterdata";

	/**
	 * Row 1 is live and the newest live row (an hour past midnight, after row 3's late evening of the
	 * day before); row 2 is soft-deleted and newer still.
	 */
	private static final String[] TIMES = {null, "2020-01-02 00:10:00", "2020-01-02 09:00:00", "2020-01-01 23:00:00"};

	private final Context ctx = RuntimeEnvironment.getApplication();

	private static Date at(String time) {
		try {
			// Parsed in the default time zone; the same zone applies to every row, so only their
			// order matters.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static String schema(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		// Leaves out SQLite's own tables and android_metadata, which Android adds itself; ordering
		// by name makes two dumps comparable line for line.
		try (Cursor c = db.rawQuery("select name, sql from sqlite_master where name not like 'sqlite%'"
				+ " and name <> 'android_metadata' order by name", null)) {
			while (c.moveToNext()) {
				sb.append(c.getString(0)).append(": ").append(c.getString(1)).append('\n');
			}
		}
		return sb.toString();
	}

	@Test
	public void freshAndUpgradedDatabasesEndWithTheSameSchema() throws Exception {
		ctx.deleteDatabase(DB_NAME);
		SQLiteDatabase fresh = new DatabaseOpenHelper(ctx).getWritableDatabase();
		assertEquals(6, fresh.getVersion());
		String expected = schema(fresh);
		fresh.close();
		// Guards against both dumps lacking the newest columns, which would make the equality
		// check below pass for the wrong reason.
		assertTrue(expected, expected.contains("purchase_item_cd") && expected.contains("mypage_non_disp_flg"));

		for (int old = 1; old < 6; old++) {
			// a database as version `old` of the app left it: the helper's own steps up to that version
			ctx.deleteDatabase(DB_NAME);
			DatabaseOpenHelper helper = new DatabaseOpenHelper(ctx);
			// Opened through the context, not the helper, so no create or upgrade runs while the
			// old version is being rebuilt.
			SQLiteDatabase db = ctx.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
			for (int v = 1; v <= old; v++) {
				// Version `old` is steps 1 to `old` in order; for example, old = 3 runs
				// updateDbVersion1, then 2, then 3.
				Method step = DatabaseOpenHelper.class.getDeclaredMethod("updateDbVersion" + v, SQLiteDatabase.class);
				step.setAccessible(true);
				step.invoke(helper, db);
			}
			// Stamped with the old number so the helper's next open upgrades from there to 6.
			db.setVersion(old);
			db.close();

			SQLiteDatabase upgraded = helper.getWritableDatabase();
			assertEquals(6, upgraded.getVersion());
			// The message names the starting version, so a failure shows which upgrade path went
			// wrong.
			assertEquals("upgraded from version " + old, expected, schema(upgraded));
			upgraded.close();
		}
	}

	/**
	 * With soft delete on (the default) row 2 is hidden from the finder, findAll and the latest update;
	 * turned off (as MasterDownloadAsyncTask does to ask for newer rows) it shows.
	 */
	private static <T extends BaseEntity> void checkSoftDelete(String what, BaseDao<T> dao, Consumer<Boolean> softDelete,
			IntFunction<T> find, Supplier<T> latest) {
		softDelete.accept(true);
		assertNull(what, find.apply(2));
		assertEquals(what, 1, find.apply(1).getRowId());
		// findAll is expected in row order, with row 2 absent while soft delete is on.
		assertEquals(what, Arrays.asList(1, 3), rowIds(dao.findAll()));
		// With row 2 hidden, row 1 (00:10 on the 2nd) beats row 3 (23:00 on the 1st); once row 2
		// shows, its 09:00 on the 2nd is newest.
		assertEquals(what, 1, latest.get().getRowId());
		softDelete.accept(false);
		assertEquals(what, 2, find.apply(2).getRowId());
		assertEquals(what, Arrays.asList(1, 2, 3), rowIds(dao.findAll()));
		assertEquals(what, 2, latest.get().getRowId());
	}

	private static List<Integer> rowIds(List<? extends BaseEntity> rows) {
		List<Integer> ids = new ArrayList<>();
		for (BaseEntity e : rows) {
			ids.add(e.getRowId());
		}
		return ids;
	}

	@Test
	public void daosHonourSoftDeleteAndFindTheLatestUpdate() {
		// One database serves all six DAOs; each gets the same three-row pattern.
		SQLiteDatabase db = new DatabaseOpenHelper(ctx).getWritableDatabase();

		ShopDao shops = new ShopDao(db);
		BeaconDao beacons = new BeaconDao(db);
		ShopActionDao shopActions = new ShopActionDao(db);
		BeaconActionDao beaconActions = new BeaconActionDao(db);
		BeaconShopDao beaconShops = new BeaconShopDao(db);
		BeaconNotificationHisDao history = new BeaconNotificationHisDao(db);
		for (int i = 1; i <= 3; i++) {
			Date time = at(TIMES[i]);
			ShopEntity shop = new ShopEntity();
			shop.setShopId(i);
			shop.setUpdateDatetime(time);
			// Only row 2 is flagged deleted in every table.
			shop.setDeleteFlg(i == 2);
			shops.insert(shop);
			BeaconEntity beacon = new BeaconEntity();
			beacon.setBeaconId(i);
			beacon.setProximityUUID("U");
			beacon.setMajorVal(i);
			beacon.setMinorVal(10 + i);
			beacon.setUpdateDatetime(time);
			beacon.setDeleteFlg(i == 2);
			beacons.insert(beacon);
			ShopActionEntity shopAction = new ShopActionEntity();
			shopAction.setShopActionId(i);
			// Row 2 alone sits under id 9, the others under 7, so a lookup by 9 can find only the
			// deleted row.
			shopAction.setShopId(i == 2 ? 9 : 7);
			shopAction.setUpdateDatetime(time);
			shopAction.setDeleteFlg(i == 2);
			shopActions.insert(shopAction);
			BeaconActionEntity beaconAction = new BeaconActionEntity();
			beaconAction.setBeaconActionId(i);
			beaconAction.setBeaconId(i == 2 ? 9 : 7);
			beaconAction.setUpdateDatetime(time);
			beaconAction.setDeleteFlg(i == 2);
			beaconActions.insert(beaconAction);
			BeaconShopEntity beaconShop = new BeaconShopEntity();
			beaconShop.setBeaconShopId(i);
			beaconShop.setBeaconId(i == 2 ? 9 : 7);
			beaconShop.setShopId(8);
			beaconShop.setUpdateDatetime(time);
			beaconShop.setDeleteFlg(i == 2);
			beaconShops.insert(beaconShop);
			BeaconNotificationHisEntity his = new BeaconNotificationHisEntity();
			his.setBeaconNotificationId(i);
			his.setBeaconId(7);
			his.setShopId(8);
			his.setMemberId(1);
			his.setNotificationDatetime(time);
			his.setDeleteFlg(i == 2);
			history.insert(his);
		}

		checkSoftDelete("shop", shops, shops::setSoftDelete, shops::findByShopId, shops::findByLatestUpdate);
		checkSoftDelete("beacon", beacons, beacons::setSoftDelete,
				i -> beacons.findByBeaconInformation("U", i, 10 + i), beacons::findByLatestUpdate);
		checkSoftDelete("shop action", shopActions, shopActions::setSoftDelete,
				shopActions::findByShopActionId, shopActions::findByLatestUpdate);
		checkSoftDelete("beacon action", beaconActions, beaconActions::setSoftDelete,
				beaconActions::findByBeaconActionId, beaconActions::findByLatestUpdate);
		checkSoftDelete("beacon shop", beaconShops, beaconShops::setSoftDelete,
				beaconShops::findByBeaconShopId, beaconShops::findByLatestUpdate);
		checkSoftDelete("history", history, history::setSoftDelete,
				history::findByBeaconNotificationId, history::findByLatestUpdate);
		// the beacon seen is known only by all three of UUID, major and minor
		beacons.setSoftDelete(true);
		// Each lookup mixes one part from another row (minor 13 is row 3's, major 3 with minor 11
		// pairs rows 3 and 1) or a wrong UUID, so none matches.
		assertNull(beacons.findByBeaconInformation("U", 1, 13));
		assertNull(beacons.findByBeaconInformation("U", 3, 11));
		assertNull(beacons.findByBeaconInformation("V", 1, 11));

		// the finders by beacon or shop that the services use (row 2 alone is under beacon/shop 9)
		for (boolean soft : new boolean[] {true, false}) {
			history.setSoftDelete(soft);
			shopActions.setSoftDelete(soft);
			beaconActions.setSoftDelete(soft);
			beaconShops.setSoftDelete(soft);
			// Soft delete on leaves row 1 newest; off, row 2 at 09:00 wins.
			int newest = soft ? 1 : 2;
			assertEquals(newest, history.findByBeaconIdOfLatestUpdate(7).getRowId());
			assertEquals(newest, history.findByShopIdOfLatestUpdate(8).getRowId());
			// A lookup by id 9 can return only row 2, so it finds something only while soft delete
			// is off.
			assertEquals(!soft, shopActions.findByShopId(9) != null);
			assertEquals(!soft, beaconActions.findByBeaconId(9) != null);
			assertEquals(!soft, beaconShops.findByBeaconId(9) != null);
		}
		// History rows carry beacon 7 and shop 8, so asking with the ids swapped finds nothing.
		assertNull(history.findByBeaconIdOfLatestUpdate(8));
		assertNull(history.findByShopIdOfLatestUpdate(7));
		db.close();
	}
}
