/*
 * Maps rows of the shop table to ShopEntity objects and back, on the SQLiteDatabase given to the
 * constructor. Its overrides supply BaseDao with the table name, the rowid key, the column list
 * and a delete filter. The two finders build a where clause that includes that filter, read at
 * most the first row, and turn it into an entity with cursorToEntity. entityToContentValues writes
 * datetimes in the same text pattern that cursorToEntity parses, so a stored row reads back into
 * the fields it was written from.
 */
package com.valrevex.members.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;

import com.valrevex.members.CommonUtilities;
import com.valrevex.members.db.DatabaseOpenHelper;
import com.valrevex.members.db.entity.ShopEntity;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * ショップ データアクセスオブジェクト
 */
public class ShopDao extends BaseDao<ShopEntity> {
	public static final String TABLE_NAME = DatabaseOpenHelper.TABLE_NAME_SHOP;
	public static final String COLUMN_ID = "rowid";
	public static final String COLUMN_SHOP_ID = "shop_id";
	public static final String COLUMN_BRAND_IDS = "brand_ids";
	public static final String COLUMN_LATITUDE = "latitude";
	public static final String COLUMN_LONGITUDE = "longitude";
	public static final String COLUMN_UPDATE_DATETIME = "update_datetime";
	public static final String COLUMN_DELETE_DATETIME = "delete_datetime";
	public static final String COLUMN_DELETE_FLG = "delete_flg";
	/**
	 * cursorToEntity finds each column by name, so this order can change without breaking the
	 * read.
	 */
	public static final String[] COLUMNS = {
			COLUMN_ID,
			COLUMN_SHOP_ID,
			COLUMN_BRAND_IDS,
			COLUMN_LATITUDE,
			COLUMN_LONGITUDE,
			COLUMN_UPDATE_DATETIME,
			COLUMN_DELETE_DATETIME,
			COLUMN_DELETE_FLG
	};

	/** Database */
	private SQLiteDatabase db;
	/** 論理削除有効フラグ */
	private boolean softDelete = true;

	/**
	 * コンストラクタ
	 * @param db SQLite Database
	 */
	public ShopDao(SQLiteDatabase db) {
		this.db = db;
	}

	@Override
	SQLiteDatabase getDb() {
		return db;
	}

	@Override
	String getTableName() {
		return TABLE_NAME;
	}

	@Override
	String getPrimaryKey() {
		return COLUMN_ID;
	}

	@Override
	String[] getColumns() {
		return COLUMNS;
	}

	@Override
	String getWhereDeleteFlag() {
		// With soft delete off, "1 = 1" matches every row, so callers can always append this with
		// " AND " and never need a special case.
		return softDelete ? COLUMN_DELETE_FLG + " = 0" : "1 = 1";
	}

	/**
	 * 論理削除有効無効設定確認
	 * @return 有効無効設定
	 */
	public boolean isSoftDelete() {
		return softDelete;
	}

	/**
	 * 論理削除有効無効設定
	 * @param softDelete 有効無効設定
	 */
	public void setSoftDelete(boolean softDelete) {
		// Affects only later queries on this instance.
		this.softDelete = softDelete;
	}

	/**
	 * ショップテーブルからショップ情報を取得
	 * @param shopId ショップID
	 * @return 取得したデータの1行分のエンティティファイル(データが存在しなければnull)
	 */
	public ShopEntity findByShopId(int shopId) {

		ShopEntity data = null;
		// For shopId 42 with soft delete on, the clause becomes "shop_id = 42 AND delete_flg = 0".
		String whereClause = COLUMN_SHOP_ID + " = " + shopId;
		whereClause += " AND " + getWhereDeleteFlag();
		Cursor c = db.query(TABLE_NAME, COLUMNS, whereClause, null, null, null, null);

		try {
			// レコードからショップ情報を詰める
			if (c.moveToNext()) {
				data = cursorToEntity(c);
			}
		} finally {
			// Runs even when cursorToEntity throws, so the cursor is never left open.
			c.close();
		}

		return data;
	}

