/*
 * Converts event rows between EventEntity and ContentValues; each row holds an event ID, an
 * optional start and end date and a display flag. findByEventId looks up a single row. The table
 * has no delete flag, so its row filter is always true and findByEventId does not append it.
 * Period dates are kept day-only as "yyyy-MM-dd" text on both write and read.
 */
package com.valrevex.members.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;

import com.valrevex.members.CommonUtilities;
import com.valrevex.members.db.DatabaseOpenHelper;
import com.valrevex.members.db.entity.EventEntity;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class EventDao extends BaseDao<EventEntity> {

    public static final String TABLE_NAME = DatabaseOpenHelper.TABLE_NAME_EVENT;
    public static final String COLUMN_ID = "rowid";
    public static final String COLUMN_EVENT_ID = "event_id";
    public static final String COLUMN_PERIOD_START = "period_start";
    public static final String COLUMN_PERIOD_END = "period_end";
    public static final String COLUMN_MYPAGE_NON_DISP_FLG = "mypage_non_disp_flg";
    public static final String[] COLUMNS = {
            COLUMN_ID,
            COLUMN_EVENT_ID,
            COLUMN_PERIOD_START,
            COLUMN_PERIOD_END,
            COLUMN_MYPAGE_NON_DISP_FLG};
    private SQLiteDatabase db;

    public EventDao(SQLiteDatabase db) {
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
        // Always true, so no row in this table is filtered out as deleted.
        return "1 = 1";
    }

    public EventEntity findByEventId(int eventId) {

        String whereClause = COLUMN_EVENT_ID + " = " + eventId;
        // No delete-flag condition is joined here, and the always-true filter would not change the
        // result. If several rows share an event_id, the first row SQLite yields wins; no match
        // gives null.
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

    @Override
    ContentValues entityToContentValues(EventEntity entity) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_EVENT_ID, entity.getEventId());
        // A null period bound is left out of the values rather than written as NULL. Only the day
        // part is formatted, so any time of day is dropped on write.
        if (entity.getPeriodStart() != null) {
            values.put(COLUMN_PERIOD_START, (String) DateFormat.format("yyyy-MM-dd", entity.getPeriodStart()));
        }
        if (entity.getPeriodEnd() != null) {
            values.put(COLUMN_PERIOD_END, (String) DateFormat.format("yyyy-MM-dd", entity.getPeriodEnd()));
        }
        // cursorToEntity reads this flag back as true only when the stored integer is exactly 1.
        values.put(COLUMN_MYPAGE_NON_DISP_FLG, entity.getMypageNonDispFlg());
        return values;
    }

    @Override
    EventEntity cursorToEntity(Cursor curosr) {

        try {
            // Day-only pattern matching the writer, so parsed dates come back as midnight of the
            // stored day in the default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            EventEntity entity = new EventEntity();

            // numeric
            entity.setRowId(curosr.getInt(curosr.getColumnIndex(COLUMN_ID)));
            entity.setEventId(curosr.getInt(curosr.getColumnIndex(COLUMN_EVENT_ID)));

            // datetime
            if (!CommonUtilities.isEmpty(curosr.getString(curosr.getColumnIndex(COLUMN_PERIOD_START)))) {
                entity.setPeriodStart(sdf.parse(curosr.getString(curosr.getColumnIndex(COLUMN_PERIOD_START))));
            }
            if (!CommonUtilities.isEmpty(curosr.getString(curosr.getColumnIndex(COLUMN_PERIOD_END)))) {
                entity.setPeriodEnd(sdf.parse(curosr.getString(curosr.getColumnIndex(COLUMN_PERIOD_END))));
            }

            // boolean
            entity.setMypageNonDispFlg(curosr.getInt(curosr.getColumnIndex(COLUMN_MYPAGE_NON_DISP_FLG)) == 1);

            return entity;

        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }
}
