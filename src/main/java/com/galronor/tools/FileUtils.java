/*
 * Splits paths at the last slash and dot, uses the extension for a MIME lookup, and wraps
 * File.mkdirs for folders.
 */
package com.galronor.tools;

import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * 文件名、扩展名、文件夹相关的方法
 */
public class FileUtils {

	/**
	 * 路径或地址最后一个“/”之后的部分，如 http://a/b/c.doc 得到 c.doc
	 */
	public static String getFileName(String filePath) {
		// With no slash lastIndexOf gives -1, so the whole string is returned.
		return filePath.substring(filePath.lastIndexOf('/') + 1);
	}

	/**
	 * 文件名最后一个“.”之后的部分（不含“.”），没有扩展名时为空字符串
	 */
	public static String getFileExtension(String filePath) {
		int dot = filePath.lastIndexOf('.');
		// A dot at or before the last slash belongs to a folder, e.g. /a.b/c has no extension.
		if (dot <= filePath.lastIndexOf('/')) {
			return "";
		}
		return filePath.substring(dot + 1);
	}

	/**
	 * 按扩展名对应的MIME类型判断是否为视频
	 */
	public static boolean isVideoFile(File file) {
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				getFileExtension(file.getName()).toLowerCase());
		return mime != null && mime.startsWith("video/");
	}

	/**
	 * 创建文件夹（包括上级），已存在或创建成功返回true
	 */
	public static boolean makeFolders(String folderPath) {
		File folder = new File(folderPath);
		return folder.isDirectory() || folder.mkdirs();
	}
}
