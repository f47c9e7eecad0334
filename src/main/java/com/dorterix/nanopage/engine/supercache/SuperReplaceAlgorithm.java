/*
 * Contract for choosing which cache keys to evict under a size limit.
 */
package com.dorterix.nanopage.engine.supercache;

import java.util.List;

public interface SuperReplaceAlgorithm {

	/**
	 * 按照能否被移除的优先级倒序排列
	 * */
	List<String> findItemsToRemove(SuperCacheStorage cs,long maxSize);
}
