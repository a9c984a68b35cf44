/*
 * Stores and queries the beacon notification history, one row per notification, as
 * BeaconNotificationHisEntity objects, through the SQLiteDatabase given at construction and the
 * generic methods of BaseDao. Besides lookup by notification id, it finds the newest notification
 * overall, for one beacon, or for one shop, always by descending notification_datetime with limit
 * 1. Each finder appends getWhereDeleteFlag(), so soft-deleted history stays hidden unless
 * setSoftDelete(false) was called. Beacon, shop and notification ids are optional:
 * entityToContentValues leaves them out when null, and cursorToEntity sets them only when the
 * column's text is non-empty.
 */
package com.valrevex.members.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;

import com.valrevex.members.CommonUtilities;
import com.valrevex.members.db.DatabaseOpenHelper;
import com.valrevex.members.db.entity.BeaconNotificationHisEntity;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * ビーコン通知履歴テーブルアクセス
 */
public class BeaconNotificationHisDao extends BaseDao<BeaconNotificationHisEntity> {
    /** db */
    private SQLiteDatabase db;
    /** 論理削除対応フラグ(default true) */
    private boolean softDelete = true;
    // テーブル名
    public static final String TABLE_NAME = DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS;

    // 列名
    public static final String COLUMN_ID = "rowid";
    /**
     * Each of these names must appear in COLUMNS, which is the projection of every query, or
     * cursorToEntity cannot find it by name.
     */
    public static final String COLUMN_BEACON_NOTIFICATION_ID = "beacon_notification_id";
    public static final String COLUMN_BEACON_ID = "beacon_id";
    public static final String COLUMN_SHOP_ID = "shop_id";
    public static final String COLUMN_CONTROL_ID = "control_id";
    public static final String COLUMN_ACTION_ID = "action_id";
    public static final String COLUMN_MEMBER_ID = "member_id";
    public static final String COLUMN_NOTIFICATION_DATETIME = "notification_datetime";
    public static final String COLUMN_DELETE_DATETIME = "delete_datetime";
    public static final String COLUMN_DELETE_FLG = "delete_flg";

    /** 参照するすべての列 */
    public final static String[] COLUMNS = {COLUMN_ID, COLUMN_BEACON_NOTIFICATION_ID,
            COLUMN_BEACON_ID, COLUMN_SHOP_ID, COLUMN_CONTROL_ID, COLUMN_ACTION_ID, COLUMN_MEMBER_ID,
            COLUMN_NOTIFICATION_DATETIME, COLUMN_DELETE_DATETIME, COLUMN_DELETE_FLG};

    /**
     * Constructor
     */
    public BeaconNotificationHisDao(SQLiteDatabase db) {
        super();
        // The caller owns this database handle and must keep it open while the DAO is used.
        this.db = db;
    }

    /**
     * {@link BaseDao#getDb()}
     */
    SQLiteDatabase getDb() {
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
        // BaseDao's update, findById and delete all build "rowid = n" from this name.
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
        // Returns "delete_flg = 0" in soft delete mode and the always-true "1 = 1" otherwise, so
        // callers can append it after " AND " in both modes.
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
        // Affects only later finder calls on this instance; physical deletes ignore it.
        this.softDelete = softDelete;
    }

