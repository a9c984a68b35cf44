/*
 * Reads and writes shop action rows, each tying a shop ID to a control ID, an action ID and a
 * control value, under a soft-delete switch. The softDelete field feeds getWhereDeleteFlag, which
 * the finders append to their filters, while deleteByShopActionId removes rows physically and
 * ignores that switch. Each finder closes its cursor and returns the first row or null. The two
 * conversion methods share one zero-padded date-time pattern.
 */
package com.valrevex.members.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;

import com.valrevex.members.CommonUtilities;
import com.valrevex.members.db.DatabaseOpenHelper;
import com.valrevex.members.db.entity.ShopActionEntity;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class ShopActionDao extends BaseDao<ShopActionEntity> {

    public static final String TABLE_NAME = DatabaseOpenHelper.TABLE_NAME_SHOP_ACTION;
    public static final String COLUMN_ID = "rowid";
    public static final String COLUMN_SHOP_ACTION_ID = "shop_action_id";
    public static final String COLUMN_SHOP_ID = "shop_id";
    public static final String COLUMN_CONTROL_ID = "control_id";
    public static final String COLUMN_ACTION_ID = "action_id";
    public static final String COLUMN_CONTROL_VAL = "control_val";
    public static final String COLUMN_UPDATE_DATETIME = "update_datetime";
    public static final String COLUMN_DELETE_DATETIME = "delete_datetime";
    public static final String COLUMN_DELETE_FLG = "delete_flg";
    public static final String[] COLUMNS = {
            COLUMN_ID,
            COLUMN_SHOP_ACTION_ID,
            COLUMN_SHOP_ID,
            COLUMN_CONTROL_ID,
            COLUMN_ACTION_ID,
            COLUMN_CONTROL_VAL,
            COLUMN_UPDATE_DATETIME,
            COLUMN_DELETE_DATETIME,
            COLUMN_DELETE_FLG};
    private SQLiteDatabase db;

    public ShopActionDao(SQLiteDatabase db) {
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
     * Defaults to true, which hides any row whose delete_flg is not 0. The setting lives on this
     * instance only and applies to queries made after it changes.
     */
    private boolean softDelete = true;

    @Override
    String getWhereDeleteFlag() {
        // When soft delete is off, "1 = 1" is returned rather than an empty string, so each
        // finder's " AND " join stays valid SQL.
        return softDelete ? COLUMN_DELETE_FLG + " = 0" : "1 = 1";
    }

    public boolean isSoftDelete() {
        return softDelete;
    }

    public void setSoftDelete(boolean softDelete) {
        this.softDelete = softDelete;
    }

    public ShopActionEntity findByShopActionId(int shopActionId) {

        // For example, shopActionId 7 with soft delete on gives "shop_action_id = 7 AND delete_flg
        // = 0".
        String whereClause = COLUMN_SHOP_ACTION_ID + " = " + shopActionId;
        whereClause += " AND " + getWhereDeleteFlag();
        Cursor cursor = db.query(TABLE_NAME, COLUMNS, whereClause, null, null, null, null);
        try {
            // The loop returns on its first pass: several matches give whichever row SQLite yields
            // first, and none gives null. The cursor closes in finally either way.
            while (cursor.moveToNext()) {
                return cursorToEntity(cursor);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    public ShopActionEntity findByShopId(int shopId) {

        // A shop with several visible actions yields only one of them, in no defined order.
        String whereClause = COLUMN_SHOP_ID + " = " + shopId;
        whereClause += " AND " + getWhereDeleteFlag();
        Cursor cursor = db.query(TABLE_NAME, COLUMNS, whereClause, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                return cursorToEntity(cursor);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    public ShopActionEntity findByLatestUpdate() {

        String whereClause = getWhereDeleteFlag();
        // The zero-padded "yyyy-MM-dd kk:mm:ss" text sorts chronologically, so DESC with limit "1"
        // picks the newest row. A NULL update time sorts last.
        String orderBy = COLUMN_UPDATE_DATETIME + " DESC";
        Cursor cursor = db.query(TABLE_NAME, COLUMNS, whereClause, null, null, null, orderBy, "1");
        try {
            while (cursor.moveToNext()) {
                return cursorToEntity(cursor);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Removes matching rows outright, whatever softDelete is set to, and returns the number
     * removed; 0 means no row had that ID.
     */
    public int deleteByShopActionId(int shopActionId) {
        String whereClause = COLUMN_SHOP_ACTION_ID + " = " + shopActionId;
        return db.delete(TABLE_NAME, whereClause, null);
    }

    @Override
    ContentValues entityToContentValues(ShopActionEntity entity) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_SHOP_ACTION_ID, entity.getShopActionId());
        values.put(COLUMN_SHOP_ID, entity.getShopId());
        values.put(COLUMN_CONTROL_ID, entity.getControlId());
        values.put(COLUMN_ACTION_ID, entity.getActionId());
        values.put(COLUMN_CONTROL_VAL, entity.getControlVal());
        // Android's DateFormat writes the "kk" hour as 0-23, the same as the "HH" that parses it,
        // so a midnight time comes back unchanged.
        values.put(COLUMN_UPDATE_DATETIME, (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", entity.getUpdateDatetime()));
        // A null delete time is left out of the values rather than stored.
        if (entity.getDeleteDatetime() != null) {
            values.put(COLUMN_DELETE_DATETIME, (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", entity.getDeleteDatetime()));
        }
        // Always written. cursorToEntity reads it back as true only when the stored integer is
        // exactly 1, and this flag alone decides visibility under soft delete.
        values.put(COLUMN_DELETE_FLG, entity.getDeleteFlg());
        return values;
    }

    @Override
    ShopActionEntity cursorToEntity(Cursor curosr) {

        try {
            // A new formatter per call keeps no state between conversions. A stored value lacking
            // the time part fails to parse and surfaces as the RuntimeException below.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            ShopActionEntity entity = new ShopActionEntity();

            // numeric
            entity.setRowId(curosr.getInt(curosr.getColumnIndex(COLUMN_ID)));
            entity.setShopActionId(curosr.getInt(curosr.getColumnIndex(COLUMN_SHOP_ACTION_ID)));
            entity.setShopId(curosr.getInt(curosr.getColumnIndex(COLUMN_SHOP_ID)));
            entity.setControlId(curosr.getInt(curosr.getColumnIndex(COLUMN_CONTROL_ID)));
            entity.setActionId(curosr.getInt(curosr.getColumnIndex(COLUMN_ACTION_ID)));
            entity.setControlVal(curosr.getInt(curosr.getColumnIndex(COLUMN_CONTROL_VAL)));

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
