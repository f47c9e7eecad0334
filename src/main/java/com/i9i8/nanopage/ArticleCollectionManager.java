/*
 * Keeps an in-memory list of ArticleItem records that mirrors a content provider table at
 * contentUri, which each subclass passes to the protected constructor. loadData must run first: it
 * stores the Context that addItem and removeItemByPosition later use for their ContentResolver,
 * and it fills the list once. addItem puts a new item at the front of the list and inserts a row,
 * while removeItemByPosition deletes the item by url from both.
 */
package com.i9i8.nanopage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.i9i8.provider.Nanopage;

import java.util.ArrayList;

class ArticleCollectionManager {
    
    public static final int ADD_ITEM_NO_MORE_ITEMS = 1;
    public static final int ADD_ITEM_OK = 2;
    public static final int ADD_ITEM_ERROR = 3;
    public static final int ADD_ITEM_DUPLICATE = 4;
    
    private Context mContext = null;
    
    SharedPreferences settings = null;
    
    /**
     * Set at the end of the first loadData, so later calls return without querying again, whatever
     * limit they pass.
     */
    boolean isInited = false;
    
    ArrayList<ArticleItem> mArticleItems = null;
    
    protected Uri contentUri = null;

    protected ArticleCollectionManager(Uri uri) {
	mArticleItems = new ArrayList<ArticleItem>();
	this.contentUri = uri;
    }
    
    /**
     * Hook for subclasses; here every item passes, so addItem returns ADD_ITEM_ERROR only when an
     * override rejects the item.
     */
    protected boolean isValidItem(ArticleItem articleItem) {
	return true;
    }
    
    /**
     * Duplicates are matched on url alone against every held item, so an item with the same url
     * but different other fields is refused with ADD_ITEM_DUPLICATE.
     */
    synchronized int addItem(ArticleItem articleItem) {
	if (this.isValidItem(articleItem)) {
	    //check duplicate
	    for (ArticleItem item : mArticleItems) {
		if (item.url.equals(articleItem.url))
		    return ADD_ITEM_DUPLICATE;
	    }
	    ContentResolver cr = mContext.getContentResolver();
	    // add to the first position
	    mArticleItems.add(0, articleItem);
	    
	    //save to db
	    ContentValues values = new ContentValues();
	    values.put("type", articleItem.type);
	    values.put("site_id", articleItem.siteId);
	    values.put("site_name", articleItem.siteName);
	    values.put("site_url", articleItem.siteUrl);
	    values.put("site_origianl_url", articleItem.siteOriginalUrl);
	    values.put("title", articleItem.title);
	    values.put("url", articleItem.url);
	    cr.insert(this.contentUri, values);
	    
	    return ADD_ITEM_OK;
	}
	else {
	    return ADD_ITEM_ERROR;
	}
    }
    
    /**
     * Returns the live list, not a copy, so callers see later adds and removals.
     */
    synchronized ArrayList<ArticleItem> getItems() {
	return mArticleItems;
    }
    
    public synchronized void loadData(Context context) {
	this.loadData(context, 100);
    }
    
    public synchronized void loadData(Context context, int limit) {
	if ( ! isInited) {
	    mContext = context;
	    
	    ContentResolver cr = context.getContentResolver();

	    String[] projection = new String [] {
		"type", "site_id", "site_name",
		"site_origianl_url", "site_url",
		"title", "url"
	    };

	    // With the default limit of 100 this builds "site_id DESC LIMIT 100", so the row limit
	    // travels inside the sort-order string.
	    String sortOrder = "site_id" + " DESC"+ " LIMIT " + String.valueOf(limit);

	    Cursor c = cr.query(contentUri, projection, null, null, sortOrder);
	    
	    if (c != null && c.getCount() > 0) {
		c.moveToFirst();
		
		while ( !c.isAfterLast() ) {
		    try {
			ArticleItem item = new ArticleItem(c.getInt(c.getColumnIndexOrThrow("type")),
				c.getString(c.getColumnIndexOrThrow("site_id")),
				c.getString(c.getColumnIndexOrThrow("site_name")),
				c.getString(c.getColumnIndexOrThrow("site_origianl_url")),
				c.getString(c.getColumnIndexOrThrow("site_url")),
				c.getString(c.getColumnIndexOrThrow("title")),
				c.getString(c.getColumnIndexOrThrow("url")));
			 
			 
			// Inserting each row at index 0 reverses the query order: rows read as C, B, A end up
			// in the list as A, B, C.
			mArticleItems.add(0, item);
		    }
		    catch (Exception e) {
			e.printStackTrace();
			Utils.logException(e);
			// A row that fails to read stops the loop; rows read before it stay in the list, and
			// isInited is still set.
			break;
		    }

		    c.moveToNext();
		}
	     }
	    if (c != null) {
		c.close();
	    }

	    isInited = true;
	}
    }
    
    public void removeItemByPosition(int position) {
	if (position >= 0 && position < mArticleItems.size()) {
	    ContentResolver cr = mContext.getContentResolver();
	    String url = mArticleItems.get(position).url;
	    // Deletes every row whose url matches but removes only this one position from memory; a
	    // position outside the list does nothing.
	    cr.delete(this.contentUri, "url" + "=?",
		    new String[] {url});
	    mArticleItems.remove(position);
	}
    }
}
