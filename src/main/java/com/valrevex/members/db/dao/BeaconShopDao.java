/*
 * Reads and writes rows that pair a beacon ID with a shop ID, with a soft-delete switch that
 * decides whether queries see rows flagged in delete_flg. getWhereDeleteFlag turns the softDelete
 * field into a SQL condition, and each finder here appends it to its own filter, so calling
 * setSoftDelete before a lookup changes which rows the lookup can return. Each finder closes its
 * cursor and returns the first matching row or null. entityToContentValues and cursorToEntity
 * convert between the entity and date text stored in one shared pattern.
 */
package com.valrevex.members.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;

import com.valrevex.members.CommonUtilities;
import com.valrevex.members.db.DatabaseOpenHelper;
import com.valrevex.members.db.entity.BeaconShopEntity;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class BeaconShopDao extends BaseDao<BeaconShopEntity> {

    public static final String TABLE_NAME = DatabaseOpenHelper.TABLE_NAME_BEACON_SHOP;
    public static final String COLUMN_ID = "rowid";
    public static final String COLUMN_BEACON_SHOP_ID = "beacon_shop_id";
    public static final String COLUMN_BEACON_ID = "beacon_id";
    public static final String COLUMN_SHOP_ID = "shop_id";
    public static final String COLUMN_UPDATE_DATETIME = "update_datetime";
    public static final String COLUMN_DELETE_DATETIME = "delete_datetime";
    public static final String COLUMN_DELETE_FLG = "delete_flg";
    public static final String[] COLUMNS = {
            COLUMN_ID,
            COLUMN_BEACON_SHOP_ID,
            COLUMN_BEACON_ID,
            COLUMN_SHOP_ID,
            COLUMN_UPDATE_DATETIME,
            COLUMN_DELETE_DATETIME,
            COLUMN_DELETE_FLG};
    private SQLiteDatabase db;

    public BeaconShopDao(SQLiteDatabase db) {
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

    /**
     * Starts true, so by default any row whose delete_flg is not 0 is hidden. The field belongs to
     * this instance, so a change affects only queries made through it afterwards.
     */
    private boolean softDelete = true;

    @Override
    String getWhereDeleteFlag() {
        // When soft delete is off, the always-true "1 = 1" is returned instead of an empty string,
        // so the " AND " joins in the finders still form valid SQL.
        return softDelete ? COLUMN_DELETE_FLG + " = 0" : "1 = 1";
    }

    public boolean isSoftDelete() {
        return softDelete;
    }

    public void setSoftDelete(boolean softDelete) {
        this.softDelete = softDelete;
    }

    public BeaconShopEntity findByBeaconShopId(int beaconShopId) {

        // The int is concatenated as digits: for example, 42 with soft delete on gives
        // "beacon_shop_id = 42 AND delete_flg = 0".
        String whereClause = COLUMN_BEACON_SHOP_ID + " = " + beaconShopId;
        whereClause += " AND " + getWhereDeleteFlag();
        Cursor cursor = db.query(BeaconShopDao.TABLE_NAME, BeaconShopDao.COLUMNS, whereClause, null, null, null, null);
        try {
            // The loop returns on its first row, so when several rows match, the one chosen is
            // whichever SQLite yields first. No row gives null, and finally closes the cursor even
            // if the conversion throws.
            while (cursor.moveToNext()) {
                return cursorToEntity(cursor);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    public BeaconShopEntity findByBeaconId(int beaconId) {

        // Same lookup by beacon_id. A beacon_id present in several visible rows yields only one of
        // them.
        String whereClause = COLUMN_BEACON_ID + " = " + beaconId;
        whereClause += " AND " + getWhereDeleteFlag();
        Cursor cursor = db.query(BeaconShopDao.TABLE_NAME, BeaconShopDao.COLUMNS, whereClause, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                return cursorToEntity(cursor);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    public BeaconShopEntity findByLatestUpdate() {

        String whereClause = getWhereDeleteFlag();
        // Update times are stored as zero-padded "yyyy-MM-dd kk:mm:ss" text, so descending text
        // order is newest first, and the limit "1" keeps just that row. Rows with a NULL update
        // time sort last under DESC in SQLite.
        String orderBy = COLUMN_UPDATE_DATETIME + " DESC";
        Cursor cursor = db.query(BeaconShopDao.TABLE_NAME, BeaconShopDao.COLUMNS, whereClause, null, null, null, orderBy, "1");
        try {
            while (cursor.moveToNext()) {
                return cursorToEntity(cursor);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    @Override
    ContentValues entityToContentValues(BeaconShopEntity entity) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_BEACON_SHOP_ID, entity.getBeaconShopId());
        values.put(COLUMN_BEACON_ID, entity.getBeaconId());
        values.put(COLUMN_SHOP_ID, entity.getShopId());
        // The update time is written even if it is null. Android's DateFormat writes its "kk"
        // hour as 0-23, as the "HH" used when reading it back.
        values.put(COLUMN_UPDATE_DATETIME, (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", entity.getUpdateDatetime()));
        // A null delete time is omitted from the values rather than stored.
        if (entity.getDeleteDatetime() != null) {
            values.put(COLUMN_DELETE_DATETIME, (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", entity.getDeleteDatetime()));
        }
        // Written every time, unlike the delete time; cursorToEntity reads it back as true only
        // when the stored integer is 1. This flag alone drives the soft-delete filter.
        values.put(COLUMN_DELETE_FLG, entity.getDeleteFlg());
        return values;
    }

    @Override
    BeaconShopEntity cursorToEntity(Cursor curosr) {

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            BeaconShopEntity entity = new BeaconShopEntity();

            // numeric
            entity.setRowId(curosr.getInt(curosr.getColumnIndex(COLUMN_ID)));
            entity.setBeaconShopId(curosr.getInt(curosr.getColumnIndex(COLUMN_BEACON_SHOP_ID)));
            entity.setBeaconId(curosr.getInt(curosr.getColumnIndex(COLUMN_BEACON_ID)));
            entity.setShopId(curosr.getInt(curosr.getColumnIndex(COLUMN_SHOP_ID)));

            // datetime
            if (!CommonUtilities.isEmpty(curosr.getString(curosr.getColumnIndex(COLUMN_UPDATE_DATETIME)))) {
                entity.setUpdateDatetime(sdf.parse(curosr.getString(curosr.getColumnIndex(COLUMN_UPDATE_DATETIME))));
            }
            if (!CommonUtilities.isEmpty(curosr.getString(curosr.getColumnIndex(COLUMN_DELETE_DATETIME)))) {
                entity.setDeleteDatetime(sdf.parse(curosr.getString(curosr.getColumnIndex(COLUMN_DELETE_DATETIME))));
            }

            // boolean
            entity.setDeleteFlg(curosr.getInt(curosr.getColumnIndex(COLUMN_DELETE_FLG)) == 1);

            return entity;

        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }
}
