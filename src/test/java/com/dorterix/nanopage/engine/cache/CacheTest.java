/*
 * Covers both cache layers. The first test shows the in-memory CacheManager evicting the least
 * recently used entry once a size limit is passed. The second shows a SuperCacheManager's entries,
 * once saveMetaDb writes its metadata, being found by a new manager configured on the same folder.
 * The @After reset matters because the first test changes the static Configuration.maxCacheSize.
 */
package com.dorterix.nanopage.engine.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorterix.nanopage.common.Configuration;
import com.dorterix.nanopage.engine.HtmlResource;
import com.dorterix.nanopage.engine.supercache.SuperCacheEntry;
import com.dorterix.nanopage.engine.supercache.SuperCacheManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CacheTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void resetConfiguration() {
		// Restores the static size limit so it cannot affect other test classes.
		Configuration.reset();
	}

	@Test
	public void memoryCacheDropsLeastRecentlyUsed() {
		Configuration.maxCacheSize = 3000;
		CacheManager cm = new CacheManager();
		for (String key : new String[] { "a", "b", "c" }) {
			cm.save(key, new CacheEntry(key, new HtmlResource(key, 0, "v", key, "x"), 1000));
		}
		// Loading "a" marks it as recently used, so "b" becomes the oldest entry.
		cm.load("a");
		// Saving a fourth entry exceeds the limit, and "b" is evicted instead of "a".
		cm.save("d", new CacheEntry("d", new HtmlResource("d", 0, "v", "d", "x"), 1000));

		assertFalse(cm.isCached("b"));
		assertTrue(cm.isCached("a") && cm.isCached("c") && cm.isCached("d"));
		assertEquals("v", cm.getCacheVersion("a"));
	}

	@Test
	public void diskCacheSurvivesRestart() {
		String dir = tmp.getRoot().getPath();
		SuperCacheManager scm = new SuperCacheManager();
		assertTrue(scm.configure(0, 1 << 20, dir));
		SuperCacheEntry entry = new SuperCacheEntry();
		entry.key = "http://gw.example/rn.php?url=x";
		entry.data = "page".getBytes();
		entry.serverVersion = "e1";
		scm.saveCache(entry.key, entry, System.currentTimeMillis() + 3600 * 1000, 3);
		// The metadata must be written out, or a restarted manager cannot find the cached files.
		assertTrue(scm.saveMetaDb());

		SuperCacheManager restarted = new SuperCacheManager();
		assertTrue(restarted.configure(0, 1 << 20, dir));
		assertTrue(restarted.isCached(entry.key));
		SuperCacheEntry back = restarted.getCache(entry.key);
		assertArrayEquals("page".getBytes(), back.data);
		assertEquals("e1", back.serverVersion);
		// The priority of 3 passed to saveCache survives the restart, along with the data and the
		// server version.
		assertEquals(3, restarted.getCacheMeta(entry.key).priority);
	}
}
