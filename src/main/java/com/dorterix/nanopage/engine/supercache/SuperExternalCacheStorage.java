/*
 * Stores each extended-cache entry as its own file under rootDir, named by the Utils.md5 value of
 * the caller key and placed two single-character directory levels deep, while SuperCacheMetaDb
 * tracks each entry's size, priority and expiration in memory. put evicts through the replacement
 * algorithm when a body would push totalSize past maxCapacity, and get drops entries whose file is
 * missing or unreadable. The meta db reaches disk only through cleanup and saveMetaDb. Expirations
 * are compared with System.currentTimeMillis, so they are milliseconds.
 */
package com.dorterix.nanopage.engine.supercache;

import com.dorterix.nanopage.common.Log;
import com.dorterix.nanopage.common.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

public class SuperExternalCacheStorage implements SuperCacheStorage {
	private final static String LOG_TAG = "SuperExternalCacheStorage";
	private SuperCacheMetaDb metaDb;
	private String rootDir;
	private long maxCapacity;
	/**
	 * cleanup examines at most this many metadata entries per call, and later entries in HashMap
	 * order wait for another call.
	 */
	private static int NUMBER_META_CHECKS = 10000;
	/**
	 * This limit is checked only on entering a directory, so one directory's files can take the
	 * count past it.
	 */
	private static int NUMBER_STORAGE_CHECKS = 100;
	private SuperReplaceAlgorithm replaceAlg;
	private int currentCheckedFiles;

	public SuperExternalCacheStorage(String sdDir, long maxCapacity,
			SuperCacheMetaDb metaDb, SuperReplaceAlgorithm replaceAlg) {
		this.rootDir = sdDir;
		this.maxCapacity = maxCapacity;
		this.metaDb = metaDb;
		this.replaceAlg = replaceAlg;
	}

	@Override
	public Collection<SuperCacheMeta> metas() {
		return this.metaDb.db.values();
	}

	public boolean isCached(String key) {
		String internalKey = convertKey(key);
		SuperCacheMeta meta = metaDb.db.get(internalKey);

		if (meta == null)
			return false;

		// An entry counts as cached only if it expires strictly after now; at exactly now it is
		// neither cached here nor expired in isCacheExpired.
		if (meta.localExpirationTime > System.currentTimeMillis()) {
			return true;
		}
		return false;
	}

	public long cosumedSpace() {
		return metaDb.totalSize;
	}

	public boolean put(String key, SuperCacheEntry entry,
			long localExpirationTime, int priority) throws IOException {
		
		String internalKey = convertKey(key);

		if (entry.data == null)
			return false;

		if (metaDb == null)
			return false;

		// A body larger than the whole capacity is refused before anything is evicted; an empty,
		// non-null body passes with size zero.
		if (entry.data.length > maxCapacity) {
			return false;
		}

		// The target is maxCapacity minus the body minus one, because maxCapacity*10/8 is always
		// larger; for example, capacity 1000, total 900 and a 300-byte body give 699, which leaves
		// room for the body.
		if (metaDb.totalSize + entry.data.length > maxCapacity) {
			// compact
			boolean res = compact(Math.min(
					maxCapacity - entry.data.length - 1, maxCapacity * 10 / 8));
			if (!res)
				return false;
		}
		this.createPath(internalKey);
		String file = keyToPath(internalKey);
		// Metadata is added only after the file is written and closed; if writing throws, the
		// IOException propagates and the meta db is unchanged.
		DataOutputStream dataOutputStream = new DataOutputStream(
				new BufferedOutputStream(new FileOutputStream(file), 1024));

		try {
			entry.write(dataOutputStream);
		} finally {
			dataOutputStream.close();
		}

		SuperCacheMeta meta = new SuperCacheMeta();
		meta.internalKey = internalKey;
		meta.localExpirationTime = localExpirationTime;
		meta.size = entry.data.length;
		meta.priority = priority;
		metaDb.addMeta(internalKey, meta);

		Log.d("test", "saved cache, internalKey: " + internalKey);
		Log.d("test", "meta size " + String.valueOf(metaDb.db.size()));
		return true;
	}

	public SuperCacheEntry get(String key) throws IOException {

		String internalKey = convertKey(key);
		SuperCacheMeta meta = metaDb.db.get(internalKey);
		// get does not look at expiration: any key that still has metadata is read from disk.
		if (meta == null) {
			return null;
		}

		SuperCacheEntry entry;
		DataInputStream dataInputStream;

		String file = keyToPath(internalKey);

		entry = new SuperCacheEntry();

		try {
			dataInputStream = new DataInputStream(new BufferedInputStream(
					new FileInputStream(file), 1024));

			try {
				entry.read(dataInputStream);
			} finally {
				dataInputStream.close();
			}
		} catch (FileNotFoundException ex) {
			// Skip over keys pointing to nonexistant files.
			removeInternalKey(internalKey);
			entry = null;
		} catch (IOException ioe) {
			// 清理文件和db
			removeInternalKey(internalKey);
			entry = null;
		}

		return entry;
	}

	public void remove(String key) {
		String internalKey = convertKey(key);
		removeInternalKey(internalKey);
	}

	/**
	 * 删除internalKey对应的元数据和缓存文件
	 */
	private void removeInternalKey(String internalKey) {
		metaDb.removeMeta(internalKey);
		String file = keyToPath(internalKey);
		File tmpFile = new File(file);
		tmpFile.delete();
	}

