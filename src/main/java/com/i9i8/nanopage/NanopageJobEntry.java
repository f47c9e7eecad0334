/*
 * Job record ordered by priority value, lower first, with ties broken by earlier creation time;
 * equal priority and timestamp compare as equal.
 */
package com.i9i8.nanopage;

class NanopageJobEntry implements Comparable<NanopageJobEntry> {
	public String url;
	public int type;
	public boolean needHead;
	public boolean withChannel;
	
	public int priority;		//order
	public int cachePriority;
	public long cacheExpireTime;
	public long createTimestamp;
	
	@Override
	public int compareTo(NanopageJobEntry ent) {
		if (priority == ent.priority) {
			if (createTimestamp == ent.createTimestamp) {
				return 0;
			} else if (createTimestamp < ent.createTimestamp) {
				return -1;
			} else {
				return 1;
			}
		} else if (priority < ent.priority) {
			return -1;
		} else {
			return 1;
		}
	}
}
