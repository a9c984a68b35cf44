/*
 * Converts news rows, each a news ID with optional start and end dates, between NewsEntity and
 * ContentValues, and finds a single row by news ID. The table has no delete flag, so the row
 * filter is always true and every row is visible. Period dates are written and parsed with the
 * same day-only "yyyy-MM-dd" pattern, so any time of day is lost on storage.
 */
package com.valrevex.members.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;

import com.valrevex.members.CommonUtilities;
import com.valrevex.members.db.DatabaseOpenHelper;
import com.valrevex.members.db.entity.NewsEntity;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class NewsDao extends BaseDao<NewsEntity> {

    public static final String TABLE_NAME = DatabaseOpenHelper.TABLE_NAME_NEWS;
    public static final String COLUMN_ID = "rowid";
    public static final String COLUMN_NEWS_ID = "news_id";
    public static final String COLUMN_PERIOD_START = "period_start";
    public static final String COLUMN_PERIOD_END = "period_end";
    public static final String[] COLUMNS = {
            COLUMN_ID,
            COLUMN_NEWS_ID,
            COLUMN_PERIOD_START,
            COLUMN_PERIOD_END};
    private SQLiteDatabase db;

    public NewsDao(SQLiteDatabase db) {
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
        return "1 = 1";
    }

    public NewsEntity findByNewsId(int newsId) {

        String whereClause = COLUMN_NEWS_ID + " = " + newsId;
        // Returns the first matching row or null. The finally block closes the cursor even when a
        // stored date fails to parse.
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
    ContentValues entityToContentValues(NewsEntity entity) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NEWS_ID, entity.getNewsId());
        // A null bound is omitted rather than stored as NULL; on read, an empty stored value
        // likewise leaves the entity field unset.
        if (entity.getPeriodStart() != null) {
            values.put(COLUMN_PERIOD_START, (String) DateFormat.format("yyyy-MM-dd", entity.getPeriodStart()));
        }
        if (entity.getPeriodEnd() != null) {
            values.put(COLUMN_PERIOD_END, (String) DateFormat.format("yyyy-MM-dd", entity.getPeriodEnd()));
        }
        return values;
    }

    @Override
    NewsEntity cursorToEntity(Cursor curosr) {

        try {
            // A new formatter is made on each call. It reads the leading day-only text, and text
            // that does not begin in that shape throws a ParseException, which is handled below.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            NewsEntity entity = new NewsEntity();

            // numeric
            entity.setRowId(curosr.getInt(curosr.getColumnIndex(COLUMN_ID)));
            entity.setNewsId(curosr.getInt(curosr.getColumnIndex(COLUMN_NEWS_ID)));

            // datetime
            if (!CommonUtilities.isEmpty(curosr.getString(curosr.getColumnIndex(COLUMN_PERIOD_START)))) {
                entity.setPeriodStart(sdf.parse(curosr.getString(curosr.getColumnIndex(COLUMN_PERIOD_START))));
            }
            if (!CommonUtilities.isEmpty(curosr.getString(curosr.getColumnIndex(COLUMN_PERIOD_END)))) {
                entity.setPeriodEnd(sdf.parse(curosr.getString(curosr.getColumnIndex(COLUMN_PERIOD_END))));
            }

            return entity;

        } catch (ParseException e) {
            // Rethrown unchecked, so a malformed stored date aborts the read rather than returning
            // a partly filled entity.
            throw new RuntimeException(e);
        }
    }
}
