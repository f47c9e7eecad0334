/*
 * Holds the metadata map and a running totalSize in memory and persists them at metaPath as a
 * version string, an entry count and then each meta in turn. addMeta and removeMeta keep totalSize
 * equal to the sum of meta sizes. load rejects a file whose version differs, and clean resets the
 * map and immediately writes an empty file.
 */
package com.dorterix.nanopage.engine.supercache;

import com.dorterix.nanopage.common.Log;
import com.dorterix.nanopage.engine.exception.MetaDbNotCompatibleException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class SuperCacheMetaDb {

	static String SUPERCACHE_META_DB_VERSION = "1.2";

	public HashMap<String, SuperCacheMeta> db = new HashMap<String, SuperCacheMeta>();

	public long totalSize;
	public String metaPath;

	public SuperCacheMetaDb(String metaPath) {
		this.metaPath = metaPath;
	}

	public void addMeta(String key, SuperCacheMeta meta) {
		SuperCacheMeta oldMeta = db.get(key);
		if (oldMeta != null) {
			// Replacing a key adjusts the total by the difference; for example, an old size of 100
			// replaced by 40 lowers it by 60.
			totalSize += meta.size - oldMeta.size;
		} else {
			totalSize += meta.size;
		}
		db.put(key, meta);
	}

	public void removeMeta(String key) {
		SuperCacheMeta meta = db.get(key);
		if (meta != null) {
			totalSize -= meta.size;
			db.remove(key);
		}
	}

	public synchronized void load() throws IOException,
			MetaDbNotCompatibleException {

		File metafile = new File(metaPath);
		if (!metafile.exists()) {
			
			// A missing file is treated as an empty database and written out at once.
			this.clean();

		} else {

			try {

				DataInputStream dataInputStream = new DataInputStream(
						new BufferedInputStream(
								new FileInputStream(metaPath), 2048));
				try {

				String ver = dataInputStream.readUTF();

				totalSize = 0;

				if (!ver.equals(SUPERCACHE_META_DB_VERSION)) {
					throw new MetaDbNotCompatibleException();
				}

				int numMeta = dataInputStream.readInt();

				Log.d("test", "metaDb count: " + numMeta);

				for (int i = 0; i < numMeta; i++) {
					SuperCacheMeta meta = new SuperCacheMeta();
					meta.read(dataInputStream);
					// Entries are keyed by their stored internalKey, and totalSize is rebuilt from
					// the sizes read.
					db.put(meta.internalKey, meta);
					totalSize += meta.size;
				}
				} finally {
					dataInputStream.close();
				}
			} catch (FileNotFoundException ex) {
				// 目前没有缓存
				clean();
			}
		}

		Log.d("test", "metaDb loaded");
	}

	public synchronized void  save() throws IOException {

		DataOutputStream dataOutputStream = 
				new DataOutputStream(
				new BufferedOutputStream(
				new FileOutputStream(metaPath), 2048));
		try {

		// 版本号
		dataOutputStream.writeUTF(SUPERCACHE_META_DB_VERSION);

		if (db == null) {
			// A null map still gets a zero count, so load can read the file back.
			dataOutputStream.writeInt(0);
		} else {
			// db 的大小
			dataOutputStream.writeInt(db.size());
			for (SuperCacheMeta meta : db.values()) {
				meta.write(dataOutputStream);
			}
		}
		} finally {
			dataOutputStream.close();
		}

	}

	public void clean() throws IOException {
		// 干净的db
		db = new HashMap<String, SuperCacheMeta>();
		totalSize = 0;
		save();
	}

}