	public synchronized void cleanup() throws IOException {

		// 检查元数据中的key，删除过期的缓存文件及其元数据，并移除文件已不存在的key
		ArrayList<String> keysToRemove = new ArrayList<String>();
		int i = 0;
		for (Iterator<Entry<String, SuperCacheMeta>> it = metaDb.db
				.entrySet().iterator(); it.hasNext();) {
			Entry<String, SuperCacheMeta> entry = it.next();

			i++;
			if (i > NUMBER_META_CHECKS)
				break;
			if (entry.getValue().localExpirationTime < System
					.currentTimeMillis()) {
				// delete key file
				String file = keyToPath(entry.getKey());
				File tmpFile = new File(file);
				tmpFile.delete();
				keysToRemove.add(entry.getKey());
			} else {
				// 检查文件存不存在
				String file = keyToPath(entry.getKey());
				File tmpFile = new File(file);
				if (!tmpFile.exists()) {
					keysToRemove.add(entry.getKey());
				}
			}
		}

		// Keys are removed after the loop, because removing from the map during its iteration
		// would throw ConcurrentModificationException.
		for (String key : keysToRemove) {
			metaDb.removeMeta(key);
		}

		// 保存元数据
		metaDb.save();

		// 把那些无效的文件删除
		currentCheckedFiles = 0;
		// If the metadata save above throws, the exception propagates and this disk scan is
		// skipped.
		File rootDirectory = new File(rootDir);

		cleanupWork(rootDirectory, 0);
	}

	public boolean isCacheExpired(String key) {
		String internalKey = convertKey(key);
		SuperCacheMeta meta = metaDb.db.get(internalKey);
		if (meta == null)
			return true;

		if (meta.localExpirationTime < System.currentTimeMillis()) {
			return true;
		}

		return false;
	}

	/**
	 * 刷新过期时间
	 * 
	 * @param key
	 * @param localExpirationTime
	 */
	public void updatExpiration(String key, long localExpirationTime) {
		String internalKey = convertKey(key);
		SuperCacheMeta meta = metaDb.db.get(internalKey);
		if (meta != null) {
			meta.localExpirationTime = localExpirationTime;
		}
	}

	public long maxSpace() {
		return this.maxCapacity;
	}

	public SuperCacheMeta getMeta(String key) {
		String internalKey = convertKey(key);
		SuperCacheMeta meta = metaDb.db.get(internalKey);
		return meta;
	}

	/**
	 * 获取key的md5值，实际用于存储的关键词
	 * 
	 * @param key
	 * @return
	 */
	private String convertKey(String key) {
		// The md5 value serves as both the map key and the file name, and keyToPath needs at least
		// its first two characters.
		return Utils.md5(key);
	}

	/**
	 * internalKey 的映射规则: 前两位字符各映射成一级目录，共2级目录。如果internalKey为12345678...则 映射为
	 * root/1/2/12345678
	 * 
	 * @param internalKey
	 * @return
	 */
	private boolean createPath(String internalKey) {

		String TmpDir = rootDir + File.separator + internalKey.substring(0, 1);
		File TmpFile = new File(TmpDir);
		if (!TmpFile.exists()) {
			TmpFile.mkdir();
		}

		TmpDir = TmpDir + File.separator + internalKey.substring(1, 2);
		TmpFile = new File(TmpDir);
		if (!TmpFile.exists()) {
			TmpFile.mkdir();
		}

		if (TmpFile.exists() && TmpFile.isDirectory()) {
			return true;
		}
		return false;

	}

	/**
	 * 获取internalKey 对应的文件路径,
	 * 
	 * @param internalKey
	 * @return
	 */
	private String keyToPath(String internalKey) {

		// Must match the layout createPath builds, or put would open a file in a directory that
		// does not exist.
		String file = rootDir + File.separator + internalKey.substring(0, 1)
				+ File.separator + internalKey.substring(1, 2) + File.separator
				+ internalKey;

		return file;
	}

	private void cleanupWork(File dir, int index) {
		if (currentCheckedFiles > NUMBER_STORAGE_CHECKS)
			return;
		if (index > 5)
			return;
		File[] files = dir.listFiles();

		// The start index lies in 0..length and the loop increments before reading, so each file
		// is visited once from a random offset; for example, with four files and a random 0.9 the
		// start is 4 and the order is 1, 2, 3, 0.
		int i = (int) Math.round(Math.random() * files.length);
		for (int j = 0; j < files.length; j++) {
			i = (i + 1) % files.length;
			File cur = files[i];
			if (cur.isDirectory()) {
				cleanupWork(cur, index + 1);
			} else {
				currentCheckedFiles++;
				String name = cur.getName();
				// Files whose names are not metadata keys are deleted, while directories are
				// recursed into, so the hash directories themselves are kept.
				if (metaDb.db.get(name) == null) {
					cur.delete();
				}
			}
		}
	}

	private boolean compact(long requiredSpace) {
		// 获取优先级战略
		List<String> keys = replaceAlg.findItemsToRemove(this, requiredSpace);
		for (String key : keys) {
			removeInternalKey(key);
		}
		if (metaDb.totalSize > requiredSpace) {
			return false;
		}
		return true;
	}

	@Override
	public boolean clearExpiredCache() {
		// 从元数据中移除过期项
		for (Iterator<Entry<String, SuperCacheMeta>> it = metaDb.db
				.entrySet().iterator(); it.hasNext();) {
			Entry<String, SuperCacheMeta> entry = it.next();
			// Removes meta only: files stay until cleanup finds them, totalSize is reduced by
			// their size, and the result is always false.
			if (entry.getValue().localExpirationTime < System.currentTimeMillis()) {
				metaDb.totalSize -= entry.getValue().size;
				it.remove();
			}
		}
		return false;
	}

	@Override
	public boolean saveMetaDb() {

		if (metaDb == null)
			return false;

		try {
			// An IOException from the save is reported as false.
			metaDb.save();
		} catch (IOException ex) {
			return false;
		}

		return true;
	}
}
