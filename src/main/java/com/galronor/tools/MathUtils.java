/*
 * Formats timestamps in the device's default time zone and rounds doubles to int.
 */
package com.galronor.tools;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间格式化、四舍五入的方法
 */
public class MathUtils {

	/**
	 * 毫秒时间戳转为 yyyy-MM-dd HH:mm:ss
	 */
	public static String timeFormat(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	/**
	 * 毫秒时间戳转为 yyyy-MM-dd HH:mm
	 */
	public static String timeFormatToMinute(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
	}

	/**
	 * 四舍五入到整数，如 25.5 得 26
	 */
	public static int halfUp(double value) {
		// Math.round adds 0.5 and floors, so -25.5 gives -25, not -26.
		return (int) Math.round(value);
	}
}
