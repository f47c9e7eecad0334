package com.dorterix.nanopage.engine.cache;

import com.dorterix.nanopage.engine.Resource;

/**
 * A cached object with its meta; a Resource lends its version and expiry to the meta.
 */
public class CacheEntry {
	private String key;
	private Object obj;
	private CacheMeta meta;

	public CacheEntry(String key, Object obj, long size) {
		this.key = key;
		this.obj = obj;
		Resource r = obj instanceof Resource ? (Resource) obj : null;
		this.meta = new CacheMeta(r == null ? null : r.getVersion(), r == null ? 0 : r.getExpires(), size);
	}

	public String getKey() {
		return key;
	}

	public Object getObj() {
		return obj;
	}

	public CacheMeta getMeta() {
		return meta;
	}

	public long getSize() {
		return meta.getSize();
	}
}
