/*
 * Callbacks for a split download: part count, progress per part index, and the merged file's path.
 */
package com.galronor.request;

/**
 * BreakDownload 的回调：分段数、每段的下载进度、合并完成后的文件路径
 */
public interface onBreakDownloadListener {
	public void onPrepared(int threadCount);

	public void onDownloading(int max, int progress, int index);

	public void onDownloadOver(String filePath);
}
