/*
 * Maps the beacon table to BeaconEntity objects for BaseDao's shared insert, update, save, find
 * and delete methods, using the SQLiteDatabase passed to the constructor. Beacons are found by
 * beacon id, by the newest update_datetime, or by the proximity UUID, major and minor values that
 * identify a physical beacon. Each of these lookups appends getWhereDeleteFlag(), so soft-deleted
 * rows stay hidden unless setSoftDelete(false) is called first. entityToContentValues and
 * cursorToEntity convert between entity fields and columns, storing datetimes as "yyyy-MM-dd
 * HH:mm:ss" text.
 */
package com.valrevex.members.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;

import com.valrevex.members.CommonUtilities;
import com.valrevex.members.db.DatabaseOpenHelper;
import com.valrevex.members.db.entity.BeaconEntity;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * The instance's softDelete mode is per object, so two BeaconDao objects on the same database can
 * see different sets of rows.
 */
public class BeaconDao extends BaseDao<BeaconEntity> {
    /** db */
    private SQLiteDatabase db;
    /** 論理削除対応フラグ(default true) */
    private boolean softDelete = true;

    // テーブル名
    public static final String TABLE_NAME = DatabaseOpenHelper.TABLE_NAME_BEACON;

    // 列名
    public static final String COLUMN_ID = "rowid";
    /**
     * Every name here must also be listed in COLUMNS, or cursorToEntity will not find it in the
     * query result.
     */
    public static final String COLUMN_BEACON_ID = "beacon_id";
    public static final String COLUMN_PROXIMITY_UUID = "proximity_uuid";
    public static final String COLUMN_MAJOR_VAL = "major_val";
    public static final String COLUMN_MINOR_VAL = "minor_val";
    public static final String COLUMN_UPDATE_DATETIME = "update_datetime";
    public static final String COLUMN_DELETE_DATETIME = "delete_datetime";
    public static final String COLUMN_DELETE_FLG = "delete_flg";

    /** 参照するすべての列 */
    public final static String[] COLUMNS =
            {COLUMN_ID, COLUMN_BEACON_ID, COLUMN_PROXIMITY_UUID, COLUMN_MAJOR_VAL, COLUMN_MINOR_VAL,
                    COLUMN_UPDATE_DATETIME, COLUMN_DELETE_DATETIME, COLUMN_DELETE_FLG};

    /**
     * Constructor
     */
    public BeaconDao(SQLiteDatabase db) {
        super();
        // The DAO neither opens nor closes this handle; its lifetime belongs to the caller.
        this.db = db;
    }

    /**
     * {@link BaseDao#getDb()}
     */
    SQLiteDatabase getDb() {
        return db;
    }

    /**
     * {@link BaseDao#getTableName()}
     */
    String getTableName() {
        return TABLE_NAME;
    }

    /**
     * {@link BaseDao#getPrimaryKey()}
     */
    String getPrimaryKey() {
        // Primary key for BaseDao's update, findById and delete, which build "rowid = n" from the
        // entity's row id or the given int.
        return COLUMN_ID;
    }

    /**
     * {@link BaseDao#getColumns()}
     */
    String[] getColumns() {
        return COLUMNS;
    }

    /**
     * @return the whereDeleteFlag
     */
    String getWhereDeleteFlag() {
        // Appending " AND 1 = 1" when soft delete is off keeps the same clause-building code valid
        // in both modes.
        return isSoftDelete() ? COLUMN_DELETE_FLG + " = 0" : "1 = 1";
    }

    /**
     * @return the softDelete
     */
    public boolean isSoftDelete() {
        return softDelete;
    }

    /**
     * @param softDelete the softDelete to set
     */
    public void setSoftDelete(boolean softDelete) {
        // Changes which rows later finder calls on this instance can see; deletes are unaffected.
        this.softDelete = softDelete;
    }

    /**
     * Beacon ID にて検索し、該当Beconデータを返す
     *
     * @param beaconId
     * @return
     */
    public BeaconEntity findByBeaconId(int beaconId) {
        // 該当データを返す
        BeaconEntity entity = null;
        // query
        String where = COLUMN_BEACON_ID + " = " + beaconId;
        // delete flg where
        where += " AND " + getWhereDeleteFlag();
        // Without an order by, duplicate beacon ids would return an arbitrary one of them, and
        // only the first row is read.
        Cursor cursor = db.query(getTableName(), // table name
                getColumns(), // columns collection
                where, // where
                null, // selection args
                null, // group by
                null, // having
                null // order by
        );
        try {
            // set reslt
            if (cursor.moveToNext()) {
                // null is returned when no live row has this beacon id.
                entity = cursorToEntity(cursor);
            }
        } finally {
            // カーソルを閉じる
            cursor.close();
        }
        // return value
        return entity;
    }

    /**
     * 最新DBデータ取得
     *
     * @return
     */
    public BeaconEntity findByLatestUpdate() {
        // 該当データを取得
        BeaconEntity entity = null;
        // Delete Flag条件
        String where = getWhereDeleteFlag();
        // オーダー・リミット
        String orderBy = COLUMN_UPDATE_DATETIME + " DESC";
        // Text in "yyyy-MM-dd HH:mm:ss" form compares in time order, so descending order with
        // limit 1 picks the most recently updated beacon.
        String limit = "1";
        // query
        Cursor cursor = db.query(getTableName(), // table name
                getColumns(), // columns collection
                where, // where
                null, // selection args
                null, // group by
                null, // having
                orderBy, // order by
                limit // limit
        );
        try {
            if (cursor.moveToNext()) {
                // 最新データあり
                entity = cursorToEntity(cursor);
            }
        } finally {
            // カーソルを閉じる
            cursor.close();
        }
        // return
        return entity;
    }

