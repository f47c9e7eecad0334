/*
 * Tracks which article URLs have been visited, keyed by a slice of each URL's md5, in an in-memory
 * map backed by the provider's VisitRecord table. loadVisitRecords fills the map once from the
 * table. addVisitRecord adds new keys to the map and to a pending list, and saveVisitRecords
 * bulk-inserts that list while trimming the table to about 1000 rows. startAutoSave must run
 * first: it stores the ContentResolver and starts a thread that saves each time forceSave notifies
 * it.
 */
package com.i9i8.nanopage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.i9i8.provider.Nanopage;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VisitRecordManager {

	private static final String LOG_TAG = "VisitRecordManager";
	
	private static VisitRecordManager instance = new VisitRecordManager();
	public ContentResolver mContentResolver = null;
	private HashMap<String, Integer> mVisitedTags = null;
	private ArrayList<String> mNewVisitedArticles = null;
	private boolean mIsVisitTagsLoaded = false;
	/**
	 * Matches &fuv= plus one character that is not &. For example, a?x=1&fuv=3&y=2 becomes
	 * a?x=1&y=2, so URLs that differ only there share a key.
	 */
	private static Pattern fuvPattern = Pattern.compile("&fuv=[^&]");
	
	/**
	 * Monitor used only for wait and notify between forceSave and the save thread; it carries no
	 * data.
	 */
	private byte[] isDirtyLock = new byte[0];
	AutoSaveThread saveThread = null;
	
	private VisitRecordManager() {
		mVisitedTags = new HashMap<String, Integer>();
		mNewVisitedArticles = new ArrayList<String>();
	}

    public void forceSave() {
        synchronized (isDirtyLock) {
            isDirtyLock.notify();
        }
    }

    public void addVisitRecord(String url) {
        addVisitRecord(url, true);
    }
	
	/**
	 * A key already in the map is ignored, so repeat visits add nothing. Non-urgent adds stay
	 * pending until a later forceSave wakes the save thread.
	 */
	public void addVisitRecord(String url, boolean isUrgent) {
		if (url == null) {
			return;
		}
		
		url= url.replace("&amp;", "&"); 
	     // 去掉url中的&fuv=[^&]
        Matcher matcher = fuvPattern.matcher(url);
        if (matcher.find()) url = matcher.replaceAll("");

		String key = null;
		try {
            // Keeps the md5 string from index 22 on; isVisited uses 16 + 4 + 2, the same offset,
            // and keys match only if both use it.
            key = Utils.md5(url).substring(16 + 6);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
		if (!mVisitedTags.containsKey(key)) {
			mVisitedTags.put(key, 1);
			// Adding and saving both lock mNewVisitedArticles, so a save does not see the list
			// half-updated.
			synchronized(mNewVisitedArticles) {
			    mNewVisitedArticles.add(key);
	            if (isUrgent) {
	                forceSave();
	            }
			}
		}
	}

	public boolean isVisited(String url) {
		if (url == null) {
			return false;
		}
		
		String key = null;
		try {
		     url = url.replace("&amp;", "&");
		     // 去掉url中的&fuv=[^&]
		     Matcher matcher = fuvPattern.matcher(url);
		     if (matcher.find()) url = matcher.replaceAll("");
		     key = Utils.md5(url).substring(16 + 4 + 2);
		    return mVisitedTags.containsKey(key);
		} catch (UnsupportedEncodingException e) {
		    e.printStackTrace();
		    return false;
		}
	}
	
	public void startAutoSave(Context context) {
		if (saveThread == null) {
		    mContentResolver = context.getContentResolver();
		    saveThread = new AutoSaveThread();
		    saveThread.start();
		}
	}
	
	/**
	 * Runs once per instance. The flag is set even when loading fails, so a failed load is not
	 * retried. The map is replaced, so keys added to it before loading are dropped from it.
	 */
	public void loadVisitRecords(ContentResolver cr) {
		if (!mIsVisitTagsLoaded) {
			try {
				mVisitedTags = new HashMap<String, Integer>();
				Cursor visitRecords = cr.query(Nanopage.VisitRecord.CONTENT_URI, new String[] { "article_id" }, null, new String[0], null);
				if (visitRecords != null && visitRecords.getCount() > 0) {
					Log.d(LOG_TAG, "count " + visitRecords.getCount());
					visitRecords.getCount();
					visitRecords.moveToFirst();
					do {
						String tag = visitRecords.getString(visitRecords.getColumnIndexOrThrow("article_id"));
						mVisitedTags.put(tag, 1);
					} while(visitRecords.moveToNext());
				}
				visitRecords.close();
			} catch (Exception e) {
				Log.d(LOG_TAG, "load visite records error");
				Utils.logException(e);
				e.printStackTrace();
			}
			mIsVisitTagsLoaded = true;
		}
	}
	
	public void saveVisitRecords(ContentResolver cr) {
        synchronized (mNewVisitedArticles) {
            if (mNewVisitedArticles.size() > 0) {
                try {
                    Cursor visitRecords = cr.query(Nanopage.VisitRecord.CONTENT_URI, new String[] {
                            "_id",
                            "article_id" }, null, new String[0], null);
                    if (visitRecords != null) {
                        int totalCount = visitRecords.getCount();
                        // Keep at most 1000 records: drop the oldest ones
                        int deleteCount = totalCount + mNewVisitedArticles.size() - 1000;
                        if (deleteCount > 0) {
                            int ID;
                            try {
                                visitRecords.moveToPosition(deleteCount);
                                ID = visitRecords.getInt(visitRecords
                                        .getColumnIndexOrThrow("_id"));
                            } finally {
                                visitRecords.close();
                            }
                            cr.delete(Nanopage.VisitRecord.CONTENT_URI,
                                    "_id<?", new String[] { String
                                            .valueOf(ID) });
                        } else {
                            visitRecords.close();
                        }
                        
                        ContentValues[] values = new ContentValues[mNewVisitedArticles.size()];
                        int i = 0;
                        for (String articleId : mNewVisitedArticles) {
                            ContentValues value = new ContentValues();
                            value.put("article_id", articleId);
                            value.put("is_visited", 1);
                            values[i++] = value;
                        }
                        
                        try {
                            cr.bulkInsert(Nanopage.VisitRecord.CONTENT_URI,
                                    values);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        
                        // The list is cleared even if bulkInsert failed, so those keys are not
                        // saved again. If an earlier step throws, the list is kept for the next
                        // save.
                        mNewVisitedArticles.clear();
                    }
                } catch (Exception e) {
                    Log.d(LOG_TAG, "save visite records error");
                    Utils.logException(e);
                    e.printStackTrace();
                }
            }
        }
	}
	
	public static synchronized VisitRecordManager getInstance() {
		return instance;
	}
	
	/**
	 * Loops forever, saving after each wake-up. A notify sent while it is saving rather than
	 * waiting wakes nothing, and those keys wait for the next forceSave.
	 */
	class AutoSaveThread extends Thread {
		@Override
		public void run() {
			while(true) {
				try {
                    synchronized (isDirtyLock) {
                        isDirtyLock.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
			    
			    saveVisitRecords(mContentResolver);
			}
		}
	}
}
