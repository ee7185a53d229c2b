/*
 * Writes bitmaps to files, choosing the format by extension, and derives smaller bitmaps: an
 * exact-size scale, a proportional thumbnail and a power-of-two sample size.
 */
package com.galronor.tools;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片保存、缩放、缩略图的方法
 */
public class BitmapUtil {

	/**
	 * 缩略图较长一边的像素数
	 */
	private static final int THUMBNAIL_SIZE = 100;

	public static boolean saveBitmap(Bitmap bmp, File file) {
		// The shorter overloads use quality 100.
		return saveBitmap(bmp, file.getPath(), 100);
	}

	public static boolean saveBitmap(Bitmap bmp, String filePath) {
		return saveBitmap(bmp, filePath, 100);
	}

	/**
	 * 扩展名为png的存为PNG（忽略quality），其余存为JPEG
	 */
	public static boolean saveBitmap(Bitmap bmp, String filePath, int quality) {
		// Only a png extension, in any case, gives PNG; a.JPG, a.webp or a name with no extension
		// become JPEG.
		Bitmap.CompressFormat format = "png".equalsIgnoreCase(FileUtils.getFileExtension(filePath))
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		try {
			FileOutputStream fos = new FileOutputStream(filePath);
			boolean result = bmp.compress(format, quality, fos);
			fos.close();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static Bitmap scaleImageTo(Bitmap bmp, int width, int height) {
		return Bitmap.createScaledBitmap(bmp, width, height, true);
	}

	/**
	 * 按比例缩放到较长一边为THUMBNAIL_SIZE，needRecycle为true时回收原图
	 */
	public static Bitmap createBitmapThumbnail(Bitmap bmp, boolean needRecycle) {
		// e.g. 160x100 gives scale 0.625 and a 100x63 thumbnail, 62.5 rounding up.
		float scale = (float) THUMBNAIL_SIZE / Math.max(bmp.getWidth(), bmp.getHeight());
		// Math.max(1, …) keeps a very thin side from rounding to 0 pixels.
		Bitmap thumbnail = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)),
				Math.max(1, Math.round(bmp.getHeight() * scale)), true);
		// createScaledBitmap can return the same object when the size is unchanged, and recycling
		// it then would destroy the result.
		if (needRecycle && thumbnail != bmp) {
			bmp.recycle();
		}
		return thumbnail;
	}

	/**
	 * 文件大小超过byteLimit时，取使 fileLength/(n*n) 不超过 byteLimit 的最小的2的幂 n
	 */
	public static int calculateInSampleSize(long fileLength, long byteLimit) {
		int inSampleSize = 1;
		// e.g. 1,000,000 bytes with a 100,000 limit: 2 gives 250,000, 4 gives 62,500, so 4; the
		// long cast keeps n*n from overflowing int.
		while (fileLength / ((long) inSampleSize * inSampleSize) > byteLimit) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
