/*
 * Reads and writes rows of the beacon action table through the SQLiteDatabase handed in at
 * construction, filling in the hooks that BaseDao's generic findAll, findById, insert, update,
 * save and delete call. Each finder here builds a where clause from one key column and appends
 * getWhereDeleteFlag(), so while softDelete is true only rows with delete_flg = 0 come back. Rows
 * become BeaconActionEntity objects in cursorToEntity and entities become column values in
 * entityToContentValues, with datetimes kept as "yyyy-MM-dd HH:mm:ss" text both ways. Deleting by
 * rowid or by beacon action id removes rows physically, whatever the flag setting.
 */
package com.valrevex.members.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;

import com.valrevex.members.CommonUtilities;
import com.valrevex.members.db.DatabaseOpenHelper;
import com.valrevex.members.db.entity.BeaconActionEntity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * ビーコンアクションテーブルアクセス
 */
public class BeaconActionDao extends BaseDao<BeaconActionEntity> {
    /** db */
    private SQLiteDatabase db;
    /** 論理削除対応フラグ(default true) */
    private boolean softDelete = true;
    // テーブル名
    public static final String TABLE_NAME = DatabaseOpenHelper.TABLE_NAME_BEACON_ACTION;

    // 列名
    public static final String COLUMN_ID = "rowid";
    /**
     * These names must match the table's columns exactly, because COLUMNS feeds every query's
     * projection and cursorToEntity finds each value with getColumnIndex by the same name.
     */
    public static final String COLUMN_BEACON_ACTION_ID = "beacon_action_id";
    public static final String COLUMN_BEACON_ID = "beacon_id";
    public static final String COLUMN_CONTROL_ID = "control_id";
    public static final String COLUMN_ACTION_ID = "action_id";
    public static final String COLUMN_CONTROL_VAL = "control_val";
    public static final String COLUMN_PURCHASE_ITEM_CD = "purchase_item_cd";
    public static final String COLUMN_UPDATE_DATETIME = "update_datetime";
    public static final String COLUMN_DELETE_DATETIME = "delete_datetime";
    public static final String COLUMN_DELETE_FLG = "delete_flg";

    /** 参照するすべての列 */
    public final static String[] COLUMNS = {COLUMN_ID, COLUMN_BEACON_ACTION_ID, COLUMN_BEACON_ID, COLUMN_CONTROL_ID,
            COLUMN_ACTION_ID, COLUMN_CONTROL_VAL, COLUMN_PURCHASE_ITEM_CD, COLUMN_UPDATE_DATETIME,
            COLUMN_DELETE_DATETIME, COLUMN_DELETE_FLG};

    /**
     * Constructor
     */
    public BeaconActionDao(SQLiteDatabase db) {
        // The DAO never opens or closes this database, so the caller must keep it open for as long
        // as the DAO is used.
        super();
        this.db = db;
    }

    /**
     * {@link BaseDao#getDb()}
     */
    SQLiteDatabase getDb() {
        // BaseDao's inherited methods reach the database only through this; the finders in this
        // class use the db field directly, which is the same object.
        return this.db;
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
        // rowid is what BaseDao's update and findById put into "rowid = n" and what findAll orders
        // by, so entity row ids must come from this column.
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
        // The always-true "1 = 1" lets every caller append " AND " plus this without checking the
        // mode; findByBeaconId(5) gives "beacon_id = 5 AND delete_flg = 0" when softDelete is true
        // and "beacon_id = 5 AND 1 = 1" when false.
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
        // Only queries run after this call see the new mode; deleteAll, delete and
        // deleteByBeaconActionId ignore it either way.
        this.softDelete = softDelete;
    }

    /**
     * Beacon Action ID にて検索し、該当Beconデータを返す
     *
     * @param id
     * @return
     */
    public BeaconActionEntity findByBeaconActionId(int id) {
        // 該当データを返す
        BeaconActionEntity entity = null;
        // query
        String where = COLUMN_BEACON_ACTION_ID + " = " + id;
        // delete flg where
        where += " AND " + getWhereDeleteFlag();
        // No order by is given, so if several live rows share this beacon action id, which one
        // comes first is up to SQLite and only that one is returned.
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
                // At most one row is read; null is returned when no row matches or all matches are
                // flagged deleted.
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
     * Beacon Action ID リストで検索し、該当Beconデータを返す
     *
     * @param idList
     * @return
     */
    public List<BeaconActionEntity> findByBeaconActionId(List<Integer> idList) {
        // separator
        String separator = ",";
        // query
        String where = COLUMN_BEACON_ACTION_ID + " IN(";
        // Joins the ids with commas, so [3, 7, 9] gives "beacon_action_id IN(3,7,9) AND delete_flg
        // = 0"; an empty list leaves nothing between the parentheses.
        StringBuilder builder = new StringBuilder();
        for (Integer num : idList) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            // Unboxing a null element here throws a NullPointerException before any query runs.
            builder.append(Integer.toString(num));
        }
        where += builder.toString() + ")";
        // delete flg where
        where += " AND " + getWhereDeleteFlag();
        // new ArrayList
        List<BeaconActionEntity> list = new ArrayList<BeaconActionEntity>();
        // Results come back in ascending rowid order, not in the order of idList, and ids with no
        // live row are simply absent.
        Cursor cursor = db.query(getTableName(), // table name
                getColumns(), // columns collection
                where, // where
                null, // selection args
                null, // group by
                null, // having
                getPrimaryKey() // order by
        );
        try {
            // set reslt to list
            while (cursor.moveToNext()) {
                list.add(cursorToEntity(cursor));
            }
        } finally {
            cursor.close();
        }
        // return
        return list;
    }

