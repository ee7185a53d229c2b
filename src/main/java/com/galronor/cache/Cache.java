/*
 * Caches string key/value pairs in two layers: a static in-memory Bundle and the DBCache SQLite
 * table. putCache and findCache each do their work on a new thread while holding the lock on
 * mCacheBundle, so writes and lookups don't interleave. Single quotes are stored as SPECIAL_TEXT
 * in both layers and turned back into quotes before a result reaches the caller. A lookup checks
 * memory first, falls back to the database, and reports through the shared Handler to a
 * CacheListener.
 */
package com.galronor.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * 缓存类（暂时只支持字符串类型的数据的缓存）
 * 此缓存分两层，第一层为内存缓存、第二层为数据库缓存。
 * 此缓存框架使用简单的键值对保存数据。
 * 写入数据时调用putCache()方法即可
 * 查询数据的时候调用findCache()方法即可
 */
public class Cache {

	/**
	 * Memory layer holding escaped keys and values; every thread shares it, and code locks on it
	 * before reading or writing.
	 */
	public static Bundle mCacheBundle = new Bundle();// 用以存放缓存的信息

	/**
	 * Replaces each single quote in stored keys and values; findCache turns it back into a quote
	 * before reporting.
	 */
	private static String SPECIAL_TEXT = "[<《--》>]";// 用以特殊替换文字

	/**
	 * Built without a Looper argument, so results arrive on the thread that first loaded Cache,
	 * which must have a Looper.
	 */
	private static Handler handler = new Handler() {
		// 接收到消息后处理
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			// msg.obj carries the listener given to findCache, and the Bundle carries the
			// unescaped key and value.
			CacheListener cl = (CacheListener) msg.obj;
			cl.onResult(msg.getData().getString("key"), msg.getData().getString("value"));
		};
	};

	/**
	 * 向内存缓存Bundle对象中添加信息
	 * @param mContext
	 *            上下文对象
	 * @param key
	 *            键值
	 * @param value
	 *            值
	 */
	public static void putCache(final Context mContext, final String key, final String value) {
		new Thread() {
			@Override
			public void run() {
				// Writers and lookups share mCacheBundle and the table, so each holds its lock;
				// this also keeps two writes of one new key from both inserting a row.
				synchronized (mCacheBundle) {
					// 如果缓存数量超过50就清空
					if (mCacheBundle.size() >= 50) {
						// With 50 or more entries held, the next write empties the memory layer
						// and leaves only the new key; the database keeps every row.
						mCacheBundle.clear();
					}
					String key_ = key;
					String value_ = value;
					if (key_.contains("'")) {
						key_ = key_.replaceAll("'", SPECIAL_TEXT);
					}
					if (value_.contains("'")) {
						value_ = value_.replaceAll("'", SPECIAL_TEXT);
					}
					mCacheBundle.putString(key_, value_);
					// 向数据库缓存中写入数据
					putDBCache(mContext, key_, value_);
				}
				super.run();
			}
		}.start();
	}

	/**
	 * 从缓存中查询数据(首先从内存缓存中去查找，如果找不到在去数据库缓存中查找)
	 * @param mContext
	 *            上下文对象
	 * @param key
	 *            键值
	 * @param cl
	 *            缓存监听器，java中事件监听机制
	 */
	public static void findCache(final Context mContext, final String key, final CacheListener cl) {
		new Thread() {
			@Override
			public void run() {
				// Lookups that share one listener run one at a time, so their results are queued
				// in the order they took this lock.
				synchronized (cl) {
					String key_ = key;
					if (key.contains("'")) {
						key_ = key.replace("'", SPECIAL_TEXT);
					}
					String value;
					synchronized (mCacheBundle) {
						value = mCacheBundle.getString(key_);
						if (value == null) {
							// A null from the database is stored as well, but getString still
							// returns null, so the next lookup of that key queries the database
							// again.
							value = getDBCache(mContext, key_);
							mCacheBundle.putString(key_, value);
						}
					}
					if (key_.contains(SPECIAL_TEXT)) {
						key_ = key_.replace(SPECIAL_TEXT, "'");
					}
					if (value != null && value.contains(SPECIAL_TEXT)) {
						value = value.replace(SPECIAL_TEXT, "'");
					}
					Bundle data = new Bundle();
					data.putString("key", key_);
					data.putString("value", value);
					Message msg = new Message();
					msg.setData(data);
					msg.obj = cl;
					handler.sendMessage(msg);
				}
				super.run();
			};
		}.start();
	}

	/**
	 * 在数据库中查询信息
	 * @param context
	 * @param key
	 * @return
	 */
	private static String getDBCache(Context context, String key) {
		DataBaseOpenHelper dbHelper = new DataBaseOpenHelper(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String table = "DBCache";
		Cursor cursor = db.rawQuery("select DataValue from " + table + " where DataKey = ?", new String[] { key });
		// When no row matches, moveToFirst fails and getString throws; the empty catch leaves data
		// null.
		cursor.moveToFirst();
		String data = null;
		try {
			data = cursor.getString(cursor.getColumnIndex("DataValue"));
		} catch (Exception e) {
		}
		cursor.close();
		dbHelper.close();
		return data;
	}

	/**
	 * 向数据库中写数据
	 * @param context
	 * @param key
	 * @param value
	 * @return
	 */
	private static boolean putDBCache(Context context, String key, String value) {
		// 首先从数据库中查询这条数据存不存在，如果存在就更新，不存在就插入
		DataBaseOpenHelper dbHelper = new DataBaseOpenHelper(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select * from DBCache where DataKey = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { key });
		// Counts existing rows through a read connection, then reopens the database writable to
		// update every matching row or insert one new row.
		int cNum = cursor.getCount();
		cursor.close();
		db.close();
		db = dbHelper.getWritableDatabase();
		if (cNum > 0) {
			sql = "update DBCache set DataValue = ? where DataKey = ?";
			db.execSQL(sql, new Object[] { value, key });
		} else {
			sql = "insert into DBCache (DataKey,DataValue) values (?,?)";
			db.execSQL(sql, new Object[] { key, value });
		}
		db.close();
		return true;
	}
}
