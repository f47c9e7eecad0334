package com.dorterix.nanopage.engine.cache;

import java.util.List;

public interface ReplaceAlgorithm {

	/**
	 * Keys to remove so that at most maxSize bytes stay used.
	 */
	List<String> findItemsToRemove(CacheStorage cs, long maxSize);
}
