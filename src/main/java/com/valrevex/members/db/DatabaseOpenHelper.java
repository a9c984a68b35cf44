/*
 * Creates and migrates the local SQLite database "masterdata", which holds shop, beacon, action,
 * event and news tables plus beacon notification history. A brand-new database gets onCreate,
 * which replays every schema step from 1 through 6 inside one transaction. An existing database
 * gets onUpgrade, which runs only the steps newer than its stored version, so both paths end with
 * the same columns. getInstance hands every caller one shared helper, and the public table-name
 * constants let other code query the same tables.
 */
package com.valrevex.members.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseOpenHelper extends SQLiteOpenHelper {

    // DB名
    private static final String DB_NAME = "masterdata";

    // DBバージョン（スキーマ変更する場合は値を変更）
    private static final int DB_VERSION = 6;

    // テーブル：店舗マスタ
    public static final String TABLE_NAME_SHOP
            = String.format("t_%s_t_td_shp_shop", "7032");
    // テーブル：Beaconマスタ
    public static final String TABLE_NAME_BEACON
            = String.format("t_%s_t_td_bcn_beacon", "7032");
    // テーブル：店舗アクション情報マスタ
    public static final String TABLE_NAME_SHOP_ACTION
            = String.format("t_%s_t_td_shp_shop_action", "7032");
    // テーブル：Beaconアクション情報マスタ
    public static final String TABLE_NAME_BEACON_ACTION
            = String.format("t_%s_t_td_bcn_beacon_action", "7032");
    // テーブル：Beacon紐づき店舗情報マスタ
    public static final String TABLE_NAME_BEACON_SHOP
            = String.format("t_%s_t_td_bcn_beacon_shop", "7032");
    // テーブル：Beaconプッシュ通知履歴明細
    public static final String TABLE_NAME_BEACON_NOTIFICATION_HIS
            = String.format("t_%s_t_tt_bcn_beacon_notification_his", "7032");
    // テーブル：イベント情報マスタ
    public static final String TABLE_NAME_EVENT
            = String.format("t_%s_t_td_evt_event", "7032");
    // テーブル：News情報マスタ
    public static final String TABLE_NAME_NEWS
            = String.format("t_%s_t_td_nws_news", "7032");
    // テーブル：BeaconプッシュID履歴
    public static final String TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL
            = "t_beacon_notification_his_trans_fil";

    /**
     * Shared helper, created lazily on the first getInstance call and kept for the life of the
     * process.
     */
    private static DatabaseOpenHelper instance = null;

    /**
     * シングルトンオブジェクトを構築
     */
    public static synchronized DatabaseOpenHelper getInstance(Context context) {
        // The method is synchronized, so two threads cannot both see null and build two helpers.
        // The context given on the first call is the one kept, and contexts passed on later calls
        // are ignored.
        if (instance == null) {
            instance = new DatabaseOpenHelper(context);
        }

        return instance;
    }

    /**
     * Constructor
     *
     * @param context アプリケーショのコンテキスト
     */
    public DatabaseOpenHelper(Context context) {
        // The null cursor factory selects the default cursors. DB_VERSION is what the framework
        // compares against the stored version to decide whether onCreate or onUpgrade runs.
        super(context, DB_NAME, null, DB_VERSION);
    }

    // DBを初めて作成する時に呼び出される
    @Override
    public void onCreate(SQLiteDatabase db) {
        // If any step throws, endTransaction runs without setTransactionSuccessful and rolls
        // everything back, so no half-built schema is left on disk.
        db.beginTransaction();

        try {
            // The order matters because later steps alter tables made by earlier ones. Step 2 adds
            // columns to the history tables from step 1, and step 4 alters the event table from
            // step 3.
            updateDbVersion1(db);
            updateDbVersion2(db);
            updateDbVersion3(db);
            updateDbVersion4(db);
            updateDbVersion5(db);
            updateDbVersion6(db);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // DBのバージョンが上がった時などに呼び出される
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Equal or lower versions skip the whole block, so no schema change is made for them here.
        if (oldVersion < newVersion) {
            db.beginTransaction();

            try {
                // These are separate ifs, not else-ifs, so every step newer than oldVersion runs
                // in order. For example, oldVersion 2 runs steps 3, 4, 5 and 6, and oldVersion 4
                // runs only 5 and 6. Step 1 is not called here because any existing database was
                // created with its tables.
                if (oldVersion < 2) {
                    updateDbVersion2(db);
                }

                if (oldVersion < 3) {
                    updateDbVersion3(db);
                }

                if (oldVersion < 4) {
                    updateDbVersion4(db);
                }

                if (oldVersion < 5) {
                    updateDbVersion5(db);
                }

                if (oldVersion < 6) {
                    updateDbVersion6(db);
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Builds seven tables with string concatenation. Row identity comes from a unique column
     * rather than a declared primary key.
     */
    private void updateDbVersion1(SQLiteDatabase db)
    {
        String sql;

        // テーブル作成:店舗マスタ
        sql = String.format("create table %s (", TABLE_NAME_SHOP);
        sql += "shop_id integer unique not null,";
        sql += "latitude text,";
        sql += "longitude text,";
        sql += "update_datetime text not null,";
        sql += "delete_datetime text,";
        sql += "delete_flg boolean not null default 0);";
        db.execSQL(sql);

        // テーブル作成:Beaconマスタ
        sql = String.format("create table %s (", TABLE_NAME_BEACON);
        sql += "beacon_id integer unique not null,";
        sql += "proximity_uuid text not null,";
        sql += "major_val integer not null,";
        sql += "minor_val integer not null,";
        sql += "update_datetime text not null,";
        sql += "delete_datetime text,";
        sql += "delete_flg boolean not null default 0);";
        db.execSQL(sql);

        // テーブル作成:店舗アクション情報マスタ
        sql = String.format("create table %s (", TABLE_NAME_SHOP_ACTION);
        sql += "shop_action_id integer unique not null,";
        sql += "shop_id integer not null,";
        sql += "control_id integer not null,";
        sql += "action_id integer not null,";
        sql += "control_val integer default 0,";
        sql += "update_datetime text not null,";
        sql += "delete_datetime text,";
        sql += "delete_flg boolean not null default 0);";
        db.execSQL(sql);

        // テーブル作成:Beaconアクション情報マスタ
        sql = String.format("create table %s (", TABLE_NAME_BEACON_ACTION);
        sql += "beacon_action_id integer unique not null,";
        sql += "beacon_id integer not null,";
        sql += "control_id integer not null,";
        sql += "action_id integer not null,";
        sql += "control_val integer default 0,";
        sql += "update_datetime text not null,";
        sql += "delete_datetime text,";
        sql += "delete_flg boolean not null default 0);";
        db.execSQL(sql);

        // テーブル作成:Beacon紐づき店舗情報マスタ
        sql = String.format("create table %s (", TABLE_NAME_BEACON_SHOP);
        sql += "beacon_shop_id integer unique not null,";
        sql += "beacon_id integer not null,";
        sql += "shop_id integer not null,";
        sql += "update_datetime text not null,";
        sql += "delete_datetime text,";
        sql += "delete_flg boolean not null default 0);";
        db.execSQL(sql);

        // テーブル作成:Beaconプッシュ通知履歴
        sql = String.format("create table %s (", TABLE_NAME_BEACON_NOTIFICATION_HIS);
        // Unlike the master tables, this id may be null and there is no update_datetime. member_id
        // and delete_flg are the only columns that refuse null.
        sql += "beacon_notification_id integer unique,";
        sql += "beacon_id integer,";
        sql += "shop_id integer,";
        sql += "member_id integer not null,";
        sql += "notification_datetime text,";
        sql += "delete_datetime text,";
        sql += "delete_flg boolean not null default 0);";
        db.execSQL(sql);

        // テーブル作成:BeaconプッシュID履歴
        sql = String.format("create table %s (", TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL);
        sql += "beacon_id integer,";
        sql += "shop_id integer,";
        sql += "member_id integer not null,";
        sql += "update_datetime text not null";
        sql += ");";
        db.execSQL(sql);
    }

    private void updateDbVersion2(SQLiteDatabase db)
    {
        String sql;

        // SQLite requires a non-null default when ADD COLUMN is declared NOT NULL. Existing rows
        // therefore receive control_id 1 and action_id 0.
        sql = String.format("alter table %s", TABLE_NAME_BEACON_NOTIFICATION_HIS);
        sql += " add control_id integer not null default 1";
        db.execSQL(sql);

        sql = String.format("alter table %s add action_id integer not null default 0", TABLE_NAME_BEACON_NOTIFICATION_HIS);
        db.execSQL(sql);

        sql = String.format("alter table %s add control_id integer not null default 1", TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL);
        db.execSQL(sql);

        sql = String.format("alter table %s add action_id integer not null default 0", TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL);
        db.execSQL(sql);
    }

    private void updateDbVersion3(SQLiteDatabase db)
    {
        String sql;

        // テーブル作成:イベントマスタ
        sql = String.format("create table %s (", TABLE_NAME_EVENT);
        // The event and news tables share one shape, a unique id plus a validity period stored as
        // text.
        sql += "event_id integer unique,";
        sql += "period_start text,";
        sql += "period_end text";
        sql += ");";
        db.execSQL(sql);

        // テーブル作成:Newsマスタ
        sql = String.format("create table %s (", TABLE_NAME_NEWS);
        sql += "news_id integer unique,";
        sql += "period_start text,";
        sql += "period_end text";
        sql += ");";
        db.execSQL(sql);
    }

    private void updateDbVersion4(SQLiteDatabase db)
    {
        String sql;

        // Existing event rows take the default of 0 for the new flag.
        sql = String.format("alter table %s add mypage_non_disp_flg integer not null default 0", TABLE_NAME_EVENT);
        db.execSQL(sql);
    }

    private void updateDbVersion5(SQLiteDatabase db)
    {
        String sql;

        // The column is nullable with no default, so shop rows that existed before this step hold
        // null.
        sql = String.format("alter table %s add brand_ids text", TABLE_NAME_SHOP);
        db.execSQL(sql);
    }

    /**
     * Adding a schema step means three coordinated changes: raise DB_VERSION, call the new method
     * at the end of onCreate, and add a matching oldVersion check in onUpgrade. Otherwise fresh
     * and upgraded databases diverge.
     */
    private void updateDbVersion6(SQLiteDatabase db)
    {
        String sql;

        // Existing beacon action rows get null for purchase_item_cd.
        sql = String.format("alter table %s add purchase_item_cd text", TABLE_NAME_BEACON_ACTION);
        db.execSQL(sql);
    }
}
