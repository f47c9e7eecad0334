/*
 * Thread-safe front for an in-memory cache: the constructor pairs a MemoryCacheStorage with an
 * LRUReplaceAlgorithm, and every public method synchronizes on the manager before delegating to
 * the storage. save first calls checkSpace, which asks the replacement algorithm for keys to drop
 * when stored usage plus the new entry's size would exceed Configuration.maxCacheSize, then
 * removes those keys before storing.
 */
package com.dorterix.nanopage.engine.cache;

import com.dorterix.nanopage.common.Configuration;
import com.dorterix.nanopage.common.Log;

import java.util.List;

/**
 * 缓存管理器
 * 
 */
public class CacheManager {
	private final static String LOG_TAG = "CacheManager";

	private CacheStorage cacheStorage = null;
	private ReplaceAlgorithm replaceAlgorithm;

	public CacheManager() {

		cacheStorage = new MemoryCacheStorage();
		replaceAlgorithm = new LRUReplaceAlgorithm();

	}

	/**
	 * 缓存是否存储有效的资源
	 * 
	 * @param key
	 * @return
	 */
	public synchronized boolean isCacheValid(String key) {
		// The && short-circuits, so the expiry check, which reads the key's meta, runs only for
		// keys that are stored.
		if (cacheStorage.isCached(key) == true && cacheStorage.isCacheExpirated(key) == false) {
			return true;
		}
		return false;
	}

	/**
	 * 判断是否被缓存
	 * 
	 * @param key
	 * @return
	 */
	public synchronized boolean isCached(String key) {
		return cacheStorage.isCached(key);
	}
	
	/**
	 * 判定缓存是否已经失效
	 * @param key
	 * @return
	 */
	public synchronized boolean isCacheExpirated(String key){		
		return cacheStorage.isCacheExpirated(key);
	}
	
	/**
	 * 获取缓存记录版本
	 * @param key
	 * @return
	 */
	public synchronized String getCacheVersion(String key){
		// The key must be cached, because getMeta's result is dereferenced without a null check.
		return cacheStorage.getMeta(key).getVersion();	
	}

	/**
	 * 保存缓存
	 * 
	 * @param key
	 * @param item
	 */
	public synchronized void save(String key, CacheEntry item) {

		this.checkSpace(item.getSize());
		cacheStorage.save(key, item);
	}
	
	/**
	 * 刷新过期时间
	 * @param key
	 * @param expirationTime
	 */
	public synchronized void updatExpiration(String key, long expirationTime){
		cacheStorage.updatExpiration(key, expirationTime);
	}

	/**
	 * 清空所有缓存
	 */
	public synchronized void clear() {
		cacheStorage.clear();
	}

	/**
	 * 检查是否有足够的空间用于保存新缓存
	 * @param requiredSize
	 *            新缓存所需要的空间
	 */
	protected void checkSpace(long requiredSize) {
		// free is the usage that may remain for the new entry to fit; for example, max 100 and
		// required 30 give free 70, so with 80 bytes stored the algorithm receives 70 as its
		// target.
		long free = Configuration.maxCacheSize - requiredSize;
		if (cacheStorage.cosumedSpace() > free) {
			Log.d(LOG_TAG, "need to make up some spaces, used "
					+ cacheStorage.cosumedSpace() + ", max="
					+ Configuration.maxCacheSize);

			List<String> removeItems = replaceAlgorithm
					.findItemsToRemove(cacheStorage,
							free);
			for (String key : removeItems) {
				Log.d(LOG_TAG, "remove " + key);
				// The synchronized remove re-enters the lock that save already holds, which Java
				// monitors allow.
				this.remove(key);
			}
		}
	}
	
	/**
	 * 加载缓存数据
	 * @param key
	 * @return
	 */
	public synchronized CacheEntry load(String key){
		return cacheStorage.load(key);
	}
	
	/**
	 * 删除缓存
	 * @param key
	 */
	public synchronized void remove(String key){
		cacheStorage.remove(key);
	}
}