    /**
     * Beacon ID にて検索し、該当Beconデータを返す
     *
     * @param id
     * @return
     */
    public BeaconActionEntity findByBeaconId(int id) {
        // 該当データを返す
        BeaconActionEntity entity = null;
        // query
        String where = COLUMN_BEACON_ID + " = " + id;
        // delete flg where
        where += " AND " + getWhereDeleteFlag();
        // Returns only the first matching row, with no ordering, even though one beacon id may
        // appear in several action rows.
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
    public BeaconActionEntity findByLatestUpdate() {
        // 該当データを取得
        BeaconActionEntity entity = null;
        // Delete Flag条件
        String where = getWhereDeleteFlag();
        // オーダー・リミット
        String orderBy = COLUMN_UPDATE_DATETIME + " DESC";
        // The zero-padded "yyyy-MM-dd HH:mm:ss" text sorts in time order, so descending order with
        // limit 1 yields the row with the newest update_datetime.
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
            // An empty table, or one whose rows are all soft-deleted, yields null.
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
     * Beacon Action ID にて、該当Beconデータを物理削除する
     *
     * @param id
     * @return 削除件数
     */
    public int deleteByBeaconActionId(int id) {
        // delete query where condition
        String where = COLUMN_BEACON_ACTION_ID + " = " + id;
        // delete and return
        return db.delete(getTableName(), where, null);
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * com.valrevex.members.db.dao.BaseDao#entityToContentValues(com.valrevex.members.db.entity.BaseEntity
     * )
     */
    @Override
    ContentValues entityToContentValues(BeaconActionEntity objEntity) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_BEACON_ACTION_ID, objEntity.getBeaconActionId());
        values.put(COLUMN_BEACON_ID, objEntity.getBeaconId());
        values.put(COLUMN_CONTROL_ID, objEntity.getControlId());
        values.put(COLUMN_ACTION_ID, objEntity.getActionId());
        values.put(COLUMN_CONTROL_VAL, objEntity.getControlVal());
        // Leaving the key out when the code is null means an insert lets SQLite fill the column
        // and an update leaves the stored value untouched.
        if (objEntity.getPurchaseItemCd() != null) {
            values.put(COLUMN_PURCHASE_ITEM_CD, objEntity.getPurchaseItemCd());
        }
        // The update datetime is always written in the same pattern that cursorToEntity parses and
        // that findByLatestUpdate sorts on.
        values.put(COLUMN_UPDATE_DATETIME, (String) DateFormat.format("yyyy-MM-dd HH:mm:ss", objEntity.getUpdateDatetime()));
        if (objEntity.getDeleteDatetime() != null) {
            values.put(COLUMN_DELETE_DATETIME, (String) DateFormat.format("yyyy-MM-dd HH:mm:ss", objEntity.getDeleteDatetime()));
        }
        // The flag goes in as 1 or 0, matching the delete_flg = 0 filter and the == 1 test in
        // cursorToEntity.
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
    BeaconActionEntity cursorToEntity(Cursor cursor) {
        BeaconActionEntity entity = null;
        try {
            // A new parser is built per call because SimpleDateFormat keeps mutable state and
            // cannot be shared across threads.
            SimpleDateFormat sdfParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            entity = new BeaconActionEntity();
            entity.setRowId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
            entity.setBeaconActionId(cursor.getInt(cursor.getColumnIndex(COLUMN_BEACON_ACTION_ID)));
            entity.setBeaconId(cursor.getInt(cursor.getColumnIndex(COLUMN_BEACON_ID)));
            entity.setControlId(cursor.getInt(cursor.getColumnIndex(COLUMN_CONTROL_ID)));
            entity.setActionId(cursor.getInt(cursor.getColumnIndex(COLUMN_ACTION_ID)));
            entity.setControlVal(cursor.getInt(cursor.getColumnIndex(COLUMN_CONTROL_VAL)));
            if (!CommonUtilities
                    .isEmpty(cursor.getString(cursor.getColumnIndex(COLUMN_PURCHASE_ITEM_CD)))) {
                // The purchase item code is read only when CommonUtilities.isEmpty reports its
                // text as non-empty, so otherwise the entity keeps whatever it had on
                // construction.
                entity.setPurchaseItemCd(cursor.getInt(cursor.getColumnIndex(COLUMN_PURCHASE_ITEM_CD)));
            }
            if (!CommonUtilities
                    .isEmpty(cursor.getString(cursor.getColumnIndex(COLUMN_UPDATE_DATETIME)))) {
                entity.setUpdateDatetime(sdfParser.parse(cursor.getString(cursor.getColumnIndex(COLUMN_UPDATE_DATETIME))));
            }
            if (!CommonUtilities
                    .isEmpty(cursor.getString(cursor.getColumnIndex(COLUMN_DELETE_DATETIME)))) {
                entity.setDeleteDatetime(sdfParser.parse(cursor.getString(cursor.getColumnIndex(COLUMN_DELETE_DATETIME))));
            }
            // Any stored value other than exactly 1 reads back as not deleted.
            entity.setDeleteFlg(cursor.getInt(cursor.getColumnIndex(COLUMN_DELETE_FLG)) == 1);
        } catch (ParseException e) {
            // A malformed datetime aborts the whole read, including every row of a findAll or list
            // query, instead of returning a partly filled entity.
            throw new RuntimeException(e);
        }
        return entity;
    }
}
