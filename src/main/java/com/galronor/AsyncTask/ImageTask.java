/*
 * Loads a bitmap into an ImageView off the UI thread, from either a local path or a URL.
 * doInBackground treats a parameter that is not an existing file as a URL. It downloads that URL
 * into the directory prefix given to the constructor, reporting each chunk through
 * publishProgress, then optionally shrinks it or makes a thumbnail according to the ImageTaskOpion
 * in option. onProgressUpdate forwards the running byte count and fileMax to the listener, and
 * onPostExecute sets the result on the view and notifies the listener. Options should be set
 * before execute, because doInBackground reads them on the worker thread.
 */
package com.galronor.AsyncTask;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import com.galronor.tools.BitmapUtil;
import com.galronor.tools.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public class ImageTask extends AsyncTask<String, Integer, Bitmap> {

	// 显示图片的控件、进度监听器、文件总大小和下载目录
	private ImageView img = null;
	private ImageTaskListener listener = null;
	private int fileMax = 0;
	/**
	 * Joined to the file name by plain concatenation, so it needs a trailing separator:
	 * "/sdcard/img/" plus "a.jpg" gives "/sdcard/img/a.jpg".
	 */
	private String path = null;

	/**
	 * 实例化ImageTask
	 * 
	 * @param imageView
	 *            显示图片的控件
	 * @param filePath
	 *            文件下载路径
	 * @param listener
	 *            进度监听器
	 */
	public ImageTask(ImageView imageView, String filePath, ImageTaskListener listener) {
		this.img = imageView;
		this.listener = listener;
		this.path = filePath;
	}

	private ImageTaskOpion option = new ImageTaskOpion();

	public void setOption(ImageTaskOpion option) {
		if (option == null) {
			return;
		}
		this.option = option;
	}

	/**
	 * 下面的泛型<String,Integer,Bitmap>表示的意思，
	 * 第一个泛型String表示execute(String url) 中的参数String
	 * 第二个泛型Integer表示异步任务处理过程中,onProgressUpdate(Integer...
	 * values)的values值.（一般拿来当做显示进度的，即values就是进度） ×第三个Bitmap表示异步任务结束后返回值类型
	 */
	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bitmap = null;
		try {
			File file = new File(params[0]);
			if (!file.exists()) { // 如果文件不存在
				String filePath = path + file.getName();
				Log.d("filePath", filePath);

				file = new File(filePath);
				if (!file.exists())
					file.createNewFile(); // 创建空文件
				else {
					// 如果文件存在，既要重新下载，但是option.isOverlap=false，则不下载；
					// 文件解码不出（上次下载失败留下的空文件或残缺文件）时仍重新下载
					if (!option.isOverlap && (bitmap = BitmapFactory.decodeFile(filePath)) != null)
						return bitmap;
				}

				// 只编码url中不合法的字符（中文、空格），已有的%转义和分隔符保持不变
				URL url = new URL(URI.create(params[0].replace(" ", "%20")).toASCIIString());

				URLConnection con = url.openConnection();

				InputStream is = con.getInputStream();
				byte[] bs = new byte[1024];
				// this returns -1 if the content length is not known.
				fileMax = con.getContentLength();
				int len, process = 0;
				OutputStream os = new FileOutputStream(filePath);

				while ((len = is.read(bs)) != -1) {
					os.write(bs, 0, len);
					process += len;
					// 调用publishProgress公布进度,最后onProgressUpdate方法将被执行
					publishProgress(process);
				}
				os.close();
				is.close();
				if (option.isThumbnail) {
					Bitmap img = BitmapFactory.decodeFile(file.getPath());
					// 生成缩略图
					return BitmapUtil.createBitmapThumbnail(img, false);
				} else {
					if (option.isAutoCompress) {
						// The loop runs while the file exceeds the limit by more than 50 KB, so
						// with the default 51200-byte limit a 300 KB download is resampled and
						// rewritten until it is at most 102400 bytes. Each pass takes its sample
						// size from BitmapUtil.calculateInSampleSize on the current length.
						while (file.length() > option.getByteLimite() + 50 * 1024) {
							// 四步走：1.设置options；2.通过options压缩；3.保存压缩图片；4.更新文件
							// 1.设置options
							BitmapFactory.Options opts = new BitmapFactory.Options();
							opts.inPreferredConfig = Bitmap.Config.ARGB_4444;
							opts.inJustDecodeBounds = false;
							opts.inSampleSize = BitmapUtil.calculateInSampleSize(file.length(),
									option.getByteLimite());
							opts.inPurgeable = true;
							opts.inInputShareable = true;
							// 2.通过options压缩
							Bitmap bmp = BitmapFactory.decodeFile(filePath, opts);
							// 3.保存压缩图片
							BitmapUtil.saveBitmap(bmp, file);
							// The decoded copy is needed only to write the file, so it is recycled
							// at once; the bitmap returned is decoded afresh from the rewritten
							// file.
							bmp.recycle();
							// 4.更新文件
							file = new File(filePath);
						}
					}
					bitmap = BitmapFactory.decodeFile(filePath);
				}
			} else {
				// 本地文件，直接读取
				if (FileUtils.isVideoFile(file)) {// 对于视频而言，捕获第一帧图片并显示
					bitmap = getVideoThumbnail(file.getPath());
				} else {
					bitmap = BitmapFactory.decodeFile(file.getPath());
					if (this.getImageTaskOpion().isThumbnail) {
						// 生成缩略图
						bitmap = BitmapUtil.createBitmapThumbnail(bitmap, false);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including a string that URI.create rejects or a network error, ends
			// with null, which onPostExecute treats as nothing to show.
			e.printStackTrace();
			Log.e("fileDownload", e.toString());
			return null;
		}

		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// 显示结果
		if (result != null) {
			img.setImageBitmap(result); // 设置图片显示
		}
		if (listener != null) {
			// Called on success and on failure alike, so the listener cannot use this call alone
			// to tell whether the image loaded.
			listener.onTaskOver(img);
		}

	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (listener != null) {
			// values[0] is the running byte total; fileMax may be -1, so a listener computing a
			// percentage must check it first.
			listener.onDownloading(fileMax, values[0]);
		}
		super.onProgressUpdate(values);
	}

	/**
	 * @return the option
	 */
	public ImageTaskOpion getImageTaskOpion() {
		return option;
	}

	/**
	 * Inner, non-static class, so it can only be created through an ImageTask instance;
	 * getImageTaskOpion returns the default one for editing in place.
	 */
	public class ImageTaskOpion {
		private boolean isThumbnail = false;
		private boolean isOverlap = false;
		private boolean isAutoVisibility = true;
		private boolean isAutoCompress = true;
		private long byteLimite = 50 * 1024; // 压缩限制

		public ImageTaskOpion() {
		}
		/**
		 * @return the isAutoVisibility
		 */
		public boolean isAutoVisibility() {
			return isAutoVisibility;
		}

		/**
		 * @param isAutoVisibility
		 *            the isAutoVisibility to set
		 */
		public void setAutoVisibility(boolean isAutoVisibility) {
			this.isAutoVisibility = isAutoVisibility;
		}

		public boolean isAutoCompress() {
			return isAutoCompress;
		}

		public void setAutoCompress(boolean isAutoCompress) {
			this.isAutoCompress = isAutoCompress;
		}

		public boolean isOverlap() {
			return isOverlap;
		}

		public void setOverlap(boolean isOverlap) {
			this.isOverlap = isOverlap;
		}

		public long getByteLimite() {
			return byteLimite;
		}

		public void setByteLimite(long byteLimite) {
			// Values below 50 KB are raised to that floor, e.g. 10000 becomes 51200.
			if (byteLimite < 50 * 1024) {
				byteLimite = 50 * 1024;
			}
			this.byteLimite = byteLimite;
		}

		public boolean isThumbnail() {
			return isThumbnail;
		}

		public void setThumbnail(boolean isThumbnail) {
			this.isThumbnail = isThumbnail;
		}

	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	private Bitmap getVideoThumbnail(String filePath) {
		Bitmap bitmap = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(filePath);
			// With no time argument the retriever picks the frame itself; on failure the exception
			// is printed and null is returned.
			bitmap = retriever.getFrameAtTime();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

}
