/*
 * A keyed store of cache entries and their metas, from which replace algorithms read keys, sizes
 * and access times.
 */
package com.dorterix.nanopage.engine.cache;

import java.util.Collection;

/**
 * Storage behind CacheManager. Expiration times are epoch seconds.
 */
public interface CacheStorage {

	void save(String key, CacheEntry item);

	CacheEntry load(String key);

	Collection<String> keys();

	Collection<CacheMeta> metas();

	/**
	 * Total bytes held, compared with the eviction limit.
	 */
	long cosumedSpace();

	void remove(String key);

	void clear();

	boolean isCached(String key);

	CacheMeta getMeta(String key);

	boolean isCacheExpirated(String key);

	void updatExpiration(String key, long expirationTime);
}
