/*
 * Returns the primary external storage root as a path string.
 */
package com.galronor.tools;

import android.os.Environment;

/**
 * 存储相关的方法
 */
public class StorageUtils {

	/**
	 * 外部存储（SD卡）的根目录，不以“/”结尾
	 */
	public static String getSdCardPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}
}
