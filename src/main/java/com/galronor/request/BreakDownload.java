/*
 * Downloads a file as parallel HTTP Range segments of 5 MiB, each kept in its own temp file so an
 * interrupted run resumes where it stopped. download reads the total size on a background thread,
 * ends at once if the final file already has that size, and otherwise starts one stepDownload
 * thread per segment. Two static Bundles are shared by all threads: one marks URLs in progress,
 * the other counts unfinished segments per URL. The thread that brings that count to zero
 * concatenates the temp files in index order. Progress and completion go out as Messages through a
 * static Handler, so listener calls run on that Handler's thread.
 */
package com.galronor.request;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.galronor.tools.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

/**
 * 
 * 实现断点下载功能
 * 
 */
public class BreakDownload {

	/** 备份文件的后缀 */
	private final static String TEMP_MODEL = ".TEMP_NAME_INDEX.temp";
	/** 使用Bundle实现数据共享 */
	private static Bundle bundleUrls = new Bundle();
	/**
	 * Remaining segment count per URL, changed only inside synchronized (bundle).
	 */
	private static Bundle bundle = new Bundle();
	/** 日志标签 */
	private final static String TAG = "BreakDownload";
	/** 用于线程之间的通讯 */
	private final static int CODE_INIT = 0x64;
	/**
	 * Private message codes shared by the send helpers below and handleMessage.
	 */
	private final static int CODE_DOWNLOADING = 0x65;
	private final static int CODE_OVER = 0x66;
	private final static int CODE_PREPARED = 0x67;
	/** 默认每一线程下载的字节数，默认为5M（5*1024*1024） **/
	private final static int stepSize = 5 * 1024 * 1024;

