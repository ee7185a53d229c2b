/*
 * Builds a view intent for a local file and starts whichever app handles its type.
 */
package com.galronor.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * 用其他应用打开文件
 */
public class OpenFile {

	/**
	 * 按扩展名对应的MIME类型发出ACTION_VIEW；7.0及以上经本应用的FileProvider（authority为包名+".fileProvider"）
	 */
	public static void open(Context context, String filePath) {
		File file = new File(filePath);
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				FileUtils.getFileExtension(file.getName()).toLowerCase());
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// From 7.0 on, passing a file uri to another app throws, so a content uri from the
			// app's FileProvider is used; that authority must be declared in the manifest.
			uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
		} else {
			uri = Uri.fromFile(file);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, mime == null ? "*/*" : mime);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(intent);
	}
}
