package com.valrevex.members.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valrevex.members.db.entity.BaseEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * データアクセス用のBaseクラス
 */
public abstract class BaseDao<T extends BaseEntity> {

    /**
     * Daoの中で参照するためのSQLiteDatabase<br>
     * サブクラス内で、getDbメソッドをOverrideすること。
     *
     * @return
     */
    abstract SQLiteDatabase getDb();

    /**
     * テーブル名を返す
     *
     * @return the name of table
     */
    abstract String getTableName();

    /**
     * エンティティのキーとなるカラム名を返す
     *
     * @return key column name
     */
    abstract String getPrimaryKey();

    /**
     * テーブルのカラム名配列を返す
     *
     * @return string array of column name
     */
    abstract String[] getColumns();

    /**
     * where句（DeleteFlag=false）を返す
     *
     * @return where without delete flag condition
     */
    abstract String getWhereDeleteFlag();

    /**
     * T型のエンティティをContentValuesへ詰め替え
     *
     * @param objEntity T extends BaseEntity
     * @return ContentValues
     */
    abstract ContentValues entityToContentValues(T objEntity);

    /**
     * カーソルのレコードの内容を、T型(BaseEntity)のエンティティに設定して返す
     *
     * @param cursor 現在カーソルが合っている行を使用します
     */
    abstract T cursorToEntity(Cursor cursor);

    /**
     * すべてのレコードを取得する
     * deleteフラグの条件に従います。
     *
     * @return an ArrayList with the results
     */
    public List<T> findAll() {
        // delete flg where
        String whereDeleteFlg = getWhereDeleteFlag();
        // new ArrayList
        List<T> list = new ArrayList<T>();
        // create cursor
        Cursor cursor = getDb().query(getTableName(), // table name
                getColumns(), // columns collection
                whereDeleteFlg, // where
                null, // selection args
                null, // group by
                null, // having
                getPrimaryKey() // order by
        );
        // The cursor is closed in finally so an exception from cursorToEntity does not leak it;
        // rows arrive in primary key order.
        try {
            // set reslt to list
            while (cursor.moveToNext()) {
                // Each row is mapped while the cursor sits on it; the subclass must read only the
                // current row and not move the cursor.
                list.add(cursorToEntity(cursor));
            }
        } finally {
            cursor.close();
        }
        // return
        return list;
    }

    /**
     * Datastoreを基にEntiryを新規作成する
     *
     * @param objEntity Bean with informations to be stored
     * @return rowid or -1 if failed
     */
    public long insert(T objEntity) {
        // entity -> content values
        ContentValues values = entityToContentValues(objEntity);
        // insert to db
        return getDb().insert(getTableName(), null, values);
    }

    /**
     * 指定されたBeanで、Datastoreに登録されている情報を更新する
     *
     * @param objEntity Bean with informations to be stored
     * @return number of rows affected
     */
    public int update(T objEntity) {
        // entity -> content values
        ContentValues values = entityToContentValues(objEntity);
        // update condition
        String where = getPrimaryKey() + " = " + objEntity.getRowId();
        // update db
        return getDb().update(getTableName(), values, where, null);
    }

    /**
     * <p>
     * 指定されたBeanが、新規作成したか既存情報の更新かを判断し<br>
     * {@link #insert} or {@link #update} を実行する<br>
     * 処理の判断はエンティティの isNewRecord() の値から判断する
     * </p>
     *
     * @param objEntity Bean with informations to be stored
     * @return rowid or -1 if failed
     */
    public long save(T objEntity) {
        // The return is either a rowid from insert or an affected row count from update, so
        // callers cannot tell the two apart by value alone.
        return objEntity.isNewRecord() ? this.insert(objEntity) : this.update(objEntity);
    }

    /**
     * リストで渡されたエンティティすべてを保存する
     *
     * @param listEntity
     */
    public void saveAll(List<T> listEntity) {
        // Entities are saved one by one with no transaction, so a failure part way leaves earlier
        // rows written.
        for (T entity : listEntity) {
            save(entity);
        }
    }

    /**
     * 指定されたidからEntityを取得する
     *
     * @param lngId 取得するId
     * @return 取得データがない場合はnull、ある場合はテーブルデータを設定したものを返す
     */
    public T findById(int lngId) {
        // 該当データを返す
        T entity = null;
        // query
        String where = getPrimaryKey() + " = " + lngId;
        // delete flg where
        where += " AND " + getWhereDeleteFlag();
        // Only rows that pass the delete flag condition are found, so a soft-deleted id yields
        // null even though the row exists.
        Cursor cursor = getDb().query(getTableName(), // table name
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
                // Only the first matching row is used; with a rowid key at most one can match.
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
     * Delete the item having the IDrowid.
     * Forces Deletion even when soft delete flag is available.
     *
     * @param lngId the key of the element to remove
     * @return deleted count
     */
    public int delete(int lngId) {
        // delete query where condition
        String where = getPrimaryKey() + " = " + lngId;
        // delete and return
        return getDb().delete(getTableName(), where, null);
    }

    /**
     * すべてのデータを削除する<br>
     * soft delete 機能は利用しない。
     *
     * @return deleted count
     */
    public int deleteAll() {
        // A null where clause removes every row, ignoring the soft delete setting.
        return getDb().delete(getTableName(), null, null);
    }

}
