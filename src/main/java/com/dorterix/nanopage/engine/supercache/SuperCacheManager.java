/*
 * Facade over a SuperExternalCacheStorage that exists only after configure succeeds; until then
 * every query returns false or null, and saves and removals do nothing. configure prepares a cache
 * directory and loads or resets the metadata file beside it. saveMetaDb writes that metadata and
 * records the time and counter of the save.
 */
package com.dorterix.nanopage.engine.supercache;

import java.io.File;
import java.io.IOException;

/**
 * 扩展缓存管理器
 * 
 */
public class SuperCacheManager {

	public static final int SUPER_CACHE_HIGHEST_PRIORITY = 0;
	public static final int SUPER_CACHE_LOWEST_PRIORITY = 10;
	
	//元数据上一次保存时的时间戳和计数
	private long lastSaveTimestamp;
	private long lastSavePC;
	private long currentPC;
	
	public long getLastSaveTimestamp(){
		return lastSaveTimestamp;
	}
	public long getLastSavePC(){
		return lastSavePC;
	}
	public long getCurrentPC(){
		return currentPC;
	}
	
	private SuperExternalCacheStorage cs;
	private SuperPriorityReplaceAlgorithm alg;

	public SuperCacheManager() {
	}

	/**
	 * 判定是否存在未过期的扩展缓存
	 * 
	 * @param key
	 * @return
	 */
	public boolean isCached(String key) {
		if (cs != null) {
			return cs.isCached(key);
		}
		return false;
	}

	/**
	 * 当缓存存在时, 判定缓存是否已经失效
	 * 
	 * @param key
	 * @return
	 */
	public boolean isCacheExpirated(String key) {
		// When unconfigured this reports false, even though the storage treats a missing key as
		// expired.
		if (cs != null) {
			return cs.isCacheExpired(key);
		}
		return false;
	}

	/**
	 * 保存扩展缓存数据
	 * 
	 * @param key
	 * @param entry
	 */
	public void saveCache(String key, SuperCacheEntry entry,
			long localExpirationTime, int priority) {
		// IOExceptions are swallowed and put's boolean result is discarded, so callers cannot tell
		// whether the entry was stored.
		try {
			if (cs != null) {
				cs.put(key, entry, localExpirationTime, priority);
			}
		} catch (IOException e) {
		}
	}

	/**
	 * 获取扩展缓存数据
	 * 
	 * @param key
	 * @return
	 */
	public SuperCacheEntry getCache(String key) {
		SuperCacheEntry entry = null;
		try {
			if (cs != null) {
				entry = cs.get(key);
			}
		} catch (IOException e) {
			entry = null;
		}
		return entry;
	}

	/**
	 * 获取扩展缓存元数据
	 * 
	 * @param key
	 * @return
	 */
	public SuperCacheMeta getCacheMeta(String key) {
		if (cs != null) {
			return cs.getMeta(key);
		}
		return null;
	}

	/**
	 * 删除扩展缓存
	 * 
	 * @param key
	 */
	public void remove(String key) {
		if (cs != null) {
			cs.remove(key);
		}
	}

	/**
	 * 删除所有已经过期的扩展缓存
	 */
	public void clearExpiredCache() {
		try {
			if (cs != null) {
				cs.cleanup();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * 传入有效空间大小和缓存根路径，配置后使用磁盘扩展缓存功能
	 * 
	 * @param memCacheSize
	 * @param sdCacheSize
	 * @param diskCachePath
	 * @return
	 */
	public boolean configure(long memCacheSize, long sdCacheSize,
			String diskCachePath) {

		// For diskCachePath /data/x, entry files go under /data/x/cache and the metadata goes to
		// /data/x/metadb.
		String cacheDirPath = diskCachePath + File.separator + "cache";
		File cacheDirFile = new File(cacheDirPath);

		if (cacheDirFile.exists()) {
			// A plain file sitting on the cache path is deleted and replaced by a directory.
			if (cacheDirFile.isFile()) {
				cacheDirFile.delete();
				cacheDirFile.mkdir();
			}
		} else {
			cacheDirFile.mkdir();
		}

		if (!cacheDirFile.exists() || !cacheDirFile.isDirectory()) {
			// 无法创建扩展缓存目录
			return false;
		}

		String metaPath = diskCachePath + File.separator + "metadb";
		SuperCacheMetaDb db = new SuperCacheMetaDb(metaPath);
		try {
			// Any load failure, a version mismatch included, falls back to clean, which writes an
			// empty database; only if that also fails does configure return false, leaving any
			// previous storage in place.
			db.load();
		} catch (Exception ex) {
			try {
				db.clean();
			} catch (Exception ex1) {
				return false;
			}
		}
		SuperReplaceAlgorithm alg = new SuperPriorityReplaceAlgorithm();
		cs = new SuperExternalCacheStorage(cacheDirPath, sdCacheSize, db, alg);
		
		lastSaveTimestamp = System.currentTimeMillis();
		lastSavePC=0;
		currentPC=0;
		
		return true;
	}

	public boolean saveMetaDb() {
		if (cs != null) {
			// The save time and counter are recorded before writing, so they change even when the
			// write fails.
			lastSavePC = currentPC;
			lastSaveTimestamp=System.currentTimeMillis();
			return cs.saveMetaDb();
		}
		return false;
	}
}
