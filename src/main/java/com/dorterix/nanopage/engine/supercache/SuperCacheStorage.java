/*
 * Contract for the extended cache store: entries are addressed by caller keys, take an expiration
 * time and a priority on put, and expose their metadata and space figures for replacement
 * decisions.
 */
package com.dorterix.nanopage.engine.supercache;

import java.io.IOException;
import java.util.Collection;

public interface SuperCacheStorage {

	public boolean isCached(String key);

	public boolean isCacheExpired(String key);

	public void updatExpiration(String key, long expirationTime);

	public boolean put(String key, SuperCacheEntry entry,
			long expirationTime, int priority) throws IOException;

	public SuperCacheEntry get(String key) throws IOException;

	public void remove(String key);

	void cleanup() throws IOException;

	boolean clearExpiredCache();

	public long cosumedSpace();

	public long maxSpace();

	public SuperCacheMeta getMeta(String key);

	public Collection<SuperCacheMeta> metas();

	boolean saveMetaDb();

}
