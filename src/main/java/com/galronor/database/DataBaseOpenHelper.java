/*
 * Opens the SQLite file named by the static dbName at schema version 1, with empty onCreate and
 * onUpgrade, so tables exist only once callers create them per class; tabIsExist lets those
 * callers check first, and deleteDB removes the whole file.
 */
package com.galronor.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * DBFarmer使用的数据库，表由DBFarmer按类创建
 */
public class DataBaseOpenHelper extends SQLiteOpenHelper {
	/**
	 * 数据库文件名（或路径），由DBFarmer.setDBName设置
	 */
	public static String dbName = "DBFarmer.db";

	public DataBaseOpenHelper(Context context) {
		// dbName is read only here, so a new name applies only to helpers built after it is set.
		super(context, dbName, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * 表是否存在；用的是与getWritableDatabase相同的连接，不关闭它
	 */
	public boolean tabIsExist(String tableName) {
		Cursor cursor = getReadableDatabase().rawQuery(
				"select count(*) from sqlite_master where type = 'table' and name = ?",
				new String[]{tableName});
		boolean exist = cursor.moveToFirst() && cursor.getInt(0) > 0;
		cursor.close();
		return exist;
	}

	/**
	 * 删除整个数据库文件
	 */
	public void deleteDB(Context context) {
		context.deleteDatabase(getDatabaseName());
	}
}
