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
		Collections.sort(metas, new MetaSortByCacheTime());
		for(SuperCacheMeta i:metas){
			if(totalSize<maxCacheSize) break;
			totalSize-=i.size;
			toRemove.add(i.internalKey);
		}
		return toRemove;
	}
	
	class MetaSortByCacheTime implements Comparator<SuperCacheMeta>{

		@Override
		public int compare(SuperCacheMeta o1, SuperCacheMeta o2) {
			if(o1.localExpirationTime<System.currentTimeMillis()) return 1;
			if(o1.priority!=o2.priority) return o2.priority-o1.priority;
			if(o2.localExpirationTime<o1.localExpirationTime) return 1;
			return 0;
		}
		
	}

}
