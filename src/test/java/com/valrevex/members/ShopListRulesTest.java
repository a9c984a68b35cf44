/*
 * Checks ShopListFactory and ShopDistanceComparator. ShopListFactory builds a list from the shop
 * table, leaving out shops without coordinates and deleted shops, and sorts it nearest first to a
 * location. It keeps that list per member until needsRecreate is called. ShopDistanceComparator
 * orders shops by distance and puts those without coordinates last. Shops are inserted through
 * ShopDao and results are compared as id lists.
 */
package com.valrevex.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.valrevex.members.db.DatabaseOpenHelper;
import com.valrevex.members.db.dao.ShopDao;
import com.valrevex.members.db.entity.ShopEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shop list GeofenceHandler takes its 20 nearest shops from. */
@RunWith(RobolectricTestRunner.class)
public class ShopListRulesTest {

	/**
	 * Boxed Double lets a shop be stored without a latitude, without a longitude, or without both.
	 */
	private static void shop(ShopDao dao, int id, Double lat, Double lng, boolean deleted) {
		ShopEntity e = new ShopEntity();
		e.setShopId(id);
		e.setLatitude(lat);
		e.setLongitude(lng);
		e.setUpdateDatetime(new Date());
		e.setDeleteFlg(deleted);
		dao.insert(e);
	}

	private static List<Integer> ids(List<Shop> shops) {
		List<Integer> ids = new ArrayList<>();
		for (Shop s : shops) {
			ids.add(s.getShopId());
		}
		return ids;
	}

	private static Location at(double lat, double lng) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lng);
		return l;
	}

	@Test
	public void nearestFirstWithoutUnplacedOrDeletedShopsRebuiltOnlyWhenAsked() {
		// A fresh writable database from the app's own helper, so the table layout is the app's.
		SQLiteDatabase db = new DatabaseOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		ShopDao dao = new ShopDao(db);
		shop(dao, 1, 35.681, 139.767, false); // Tokyo station
		shop(dao, 2, 35.690, 139.700, false); // Shinjuku
		shop(dao, 3, null, null, false);
		shop(dao, 4, 35.691, 139.701, true);
		shop(dao, 5, 34.702, 135.496, false); // Osaka
		shop(dao, 6, 35.0, null, false);
		// the pool lives as long as the process; GeofenceHandler asks for member 0, this test for its own
		int member = 4711;
		Location shinjuku = at(35.6905, 139.7005);

		// Shops 3 and 6 lack coordinates and shop 4 is deleted, so only 2, 1 and 5 remain, ordered
		// by distance from the Shinjuku point.
		List<Shop> first = ShopListFactory.get(member, shinjuku, db);
		assertEquals(Arrays.asList(2, 1, 5), ids(first));

		shop(dao, 7, 34.70, 135.49, false);
		// Neither the new shop 7 nor the new location changes the answer: the same cached list
		// object comes back.
		assertSame(first, ShopListFactory.get(member, at(34.70, 135.49), db));

		// After needsRecreate the next get rebuilds from the table and the location. From the
		// Osaka point, 7 is nearest, then 5, then 2 (further west) before 1.
		ShopListFactory.needsRecreate();
		List<Shop> rebuilt = ShopListFactory.get(member, at(34.70, 135.49), db);
		assertNotSame(first, rebuilt);
		assertEquals(Arrays.asList(7, 5, 2, 1), ids(rebuilt));
		db.close();
	}

	@Test
	public void comparatorPutsShopsWithoutPlaceLast() {
		List<Shop> shops = new ArrayList<>(Arrays.asList(new Shop(1, null, null, null),
				new Shop(2, null, 35.0, 135.0), new Shop(3, null, 35.5, 139.5), new Shop(4, null, 35.5, null)));
		shops.sort(new ShopDistanceComparator(35.6, 139.6));
		// Shop 3 is nearest and 2 comes next; 1 and 4, which lack a coordinate, end up after the
		// placed shops.
		assertEquals(Arrays.asList(3, 2, 1, 4), ids(shops));
	}
}
