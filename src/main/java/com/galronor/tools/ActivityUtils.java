/*
 * Finds a view by id in an activity or parent view, optionally attaches a click listener, and
 * returns it cast to the caller's assigned type.
 */
package com.galronor.tools;

import android.app.Activity;
import android.view.View;

public class ActivityUtils {

	public static <T> T findViewById(Activity activity, int id) {
		return findViewById(activity, id, null);
	}

	public static <T> T findViewById(Activity activity, int id, android.view.View.OnClickListener listener) {
		View v = activity.findViewById(id);
		if (listener != null && v != null) {
			v.setOnClickListener(listener);
		}
		// Unchecked cast; a mismatched target type fails with ClassCastException where the caller
		// assigns the result.
		return (T) v;
	}
	
	public static <T> T findViewById(View view, int id) {
		return findViewById(view, id, null);
	}
	
	public static <T> T findViewById(View view, int id, android.view.View.OnClickListener listener) {
		View v = view.findViewById(id);
		if (listener != null && v != null) {
			v.setOnClickListener(listener);
		}
		return (T) v;
	}

}
