/*
 * Tests SuperExternalCacheStorage on JUnit temporary folders, using a SuperCacheMetaDb file and
 * SuperPriorityReplaceAlgorithm. Most tests build a fresh storage through storage() and check one
 * operation each: put limits, get round-trips, remove, expiry checks, space accounting, eviction,
 * cleanup of stray files and saving and reloading the meta db.
 */
package com.dorterix.nanopage.engine.supercache;

import java.io.File;
import java.io.IOException;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SuperExternalCacheStorageTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One hour in milliseconds, used to place local expirations one hour ahead of or behind now.
	 */
	private static final long HOUR = 3600 * 1000;

	@Test
	public void testSuperExternalCacheStorage() {
		try{
			String rootDir=tmp.newFolder("cache").getPath();
			String metaFile=new File(tmp.getRoot(),"metadb").getPath();
			// 20,000,000 bytes is far above the 11 × 1000 bytes stored here, so no eviction should
			// occur.
			long max=20*1000*1000;
			SuperReplaceAlgorithm alg=new SuperPriorityReplaceAlgorithm();
			SuperCacheMetaDb db=new SuperCacheMetaDb(metaFile);
			// A load failure is ignored, since the metadb file does not exist yet in a fresh
			// temporary folder.
			try{
				db.load();
			}catch(Exception e){}
			SuperExternalCacheStorage cs=new SuperExternalCacheStorage(rootDir,max,db,alg);
			for(int i=0;i<=10;i++){
				SuperCacheEntry entry=new SuperCacheEntry();
				entry.data=new byte[1000];
				// The first byte records the index, so a later get can prove that each key returns
				// its own payload.
				entry.data[0]=(new Integer(i)).byteValue();
				entry.key=String.valueOf(i);
				entry.serverExpireTime=0;
				entry.serverVersion="";
				cs.put(String.valueOf(i),entry,System.currentTimeMillis()+1000000, i);
				System.out.println(System.currentTimeMillis());
			}
			// Cleanup must keep every entry whose local expiration is still about 1,000,000 ms
			// away.
			cs.cleanup();
			for(int i=0;i<=10;i++){
				SuperCacheEntry entry=cs.get(String.valueOf(i));
				if(entry==null) Assert.fail("entry lost."+i);
				if(entry.data[0]!=(new Integer(i)).byteValue()) Assert.fail("data mismatch");
				System.out.println(System.currentTimeMillis());
			}
				
		}catch(Exception e){
			e.printStackTrace();
			Assert.fail(e.toString());
		}
	}

	@Test
	public void testMetas() {
		try{
			String rootDir=tmp.newFolder("cache").getPath();
			String metaFile=new File(tmp.getRoot(),"metadb").getPath();
			long max=20*1000*1000;
			SuperReplaceAlgorithm alg=new SuperPriorityReplaceAlgorithm();
			SuperCacheMetaDb db=new SuperCacheMetaDb(metaFile);
			db.clean();
			SuperExternalCacheStorage cs=new SuperExternalCacheStorage(rootDir,max,db,alg);
			// 1001 entries of 1000 bytes each total 1,001,000 bytes, still under the limit, so all
			// are kept.
			for(int i=0;i<=1000;i++){
				SuperCacheEntry entry=new SuperCacheEntry();
				entry.data=new byte[1000];
				entry.data[0]=(new Integer(i)).byteValue();
				entry.key=String.valueOf(i);
				entry.serverExpireTime=0;
				entry.serverVersion="";
				cs.put(String.valueOf(i),entry,System.currentTimeMillis()+1000000, i);
			}
			Assert.assertEquals(1001, cs.metas().size());
			Assert.assertTrue(cs.saveMetaDb());
			// A second instance reads the saved file, checking that the entry count and the total
			// size survive persistence.
			SuperCacheMetaDb reloaded=new SuperCacheMetaDb(metaFile);
			reloaded.load();
			Assert.assertEquals(1001, reloaded.db.size());
			Assert.assertEquals(1001*1000, reloaded.totalSize);
		}catch(Exception e){
			e.printStackTrace();
			Assert.fail(e.toString());
		}
	}
	
	@Test
	public void testIsCached() throws IOException {
		SuperExternalCacheStorage cs = storage(10000);
		cs.put("live", entry(100), System.currentTimeMillis() + HOUR, 1);
		// This entry is stored but already expired, so isCached reports false, the same as for a
		// key never stored.
		cs.put("old", entry(100), System.currentTimeMillis() - HOUR, 1);
		Assert.assertTrue(cs.isCached("live"));
		Assert.assertFalse(cs.isCached("old"));
		Assert.assertFalse(cs.isCached("never"));
	}

	@Test
	public void testCosumedSpace() throws IOException {
		SuperExternalCacheStorage cs = storage(10000);
		cs.put("a", entry(1000), System.currentTimeMillis() + HOUR, 1);
		cs.put("b", entry(500), System.currentTimeMillis() + HOUR, 1);
		Assert.assertEquals(1500, cs.cosumedSpace());
		// Putting an existing key replaces its size rather than adding to it: 1000 + 500 becomes
		// 200 + 500 = 700.
		cs.put("a", entry(200), System.currentTimeMillis() + HOUR, 1);
		Assert.assertEquals(700, cs.cosumedSpace());
	}

	@Test
	public void testPut() throws IOException {
		SuperExternalCacheStorage cs = storage(1000);
		Assert.assertTrue(cs.put("a", entry(1000), System.currentTimeMillis() + HOUR, 1));
		// An entry with no data is rejected. So is one a single byte over the 1000 limit, while
		// exactly 1000 is accepted.
		Assert.assertFalse(cs.put("empty", new SuperCacheEntry(), System.currentTimeMillis() + HOUR, 1));
		Assert.assertFalse(cs.put("huge", entry(1001), System.currentTimeMillis() + HOUR, 1));
		Assert.assertTrue(cs.isCached("a"));
	}

	@Test
	public void testGet() throws IOException {
		SuperExternalCacheStorage cs = storage(10000);
		SuperCacheEntry e = entry(300);
		e.serverVersion = "v7";
		e.serverExpireTime = 1234;
		cs.put("a", e, System.currentTimeMillis() + HOUR, 1);
		SuperCacheEntry got = cs.get("a");
		Assert.assertArrayEquals(e.data, got.data);
		Assert.assertEquals("v7", got.serverVersion);
		Assert.assertEquals(1234, got.serverExpireTime);
		Assert.assertNull(cs.get("never"));
	}

	@Test
	public void testRemove() throws IOException {
		SuperExternalCacheStorage cs = storage(10000);
		cs.put("a", entry(300), System.currentTimeMillis() + HOUR, 1);
		cs.remove("a");
		Assert.assertFalse(cs.isCached("a"));
		Assert.assertNull(cs.get("a"));
		Assert.assertEquals(0, cs.cosumedSpace());
	}

	@Test
	public void testCleanup() throws IOException {
		SuperExternalCacheStorage cs = storage(10000);
		cs.put("live", entry(100), System.currentTimeMillis() + HOUR, 1);
		cs.put("old", entry(100), System.currentTimeMillis() - HOUR, 1);
		// The file sits in the cache folder with no meta, and cleanup is expected to delete it
		// along with the expired "old" entry.
		File stray = tmp.newFile("cache/stray");
		cs.cleanup();
		Assert.assertNotNull(cs.get("live"));
		Assert.assertNull(cs.getMeta("old"));
		Assert.assertEquals(100, cs.cosumedSpace());
		Assert.assertFalse(stray.exists());
	}

	@Test
	public void testIsCacheExpired() throws IOException {
		SuperExternalCacheStorage cs = storage(10000);
		cs.put("live", entry(100), System.currentTimeMillis() + HOUR, 1);
		cs.put("old", entry(100), System.currentTimeMillis() - HOUR, 1);
		Assert.assertFalse(cs.isCacheExpired("live"));
		Assert.assertTrue(cs.isCacheExpired("old"));
		// A key never stored counts as expired.
		Assert.assertTrue(cs.isCacheExpired("never"));
	}
	
	@Test
	public void testUpdatExpiration() throws IOException {
		SuperExternalCacheStorage cs = storage(10000);
		cs.put("a", entry(100), System.currentTimeMillis() - HOUR, 1);
		// Moving the expiration forward makes an expired entry count as cached again.
		cs.updatExpiration("a", System.currentTimeMillis() + HOUR);
		Assert.assertTrue(cs.isCached("a"));
	}
	
	@Test
	public void testMaxSpace() throws IOException {
		// a full cache makes room by dropping the lowest priorities (highest numbers) first
		SuperExternalCacheStorage cs = storage(3000);
		Assert.assertEquals(3000, cs.maxSpace());
		// Three 1000-byte entries fill the 3000 limit. The comparator orders p10 first (highest
		// number), then p5, then p0, so dropping p10 alone brings 3000 down to 2000.
		cs.put("p0", entry(1000), System.currentTimeMillis() + HOUR, 0);
		cs.put("p10", entry(1000), System.currentTimeMillis() + HOUR, 10);
		cs.put("p5", entry(1000), System.currentTimeMillis() + HOUR, 5);
		Assert.assertTrue(cs.put("new", entry(1000), System.currentTimeMillis() + HOUR, 0));
		Assert.assertTrue(cs.cosumedSpace() <= cs.maxSpace());
		Assert.assertTrue(cs.isCached("p0"));
		Assert.assertFalse(cs.isCached("p10"));
	}
	
	@Test
	public void testGetMeta() throws IOException {
		SuperExternalCacheStorage cs = storage(10000);
		long expiry = System.currentTimeMillis() + HOUR;
		cs.put("a", entry(300), expiry, 3);
		SuperCacheMeta meta = cs.getMeta("a");
		Assert.assertEquals(3, meta.priority);
		Assert.assertEquals(expiry, meta.localExpirationTime);
		Assert.assertEquals(300, meta.size);
		Assert.assertNull(cs.getMeta("never"));
	}

	/**
	 * Each call clears the meta db and creates the "cache" folder afresh. Because newFolder fails
	 * on an existing name, each test calls it once.
	 */
	private SuperExternalCacheStorage storage(long max) throws IOException {
		SuperCacheMetaDb db = new SuperCacheMetaDb(new File(tmp.getRoot(), "metadb").getPath());
		db.clean();
		return new SuperExternalCacheStorage(tmp.newFolder("cache").getPath(), max, db,
				new SuperPriorityReplaceAlgorithm());
	}

	/**
	 * The size must be at least 1, because the first byte is written as a marker; the server
	 * fields keep their defaults.
	 */
	private static SuperCacheEntry entry(int size) {
		SuperCacheEntry e = new SuperCacheEntry();
		e.data = new byte[size];
		e.data[0] = (byte) size;
		return e;
	}
	
}
