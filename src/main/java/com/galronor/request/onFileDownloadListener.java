/*
 * max is the server's content length and progress the bytes written so far.
 */
package com.galronor.request;

/**
 * HTTPRequest.fileDownload 的下载进度与完成回调（在UI线程中执行）
 */
public interface onFileDownloadListener {
	public void onDownloading(int max, int progress);

	public void onDownloadOver(String filePath);
}
