/*
 * Keeps cache entries in a HashMap and their metadata in a CacheMetaDb, both under the same key.
 * Membership, key listing and space use come from the meta db, so an entry counts as cached only
 * once its meta has been added. Nothing here is synchronized, so CacheManager serializes access.
 */
package com.dorterix.nanopage.engine.cache;

import com.dorterix.nanopage.common.Log;
import com.dorterix.nanopage.watch.WatchDog;

import java.util.Collection;
import java.util.HashMap;

public class MemoryCacheStorage implements CacheStorage {

	private static final String LOG_TAG="MemoryCacheStorage";
	
	private CacheMetaDb cacheMetaDb = new CacheMetaDb();
	private HashMap<String, CacheEntry> cacheEntries = new HashMap<String, CacheEntry>();

	public MemoryCacheStorage() {
	}

	public void save(String key, CacheEntry item) {
		Log.d(LOG_TAG, "save cache "+key);
		// Exceptions from storing are reported to WatchDog and printed, not rethrown, so save
		// gives the caller no failure signal.
		try {
			cacheEntries.put(key, item);
			CacheMeta cacheMeta = item.getMeta();
			cacheMetaDb.addMeta(key, cacheMeta);

		} catch (Exception e) {
			//产生异常
			WatchDog.saveExceptionWatchData(e);
			e.printStackTrace();
		}
	}

	public CacheEntry load(String key) {
		Log.d(LOG_TAG, "load cache "+key);
		CacheEntry cacheEntry = cacheEntries.get(key);
		// The meta is looked up by the key held inside the entry rather than by the argument, and
		// touch is called on it for each load.
		CacheMeta meta = getMeta(cacheEntry.getKey());
		meta.touch();
		return cacheEntry;
	}

	public Collection<String> keys() {
		return cacheMetaDb.getEntries().keySet();
	}

	public Collection<CacheMeta> metas() {
		return cacheMetaDb.getEntries().values();
	}

	public long cosumedSpace() {
		return cacheMetaDb.getTotalSize();
	}

	public void remove(String key) {
		
		Log.d(LOG_TAG, "remove cache "+key);
		
		cacheEntries.remove(key);
		cacheMetaDb.removeMeta(key);
	}

	public void clear() {
		cacheEntries.clear();
		cacheMetaDb.clear();
	}

	@Override
	public boolean isCached(String key) {
		return cacheMetaDb.getEntries().containsKey(key);
	}

	@Override
	public CacheMeta getMeta(String key) {
		return cacheMetaDb.getEntries().get(key);
	}

	@Override
	public boolean isCacheExpirated(String key) {
		CacheMeta meta = this.getMeta(key);
		// Expiration times are compared in seconds since the epoch, so they must be stored in
		// seconds here.
		long now =System.currentTimeMillis()/1000;
		return meta.getExpirationTime()<now;
	}

	@Override
	public void updatExpiration(String key, long expirationTime) {

		if(cacheMetaDb.getEntries()==null) return;
		
		CacheMeta meta = cacheMetaDb.getEntries().get(key);
		if(meta!=null){
			meta.setExpirationTime(expirationTime);
		}
	}
	
}
