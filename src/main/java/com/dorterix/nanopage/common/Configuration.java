/*
 * Holds the global cache limits and the cache switch as mutable statics; reset restores
 * maxCacheSize and cacheEnabled but leaves maxSdCacheSize as set.
 */
package com.dorterix.nanopage.common;

public class Configuration {
	public static long maxCacheSize = 1024l * 800;
	public static long maxSdCacheSize = 50 * 1024 * 1024;
	public static boolean cacheEnabled = false;

	public static void reset() {
		maxCacheSize = 1024l * 800;
		cacheEnabled = false;
	}
}
