package com.i9i8.nanopage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.i9i8.provider.Nanopage;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * <p>This class manages the history. It provides methods to read and update
 * the site history stored through the content provider.</p>
 * 
 * <p>For simplicity, this class is a singleton.</p>
 *
 */
class HistoryManager {
	
	/** The log tag for the class. */
	private static final String LOG_TAG = "HistoryManager";
	
	/**
	 * The only instance of this class.
	 */
	private static HistoryManager instance = new HistoryManager();
	
	
	/** The application context. */
	private Context mContext = null;
	
    SharedPreferences settings = null;
    
    /** Initialized flag. */
    boolean isInited = false;

	// The Site save. To keep historical data. 
    ArrayList<HistoryItem> mHistoryItems = null;
	
	private HistoryManager() {
    	mHistoryItems = new ArrayList<HistoryItem>();
	}
	
    synchronized void addItem(HistoryItem item) {
    	// Ignore articles whose site id is not numeric, unless it is the special "sc://mystocks" site id.
    	if (item.type == HistoryItem.TYPE_ARTICLE && !item.siteId.equals("sc://mystocks")) {
    		try {
    			// Used only as a check; the result is discarded, and ids outside int range such as
    			// "3000000000" are rejected too.
    			Integer.parseInt(item.siteId);
    		} catch (Exception e) {
    			return;
    		}
    	}
    	
    	// TODO: Limit the history size.
    	for (HistoryItem old : mHistoryItems) {
    		// A repeated URL keeps the older entry where it is instead of moving it to the front.
    		if (old.url.equals(item.url)) {
    			return;
    		}
    	}
    	
    	ContentResolver contentResolver = mContext.getContentResolver();
		// Index 0 is the newest entry; a different site id wipes both the in-memory list and the
		// stored rows.
		if (mHistoryItems.size() > 0 &&
		        !mHistoryItems.get(0).siteId.equals(item.siteId)) {
			// Clear previous items.
			mHistoryItems.clear();
			contentResolver.delete(Nanopage.HistoryItemTable.CONTENT_URI, null, null);
		}
    	
		// Add the item.
		mHistoryItems.add(0, item);
    	
		// Update the persistence store.
		ContentResolver cr = mContext.getContentResolver();
    	// Column names must match the projection in init, including the "site_origianl_url"
    	// spelling.
    	ContentValues values = new ContentValues();
    	values.put("type", item.type);
    	values.put("site_id", item.siteId);
    	values.put("site_name", item.siteName);
    	values.put("site_url", item.siteUrl);
    	values.put("site_origianl_url", item.siteOriginalUrl);
    	values.put("title", item.title);
    	values.put("url", item.url);
        cr.insert(Nanopage.HistoryItemTable.CONTENT_URI, values);
        
    }
    
    /**
     * Returns the live list, not a copy; the lock only covers this call, not later use of the
     * list.
     */
    synchronized ArrayList<HistoryItem> getHistoryItems() {
    	Log.d(LOG_TAG, "size3  " + mHistoryItems.size());
    	return mHistoryItems;
    }

    /**
     * Initializes the history from the content provider. 
     */
    synchronized void init(Context context) {
        
    	// Skip if already initialized.
        if (!this.isInited) {
        	// Kept for addItem, which needs it; init has to run before any addItem.
        	mContext = context;
        	
        	ContentResolver cr = context.getContentResolver();
    	
			String[] projection = new String[] {"type", "site_id", "site_name", "site_origianl_url",
					"site_url", "title", "url"};
			Cursor c = cr.query(
					Nanopage.HistoryItemTable.CONTENT_URI,
					projection,
					null,
					null,
					null);
			
			// A null or empty cursor leaves the list empty but still marks the manager as
			// initialized.
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				while(!c.isAfterLast())
				{
					try {
						// append item
						HistoryItem item = new HistoryItem(
								c.getInt(c.getColumnIndexOrThrow("type")),
								c.getString(c.getColumnIndexOrThrow("site_id")),
								c.getString(c.getColumnIndexOrThrow("site_name")),
								c.getString(c.getColumnIndexOrThrow("site_origianl_url")),
								c.getString(c.getColumnIndexOrThrow("site_url")),
								c.getString(c.getColumnIndexOrThrow("title")),
			                    c.getString(c.getColumnIndexOrThrow("url"))
						);
						// Note: Used 0 index (addItem uses DESC order).
						mHistoryItems.add(0, item);					
					} catch (Exception e) {
						e.printStackTrace();
                        Utils.logException(e);
						// A bad row stops loading; rows read before it are kept.
						break;
					}
					
					c.moveToNext();
				}
			}
			if (c != null) {
			    c.close();
			}
			
        	// Set even when nothing was loaded, so the query is never repeated.
        	this.isInited = true;
        }
    }
    
    /**
     * Returns the unique instance of this singleton.
     * 
     * @return the instance
     */
    protected static HistoryManager getInstance() {
    	return instance;
    }

	static class HistoryItem {
		public int type;
		public String siteName;
		public String siteId;
		public String title;
		public String url;
		public String siteUrl; 
		public String siteOriginalUrl;
		
		/**
		 * These values are stored in the provider's "type" column and must stay stable.
		 */
		public static final int TYPE_FEED = 0;
		public static final int TYPE_SITE = 1;
		public static final int TYPE_OFFLINE_SITE = 2;
		public static final int TYPE_ARTICLE = 3;
		public static final int TYPE_IMAGE = 4;
		
		/**
		 * The original URL comes before the site URL here, unlike the field order; init passes
		 * columns in this order.
		 */
		public HistoryItem(int type, String siteId, String siteName, String siteOrigianlUrl, String siteUrl, String title, String url) {
			this.type = type;
			this.siteId = siteId;
			this.siteName = siteName;
			this.siteOriginalUrl = siteOrigianlUrl;
			this.siteUrl = siteUrl; 
			this.title = title;
			this.url = url;
		}
	}
}
