/*
 * result is the response body on success, or the exception text on failure.
 */
package com.galronor.request;

/**
 * HTTPRequest 的请求结束回调（在UI线程中执行）
 */
public interface onRequestOverListener {
	public void onRequestOver(String result);
}
