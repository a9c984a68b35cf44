/*
 * Maps rows of the beacon push ID history table to BeaconNotificationHisTransFilEntity objects and
 * back, and gives BaseDao this table's name, rowid key, column list and row filter through its
 * overrides. entityToContentValues writes the update time as zero-padded text and cursorToEntity
 * parses the same layout, so the two patterns must change together. The instance holds only the
 * SQLiteDatabase passed to the constructor and adds no finders of its own.
 */
package com.valrevex.members.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;

import com.valrevex.members.CommonUtilities;
import com.valrevex.members.db.DatabaseOpenHelper;
import com.valrevex.members.db.entity.BeaconNotificationHisTransFilEntity;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * DAO for the beacon push ID history table. It has no delete flag column, so every row counts
 * as live.
 */
public class BeaconNotificationHisTransFilDao extends BaseDao<BeaconNotificationHisTransFilEntity> {

    public static final String TABLE_NAME = DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL;
    public static final String COLUMN_ID = "rowid";
    public static final String COLUMN_BEACON_ID = "beacon_id";
    public static final String COLUMN_SHOP_ID = "shop_id";
    public static final String COLUMN_CONTROL_ID = "control_id";
    public static final String COLUMN_ACTION_ID = "action_id";
    public static final String COLUMN_MEMBER_ID = "member_id";
    public static final String COLUMN_UPDATE_DATETIME = "update_datetime";
    /**
     * cursorToEntity looks each column up by name rather than by position, so the order of this
     * array does not matter to it.
     */
    public static final String[] COLUMNS = {
            COLUMN_ID,
            COLUMN_BEACON_ID,
            COLUMN_SHOP_ID,
            COLUMN_CONTROL_ID,
            COLUMN_ACTION_ID,
            COLUMN_MEMBER_ID,
            COLUMN_UPDATE_DATETIME};
    private SQLiteDatabase db;

    public BeaconNotificationHisTransFilDao(SQLiteDatabase db) {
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
        // Returned as a condition rather than an empty string, so it stays valid SQL whether it is
        // used alone or joined after " AND ".
        return "1 = 1";
    }

    @Override
    ContentValues entityToContentValues(BeaconNotificationHisTransFilEntity entity) {
        ContentValues values = new ContentValues();
        // Beacon and shop IDs are optional: a null is left out of the values entirely rather than
        // stored as SQL NULL, whereas the three IDs below are always put.
        if (entity.getBeaconId() != null) {
            values.put(COLUMN_BEACON_ID, entity.getBeaconId());
        }
        if (entity.getShopId() != null) {
            values.put(COLUMN_SHOP_ID, entity.getShopId());
        }
        values.put(COLUMN_CONTROL_ID, entity.getControlId());
        values.put(COLUMN_ACTION_ID, entity.getActionId());
        values.put(COLUMN_MEMBER_ID, entity.getMemberId());
        // android's DateFormat writes "kk" as the 0-23 hour, as cursorToEntity reads "HH";
        // midnight is written as 00:00:00.
        values.put(COLUMN_UPDATE_DATETIME, (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", entity.getUpdateDatetime()));
        return values;
    }

    @Override
    BeaconNotificationHisTransFilEntity cursorToEntity(Cursor curosr) {

        try {
            // A new formatter on each call keeps no parse state between calls. Its pattern must
            // match the writer's, and stored text that lacks the time part fails to parse.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            BeaconNotificationHisTransFilEntity entity = new BeaconNotificationHisTransFilEntity();

            // numeric
            entity.setRowId(curosr.getInt(curosr.getColumnIndex(COLUMN_ID)));

            // The column is read as text first, so an empty stored value leaves the entity's
            // beacon ID unset instead of taking the cursor's integer reading of it.
            if (!CommonUtilities.isEmpty(curosr.getString(curosr.getColumnIndex(COLUMN_BEACON_ID)))) {
                entity.setBeaconId(curosr.getInt(curosr.getColumnIndex(COLUMN_BEACON_ID)));
            }
            if (!CommonUtilities.isEmpty(curosr.getString(curosr.getColumnIndex(COLUMN_SHOP_ID)))) {
                entity.setShopId(curosr.getInt(curosr.getColumnIndex(COLUMN_SHOP_ID)));
            }
            entity.setControlId(curosr.getInt(curosr.getColumnIndex(COLUMN_CONTROL_ID)));
            entity.setActionId(curosr.getInt(curosr.getColumnIndex(COLUMN_ACTION_ID)));
            entity.setMemberId(curosr.getInt(curosr.getColumnIndex(COLUMN_MEMBER_ID)));

            // datetime
            if (!CommonUtilities.isEmpty(curosr.getString(curosr.getColumnIndex(COLUMN_UPDATE_DATETIME)))) {
                // Reached only when the stored text is non-empty; otherwise the entity's update
                // time is left unset.
                entity.setUpdateDatetime(sdf.parse(curosr.getString(curosr.getColumnIndex(COLUMN_UPDATE_DATETIME))));
            }

            return entity;
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }
}
