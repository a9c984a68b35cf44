/*
 * Copies a JSON payload of master data into the local SQLite database, one table at a time. save
 * walks the table names in a fixed order and uses the inner iterator to split each named JSON
 * array into chunks of at most 1000 objects. It hands each chunk to the matching per-table method.
 * Each of those methods opens a writable database and fills an entity for every JSON object,
 * reusing the stored row with the same id when one exists. It writes the chunk in one transaction
 * and then closes the database. Missing required keys and unparseable dates surface as
 * IllegalStateException, and an optional listener is notified after each table completes.
 */
package com.valrevex.members.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.valrevex.members.CommonUtilities;
import com.valrevex.members.db.dao.BeaconActionDao;
import com.valrevex.members.db.dao.BeaconDao;
import com.valrevex.members.db.dao.BeaconNotificationHisDao;
import com.valrevex.members.db.dao.BeaconShopDao;
import com.valrevex.members.db.dao.EventDao;
import com.valrevex.members.db.dao.NewsDao;
import com.valrevex.members.db.dao.ShopActionDao;
import com.valrevex.members.db.dao.ShopDao;
import com.valrevex.members.db.entity.BeaconActionEntity;
import com.valrevex.members.db.entity.BeaconEntity;
import com.valrevex.members.db.entity.BeaconNotificationHisEntity;
import com.valrevex.members.db.entity.BeaconShopEntity;
import com.valrevex.members.db.entity.EventEntity;
import com.valrevex.members.db.entity.NewsEntity;
import com.valrevex.members.db.entity.ShopActionEntity;
import com.valrevex.members.db.entity.ShopEntity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MasterAdapter {

    /**
     * The text of DISABLE_FLG that marks a row for deletion in validRecord. The comparison is on
     * the string form, so both the integer 1 and the string "1" match.
     */
    private static final String DISABLE_FLG_ON = "1";
    /**
     * Format for UPDATE_DATETIME, DELETE_DATETIME and NOTIFICATION_DATETIME. parse uses the
     * device's default time zone and reads from the start of the text, ignoring anything after the
     * seconds.
     */
    private static final SimpleDateFormat DB_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Date-only format for PERIOD_START and PERIOD_END of news and events. The parsed value is
     * midnight in the default time zone.
     */
    private static final SimpleDateFormat DB_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Each chunk of this many rows gets its own database open, transaction and close. For example,
     * 2500 rows become chunks of 1000, 1000 and 500.
     */
    private static final int COMMIT_ROW_SIZE = 1000;

    /**
     * Used only to reach DatabaseOpenHelper inside each save method.
     */
    private Context context;
    /**
     * Must hold one array under every name in TABLE_NAMES, because getJSONArray throws when a key
     * is missing.
     */
    private JSONObject json;
    /**
     * Null until setOnSavedListener is called; save checks it before each notification.
     */
    private OnSaved listener;

    /**
     * Each of these strings serves both as the JSON key that is read and as the identity compared
     * in save's dispatch.
     */
    private String T_TD_SHP_SHOP = "T_TD_SHP_SHOP";
    private String T_TD_SHP_SHOP_ACTION = "T_TD_SHP_SHOP_ACTION";
    private String T_TD_BCN_BEACON = "T_TD_BCN_BEACON";
    private String T_TD_BCN_BEACON_ACTION = "T_TD_BCN_BEACON_ACTION";
    private String T_TD_BCN_BEACON_SHOP = "T_TD_BCN_BEACON_SHOP";
    private String T_TT_BCN_BEACON_NOTIFICATION_HIS = "T_TT_BCN_BEACON_NOTIFICATION_HIS";
    private String T_TD_NWS_NEWS = "T_TD_NWS_NEWS";
    private String T_TD_EVT_EVENT = "T_TD_EVT_EVENT";
    /**
     * This order drives save, so it fixes which tables reach the database first.
     */
    private String[] TABLE_NAMES = {T_TD_SHP_SHOP, T_TD_SHP_SHOP_ACTION, T_TD_BCN_BEACON, T_TD_BCN_BEACON_ACTION,
            T_TD_BCN_BEACON_SHOP, T_TT_BCN_BEACON_NOTIFICATION_HIS, T_TD_NWS_NEWS, T_TD_EVT_EVENT};

    /**
     * Only stores the references; nothing is read or written until save.
     */
    public MasterAdapter(Context context, JSONObject json) {
        this.context = context;
        this.json = json;
    }

    public void save() {
        // Tables are processed in the fixed TABLE_NAMES order, so shops are written before shop
        // actions and beacons before beacon actions and beacon-shop links.
        for (String tableName : this.TABLE_NAMES) {
            try {
                // A missing key or a non-array value throws here. It is rethrown at 94, which
                // stops all remaining tables, while chunks already committed stay in the database.
                JSONArray arr = json.getJSONArray(tableName);
                // A fresh iterator per table, so chunking restarts at index 0 for each array.
                JSONArrayListIterator i = new JSONArrayListIterator(arr, COMMIT_ROW_SIZE);
                while (i.hasNext()) {
                    // tableName always comes from TABLE_NAMES, which holds these same field
                    // references, so == matches by identity; a table name built elsewhere with
                    // equal text would match none of the branches and its chunks would be consumed
                    // without being saved.
                    if (tableName == this.T_TD_SHP_SHOP) {
                        this.saveShop(i.next());
                    } else if (tableName == this.T_TD_SHP_SHOP_ACTION) {
                        this.saveShopAction(i.next());
                    } else if (tableName == this.T_TD_BCN_BEACON) {
                        this.saveBeacon(i.next());
                    } else if (tableName == this.T_TD_BCN_BEACON_ACTION) {
                        this.saveBeaconAction(i.next());
                    } else if (tableName == this.T_TD_BCN_BEACON_SHOP) {
                        this.saveBeaconShop(i.next());
                    } else if (tableName == this.T_TT_BCN_BEACON_NOTIFICATION_HIS) {
                        this.saveBeaconNotificationHis(i.next());
                    } else if (tableName == this.T_TD_NWS_NEWS) {
                        this.saveNews(i.next());
                    } else if (tableName == this.T_TD_EVT_EVENT) {
                        this.saveEvent(i.next());
                    }
                }
            } catch (JSONException e) {
                // Because this exits the loop, the listener is not called for the failing table or
                // any table after it.
                throw new IllegalStateException(e);
            }

            // Fires once per table after all its chunks are saved, including a table whose array
            // is empty, so a listener sees exactly one call per TABLE_NAMES entry when no
            // exception is thrown.
            if (listener != null) {
                listener.onSavedOnce();
            }
        }
    }



    /**
     * Upserts shops by SHOP_ID. DISABLE_FLG is not consulted here, so every row is written and a
     * deleted shop is kept with its delete flag set.
     */
    private void saveShop(List<JSONObject> objList) {
        // Opened per chunk and closed in the finally at 148, so each call works with its own
        // handle from the helper.
        SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();
        try {
            ShopDao dao = new ShopDao(db);
            List<ShopEntity> entities = new ArrayList<>();
            for (JSONObject obj : objList) {
                // Starting from the stored entity means an optional column absent from the JSON
                // keeps its stored value instead of being cleared.
                ShopEntity entity = dao.findByShopId(obj.getInt("SHOP_ID"));
                if (entity == null) {
                    entity = new ShopEntity();
                }
                entity.setShopId(obj.getInt("SHOP_ID"));
                if (this.hasCol(obj, "BRAND_IDS")) {
                    entity.setBrandIds(obj.getString("BRAND_IDS"));
                }
                if (this.hasCol(obj,"LATITUDE")) {
                    // The value is read as a string and then converted. Numeric or quoted JSON
                    // both work, but non-numeric text throws NumberFormatException, which is not
                    // caught here.
                    entity.setLatitude(Double.valueOf(obj.getString("LATITUDE")));
                }
                if (this.hasCol(obj,"LONGITUDE")) {
                    entity.setLongitude(Double.valueOf(obj.getString("LONGITUDE")));
                }
                // Required. A missing key or a malformed value throws before the transaction
                // starts, so none of this chunk is written.
                entity.setUpdateDatetime(DB_DATETIME_FORMAT.parse(obj.getString("UPDATE_DATETIME")));
                if (this.hasCol(obj, "DELETE_DATETIME")) {
                    entity.setDeleteDatetime(DB_DATETIME_FORMAT.parse(obj.getString("DELETE_DATETIME")));
                }
                // Only 1 gives true; 0 or any other number gives false. getInt also accepts a
                // numeric string such as "1".
                entity.setDeleteFlg(obj.getInt("DELETE_FLG") == 1);
                entities.add(entity);
            }

            // The transaction covers only the writes, since all lookups and parsing happen above.
            // If saveAll throws, endTransaction runs without the success mark and the chunk is
            // rolled back.
            db.beginTransaction();
            try {
                dao.saveAll(entities);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        } finally {
            // Runs after success and after every exception, so no chunk leaves its handle open.
            db.close();
        }
    }

    /**
     * Rows flagged by DISABLE_FLG are deleted by SHOP_ACTION_ID, and all other rows are upserted
     * as a batch.
     */
    private void saveShopAction(List<JSONObject> objList) {
        SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();
        try {
            ShopActionDao dao = new ShopActionDao(db);
            List<ShopActionEntity> entities = new ArrayList<>();
            for (JSONObject obj : objList) {
                if (!this.validRecord(obj)) {
                    // This delete runs immediately, outside the transaction at 179. If a later row
                    // in the chunk fails to parse, deletions already made stay in place while the
                    // batch is not written.
                    dao.deleteByShopActionId(obj.getInt("SHOP_ACTION_ID"));
                } else {
                    ShopActionEntity entity = dao.findByShopActionId(obj.getInt("SHOP_ACTION_ID"));
                    if (entity == null) {
                        entity = new ShopActionEntity();
                    }
                    entity.setShopActionId(obj.getInt("SHOP_ACTION_ID"));
                    entity.setShopId(obj.getInt("SHOP_ID"));
                    // CONTROL_ID, ACTION_ID and CONTROL_VAL are all required here; a missing one
                    // aborts the whole chunk.
                    entity.setControlId(obj.getInt("CONTROL_ID"));
                    entity.setActionId(obj.getInt("ACTION_ID"));
                    entity.setControlVal(obj.getInt("CONTROL_VAL"));
                    entity.setUpdateDatetime(DB_DATETIME_FORMAT.parse(obj.getString("UPDATE_DATETIME")));
                    if (this.hasCol(obj, "DELETE_DATETIME")) {
                        entity.setDeleteDatetime(DB_DATETIME_FORMAT.parse(obj.getString("DELETE_DATETIME")));
                    }
                    entity.setDeleteFlg(obj.getInt("DELETE_FLG") == 1);
                    entities.add(entity);
                }
            }

            db.beginTransaction();
            try {
                dao.saveAll(entities);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        } finally {
            db.close();
        }
    }

    /**
     * Upserts beacons by BEACON_ID. Every column except DELETE_DATETIME is required.
     */
    private void saveBeacon(List<JSONObject> objList) {
        SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();
        try {
            BeaconDao dao = new BeaconDao(db);
            List<BeaconEntity> entities = new ArrayList<>();
            for (JSONObject obj : objList) {
                BeaconEntity entity = dao.findByBeaconId(obj.getInt("BEACON_ID"));
                if (entity == null) {
                    entity = new BeaconEntity();
                }
                entity.setBeaconId(obj.getInt("BEACON_ID"));
                // Stored as the given text, with no format check on the UUID.
                entity.setProximityUUID(obj.getString("PROXIMITY_UUID"));
                entity.setMajorVal(obj.getInt("MAJOR_VAL"));
                entity.setMinorVal(obj.getInt("MINOR_VAL"));
                entity.setUpdateDatetime(DB_DATETIME_FORMAT.parse(obj.getString("UPDATE_DATETIME")));
                if (this.hasCol(obj, "DELETE_DATETIME")) {
                    entity.setDeleteDatetime(DB_DATETIME_FORMAT.parse(obj.getString("DELETE_DATETIME")));
                }
                entity.setDeleteFlg(obj.getInt("DELETE_FLG") == 1);
                entities.add(entity);
            }

            db.beginTransaction();
            try {
                dao.saveAll(entities);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        } finally {
            db.close();
        }
    }

    /**
     * Same delete-or-upsert pattern as saveShopAction, keyed by BEACON_ACTION_ID.
     */
    private void saveBeaconAction(List<JSONObject> objList) {
        SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();
        try {
            BeaconActionDao dao = new BeaconActionDao(db);
            List<BeaconActionEntity> entities = new ArrayList<>();
            for (JSONObject obj : objList) {
                if (!this.validRecord(obj)) {
                    // Like the shop-action delete, this runs outside the chunk's transaction and
                    // is not undone if a later row fails.
                    dao.deleteByBeaconActionId(obj.getInt("BEACON_ACTION_ID"));
                } else {
                    BeaconActionEntity entity = dao.findByBeaconActionId(obj.getInt("BEACON_ACTION_ID"));

                    if (entity == null) {
                        entity = new BeaconActionEntity();
                    }

                    entity.setBeaconActionId(obj.getInt("BEACON_ACTION_ID"));
                    entity.setBeaconId(obj.getInt("BEACON_ID"));
                    entity.setControlId(obj.getInt("CONTROL_ID"));
                    entity.setActionId(obj.getInt("ACTION_ID"));
                    entity.setControlVal(obj.getInt("CONTROL_VAL"));
                    // Optional. When it is absent, a reused entity keeps its stored purchase item
                    // code.
                    if (this.hasCol(obj, "PURCHASE_ITEM_CD")) {
                        entity.setPurchaseItemCd(obj.getInt("PURCHASE_ITEM_CD"));
                    }
                    entity.setUpdateDatetime(DB_DATETIME_FORMAT.parse(obj.getString("UPDATE_DATETIME")));
                    if (this.hasCol(obj, "DELETE_DATETIME")) {
                        entity.setDeleteDatetime(DB_DATETIME_FORMAT.parse(obj.getString("DELETE_DATETIME")));
                    }
                    entity.setDeleteFlg(obj.getInt("DELETE_FLG") == 1);
                    entities.add(entity);
                }
            }

            db.beginTransaction();
            try {
                dao.saveAll(entities);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        } finally {
            db.close();
        }
    }

    /**
     * Upserts beacon-to-shop links by BEACON_SHOP_ID. The beacon and shop ids are stored as given,
     * without checking that those rows exist.
     */
    private void saveBeaconShop(List<JSONObject> objList) {
        SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();
        try {
            BeaconShopDao dao = new BeaconShopDao(db);
            List<BeaconShopEntity> entities = new ArrayList<>();
            for (JSONObject obj : objList) {
                BeaconShopEntity entity = dao.findByBeaconShopId(obj.getInt("BEACON_SHOP_ID"));
                if (entity == null) {
                    entity = new BeaconShopEntity();
                }
                entity.setBeaconShopId(obj.getInt("BEACON_SHOP_ID"));
                entity.setBeaconId(obj.getInt("BEACON_ID"));
                entity.setShopId(obj.getInt("SHOP_ID"));
                entity.setUpdateDatetime(DB_DATETIME_FORMAT.parse(obj.getString("UPDATE_DATETIME")));
                if (this.hasCol(obj, "DELETE_DATETIME")) {
                    entity.setDeleteDatetime(DB_DATETIME_FORMAT.parse(obj.getString("DELETE_DATETIME")));
                }
                entity.setDeleteFlg(obj.getInt("DELETE_FLG") == 1);
                entities.add(entity);
            }

            db.beginTransaction();
            try {
                dao.saveAll(entities);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        } finally {
            db.close();
        }
    }

    /**
     * Upserts notification history by BEACON_NOTIFICATION_ID. NOTIFICATION_DATETIME takes the
     * place of UPDATE_DATETIME, and MEMBER_ID is required while the beacon, shop, control and
     * action ids are optional.
     */
    private void saveBeaconNotificationHis(List<JSONObject> objList) {
        SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();
        try {
            BeaconNotificationHisDao dao = new BeaconNotificationHisDao(db);
            List<BeaconNotificationHisEntity> entities = new ArrayList<>();
            for (JSONObject obj : objList) {
                BeaconNotificationHisEntity entity = dao.findByBeaconNotificationId(obj.getInt("BEACON_NOTIFICATION_ID"));
                if (entity == null) {
                    entity = new BeaconNotificationHisEntity();
                }
                entity.setBeaconNotificationId(obj.getInt("BEACON_NOTIFICATION_ID"));
                if (this.hasCol(obj, "BEACON_ID")) {
                    entity.setBeaconId(obj.getInt("BEACON_ID"));
                }
                if (this.hasCol(obj, "SHOP_ID")) {
                    entity.setShopId(obj.getInt("SHOP_ID"));
                }
                if (this.hasCol(obj, "CONTROL_ID")) {
                    entity.setControlId(obj.getInt("CONTROL_ID"));
                }
                if (this.hasCol(obj, "ACTION_ID")) {
                    entity.setActionId(obj.getInt("ACTION_ID"));
                }
                entity.setMemberId(obj.getInt("MEMBER_ID"));
                // A parse failure here aborts the whole chunk, just as UPDATE_DATETIME does in the
                // other tables.
                entity.setNotificationDatetime(DB_DATETIME_FORMAT.parse(obj.getString("NOTIFICATION_DATETIME")));
                if (this.hasCol(obj, "DELETE_DATETIME")) {
                    entity.setDeleteDatetime(DB_DATETIME_FORMAT.parse(obj.getString("DELETE_DATETIME")));
                }
                entity.setDeleteFlg(obj.getInt("DELETE_FLG") == 1);
                entities.add(entity);
            }

            db.beginTransaction();
            try {
                dao.saveAll(entities);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        } finally {
            db.close();
        }
    }

    /**
     * Upserts news. The id is taken from ACTION_ID, and rows are deduplicated within the chunk
     * before saving.
     */
    private void saveNews(List<JSONObject> objList) {
        SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();
        try {
            NewsDao dao = new NewsDao(db);
            List<NewsEntity> entities = new ArrayList<>();
            for (JSONObject obj : objList) {
                // The lookup sees only rows already stored, not entities built earlier in this
                // chunk. A repeated id therefore starts again from the stored row and does not
                // inherit optional values from the earlier duplicate.
                NewsEntity entity = dao.findByNewsId(obj.getInt("ACTION_ID"));
                if (entity == null) {
                    entity = new NewsEntity();
                }
                entity.setNewsId(obj.getInt("ACTION_ID"));
                if (this.hasCol(obj, "PERIOD_START")) {
                    entity.setPeriodStart(DB_DATE_FORMAT.parse(obj.getString("PERIOD_START")));
                }
                if (this.hasCol(obj, "PERIOD_END")) {
                    entity.setPeriodEnd(DB_DATE_FORMAT.parse(obj.getString("PERIOD_END")));
                }

                // a later row with the same id replaces the earlier one in this batch
                boolean isReplace = false;
                // A linear scan keeps entities in first-appearance order. For example, ids 5, 7, 5
                // give [second 5, 7]. The cost grows with the square of the chunk size, at most
                // 1000 by 1000 comparisons.
                for (int i = 0; i < entities.size(); i ++) {
                    if (entity.getNewsId() == entities.get(i).getNewsId()) {
                        entities.set(i, entity);
                        isReplace = true;
                        break;
                    }
                }
                if (!isReplace) {
                    entities.add(entity);
                }
            }

            db.beginTransaction();
            try {
                dao.saveAll(entities);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        } finally {
            db.close();
        }
    }

    /**
     * Upserts events by ACTION_ID, with the same in-chunk deduplication as saveNews.
     */
    private void saveEvent(List<JSONObject> objList) {
        SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();
        try {
            EventDao dao = new EventDao(db);
            List<EventEntity> entities = new ArrayList<>();
            for (JSONObject obj : objList) {
                // As in saveNews, an earlier duplicate from this same chunk is invisible to this
                // lookup.
                EventEntity entity = dao.findByEventId(obj.getInt("ACTION_ID"));
                if (entity == null) {
                    entity = new EventEntity();
                }
                entity.setEventId(obj.getInt("ACTION_ID"));

                if (this.hasCol(obj, "PERIOD_START"))
                    entity.setPeriodStart(DB_DATE_FORMAT.parse(obj.getString("PERIOD_START")));
                if (this.hasCol(obj, "PERIOD_END"))
                    entity.setPeriodEnd(DB_DATE_FORMAT.parse(obj.getString("PERIOD_END")));
                // Optional. Only 1 means the event is hidden; when the key is absent, a reused
                // entity keeps its stored flag.
                if (this.hasCol(obj, "MYPAGE_NON_DISP_FLG"))
                    entity.setMypageNonDispFlg(obj.getInt("MYPAGE_NON_DISP_FLG") == 1);

                // a later row with the same id replaces the earlier one in this batch
                boolean isReplace = false;
                // Deduplication makes saveAll receive at most one entity per event id from a
                // chunk; duplicates across chunks are found by the lookup at 420 instead.
                for (int i = 0; i < entities.size(); i ++) {
                    if (entity.getEventId() == entities.get(i).getEventId()) {
                        entities.set(i, entity);
                        isReplace = true;
                        break;
                    }
                }
                if (!isReplace) {
                    entities.add(entity);
                }
            }

            db.beginTransaction();
            try {
                dao.saveAll(entities);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        } finally {
            db.close();
        }
    }

    /**
     * optString returns an empty string for a missing key, so a row without DISABLE_FLG counts as
     * valid. Only text equal to "1" disables a row.
     */
    private boolean validRecord(JSONObject obj) {
        return !DISABLE_FLG_ON.equals(obj.optString("DISABLE_FLG"));
    }

    /**
     * True only when the key exists with a non-null value whose string form is non-empty, so optional
     * columns sent as empty strings or JSON null leave the entity's existing value unchanged.
     */
    private boolean hasCol(JSONObject json, String col) {
        try {
            return json.has(col) && !json.isNull(col) && !CommonUtilities.isEmpty(json.getString(col));
        } catch (JSONException e) {
            // Reached only if getString fails after has and isNull have passed. It uses a
            // different exception type than the save methods do.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Replaces any earlier listener, and passing null stops notifications. It must be set before
     * save to receive calls for that run.
     */
    public void setOnSavedListener(OnSaved listener) {
        this.listener = listener;
    }

    /** Walks a JSONArray in chunks of at most {@code size} objects. */
    public class JSONArrayListIterator implements Iterator<List<JSONObject>> {

        /**
         * Read by index on each call; the iterator holds no copy of the array.
         */
        private final JSONArray list;
        private final int size;
        /**
         * Index of the first object of the next chunk. It may pass the array length after the last
         * chunk.
         */
        private int nextIndex;

        /**
         * size must be positive. With 0, nextIndex never advances, every chunk is empty and
         * hasNext stays true.
         */
        public JSONArrayListIterator(JSONArray list, int size) {
            this.list = list;
            this.size = size;
            nextIndex = 0;
        }

        @Override
        public boolean hasNext() {
            // An empty array returns false at once, so save calls no per-table method and the
            // database is not opened for that table.
            return nextIndex < list.length();
        }

        @Override
        public List<JSONObject> next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            } else {
                int start = nextIndex;
                // For length 2500 and size 1000, the third call covers 2000 to 2500. nextIndex
                // then becomes 3000, so hasNext is false.
                int end = Math.min(size + nextIndex, list.length());
                nextIndex += size;
                try {
                    List<JSONObject> ret = new ArrayList<>();
                    for (int i = start; i < end; i++) {
                        // An element that is not a JSON object throws here. It is rethrown as
                        // IllegalStateException, which stops save.
                        ret.add(list.getJSONObject(i));
                    }
                    return ret;
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        @Override
        public void remove() {
            // Chunks are read-only views over the JSON array, so removal is not offered.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * The callback save uses to report the end of each table.
     */
    public interface OnSaved {
        /**
         * Takes no arguments, so a listener can count calls to track progress but cannot tell
         * which table finished.
         */
        void onSavedOnce();
    }
}
