/*
 * Opens the SQLite file CacheFarmer.db at schema version 2. On first creation it makes the DBCache
 * key/value table that Cache reads and writes. Upgrades change nothing.
 */
package com.galronor.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 默认作磁盘缓存使用
 */
public class DataBaseOpenHelper extends SQLiteOpenHelper{
	public DataBaseOpenHelper(Context context){
		super(context, "CacheFarmer.db", null, 2);
	}
	@Override
	public void onCreate(SQLiteDatabase db){
		// SQLite does not enforce the varchar(5) length, so longer keys and values are stored
		// whole.
		String sql = "CREATE TABLE DBCache(Id integer primary key autoincrement,DataKey varchar(5),DataValue varchar(5))";
		db.execSQL(sql);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion){}
}