	/**
	 * 更新日時が最新のショップ情報を取得
	 * @return 取得したデータの1行分のエンティティファイル(データが存在しなければnull)
	 */
	public ShopEntity findByLatestUpdate() {

		ShopEntity data = null;
		String whereClause = getWhereDeleteFlag();
		// The stored text is zero-padded from year down to seconds, so sorting it as text
		// descending puts the newest update first.
		String orderBy = COLUMN_UPDATE_DATETIME + " DESC";
		String limit = "1";
		Cursor c = db.query(TABLE_NAME, COLUMNS, whereClause, null, null, null, orderBy, limit);

		try {
			// レコードからショップ情報を詰める
			if (c.moveToNext()) {
				data = cursorToEntity(c);
			}
		} finally {
			c.close();
		}

		return data;
	}

	@Override
	ContentValues entityToContentValues(ShopEntity entity) {
		ContentValues values = new ContentValues();

		// A null latitude, longitude or brand IDs leaves that column out of the values instead of
		// writing NULL.
		values.put(COLUMN_SHOP_ID, entity.getShopId());

		if(entity.getLatitude() != null) {
			values.put(COLUMN_LATITUDE, entity.getLatitude());
		}
		if(entity.getBrandIds() != null) {
			values.put(COLUMN_BRAND_IDS, entity.getBrandIds());
		}
		if(entity.getLongitude() != null) {
			values.put(COLUMN_LONGITUDE, entity.getLongitude());
		}
		// Android's DateFormat writes "kk" as the 0-23 hour, like the "HH" that reads it back;
		// midnight is "00:00:00". updateDatetime must be non-null here.
		values.put(COLUMN_UPDATE_DATETIME, (String)DateFormat.format("yyyy-MM-dd kk:mm:ss", entity.getUpdateDatetime()));
		if (entity.getDeleteDatetime() != null) {
			values.put(COLUMN_DELETE_DATETIME, (String)DateFormat.format("yyyy-MM-dd kk:mm:ss", entity.getDeleteDatetime()));
		}
		values.put(COLUMN_DELETE_FLG, entity.getDeleteFlg());

		return values;
	}

	@Override
	ShopEntity cursorToEntity(Cursor c) {

		ShopEntity entity;
		try {
			// レコードを転換
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			entity = new ShopEntity();
			entity.setRowId(c.getInt(c.getColumnIndex(COLUMN_ID)));
			entity.setShopId(c.getInt(c.getColumnIndex(COLUMN_SHOP_ID)));
			// A NULL or empty column leaves the field at the entity's default.
			if (!CommonUtilities.isEmpty(c.getString(c.getColumnIndex(COLUMN_BRAND_IDS)))) {
				entity.setBrandIds(c.getString(c.getColumnIndex(COLUMN_BRAND_IDS)));
			}
			if (!CommonUtilities.isEmpty(c.getString(c.getColumnIndex(COLUMN_LATITUDE)))) {
				entity.setLatitude(c.getDouble(c.getColumnIndex(COLUMN_LATITUDE)));
			}
			if (!CommonUtilities.isEmpty(c.getString(c.getColumnIndex(COLUMN_LONGITUDE)))) {
				entity.setLongitude(c.getDouble(c.getColumnIndex(COLUMN_LONGITUDE)));
			}
			if (!CommonUtilities.isEmpty(c.getString(c.getColumnIndex(COLUMN_UPDATE_DATETIME)))) {
				entity.setUpdateDatetime(format.parse(c.getString(c.getColumnIndex(COLUMN_UPDATE_DATETIME))));
			}
			if (!CommonUtilities.isEmpty(c.getString(c.getColumnIndex(COLUMN_DELETE_DATETIME)))) {
				entity.setDeleteDatetime(format.parse(c.getString(c.getColumnIndex(COLUMN_DELETE_DATETIME))));
			}
			// Any stored value other than 1 reads as false.
			entity.setDeleteFlg((c.getInt(c.getColumnIndex(COLUMN_DELETE_FLG)) == 1));

		}
		catch (ParseException ex) {
			// A stored datetime that does not parse aborts the whole row read as an unchecked
			// exception.
			throw new RuntimeException(ex);
		}
		return entity;
	}

}
