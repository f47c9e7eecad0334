package com.dorterix.nanopage.engine.cache;

/**
 * Version (ETag), expiry (epoch seconds), size and last access of a cache entry. The last access
 * is a System.nanoTime() stamp, only compared with others.
 */
public class CacheMeta {
	private String version;
	private long expirationTime;
	private long size;
	private long lastAccessTime;

	public CacheMeta(String version, long expirationTime, long size) {
		this.version = version;
		this.expirationTime = expirationTime;
		this.size = size;
		touch();
	}

	public String getVersion() {
		return version;
	}

	public long getExpirationTime() {
		return expirationTime;
	}

	public void setExpirationTime(long expirationTime) {
		this.expirationTime = expirationTime;
	}

	public long getSize() {
		return size;
	}

	public long getLastAccessTime() {
		return lastAccessTime;
	}

	public void touch() {
		lastAccessTime = System.nanoTime();
	}
}