    /**
     * Beacon Information にて検索し、該当BeconINFOデータを返す
     *
     * @param uuid
     * @param major
     * @param minor
     * @return
     */
    public BeaconEntity findByBeaconInformation(String uuid, int major, int minor) {
        // 該当データを返す
        BeaconEntity entity = null;
        // query
        String where =
                COLUMN_PROXIMITY_UUID + " = ? AND " + COLUMN_MAJOR_VAL + " = "
                        + major + " AND " + COLUMN_MINOR_VAL + " = " + minor;
        // delete flg where
        where += " AND " + getWhereDeleteFlag();
        // The UUID string is bound through "?" while major and minor are plain ints concatenated
        // in, so (u, 100, 5) becomes "proximity_uuid = ? AND major_val = 100 AND minor_val = 5 AND
        // delete_flg = 0" with u as the one argument.
        Cursor cursor = db.query(getTableName(), // table name
                getColumns(), // columns collection
                where, // where
                new String[]{String.valueOf(uuid)}, // selection args
                null, // group by
                null, // having
                null // order by
        );
        try {
            // set reslt
            if (cursor.moveToNext()) {
                // Only the first matching row is returned; null means the beacon is unknown or
                // soft-deleted.
                entity = cursorToEntity(cursor);
            }
        } finally {
            // カーソルを閉じる
            cursor.close();
        }
        // return value
        return entity;
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * com.valrevex.members.db.dao.BaseDao#entityToContentValues(com.valrevex.members.db.entity.BaseEntity
     * )
     */
    @Override
    ContentValues entityToContentValues(BeaconEntity objEntity) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_BEACON_ID, objEntity.getBeaconId());
        values.put(COLUMN_PROXIMITY_UUID, objEntity.getProximityUUID());
        values.put(COLUMN_MAJOR_VAL, objEntity.getMajorVal());
        values.put(COLUMN_MINOR_VAL, objEntity.getMinorVal());
        // The update datetime is written unconditionally in the same pattern cursorToEntity parses
        // and findByLatestUpdate sorts on.
        values.put(COLUMN_UPDATE_DATETIME,
                (String) DateFormat.format("yyyy-MM-dd HH:mm:ss", objEntity.getUpdateDatetime()));
        // A null delete datetime leaves the column out, so inserts get SQLite's value for it and
        // updates keep the stored one.
        if (objEntity.getDeleteDatetime() != null) {
            values.put(COLUMN_DELETE_DATETIME,
                    (String) DateFormat.format("yyyy-MM-dd HH:mm:ss", objEntity.getDeleteDatetime()));
        }
        // The boolean flag is stored as 1 or 0, matching the delete_flg = 0 filter used by the
        // finders.
        values.put(COLUMN_DELETE_FLG, objEntity.getDeleteFlg());
        return values;
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * com.valrevex.members.db.dao.BaseDao#cursorToEntity(android.database.Cursor)
     */
    @Override
    BeaconEntity cursorToEntity(Cursor cursor) {
        BeaconEntity entity = null;
        try {
            // A fresh parser per call avoids sharing SimpleDateFormat's mutable state between
            // threads.
            SimpleDateFormat sdfParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            entity = new BeaconEntity();
            entity.setRowId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
            entity.setBeaconId(cursor.getInt(cursor.getColumnIndex(COLUMN_BEACON_ID)));
            entity.setProximityUUID(cursor.getString(cursor.getColumnIndex(COLUMN_PROXIMITY_UUID)));
            entity.setMajorVal(cursor.getInt(cursor.getColumnIndex(COLUMN_MAJOR_VAL)));
            entity.setMinorVal(cursor.getInt(cursor.getColumnIndex(COLUMN_MINOR_VAL)));
            // Datetimes are parsed only when CommonUtilities.isEmpty reports their text as
            // non-empty, so otherwise the entity's field keeps whatever it had on construction.
            if (!CommonUtilities.isEmpty(cursor.getString(cursor
                    .getColumnIndex(COLUMN_UPDATE_DATETIME)))) {
                entity.setUpdateDatetime(sdfParser.parse(cursor.getString(cursor
                        .getColumnIndex(COLUMN_UPDATE_DATETIME))));
            }
            if (!CommonUtilities.isEmpty(cursor.getString(cursor
                    .getColumnIndex(COLUMN_DELETE_DATETIME)))) {
                entity.setDeleteDatetime(sdfParser.parse(cursor.getString(cursor
                        .getColumnIndex(COLUMN_DELETE_DATETIME))));
            }
            // Only a stored 1 counts as deleted; any other number reads as live.
            entity.setDeleteFlg(cursor.getInt(cursor.getColumnIndex(COLUMN_DELETE_FLG)) == 1);
        } catch (ParseException e) {
            // Wrapping the ParseException keeps the abstract signature free of checked exceptions,
            // and a malformed stored date fails the whole read.
            throw new RuntimeException(e);
        }
        return entity;
    }
}
