package com.valrevex.members.db.entity;

/**
 * 各エンティティの親クラス
 */
public abstract class BaseEntity {

	/**
	 * 行ID取得
	 * @return 行ID
	 */
	public abstract int getRowId();

	/**
	 * 新規レコード判定
	 * @return 新規レコードの場合はtrue、それ以外はfalse
	 */
	public boolean isNewRecord() {
		// A rowId of zero, the default for an int field, or a negative value marks an entity that
		// has not yet been saved.
		return getRowId() <= 0;
	}

}
