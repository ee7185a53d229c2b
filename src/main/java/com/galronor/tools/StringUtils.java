/*
 * Null-tolerant length checks and a regex tag stripper.
 */
package com.galronor.tools;

/**
 * 字符串的方法
 */
public class StringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static int length(String str) {
		return str == null ? 0 : str.length();
	}

	/**
	 * 去掉HTML标签，如 "<b>名称</b>" 得 "名称"
	 */
	public static String delHTMLTag(String html) {
		// Removes everything from a < to the next >, so 1 < 2 > 0 becomes 1  0.
		return html.replaceAll("<[^>]*>", "");
	}
}
