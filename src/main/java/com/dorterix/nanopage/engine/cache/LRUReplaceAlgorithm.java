/*
 * Sorts the storage's keys by last access, oldest first, and collects them until the space left
 * fits maxSize.
 */
package com.dorterix.nanopage.engine.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Removes the least recently used entries first.
 */
public class LRUReplaceAlgorithm implements ReplaceAlgorithm {

	@Override
	public List<String> findItemsToRemove(final CacheStorage cs, long maxSize) {
		List<String> keys = new ArrayList<String>(cs.keys());
		Collections.sort(keys, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return Long.compare(cs.getMeta(a).getLastAccessTime(), cs.getMeta(b).getLastAccessTime());
			}
		});
		List<String> toRemove = new ArrayList<String>();
		long used = cs.cosumedSpace();
		for (String key : keys) {
			// E.g. 120 used, limit 100, oldest sizes 15 then 10: both are picked, leaving 95; none
			// are picked if usage is already within the limit.
			if (used <= maxSize) {
				break;
			}
			used -= cs.getMeta(key).getSize();
			toRemove.add(key);
		}
		return toRemove;
	}
}
