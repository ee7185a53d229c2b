/*
 * Supplies a stable identifier string for this device.
 */
package com.galronor.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * 设备相关的方法
 */
public class DeviceUtils {

	/**
	 * 设备标识：系统的ANDROID_ID；系统没有时用首次调用生成并保存的UUID
	 */
	public static String getImei(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id != null) {
			return id;
		}
		// Stored under deviceId so later calls return the same UUID; commit writes before
		// returning.
		SharedPreferences sp = context.getSharedPreferences("DeviceUtils", Context.MODE_PRIVATE);
		id = sp.getString("deviceId", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			sp.edit().putString("deviceId", id).commit();
		}
		return id;
	}
}
