/*
 * Creates, at version 1, the SQLite database and the single table that hold the image cache
 * records, using the names defined in MaterialImageCacheRecord.
 */
package com.eldedor.android.mediation.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 图片缓存记录数据库
 */
public class MaterialImageCacheSQLiteHelper extends SQLiteOpenHelper{

	MaterialImageCacheSQLiteHelper(Context context) {
		super(context, MaterialImageCacheRecord.DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table has no key or unique constraint, so one row per URL relies on
		// MaterialImageCacheRecord.addRecord deleting before it inserts.
		String sql = "create table " + MaterialImageCacheRecord.TABLE_NAME + "(" + MaterialImageCacheRecord.IMAGE_URL + " TEXT," + MaterialImageCacheRecord.FILE_PATH + " TEXT," + MaterialImageCacheRecord.LAST_REFER_TIME + " INTEGER)";
		db.execSQL(sql);
	}

	/**
	 * With the version fixed at 1 this is never called; a schema change needs both a version bump
	 * and code here.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
