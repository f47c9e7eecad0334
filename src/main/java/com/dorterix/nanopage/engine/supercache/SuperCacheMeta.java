/*
 * Per-entry bookkeeping stored in SuperCacheMetaDb under internalKey; read and write share one
 * field order, in which the expiration comes before the last access time, unlike the declarations.
 */
package com.dorterix.nanopage.engine.supercache;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 缓存实体的属性
 * 
 */
public class SuperCacheMeta  {

	public String internalKey;
	public int priority;
	public long lastAccessTime;
	//缓存在本地的失效时间
	public long localExpirationTime;
	/**
	 * Holds only the body byte count set by put, not the size of the serialized file.
	 */
	public long size;

	void read(DataInputStream dataInputStream) throws IOException {
		internalKey = dataInputStream.readUTF();
		priority = dataInputStream.readInt();
		localExpirationTime = dataInputStream.readLong();
		lastAccessTime = dataInputStream.readLong();
		size = dataInputStream.readLong();
	}

	void write(DataOutputStream dataOutputStream) throws IOException {
		dataOutputStream.writeUTF(internalKey);
		dataOutputStream.writeInt(priority);
		dataOutputStream.writeLong(localExpirationTime);
		dataOutputStream.writeLong(lastAccessTime);
		dataOutputStream.writeLong(size);
	}

}
