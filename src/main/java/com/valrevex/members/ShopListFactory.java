/*
 * Caches a sorted shop list for each member id. get returns the cached list, or builds one through
 * create. create reads all shops via ShopDao, keeps those with both coordinates, sorts them
 * nearest first with ShopDistanceComparator and stores the result in pool. needsRecreate forces
 * the next get to rebuild.
 */
package com.valrevex.members;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import com.valrevex.members.db.dao.ShopDao;
import com.valrevex.members.db.entity.ShopEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ShopListFactory {

	private static final String TAG = ShopListFactory.class.getSimpleName();
	/**
	 * Singleton。 { memberId : Shop のリスト }
	 */
	private static HashMap<Integer, List<Shop>> pool = null;

	/** true のとき次回の get で Shop のリストを作り直す */
	private static boolean needsRecreate = false;

	private ShopListFactory() {
		pool = new HashMap<>();
	}

	public synchronized static List<Shop> get(int bbMemberId, Location location, SQLiteDatabase db) {
		if (pool == null) {
			pool = new HashMap<>();
		}
		List<Shop> shopList = pool.get(bbMemberId);

		// location is only used when a list is built, so a cached list keeps the order it had when
		// made. The flag is shared by all ids and is cleared after rebuilding this id, so lists
		// cached for other ids come back as before.
		if ((shopList == null) || needsRecreate) {
			shopList = create(bbMemberId, location, db);
			needsRecreate = false;
		}

		return shopList;
	}

	/**
	 * Replaces any cached list for the id. It writes to pool, which must already exist, as get
	 * ensures.
	 */
	public static List<Shop> create(int bbMemberId, Location location, SQLiteDatabase db) {
		// ShopList を生成してみる
		List<Shop> shopList = createShopList(db);

		// create した list 内の shop を距離順にソートする
		Collections.sort(shopList, new ShopDistanceComparator(location));

		pool.put(bbMemberId, shopList);
		return shopList;
	}

	public static void needsRecreate() {
		needsRecreate = true;
	}

	private static List<Shop> createShopList(SQLiteDatabase db) {
		Log.d(TAG, "createShopList()");
		List<Shop> shopList = new ArrayList<>();

		ShopDao shopDao = new ShopDao(db);

		List<ShopEntity> entityList = shopDao.findAll();
		for (ShopEntity shopEntity : entityList) {
			// 緯度、経度 がとれたものだけ有効とする
			if ((shopEntity.getLatitude() != null) && (shopEntity.getLongitude() != null)) {
				Shop data = new Shop(shopEntity.getShopId(), shopEntity.getBrandIds()
									, shopEntity.getLatitude(), shopEntity.getLongitude());
				shopList.add(data);
			}
		}

		return shopList;
	}
}
