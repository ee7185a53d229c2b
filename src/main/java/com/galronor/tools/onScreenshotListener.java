/*
 * Callback that reports whether a screenshot succeeded and the path of its file.
 */
package com.galronor.tools;

import java.util.EventListener;

public interface onScreenshotListener extends EventListener {

	/**
	 * 屏幕截屏响应事件
	 * 
	 * @param fileName
	 *            截屏的文件路径
	 */
	public void onScreenshot(boolean isSucessful, String fileName);

}
