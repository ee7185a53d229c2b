/*
 * Reads the current display metrics and the platform status-bar dimension to convert units and
 * report sizes in pixels.
 */
package com.galronor.tools;

import android.content.Context;

/**
 * 屏幕尺寸、单位换算的方法
 */
public class DisplayUtils {

	public static int dipToPx(Context context, float dip) {
		// Adding 0.5 before the cast rounds to nearest, e.g. 3 dip at density 1.5 gives 4.5 + 0.5,
		// so 5.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * 状态栏高度（像素），取不到时为0
	 */
	public static int getStatusHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id == 0 ? 0 : context.getResources().getDimensionPixelSize(id);
	}
}
