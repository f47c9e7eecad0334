package com.dorterix.nanopage.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide named services ("DataFetchProfile", "ApiUrlMaker", "CacheManager",
 * "SuperCacheManager"). Thread-safe; null values are allowed.
 */
public final class Registry {
	private static final Map<String, Object> sObjects = Collections.synchronizedMap(new HashMap<String, Object>());

	public static Object get(String key) {
		return sObjects.get(key);
	}

	public static void put(String key, Object value) {
		sObjects.put(key, value);
	}

	public static void remove(String key) {
		sObjects.remove(key);
	}
}
