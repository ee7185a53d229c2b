/*
 * Sends SQL statements, together with the connection fields given to the constructor, as form
 * parameters in an HTTP POST to a remote helper endpoint instead of opening a database connection
 * itself. execteQuery asks for action "query" and turns the JSON reply into one Bundle per row.
 * The execte overloads pack one or more statements into a JSON array under action "execute" and
 * pass the raw reply through. Every result arrives later through the listener given to the call.
 */
package com.galronor.jdbc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.galronor.request.HTTPRequest;
import com.galronor.request.onRequestOverListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MySQL类：
 *   使用方式：
 *   mysql = new MySQL(...);
 *   mysql.execte(..., new MySQLExceteListener(){
 *      @Override
 *      	public void onExceteOver(String result) {
 *       		// ...
 *      	}
 *   });
 * 
 */
public class MySQL {
	private String host = null;
	private String username = null;
	private String password = null;
	private String database = null;
	/**
	 * Read once per instance from a system property; when the property is unset the built-in
	 * default endpoint is used.
	 */
	private final String phpHelperUrl = System.getProperty("galronor.mysql.helper.url", "http://192.168.1.174:8020/farmer/mysql.php");
	private final String TAG = "MySQL";

	public MySQL(String host, String database, String username, String password) {
		this.host = host;
		this.username = username;
		this.password = password;
		this.database = database;
	}

	/**
	 * 执行查询操作
	 * 
	 * @param context
	 * @param sql
	 * @param listener
	 */
	public void execteQuery(Context context, String sql,
			final MySQLExceteQueryListener listener) {
		// Every request carries the credentials, so the helper needs no state between calls.
		Bundle params = new Bundle();
		params.putString("host", host);
		params.putString("username", username);
		params.putString("password", password);
		params.putString("database", database);
		params.putString("sql", sql);
		params.putString("action", "query");
		HTTPRequest.POST(context, phpHelperUrl, params,
				new onRequestOverListener() {

					@Override
					public void onRequestOver(String result) {
						try {
							// The expected reply is an object with boolean "status"; "message"
							// holds an array of row objects on success and an error string on
							// failure.
							JSONObject jo = new JSONObject(result);
							boolean status = jo.getBoolean("status");
							if (status) {
								JSONArray ja = jo.getJSONArray("message");
								List<Bundle> listBundle = new ArrayList<Bundle>();
								for (int i = 0; i < ja.length(); i++) {
									// jo is reused for the current row; the outer reply is not
									// read again once ja is taken.
									jo = ja.getJSONObject(i);
									Bundle bundle = new Bundle();
									// Each column is read with getString, so all values become
									// strings, e.g. row {"id":3,"name":"a"} gives a Bundle with
									// id="3" and name="a".
									Iterator<?> keys = jo.keys();
									while (keys.hasNext()) {
										String key = (String) keys.next();
										bundle.putString(key,
												jo.getString(key));
									}
									listBundle.add(bundle);
								}
								listener.onExceteOver(listBundle);
							} else {
								String message = jo.getString("message");
								Log.e(TAG, message);
								// Both a failed status and unparsable JSON give null, so the
								// listener must check for it; an empty result set gives an empty
								// list instead.
								listener.onExceteOver(null);
							}
						} catch (JSONException e) {
							Log.e("result", result);
							Log.e(TAG, e.toString());
							listener.onExceteOver(null);
						}
					}
				});
	}

	/**
	 * 执行一条sql语句，无返回结果
	 * 
	 * @param context
	 * @param sql
	 * @param listener
	 */
	public void execte(Context context, String sql,
			final MySQLExceteListener listener) {
		// A single statement goes through the list overload as a one-element list.
		List<String> list = new ArrayList<String>();
		list.add(sql);
		execte(context, list, listener);
	}

	/**
	 * 执行多条sql语句，无返回结果
	 * @param context
	 * @param sqlList
	 * @param listener
	 */
	public void execte(Context context, List<String> sqlList,
			final MySQLExceteListener listener) {
		JSONArray ja = new JSONArray();
		for (String sql : sqlList) {
			ja.put(sql);
		}
		// An empty list only logs and returns, so the listener is never called.
		if(ja.length() == 0){
			Log.e(TAG, "没有sql语句");
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("host", host);
		bundle.putString("username", username);
		bundle.putString("password", password);
		bundle.putString("database", database);
		// All statements travel in one parameter as a JSON array string, e.g. ["a","b"].
		bundle.putString("sql", ja.toString());
		bundle.putString("action", "execute");
		HTTPRequest.POST(context, phpHelperUrl, bundle,
				new onRequestOverListener() {

					@Override
					public void onRequestOver(String result) {
						// The reply text is handed over unparsed; the caller interprets it.
						listener.onExceteOver(result);
					}
				});
	}

}
