/*
 * Callback that receives the unparsed reply text of an execte call.
 */
package com.galronor.jdbc;

import java.util.EventListener;

public interface MySQLExceteListener extends EventListener {
	public void onExceteOver(String result);
}
