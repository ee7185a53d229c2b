/*
 * Callback that receives query rows as Bundles, or null on failure.
 */
package com.galronor.jdbc;

import android.os.Bundle;

import java.util.EventListener;
import java.util.List;

public interface MySQLExceteQueryListener extends EventListener {
	public void onExceteOver(List<Bundle> result);
}