	/** 该Handler用于主线程和线程之间的接口 */
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CODE_INIT:
				break;
			// Reports how many segment threads download started.
			case CODE_PREPARED:
				onBreakDownloadListener listener3 = (onBreakDownloadListener) msg.obj;
				Bundle bundle3 = msg.getData();
				if (listener3 != null) {
					listener3.onPrepared(bundle3.getInt("threadCount"));
				}
				break;
			// max and progress count the bytes of one segment's current request, not of the whole
			// file.
			case CODE_DOWNLOADING:
				onBreakDownloadListener listener1 = (onBreakDownloadListener) msg.obj;
				Bundle bundle1 = msg.getData();
				if (listener1 != null) {
					listener1.onDownloading(bundle1.getInt("max"),
							bundle1.getInt("progress"), bundle1.getInt("index"));
				}
				break;
			case CODE_OVER:
				onBreakDownloadListener listener2 = (onBreakDownloadListener) msg.obj;
				Bundle bundle2 = msg.getData();
				if (listener2 != null) {
					listener2.onDownloadOver(bundle2.getString("filePath"));
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 下载文件
	 * 
	 * @param path不能为空
	 * @param fileUrl不能为空
	 * @param l
	 */
	public static void download(final String path, final String fileUrl,
			onBreakDownloadListener l) {
		// CODE_INIT is handled as a no-op.
		handler.sendEmptyMessage(CODE_INIT);
		// Only the key's presence matters; a second call for the same URL returns without
		// notifying its listener.
		if (bundleUrls.getString(fileUrl) != null) {
			Log.e(TAG, "该文件正在下载，当前下载请求已取消：" + fileUrl);
			return;
		}
		bundleUrls.putString(fileUrl, "");
		new Thread() {
			public void run() {
				try {
					// 只编码url中不合法的字符（中文、空格），已有的%转义和分隔符保持不变
					String newFileUrl = URI.create(fileUrl.replace(" ", "%20")).toASCIIString();
					URL url = new URL(newFileUrl);// 中文解析
					URLConnection con = url.openConnection();
					/** 获取文件的总大小 **/
					int length = con.getContentLength();
					if (length < 0) // 连接失败，或服务器没有给出大小
						throw new IOException("无法获取文件大小：" + fileUrl);
					/** 是否已经下载过了 */
					File fileReal = new File(path + FileUtils.getFileName(fileUrl));
					// Completeness is judged by size only; a matching file is reported as finished
					// without any download.
					if (fileReal.length() == length) {
						bundleUrls.remove(fileUrl);
						sendMessageFileDownloadOver(l, path + FileUtils.getFileName(fileUrl));
						return;
					}

					/** 分段数，即要等它们都结束才合并的下载线程数（在启动线程前记下） **/
					bundle.putInt(fileUrl, (length - 1) / stepSize + 1);
					/** 下一个开始的位置 **/
					int stepIndex = 0;
					// Example: length 12 MiB gives ranges 0..5MiB-1, 5MiB..10MiB-1 and
					// 10MiB..12MiB-1 with indices 0, 1, 2, matching the count (12MiB-1)/5MiB+1 =
					// 3.
					int index = 0;
					while (length > 0) {
						if (length >= stepSize) {
							stepDownload(path, fileUrl, length, index,
									stepIndex, stepIndex + stepSize - 1, l);
							stepIndex += stepSize;
						} else {
							stepDownload(path, fileUrl, length, index,
									stepIndex, stepIndex + length - 1, l);
							stepIndex += length;
						}
						index++;
						length -= stepSize;
					}
					// Sent after all threads have started, so segment progress can reach the
					// listener before this.
					sendMessageFileDownloadPrepared(l, index);
				} catch (Exception e) {
					e.printStackTrace();
					// Clearing the marker lets the same URL be requested again; the listener hears
					// nothing of the failure.
					bundleUrls.remove(fileUrl);
				}
				super.run();
			}
		}.start();
	}


	/**
	 * 在新线程中下载 begin 到 over（含）之间的分段，写入临时文件；
	 * 最后一个结束的线程负责合并所有临时文件。出错时稍后重试。
	 * 
	 * @param path
	 * @param fileUrl
	 * @param totalLen
	 * @param index
	 * @param begin
	 * @param over
	 */
	private static void stepDownload(final String path, final String fileUrl,
			final int totalLen, final int index, final int begin,
			final int over, onBreakDownloadListener l) {
		new Thread() {
			@Override
			public void run() {
				int num;
				try {
					File f = new File(fileUrl);
					// Temp name is path, the last part of the URL and ".<index>.temp", so every
					// segment index has its own file.
					String filePathModel = path + f.getName() + TEMP_MODEL;
					String filePath = filePathModel.replaceAll(
							"TEMP_NAME_INDEX", "" + index);
					File file = new File(filePath);
					long start = begin;
					if (!file.exists()) {
						file.createNewFile();
					} else {
						// Resume: bytes already in the temp file are skipped, e.g. begin 5242880
						// with 1000 bytes stored requests from 5243880.
						start = begin + file.length();
					}
					// 分段已下载完整时不再请求，只参与下面的计数与合并
					if (start <= over) {
						String range = "bytes=" + start + "-" + over;
						// 下载
						String newFileUrl = URI.create(fileUrl.replace(" ", "%20")).toASCIIString();
						URL url = new URL(newFileUrl);// 中文解析
						URLConnection con = url.openConnection();
						// Range bounds are inclusive, which is why the ranges built in download
						// end at start + size - 1.
						con.setRequestProperty("Range", range);
						InputStream is = con.getInputStream();
						byte[] bs = new byte[1024];
						int len;
						int max = con.getContentLength();
						int progress = 0;
						// Append mode keeps the bytes from earlier attempts before the new ones.
						OutputStream os = new FileOutputStream(filePath, true);
						while ((len = is.read(bs)) != -1) {
							os.write(bs, 0, len);
							progress += len;
							sendMessageFileDownloading(l, max, progress, index);
						}
						os.close();
						is.close();
					}

					// 该线程结束，线程数减一
					synchronized (bundle) {
						num = bundle.getInt(fileUrl);
						bundle.putInt(fileUrl, --num);
					}

					if (num <= 0) {
						// 如果所有的线程都执行完了，删除全局变量
						bundleUrls.remove(fileUrl);

						File fileReal = new File(path
								+ FileUtils.getFileName(fileUrl));
						if (!fileReal.exists()) {
							fileReal.createNewFile();
						}
						// Opened without append, so any stale final file is truncated before the
						// parts are written.
						FileOutputStream fos = new FileOutputStream(fileReal);
						RandomAccessFile ra;

						// Parts are joined from index 0 up to the first missing temp file, and
						// each is deleted after copying.
						for (int i = 0;; i++) {
							String partPath = filePathModel.replaceAll(
									"TEMP_NAME_INDEX", "" + i);
							File partFile = new File(partPath);
							if (!partFile.exists()) {
								break;
							} else {
								ra = new RandomAccessFile(partFile, "r");
								byte[] buffer = new byte[1024];
								int len;
								while ((len = ra.read(buffer)) != -1) {
									fos.write(buffer, 0, len);
								}
								ra.close();
								partFile.delete();
							}
						}
						fos.close();
						sendMessageFileDownloadOver(l, path + FileUtils.getFileName(fileUrl));
					}
				} catch (Exception e) {
					// The retry runs the same range in a new thread; the temp file keeps its
					// bytes, so it resumes. Retries have no limit.
					Log.e("fileDownload", e.toString() + "\n正在重试");
					// 该分段仍未结束，线程数不变；隔一秒再由新线程重试
					SystemClock.sleep(1000);
					stepDownload(path, fileUrl, totalLen, index, begin, over, l);
				}
				super.run();
			}
		}.start();
	}
	
	/**
	 * Each helper builds a new Message with the listener in obj and values under the keys
	 * handleMessage reads.
	 */
	private static void sendMessageFileDownloadPrepared(
			onBreakDownloadListener listener, int threadCount) {
		Message msg = new Message();
		msg.what = CODE_PREPARED;
		msg.obj = listener;
		Bundle bundle = new Bundle();
		bundle.putInt("threadCount", threadCount);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	private static void sendMessageFileDownloading(
			onBreakDownloadListener listener, int max, int progress, int index) {
		Message msg = new Message();
		msg.what = CODE_DOWNLOADING;
		msg.obj = listener;
		Bundle bundle = new Bundle();
		bundle.putInt("max", max);
		bundle.putInt("progress", progress);
		bundle.putInt("index", index);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	private static void sendMessageFileDownloadOver(
			onBreakDownloadListener listener, String filePath) {
		Message msg = new Message();
		msg.what = CODE_OVER;
		msg.obj = listener;
		Bundle bundle = new Bundle();
		bundle.putString("filePath", filePath);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

}