    /**
     * Beacon Notification ID にて検索し、該当データを返す
     *
     * @param id
     * @return
     */
    public BeaconNotificationHisEntity findByBeaconNotificationId(int id) {
        // 該当データを返す
        BeaconNotificationHisEntity entity = null;
        // query
        String where = COLUMN_BEACON_NOTIFICATION_ID + " = " + id;
        // delete flg where
        where += " AND " + getWhereDeleteFlag();
        // No ordering is applied, so if several live rows share the notification id only the first
        // one SQLite returns is used.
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
    public BeaconNotificationHisEntity findByLatestUpdate() {
        // 該当データを取得
        BeaconNotificationHisEntity entity = null;
        // Delete Flag条件
        String where = getWhereDeleteFlag();
        // オーダー・リミット
        String orderBy = COLUMN_NOTIFICATION_DATETIME + " DESC";
        // Unlike the beacon tables, the newest row here is picked by notification_datetime, since
        // this table has no update_datetime column.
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
     * Beacon ID にて、該当Beconデータを返す
     *
     * @param id Beacon ID
     * @return 該当データ
     */
    public BeaconNotificationHisEntity findByBeaconIdOfLatestUpdate(int id) {
        // 該当データを返す
        BeaconNotificationHisEntity entity = null;
        // query
        String where = COLUMN_BEACON_ID + " = " + id;
        // delete flg where
        where += " AND " + getWhereDeleteFlag();
        // オーダー・リミット
        String orderBy = COLUMN_NOTIFICATION_DATETIME + " DESC";
        // With limit 1 the loop below runs at most once, so the result is that beacon's newest
        // live notification or null when it has none.
        String limit = "1";

        // "beacon_id = 4 AND delete_flg = 0" ordered by notification_datetime descending picks
        // beacon 4's latest notification, relying on the zero-padded text sorting in time order.
        Cursor cursor = db.query(getTableName(), // table name
                getColumns(), // columns collection
                where, // where
                null, // selection args
                null, // group by
                null, // having
                orderBy, // order by
                limit
        );
        try {
            // set reslt
            while (cursor.moveToNext()) {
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
     * Shop ID にて、該当Beconデータを返す
     *
     * @param id Shop ID
     * @return 該当データ
     */
    public BeaconNotificationHisEntity findByShopIdOfLatestUpdate(int id) {
        // 該当データを返す
        BeaconNotificationHisEntity entity = null;
        // query
        String where = COLUMN_SHOP_ID + " = " + id;
        // delete flg where
        where += " AND " + getWhereDeleteFlag();
        // オーダー・リミット
        String orderBy = COLUMN_NOTIFICATION_DATETIME + " DESC";
        // Same newest-first rule as the beacon lookup, filtered by shop_id; rows stored without a
        // shop id never match.
        String limit = "1";

        // query
        Cursor cursor = db.query(getTableName(), // table name
                getColumns(), // columns collection
                where, // where
                null, // selection args
                null, // group by
                null, // having
                orderBy, // order by
                limit
        );

        try {
            // set reslt
            while (cursor.moveToNext()) {
                // The cursor holds at most one row, so entity ends as that row or stays null.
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
    ContentValues entityToContentValues(BeaconNotificationHisEntity objEntity) {
        ContentValues values = new ContentValues();
        // Each optional id is left out when null, so an insert lets SQLite fill the column and an
        // update keeps the stored value.
        if (objEntity.getBeaconNotificationId() != null) {
            values.put(COLUMN_BEACON_NOTIFICATION_ID, objEntity.getBeaconNotificationId());
        }
        if (objEntity.getBeaconId() != null) {
            values.put(COLUMN_BEACON_ID, objEntity.getBeaconId());
        }
        if (objEntity.getShopId() != null) {
            values.put(COLUMN_SHOP_ID, objEntity.getShopId());
        }
        // Control, action and member ids are always written and must be set on the entity before
        // saving.
        values.put(COLUMN_CONTROL_ID, objEntity.getControlId());
        values.put(COLUMN_ACTION_ID, objEntity.getActionId());
        values.put(COLUMN_MEMBER_ID, objEntity.getMemberId());
        // The notification time is written in the same pattern that cursorToEntity parses and the
        // latest-notification finders sort on.
        values.put(COLUMN_NOTIFICATION_DATETIME,
                (String) DateFormat.format("yyyy-MM-dd HH:mm:ss", objEntity.getNotificationDatetime()));
        if (objEntity.getDeleteDatetime() != null) {
            values.put(COLUMN_DELETE_DATETIME,
                    (String) DateFormat.format("yyyy-MM-dd HH:mm:ss", objEntity.getDeleteDatetime()));
        }
        // The flag is stored as 1 or 0, matching the delete_flg = 0 filter and the == 1 test on
        // read.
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
    BeaconNotificationHisEntity cursorToEntity(Cursor cursor) {
        BeaconNotificationHisEntity entity = null;
        try {
            // Each call builds its own parser because SimpleDateFormat holds mutable state that
            // cannot be shared across threads.
            SimpleDateFormat sdfParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            entity = new BeaconNotificationHisEntity();
            entity.setRowId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
            // Each optional id is read only when CommonUtilities.isEmpty reports its text as
            // non-empty, so otherwise the entity's field stays as constructed.
            if (!CommonUtilities.isEmpty(cursor.getString(cursor.getColumnIndex(COLUMN_BEACON_NOTIFICATION_ID)))) {
                entity.setBeaconNotificationId(cursor.getInt(cursor.getColumnIndex(COLUMN_BEACON_NOTIFICATION_ID)));
            }

            if (!CommonUtilities.isEmpty(cursor.getString(cursor.getColumnIndex(COLUMN_BEACON_ID)))) {
                entity.setBeaconId(cursor.getInt(cursor.getColumnIndex(COLUMN_BEACON_ID)));
            }

            if (!CommonUtilities.isEmpty(cursor.getString(cursor.getColumnIndex(COLUMN_SHOP_ID)))) {
                entity.setShopId(cursor.getInt(cursor.getColumnIndex(COLUMN_SHOP_ID)));
            }
            entity.setControlId(cursor.getInt(cursor.getColumnIndex(COLUMN_CONTROL_ID)));
            entity.setActionId(cursor.getInt(cursor.getColumnIndex(COLUMN_ACTION_ID)));
            // These three ids are read with getInt unconditionally, unlike the optional ids above.
            entity.setMemberId(cursor.getInt(cursor.getColumnIndex(COLUMN_MEMBER_ID)));
            if (!CommonUtilities.isEmpty(cursor.getString(cursor.getColumnIndex(COLUMN_NOTIFICATION_DATETIME)))) {
                entity.setNotificationDatetime(sdfParser.parse(cursor.getString(cursor.getColumnIndex(COLUMN_NOTIFICATION_DATETIME))));
            }
            if (!CommonUtilities.isEmpty(cursor.getString(cursor.getColumnIndex(COLUMN_DELETE_DATETIME)))) {
                entity.setDeleteDatetime(sdfParser.parse(cursor.getString(cursor.getColumnIndex(COLUMN_DELETE_DATETIME))));
            }
            // Only a stored 1 reads as deleted.
            entity.setDeleteFlg(cursor.getInt(cursor.getColumnIndex(COLUMN_DELETE_FLG)) == 1);
        } catch (ParseException e) {
            // An unparsable stored datetime throws, failing the whole query rather than returning
            // a partial entity.
            throw new RuntimeException(e);
        }
        return entity;
    }
}
