/*
 * Keeps a list of favorite feed sites in memory, mirrored in the FeedSite content-provider table,
 * as one shared instance. init must run first: it stores the Context that addSite and removeSite
 * use later, and it loads the rows only once. addSite and removeSite change the list and the table
 * together, while save writes back visit counts alone. Every method that reads or changes the list
 * is synchronized on that instance.
 */
package com.i9i8.nanopage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.i9i8.provider.Nanopage;
import com.dorterix.nanopage.common.Log;
import com.dorterix.nanopage.engine.Site;
import com.dorterix.nanopage.feed.FeedSite;

import java.util.ArrayList;

class FeedSitesManager{
	private static FeedSitesManager instance = new FeedSitesManager();
	private Context mContext;
	ArrayList<FeedSite> feedSitesInfo;
	boolean isDirty = false;
	boolean isInited = false;


	private FeedSitesManager(){
		feedSitesInfo = new ArrayList<FeedSite>();
	}
	
	/**
     * Initialize sites manager
     */
	protected synchronized void init(Context ctx){
		// Once init has finished, later calls keep the first Context and the loaded data. A failed
		// query still sets isInited, so the load is not tried again.
		if(isInited)
			return;
		this.mContext = ctx;
		feedSitesInfo.clear();
		try {
			ContentResolver resolver = ctx.getContentResolver();
			String[] fields = new String[] {
    			"site_id",
        		"site_name",
        		"category_name",
        		"original_url",
        		"logo_url",
        		"logo_local_path",
        		"visit_count",
	        };
    		Cursor c = resolver.query(Nanopage.FeedSite.CONTENT_URI, fields, null, null, null);
    		
    		// Rows are appended in cursor order, so list positions follow the order the query
    		// returns them in.
    		if(c.getCount()>0){
    			c.moveToFirst();
    			while(!c.isAfterLast()){
    				// The name, original URL (which is also the site id) and visit count are read
    				// into each FeedSite, although more columns are queried.
    				FeedSite site = new FeedSite(c.getString(c.getColumnIndexOrThrow("site_name")), c.getString(c.getColumnIndexOrThrow("original_url")), c.getInt(c.getColumnIndexOrThrow("visit_count")));
        			feedSitesInfo.add(site);
        			c.moveToNext();
    			}
    		}
    		c.close();
		} catch (Exception e) {
			Utils.logException(e);
			e.printStackTrace();
		}
		isInited = true;
		Log.d("test","fav list" + String.valueOf(feedSitesInfo.size()));
	}
	
	/**
	 * Linear search by site id that returns the index of the first match, or -1 when there is
	 * none.
	 */
	synchronized int getPosition(FeedSite site){
		int ret = -1;
		int size = feedSitesInfo.size();
		for(int i=0;i<size;i++){
			if(feedSitesInfo.get(i).getSiteId().equals(site.getSiteId())){
				ret = i;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Uses the same match rule as getPosition, comparing site ids only.
	 */
	synchronized boolean isFavor(FeedSite site){
		boolean isFav = false;
		int size = feedSitesInfo.size();
		for(int i=0;i<size;i++){
			if(feedSitesInfo.get(i).getSiteId().equals(site.getSiteId())){
				isFav = true;
				break;
			}
		}
		return isFav;
	}
	/**
	 * A site whose id is already in the list is ignored, leaving both the list and the table
	 * unchanged. Otherwise the site is appended, and the table row for that site_id is updated if
	 * one exists, or a new row is inserted. The category is written only when it is non-empty, so
	 * an update keeps the stored category, while logo_url is reset to an empty string.
	 */
	synchronized void addSite(FeedSite site){
		int size = feedSitesInfo.size();
		for(int i=0;i<size;i++){
			if(feedSitesInfo.get(i).getSiteId().equals(site.getSiteId())){
				return;
			}
		}
		feedSitesInfo.add(site);
		ContentResolver resolver = mContext.getContentResolver();
		
		ContentValues values = new ContentValues();
		values.put("site_id", site.getSiteId());
		values.put("site_name", site.getSiteName());
		if ( site.getCategory() != null && !site.getCategory().equals("") )
			values.put("category_name", site.getCategory());
		values.put("original_url", site.getOriginalUrl());
		values.put("logo_url", "");
		
		Cursor c = resolver.query(Nanopage.FeedSite.CONTENT_URI,new String[]{"_id"}, "site_id=?",new String[]{site.getSiteId()}, null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			long rowId = c.getLong(c.getColumnIndexOrThrow("_id"));
			Uri articleUri = Uri.parse(Nanopage.FeedSite.CONTENT_URI + "/" + rowId);
			resolver.update(articleUri, values, null, null);
		} else {
			resolver.insert(Nanopage.FeedSite.CONTENT_URI, values);
		}
		if (c != null)
			c.close();
		
	}
	synchronized int getSiteSize(){
		return feedSitesInfo.size();
	}
	/**
	 * An out-of-range position throws before the table is touched. Otherwise the site leaves the
	 * list first, then every table row with its site_id is deleted.
	 */
	synchronized void removeSite(int position){
		FeedSite site = feedSitesInfo.get(position);
		feedSitesInfo.remove(position);
		ContentResolver resolver = mContext.getContentResolver();
		resolver.delete(Nanopage.FeedSite.CONTENT_URI, "site_id=?", new String[]{site.getSiteId()});
	}
	
	synchronized FeedSite getSite(int position){
		return feedSitesInfo.get(position);
	}
	/**
	 * Clears only the in-memory list and leaves the table rows in place. isInited stays true, so
	 * init will not reload them.
	 */
	synchronized void clearSites(){
		feedSitesInfo.clear();
	}
	
	protected static FeedSitesManager getInstance() {
		return instance;
	}
	
	/**
	 * One ContentValues holding only visit_count is reused for each site, and each row is matched
	 * by site_id. An exception stops the loop partway and is logged.
	 */
	public synchronized void save(Context context)
	{
		try {
			ContentResolver resolver = context.getContentResolver();
			ContentValues values = new ContentValues();
			for ( Site s : feedSitesInfo ) {
				values.put("visit_count", s.getVisitCount());
				resolver.update(Nanopage.FeedSite.CONTENT_URI, values, "site_id = ?", new String[]{s.getSiteId()});
			}
		} catch (Exception e) {
			Utils.logException(e);
			e.printStackTrace();
		}
	}
}
