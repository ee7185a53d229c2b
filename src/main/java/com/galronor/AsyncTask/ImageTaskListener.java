/*
 * Callbacks from ImageTask: byte progress against total size, then completion with the target
 * view.
 */
package com.galronor.AsyncTask;

import android.widget.ImageView;

import java.util.EventListener;

/**
 * @description 图片任务的下载进度与完成回调
 */
public interface ImageTaskListener extends EventListener {
	public void onDownloading(int fileMax, int process);

	public void onTaskOver(ImageView result);
}
