package com.dorterix.nanopage.engine.supercache;

import org.junit.Assert;
import org.junit.Test;

public class SuperExternalCacheStorageTest {

	@Test
	public void testSuperExternalCacheStorage() {
		try{
			String rootDir="c:\\temp\\cache";
			String metaFile="c:\\temp\\metadb";
			long max=20*1000*1000;
			SuperReplaceAlgorithm alg=new SuperPriorityReplaceAlgorithm();
			SuperCacheMetaDb db=new SuperCacheMetaDb(metaFile);
			try{
				db.load();
			}catch(Exception e){}
			SuperExternalCacheStorage cs=new SuperExternalCacheStorage(rootDir,max,db,alg);
			for(int i=0;i<=10;i++){
				SuperCacheEntry entry=new SuperCacheEntry();
				entry.data=new byte[1000];
				entry.data[0]=(new Integer(i)).byteValue();
				entry.key=String.valueOf(i);
				entry.serverExpireTime=0;
				entry.serverVersion="";
				cs.put(String.valueOf(i),entry,System.currentTimeMillis()+1000000, i);
				System.out.println(System.currentTimeMillis());
			}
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
			String rootDir="c:\\temp\\cache";
			String metaFile="c:\\temp\\metadb";
			long max=20*1000*1000;
			SuperReplaceAlgorithm alg=new SuperPriorityReplaceAlgorithm();
			SuperCacheMetaDb db=new SuperCacheMetaDb(metaFile);
			db.clean();
			SuperExternalCacheStorage cs=new SuperExternalCacheStorage(rootDir,max,db,alg);
			for(int i=0;i<=1000;i++){
				SuperCacheEntry entry=new SuperCacheEntry();
				entry.data=new byte[1000];
				entry.data[0]=(new Integer(i)).byteValue();
				entry.key=String.valueOf(i);
				entry.serverExpireTime=0;
				entry.serverVersion="";
				cs.put(String.valueOf(i),entry,System.currentTimeMillis()+1000000, i);
			}
		}catch(Exception e){
			e.printStackTrace();
			Assert.fail(e.toString());
		}
	}
	
	@Test
	public void testIsCached() {
	}

	@Test
	public void testCosumedSpace() {
	}

	@Test
	public void testPut() {
	}

	@Test
	public void testGet() {
	}

	@Test
	public void testRemove() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testCleanup() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testIsCacheExpired() {
		Assert.fail("Not yet implemented");
	}
	
	@Test
	public void testUpdatExpiration() {
		Assert.fail("Not yet implemented");
	}
	
	@Test
	public void testMaxSpace() {
		Assert.fail("Not yet implemented");
	}
	
	@Test
	public void testGetMeta() {
		Assert.fail("Not yet implemented");
	}
	
}
