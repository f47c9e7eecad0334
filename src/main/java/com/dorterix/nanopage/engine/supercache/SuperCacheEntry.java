/*
 * Holds one cached resource and serializes it as key, server expiry, server version and a
 * length-prefixed body; read consumes the fields in the order write produces them.
 */
package com.dorterix.nanopage.engine.supercache;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 缓存数据实体
 * 
 */
public class SuperCacheEntry {

	public String key = "";

	// //网址对应的服务器过期时间
	public long serverExpireTime;
	// 服务器对资源给出的hash值
	public String serverVersion = "";
	public byte[] data;

	public void read(DataInputStream dataInputStream) throws IOException {

		key = dataInputStream.readUTF();
		this.serverExpireTime = dataInputStream.readLong();
		this.serverVersion = dataInputStream.readUTF();

		int bodyLength = dataInputStream.readInt();
		// A zero length reads back as null data, so an empty body and no body both come back as
		// null.
		if (bodyLength != 0) {
			data = new byte[bodyLength];
			dataInputStream.readFully(data);
		} else {
			data = null;
		}
	}

	public void write(DataOutputStream dataOutputStream) throws IOException {

		dataOutputStream.writeUTF(key);

		dataOutputStream.writeLong(serverExpireTime);

		// writeUTF cannot take null, so a missing version is written as an empty string.
		if (serverVersion == null) {
			dataOutputStream.writeUTF("");
		} else {
			dataOutputStream.writeUTF(serverVersion);
		}

		if (data != null) {	
			dataOutputStream.writeInt(data.length);
			dataOutputStream.write(data);
		} else {
			dataOutputStream.writeInt(0);
		}
	}

}
