package com.i9i8.nanopage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.i9i8.nanopage.HistoryManager.HistoryItem;
import com.dorterix.nanopage.engine.LinkSnippetListPage;
import com.dorterix.nanopage.engine.Site;
import com.dorterix.nanopage.feed.FeedSite;

import java.util.List;

public class HistoryActivity extends CustomActivity {
	
	/** Log tag for this class. */
	private static final String LOG_TAG  = "History";
	
	/** The listview that's responsible for displaying the history items. */
	private ListView mHistoryView = null;
	
	private HistoryItemAdapter mHistoryItemAdapter = null; 
	
	private HistoryManager mHistoryManager = null;
	
	/**
	 * A lightweight thread which serializes the ListPage snippet list to the cache preferences 
	 */
	private SaveListPageCacheThread mSaveListPageCacheThread = null;

	/**
	 * This is called when the activity is first created. 
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Determine which titlebar to use based on the set skin.
		
		if( PreferencesStore.currentThemeBlack )
			setTheme(R.style.Theme_Black_Custom);
		else {
			// Themes must be set before setContentView inflates the layout; a skin name not
			// matched here falls through to the custom title bar theme.
			if( PreferencesStore.currentSkin.equals("pink")) {
				setTheme(R.style.Theme_Light_PINK);
			} else if( PreferencesStore.currentSkin.equals("black")) {
				setTheme(R.style.Theme_Light_BLACK);
			} else
			    if( PreferencesStore.currentSkin.equals("red")) {
				    setTheme(R.style.Theme_Light_RED);
			    }
			else {
			    setTheme(R.style.Theme_Light_CustomeTitleBar);
			}
		}
		
		// Set the content view / layout.
		setContentView(R.layout.history);
		
		// Install callback for the back button.
		installBackButtonCallback();

		// The manager is a singleton that outlives this activity, so it gets the application
		// context; init only loads once and keeps the first context.
		mHistoryManager = HistoryManager.getInstance();
		mHistoryManager.init(getApplicationContext());
		
		mHistoryView = (ListView)findViewById(R.id.historyitems);
		
		// The adapter wraps the manager's own list, not a copy, so items added through addItem
		// show up once the adapter is notified.
		mHistoryItemAdapter = new HistoryItemAdapter(this, 
				R.layout.history_item,  // user defined list item XML layout
				R.id.title,             // ID of TextView for the title
				mHistoryManager.getHistoryItems());   //  Source array
		
        mHistoryView.setAdapter(mHistoryItemAdapter);
        mHistoryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long id) {
				

				// For an ArrayAdapter the id equals the position; negative ids are ignored.
				if (id >= 0) {
					try {
						// Look up the item from the click position.
						HistoryItem item = mHistoryItemAdapter.getItem(position);
						openArticle(item);
					}
					catch (Exception e) {
						Utils.logException(e);
						e.printStackTrace();
					}
				}
				
			}
		});
        
		setTitle(getString(R.string.menu_view_history));
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		Log.d(LOG_TAG, "item size " + mHistoryItemAdapter.getCount());
		// The shared list may have changed while this activity was stopped, so the rows are
		// rebuilt on every start.
		mHistoryItemAdapter.notifyDataSetChanged();
		
	}
	
	/**
	 * Persist page model of list page into persistent cache.
	 * Start a new thread to save ListPage into the cache if there are no one running.
	 */
	private void saveListPageCache(String siteId, LinkSnippetListPage page) {
		// Save to the cache, if another thread is not currently doing this.
		if (mSaveListPageCacheThread == null) {
			// Only one save runs at a time; a request made while one is running is dropped, not
			// queued.
			mSaveListPageCacheThread = new SaveListPageCacheThread(siteId, page);
			mSaveListPageCacheThread.start();
		}
	}
	
