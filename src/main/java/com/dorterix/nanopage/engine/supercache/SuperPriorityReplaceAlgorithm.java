/*
 * Picks cache keys to evict. It orders a copy of all metas with entries not yet expired first,
 * then by descending priority number, then by earliest expiration. It then takes keys from the
 * front until the remaining size drops below the limit.
 */
package com.dorterix.nanopage.engine.supercache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class SuperPriorityReplaceAlgorithm implements SuperReplaceAlgorithm {

	@Override
	public List<String> findItemsToRemove(SuperCacheStorage cs, long maxCacheSize) {
		ArrayList<String> toRemove=new ArrayList<String>();
		long totalSize=cs.cosumedSpace();
		LinkedList<SuperCacheMeta> metas=new LinkedList<SuperCacheMeta>();
		metas.addAll(cs.metas());
		// Sorting a copy leaves the storage's own meta collection unchanged.
		Collections.sort(metas, new MetaSortByCacheTime());
		for(SuperCacheMeta i:metas){
			// Removal continues while size is at or above the limit. For example, 3000 consumed
			// against a 3000 limit drops one 1000-byte entry, leaving 2000, and stops there.
			if(totalSize<maxCacheSize) break;
			totalSize-=i.size;
			toRemove.add(i.internalKey);
		}
		return toRemove;
	}
	
	class MetaSortByCacheTime implements Comparator<SuperCacheMeta>{

		/**
		 * The instant is captured once, so every comparison in one sort judges expiry against the
		 * same moment.
		 */
		private final long now=System.currentTimeMillis();

		@Override
		public int compare(SuperCacheMeta o1, SuperCacheMeta o2) {
			boolean e1=o1.localExpirationTime<now, e2=o2.localExpirationTime<now;
			if(e1!=e2) return e1?1:-1;
			if(o1.priority!=o2.priority) return Integer.compare(o2.priority, o1.priority);
			return Long.compare(o1.localExpirationTime, o2.localExpirationTime);
		}
		
	}

}
