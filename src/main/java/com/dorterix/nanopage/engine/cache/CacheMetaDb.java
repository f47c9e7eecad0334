package com.dorterix.nanopage.engine.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Metas by key, with the sum of their sizes.
 */
public class CacheMetaDb {
	private HashMap<String, CacheMeta> entries = new HashMap<String, CacheMeta>();
	private long totalSize = 0;

	public Map<String, CacheMeta> getEntries() {
		return entries;
	}

	/**
	 * Replacing a key adds only the size difference.
	 */
	public void addMeta(String key, CacheMeta meta) {
		CacheMeta old = entries.put(key, meta);
		totalSize += meta.getSize() - (old == null ? 0 : old.getSize());
	}

	public void removeMeta(String key) {
		CacheMeta old = entries.remove(key);
		if (old != null) {
			totalSize -= old.getSize();
		}
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void clear() {
		entries.clear();
		totalSize = 0;
	}
}
