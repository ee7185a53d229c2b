/*
 * Asks the media scanner to index external storage or a single file, and computes image container
 * widths that are cached in static fields after the first call. Zero marks a width as not yet
 * computed, so each width is derived once per process from the first context passed and then
 * reused.
 */
package com.galronor.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.galronor.farmer.R;

public class ImageUtil {

	private static int DETAILS_IMAGE_CONTAINER_WIDTH;

	private static final String DOWNLOAD_IMAGE_EXTENSION = ".jpg";
	private static final String UPDATE_USERICON_EXTENSION = ".tmp";

	private static final int TIMELINE_IMAGE_MARGIN_SPACE = 22;
	private static int TIMELINE_MAX_IMAGE_CONTAINER_HEIGHT;
	private static int TIMELINE_LARGE_IMAGE_CONTAINER_WIDTH;
	private static int TIMELINE_IMAGE_DETAILS_MARGIN_SPACE = 0;

	public static final void allScanMedia(Context context) {
		// 4.4起 ACTION_MEDIA_MOUNTED 只有系统可发，改为请求扫描该目录
		context.sendBroadcast(new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Intent.ACTION_MEDIA_SCANNER_SCAN_FILE
				: Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
	}

	public static void fileScanMedia(Context context, String path) {
		Uri uri = Uri.parse("file://" + path);
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
	}

	/**
	 * 获取时间轴上大图的宽度
	 * <p>
	 * 获取时间轴上大图的宽度，
	 * 
	 * @param mContext
	 */
	public static int getTimeLineWidth(Context mContext) {
		if (TIMELINE_LARGE_IMAGE_CONTAINER_WIDTH == 0) {

			// For example, a 1080 px screen where dipToPx returns 66 for the 22 margin gives 1014.
			TIMELINE_LARGE_IMAGE_CONTAINER_WIDTH =
					DisplayUtils.getScreenWidth(mContext) - DisplayUtils.dipToPx(mContext, TIMELINE_IMAGE_MARGIN_SPACE);
		}
		return TIMELINE_LARGE_IMAGE_CONTAINER_WIDTH;
	}

	/**
	 * 获取详情页大图的宽度
	 * <p>
	 * 返回关于详情页面下显示图片的宽度
	 * 
	 * @param mContext
	 */
	public static int getDatailsImageWidth(Context mContext) {
		if (DETAILS_IMAGE_CONTAINER_WIDTH == 0) {
			if (TIMELINE_IMAGE_DETAILS_MARGIN_SPACE == 0) {
				// 做乘2运算用于获取两边的pading长度
				TIMELINE_IMAGE_DETAILS_MARGIN_SPACE =
						mContext.getResources().getDimensionPixelSize(R.dimen.details_image_pading) * 2;
			}
			// With 16 px padding on a 1080 px screen the margin is 32 and the cached width 1048.
			DETAILS_IMAGE_CONTAINER_WIDTH =
					DisplayUtils.getScreenWidth(mContext) - TIMELINE_IMAGE_DETAILS_MARGIN_SPACE;
		}
		return DETAILS_IMAGE_CONTAINER_WIDTH;
	}
}
