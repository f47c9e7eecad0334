/*
 * Maps user ids to photo entries and keeps a queue of ids whose photo is still missing, so a
 * loader can poll them one by one.
 */
package com.i9i8.nanopage.weibo;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class WeiboUserPhotoHashMap extends HashMap<Integer, WeiboUserPhoto>
{
	private ConcurrentLinkedQueue<Integer> userPhotoWaitingList = new ConcurrentLinkedQueue<Integer>();
	@Override
	public WeiboUserPhoto put(Integer key, WeiboUserPhoto value)
	{
		// A null photo is queued only for a key not yet in the map; a non-null photo removes the
		// key from the queue.
		if(value.mPhoto == null)
		{
			if(super.get(key) == null)
			 userPhotoWaitingList.add(key);
		}
		else
			userPhotoWaitingList.remove(key);
		super.put(key, value);
		return value;
	}

	@Override
	public WeiboUserPhoto get(Object key)
	{
		return super.get(key);
	}
	
	@Override
	public WeiboUserPhoto remove(Object key)
	{
		WeiboUserPhoto ret = super.remove(key);
		if(ret != null && ret.mPhoto == null)
			userPhotoWaitingList.remove(key);
		return ret;
	}
	
	/**
	 * Removes and returns the queue head, or null when nothing is waiting.
	 */
	public Integer getUserIdWithoutPhoto()
	{
		return userPhotoWaitingList.poll();
	}
	
	/**
	 * Takes the id off the waiting queue and leaves the map unchanged.
	 */
	public void getPhotoForUser(Integer userId)
	{
		userPhotoWaitingList.remove(userId);
	}
}