	/**
	 * open article based item info
	 * @param item the history item to open
	 */
	protected void openArticle(HistoryItem item) {
		Intent i = new Intent();

		switch (item.type) {
		case HistoryItem.TYPE_FEED:
		{
			i.setClass(getApplicationContext(), NanopageReaderActivity.class);
			i.putExtra("site_name", item.siteName);
			i.putExtra("site_id", item.siteId);
			i.putExtra("is_from_history", true);
			// Reuse the cached site; otherwise build one from the stored name and URL and register
			// it so later lookups share it.
			Site site = (Site) AppRuntime.getInstance().get("snippet://" + item.siteId);
			if (site == null) {
				site = new FeedSite(item.siteName, item.siteOriginalUrl);
				// save site to be cached
				AppRuntime.getInstance().register("snippet://" + item.siteId, site);
			}
			i.putExtra("is_offline", site.getIsOffline());
			startActivity(i);
		}
			
			break;
		case HistoryItem.TYPE_SITE:
		{
			i.setClass(getApplicationContext(), NanopageReaderActivity.class);
			i.putExtra("site_name", item.siteName);
			i.putExtra("site_id", item.siteId);
			i.putExtra("is_from_history", true);
			Site site = (Site) AppRuntime.getInstance().get("snippet://" + item.siteId);
			if (site == null) {
				try {
					// A "file:/" URL marks an offline copy, which has to be loaded from local
					// storage.
					if (item.url.startsWith("file:/")) {
						site = AppRuntime.getWebClient().makeOfflineSite(item.siteId, item.siteName, item.siteUrl);
						if (site != null) {
							site.setOriginalUrl(item.siteOriginalUrl);
						} else {
							Toast.makeText(this, getString(R.string.offline_history_load_failed), Toast.LENGTH_LONG).show();
							// Leaves the switch, so no activity is started for this item.
							break;
						}
					} else {
						site = AppRuntime.getWebClient().makeSite(item.siteId, item.siteName, "", item.siteOriginalUrl, null, null);
					}
					// save site to be cached
					AppRuntime.getInstance().register("snippet://" + item.siteId, site);					
				} catch (Exception e) {
					e.printStackTrace();
                    Utils.logException(e);
                    // On any failure to build the site nothing is opened.
                    break;
				}
			}
			i.putExtra("is_offline", site.getIsOffline());
			startActivity(i);
		}
		
		break;
		
		// Items of this type are not opened.
		case HistoryItem.TYPE_OFFLINE_SITE:
			
			break;
			
		case HistoryItem.TYPE_ARTICLE:
		case HistoryItem.TYPE_IMAGE:
		{
			if (item.type == HistoryItem.TYPE_ARTICLE) {
				i.setClass(getApplicationContext(), NanopageArticleActivity.class);
			} else {
				i.setClass(getApplicationContext(), ViewImageActivity.class);
			}
			
			i.putExtra("site_name", item.siteName);
			i.putExtra("site_id", item.siteId);
			i.putExtra("snippet_url", item.url);
			
			i.putExtra("is_from_history", true);
			
			try {
				Site s = (Site)AppRuntime.getInstance().get("snippet://" + item.siteId);
				LinkSnippetListPage page = (LinkSnippetListPage)AppRuntime.getInstance().get("page://" + item.siteId);
				
				// Both the site and its page are needed; if either is missing, both are rebuilt.
				if (s == null || page == null) {
					if (item.siteUrl.startsWith("file:/")) {
						s = AppRuntime.getWebClient().makeOfflineSite(item.siteId, item.siteName, item.siteUrl);
						if (s != null) {
							s.setOriginalUrl(item.siteOriginalUrl);
						} else {
							Toast.makeText(this, getString(R.string.offline_history_load_failed), Toast.LENGTH_LONG).show();
							break;
						}
					} else {
						s = AppRuntime.getWebClient().makeSite(item.siteId, item.siteName, "", item.siteOriginalUrl, null, null);
					}
					// save site to be cached
					AppRuntime.getInstance().register("snippet://" + item.siteId, s);
					
					page = s.getLinkSnippetListPage();
					
					//save page to be cached
					AppRuntime.getInstance().register("page://" + item.siteId, page);
					// The rebuilt page is also written to persistent storage in the background.
					saveListPageCache(item.siteId, page);
				}
				
				// The target activity receives -1 when the URL is not among the page's snippets.
				int position = -1;
				//todo using a hash to accelerate the search
			    for (int j = 0; j < page.getSnippetCount(); j++) {
			        if (page.getSnippet(j).getUrl().equals(item.url)) {
			        	position = j;
			        	break;
			        }
			    }
			    i.putExtra("position", position);
			    startActivity(i);
				
			} catch (Exception e) {
				e.printStackTrace();
                Utils.logException(e);
			}
		}
 
		
			break;
			
		default:
            // Let's DO nothing if the new history type is added, but not implemented here.
			break;	
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With volume paging on, the volume keys scroll the list; returning true keeps the key
		// from changing the volume.
		if (PreferencesStore.volumePage) {
			switch (keyCode) {
	
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				nextPage();
				return true;
				
	
			case KeyEvent.KEYCODE_VOLUME_UP:
				prevPage();
				return true;
				
			}
		}
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The matching key-up events are consumed too, so the system does not act on them either.
		if (PreferencesStore.volumePage) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				return true;
				
			case KeyEvent.KEYCODE_VOLUME_UP:
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Scrolls so the last visible row becomes the top row.
	 */
	protected void nextPage() {
		if (mHistoryView.getCount() != 0) {
			int lvp = mHistoryView.getLastVisiblePosition(); 
			mHistoryView.setSelectionFromTop(lvp, 0);
		}
	}
	
	protected void prevPage() {
		if (mHistoryView.getCount() != 0) {
			// Rows per screen are estimated from the first row's height plus the divider, e.g. 800
			// / (90 + 10) = 8; from first row 5 the target is -3, clamped to 0.
			int fvp = mHistoryView.getFirstVisiblePosition();
			// Number of rows that fit into the visible list height.
			int c = mHistoryView.getHeight()/(mHistoryView.getChildAt(0).getHeight() + mHistoryView.getDividerHeight());
			int to = fvp - c;
			if (to < 0) to = 0;
			mHistoryView.setSelectionFromTop(to, 0);
		}
	}

	@Override
	protected void back() {
		//TODO: Think, what we got if back on History Activity(such as exit) 
		finish();
		
	}

	
	/**
	 * Sets the title text itself, because the default ArrayAdapter would show the item's
	 * toString().
	 */
	class HistoryItemAdapter extends ArrayAdapter<HistoryItem> {
        private int mTextViewResourceId; 
		public HistoryItemAdapter(Context context, int resource,
				int textViewResourceId, List<HistoryItem> objects) {
			super(context, resource, textViewResourceId, objects);
			this.mTextViewResourceId = textViewResourceId;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) { 
		    View row = super.getView(position, convertView, parent); 
		    HistoryItem item = getItem(position); 
		    
		    TextView titleTextView = (TextView)row.findViewById(mTextViewResourceId);
	        titleTextView.setText(item.title);
	        
	        return row;
		}
	}
	
	/**
	 * Writes the serialized page to the "nanopage_cache" preferences off the UI thread, since
	 * commit blocks until the write is done.
	 */
	private class SaveListPageCacheThread extends Thread {
		
		private String mSiteId;
		
		private LinkSnippetListPage mSitePage;
		
		public SaveListPageCacheThread(String siteId, LinkSnippetListPage page) {
			mSiteId = siteId;
			mSitePage = page;
		}
		
		@Override
		public void run() {
			// TODO: Limit the number of items so it doesn't grow too large.  
			long time1 = System.currentTimeMillis();
			SharedPreferences settings = getSharedPreferences("nanopage_cache", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			editor.putString("page://" + mSiteId, Utils.serializeListPage(mSitePage));
			editor.commit();
			long time2 = System.currentTimeMillis();
			Log.d("debug", "time for serializeListPage: " + (time2 - time1));
            // Cleared only after the commit, so saves requested during the write are skipped.
            mSaveListPageCacheThread = null;
		}
	}

}
