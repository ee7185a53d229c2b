/*
 * Reports whether any activity can handle a given intent before a caller starts it.
 */
package com.galronor.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * 系统Intent的判断类
 * <p>
 * 判断系统的Intent动作是否可行
 */
public class IntentUtils {

	public static boolean isIntentAvailable(Context context, Intent inter) {
		PackageManager packageManager = context.getPackageManager();
		// MATCH_DEFAULT_ONLY keeps only activities accepting the default category, which is what
		// startActivity resolves against.
		List<ResolveInfo> infos = packageManager.queryIntentActivities(inter, PackageManager.MATCH_DEFAULT_ONLY);
		return infos.size() > 0 ? true : false;
	}

}
