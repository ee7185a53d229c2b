/*
 * Takes screenshots two ways: by drawing the activity's decor view into a screen-sized bitmap and
 * saving it through BitmapUtil, or by running screencap as root through CMD and reporting the
 * result to a listener.
 */
package com.galronor.tools;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import com.galronor.cmd.CMD;
import com.galronor.cmd.onCMDListener;

import java.io.File;

/**
 * 截图工具的方法
 * <p>
 * 屏幕截图工具类，自定义截屏
 * 
 */
public class ScreenShotUtils {

	public static boolean shot(Activity a, String fileName) {
		// 获取屏幕
		View dView = a.getWindow().getDecorView();
		// The bitmap uses the full screen size from DisplayUtils, not the decor view's measured
		// size.
		Bitmap bmp =
				Bitmap.createBitmap(DisplayUtils.getScreenWidth(a), DisplayUtils.getScreenHeight(a), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		dView.draw(canvas);
		if (bmp == null) {
			Log.e("shot", "bitmap is null");
			return false;
		} else {
			return BitmapUtil.saveBitmap(bmp, new File(fileName));
		}
	}

	/**
	 * 利用root命令进行屏幕截图
	 * 
	 * @param imagePath
	 * @param listener
	 */
	public static void shot(final String imagePath, final onScreenshotListener listener) {
		// 路径加单引号，防止被shell解释; screencap prints nothing on success, so the shell echoes the outcome
		String cmd = "screencap -p '" + String.valueOf(imagePath).replace("'", "'\\''") + "' && echo successful || echo failed";
		CMD.execRootCmd(cmd, new onCMDListener() {

			@Override
			public void onCMD(String msg) {
				Log.e("shot", msg);
				// Any output containing successful counts as success; the listener must be
				// non-null and receives the original path either way.
				if (msg.contains("successful")) {
					listener.onScreenshot(true, imagePath);
				} else {
					listener.onScreenshot(false, imagePath);
				}
			}
		});
	}
}
