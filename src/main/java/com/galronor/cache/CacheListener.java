/*
 * Receives a findCache result: the key and its value, or null.
 */
package com.galronor.cache;

import java.util.EventListener;

/**
 * 缓存回调接口
 */
public interface CacheListener extends EventListener {
	public void onResult(String key, String value);
}
