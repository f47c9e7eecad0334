/*
 * Keeps home-screen widget headlines for one news site in static fields, fetches that site's
 * snippet page on a background thread, and caches the page, site identity and small-widget index
 * in the "nanopage_cache" preferences. onCreate restores the cache, sets the proxy and registers a
 * receiver. It also schedules repeating alarms that send NEWS_UPDATE and AUTO_ROTATE intents back
 * to this service. onStart dispatches each widget intent by action and widget type, moving an
 * index and redrawing through the two provider singletons. UpdateNewsThread reports through
 * mHandler with SUCCESS or FAILED, so provider redraws run on the thread that created the handler.
 * The getters read the headline at the current small or medium index.
 */
package com.i9i8.nanopage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.i9i8.provider.Nanopage;
import com.dorterix.nanopage.engine.LinkSnippet;
import com.dorterix.nanopage.engine.LinkSnippetListPage;
import com.dorterix.nanopage.engine.Site;
import com.dorterix.nanopage.engine.WebClient;
import com.dorterix.nanopage.watch.WatchData;
import com.dorterix.nanopage.watch.WatchDog;

import java.util.ArrayList;
import java.util.List;

public class AppWidgetService extends Service 
{
	private static final String LOG_TAG = "AppWidgetService";

	/**
	 * Actions that onStart dispatches on. NEWS_UPDATE and AUTO_ROTATE are also the actions carried
	 * by the alarm PendingIntents built in onCreate. HEADLINE_SORT_METHOD_CHANGED is handled by
	 * mListener instead.
	 */
	public static final String APPWIDGET_UPDATE = "com.i9i8.nanopage.appwidget_update";
	public static final String APPWIDGET_NEXT = "com.i9i8.nanopage.appwidget_next";
	public static final String APPWIDGET_PREV = "com.i9i8.nanopage.appwidget_prev";
	public static final String APPWIDGET_OPEN = "com.i9i8.nanopage.appwidget_open";
	public static final String WIDGET_SITE_CHANGED = "com.i9i8.nanopage.widget_site_changed";
	public static final String WIDGET_AUTO_ROTATE_CHANGED = "com.i9i8.nanopage.AUTO_ROTATE_PERIOD_CHANGED";
	public static final String WIDGET_UPDATE_PERIOD_CHANGED  = "com.i9i8.nanopage.NEWS_UPDATE_PERIOD_CHANGED";
	public static final String HEADLINE_SORT_METHOD_CHANGED = "com.i9i8.nanopage.HEADLINE_SORT_METHOD_CHANGED";
	public static final String WIDGET_SKIN_CHANGED = "com.i9i8.nanopage.widget_skin_changed";
	public static final String NEWS_UPDATE = "com.i9i8.nanopage.news_update";
	public static final String AUTO_ROTATE  = "com.i9i8.nanopage.auto_rotate";
	
	/**
	 * APPWIDGET_TYPE is read with a default of 0, so an intent without it, such as an alarm
	 * intent, is treated as SMALL_APPWIDGET.
	 */
	public static final String APPWIDGET_TYPE = "widget_type";
	public static final String IS_FROM_APPWIDGET = "is_from_widget";

	/**
	 * Message codes that UpdateNewsThread sends to mHandler.
	 */
	static final int SUCCESS = 0;
	static final int FAILED = 1;
	
	public static final int SMALL_APPWIDGET = 0;
	public static final int MEDIUM_APPWIDGET = 1;
	public static final int LARGE_APPWIDGET = 2;

	/**
	 * Sorted headlines shared by both widgets. The list is replaced whole, from the fetch thread
	 * or the receiver, rather than edited in place.
	 */
	static List<NanopageReaderActivity.HeadlineWithIndex> mHeadlines = new ArrayList<NanopageReaderActivity.HeadlineWithIndex>();

	/**
	 * Indexes into mHeadlines. Only the small index is saved under "widget_small_index". Both are
	 * reset to 0 after each successful fetch.
	 */
	static int mSmallCurrentIndex = 0;
	static int mMediumCurrentIndex = 0;

	/**
	 * Snippet count of the cached page, not the size of mHeadlines.
	 */
	static int mSize = 0;
	/**
	 * Site identity kept in static fields, so it survives a service restart within the same
	 * process and is only reloaded from preferences when null.
	 */
	static String mSiteName = null;
	static String mSiteId = null;

	/**
	 * Page the headlines were built from, kept so mListener can re-sort it when the sort method
	 * changes.
	 */
	private  LinkSnippetListPage mSitePage = null;
	
	/**
	 * Wall-clock time of the last successful fetch, in milliseconds. It is reset to 0 in onCreate,
	 * so the first CONNECTED broadcast always triggers a fetch.
	 */
	private long lastSuccessUpdateTime = 0;

	private  NanopageAppWidgetProvider mAppWidgetProviderSmall = NanopageAppWidgetProvider.getInstance();
	private  NanopageAppWidgetProviderMedium mAppWidgetProviderMedium = NanopageAppWidgetProviderMedium.getInstance();

	/**
	 * Created when the service is constructed, so handleMessage runs on that thread rather than on
	 * the fetch thread.
	 */
	private final Handler mHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			case SUCCESS: 
				mAppWidgetProviderSmall.performUpdate(AppWidgetService.this, null);
				updateMedium();
				break;

			case FAILED:
				// A failed fetch shows an error only when nothing is cached; otherwise the old
				// headlines stay on screen.
				if (mHeadlines.size() <= 0)
				{
					mAppWidgetProviderSmall.showError(AppWidgetService.this, true);
					mAppWidgetProviderMedium.showError(AppWidgetService.this, true);
				}
				break;
			}
			
		}
	};

	/**
	 * Non-null while a fetch runs. The thread clears it on every exit path, and updateNews checks
	 * it so that only one fetch runs at a time.
	 */
	private UpdateNewsThread mUpdateNewsThread = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Loaded first because the alarm periods below are read from PreferencesStore.
		PreferencesStore.loadPreferences(this);
		SharedPreferences settings = 
			getSharedPreferences("nanopage_cache", 0);
		
		// Restores from preferences only when the statics are empty, such as after the process was
		// recreated. Values still held in memory win.
		if (mSiteId == null || mSiteName == null)
		{
			mSiteId = settings.getString("widget_site_id", null);
			mSiteName = settings.getString("widget_site_name", null);
			mSmallCurrentIndex = settings.getInt("widget_small_index", 0);
		}

		// Rebuilds the headlines from the cached JSON page. A parse failure is logged and leaves
		// the headlines as they were.
		if (mSitePage == null || mSize <= 0)
		{
			try
			{
				String jsonString = settings.getString("widget_site_page", null);
				if (jsonString != null)
				{
					mSitePage = Utils.deserializeListPage(jsonString);
					mSize = mSitePage.getSnippetCount();
					
					mHeadlines = Utils.getSortedHeadlinesFromPage(mSitePage);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				WatchDog.saveExceptionWatchData(ex);
			}
		}

		// Start the periodic update service:
		Intent i = new Intent(this, AppWidgetService.class);
		i.setAction(NEWS_UPDATE);
		PendingIntent sender = PendingIntent.getService(this, 0, i, 0);
		// widgetUpdatePeriod is in hours: a value of 2 gives 2 * 3,600,000 = 7,200,000 ms. The
		// alarm first fires one full period from now, then repeats. An identical PendingIntent is
		// built each time, so rescheduling replaces the earlier alarm.
		long time = SystemClock.elapsedRealtime() + (1000L * 60 * 60 * PreferencesStore.widgetUpdatePeriod);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	    am.setRepeating(AlarmManager.ELAPSED_REALTIME, time,
	        (1000L * 60 * 60 * PreferencesStore.widgetUpdatePeriod), sender);

		Intent ii = new Intent(this, AppWidgetService.class);
		ii.setAction(AUTO_ROTATE);
		// This PendingIntent also uses request code 0 but carries a different action, so it stays
		// distinct from the update alarm.
		sender = PendingIntent.getService(this, 0, ii, 0);
		// widgetAutoRotate is in seconds: a value of 10 gives a 10,000 ms period. A value of zero
		// or less cancels any existing rotate alarm.
		if (PreferencesStore.widgetAutoRotate > 0)
		{
			time = SystemClock.elapsedRealtime() + (1000L * PreferencesStore.widgetAutoRotate);
			am.setRepeating(AlarmManager.ELAPSED_REALTIME, time, 1000L * PreferencesStore.widgetAutoRotate, sender);
		}
		else
		{
			am.cancel(sender);
		}

		// WatchData fields are filled once per process and left alone if already set.
		if (WatchData.sVersionCode == null)
		{
			WatchData.sVersionCode = getString(R.string.app_version_name);
		}
		if (WatchData.sNetworkMode == null)
		{
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		    
		    if (netInfo != null && netInfo.isConnected())
		    {
			    String apn = netInfo.getExtraInfo();
			    String type = netInfo.getTypeName();
			    
				WebClient client = AppRuntime.getWebClient();
				if (apn != null && type != null)
				{
					// On a mobile network whose APN matches either name, the shared web client
					// goes through a fixed proxy host on port 80. Every other case clears the
					// proxy.
					if (type.equalsIgnoreCase("MOBILE") && apn.equalsIgnoreCase("cmwap"))
					{
						client.switchProxy("10.0.0.172", 80);
					}
					else if (type.equalsIgnoreCase("MOBILE") && apn.equalsIgnoreCase("uniwap"))
					{
						client.switchProxy("10.0.0.172", 80);
					}
					else
					{
						client.switchProxy(null, null);
					}
				}
				else
				{
					client.switchProxy(null, null);
				}
				
				// The mode string is the type joined to the APN with "-" when an APN exists,
				// otherwise the type alone.
				if (apn != null)
				{
					WatchData.sNetworkMode = type + "-" + apn;
				}
				else
				{
					WatchData.sNetworkMode = type;
				}
		    }
		    else
		    {
		    	WatchData.sNetworkMode = "NoNetwork";
		    }
		}
		
		lastSuccessUpdateTime = 0;
		
		// Screen on and off broadcasts reach only receivers registered at runtime, which is why
		// these actions are registered here rather than handled through onStart.
		IntentFilter intentFilter = new IntentFilter();
		
		intentFilter.addAction(HEADLINE_SORT_METHOD_CHANGED);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

		// Registered for the whole life of the service; onDestroy unregisters it.
		registerReceiver(mListener, new IntentFilter(intentFilter));
	}

	@Override
	public void onStart(Intent intent, int startId) 
	{
		super.onStart(intent, startId);
		
		if (intent != null)
		{
			int type = intent.getIntExtra(APPWIDGET_TYPE, 0);
	
			String action = intent.getAction();
	
			// An intent without an action is ignored.
			if (action == null)
				return;
			
			// Both actions start a fetch. For WIDGET_SITE_CHANGED, the thread picks up the new
			// site by reloading PreferencesStore.widgetSite.
			if (action.equals(NEWS_UPDATE) || action.equals(WIDGET_SITE_CHANGED))
			{
				updateNews();
			}
			else if (action.equals(APPWIDGET_UPDATE))
			{
				// Redraws the requested widget from the cached headlines first, then refreshes
				// from the network.
				if(mHeadlines.size()>0)
				{
					switch (type)
					{
					case SMALL_APPWIDGET:
						mAppWidgetProviderSmall.performUpdate(AppWidgetService.this, null);
						break;
	
					case MEDIUM_APPWIDGET:
						updateMedium();
						break;
	
					case LARGE_APPWIDGET:
						break;
					}
				}
				
				updateNews();
			}
			else if (action.equals(AUTO_ROTATE))
			{
				// Only the small widget rotates. Alarm intents carry no type extra, so they land
				// here.
				switch (type)
				{
				case SMALL_APPWIDGET:
					if (mHeadlines.size() > 0)
					{                                                                
						mSmallCurrentIndex++;
						// Wraps to the start: with 5 headlines, index 4 becomes 0.
						if (mSmallCurrentIndex >= mHeadlines.size())
							mSmallCurrentIndex = 0;
						
						mAppWidgetProviderSmall.performUpdate(AppWidgetService.this, null);

						SharedPreferences settings = getSharedPreferences("nanopage_cache", 0);
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("widget_small_index", mSmallCurrentIndex);
						editor.commit();
					}
					break;
	
				case MEDIUM_APPWIDGET:
					break;
	
				case LARGE_APPWIDGET:
					break;
				}
			}
			else if (action.equals(APPWIDGET_PREV))
			{
				switch (type)
				{
				case SMALL_APPWIDGET:
					if (mHeadlines.size() > 0)
					{                                                                
						// Previous stops at the first headline without wrapping. At index 0
						// nothing is redrawn or saved.
						if (mSmallCurrentIndex > 0)
						{
							mSmallCurrentIndex--;
							
							mAppWidgetProviderSmall.performUpdate(AppWidgetService.this, null);
							
							SharedPreferences settings = getSharedPreferences("nanopage_cache", 0);
							SharedPreferences.Editor editor = settings.edit();
							editor.putInt("widget_small_index", mSmallCurrentIndex);
							editor.commit();
						}
					}
					break;
	
				case MEDIUM_APPWIDGET:
					if (mHeadlines.size() > 0)
					{      
						// The medium index is changed in memory only and is not saved.
						if (mMediumCurrentIndex > 0)
						{
							mMediumCurrentIndex--;
							updateMedium();
						}
					}
					break;
	
				case LARGE_APPWIDGET:
					break;
				}
			}
			else if (action.equals(APPWIDGET_NEXT))
			{
				switch (type)
				{
				case SMALL_APPWIDGET:
					if (mHeadlines.size() > 0)
					{                                                                
						// Next stops at the last headline: with 5 headlines, index 4 stays 4.
						if (mSmallCurrentIndex < mHeadlines.size() - 1)
						{
							mSmallCurrentIndex++;
							
							mAppWidgetProviderSmall.performUpdate(AppWidgetService.this, null);

							SharedPreferences settings = getSharedPreferences("nanopage_cache", 0);
							SharedPreferences.Editor editor = settings.edit();
							editor.putInt("widget_small_index", mSmallCurrentIndex);
							editor.commit();
						}
					}
					break;
	
				case MEDIUM_APPWIDGET:
					if (mHeadlines.size() > 0)
					{      
						if (mMediumCurrentIndex < mHeadlines.size() - 1)
						{
							mMediumCurrentIndex++;
							updateMedium();
						}
					}
					break;
	
				case LARGE_APPWIDGET:
					break;
				}
			}
			else if (action.equals(APPWIDGET_OPEN) && mHeadlines.size() > 0)
			{
				// The large type leaves i at 0, so that widget opens the first headline.
				int i = 0;
				
				switch (type)
				{
				case SMALL_APPWIDGET:
					i = mSmallCurrentIndex;
					break;
	
				case MEDIUM_APPWIDGET:
					i = mMediumCurrentIndex;
					break;
	
				case LARGE_APPWIDGET:
					break;
				}
	
				// snippet type 2 is an image
				boolean isImage = false;
				if (mHeadlines.get(i).snippet.getType() == LinkSnippet.TYPE_IMAGE)
				{
					isImage = true;
				}
	
				Intent openIntent = new Intent();
				
				if (isImage)
				{
					// When images are not loaded, the reader activity is opened for the site
					// instead, using the site name and id extras.
					if (PreferencesStore.loadImages)
					{
						openIntent.setClass(getApplicationContext(), ViewImageActivity.class);
					}
					else
					{
						openIntent.setClass(getApplicationContext(), NanopageReaderActivity.class);
						openIntent.putExtra("site_name", mSiteName);
						openIntent.putExtra("site_id", mSiteId);
						
				        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}
				}
				else
				{
					openIntent.setClass(getApplicationContext(), NanopageArticleActivity.class);
				}
								
		        // setFlags replaces any flags set above, so every branch ends with these two
		        // flags. NEW_TASK is needed to start an activity from a service context.
		        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
	
				// Tells the opened activity which widget it came from.
				openIntent.putExtra(IS_FROM_APPWIDGET, true);
				openIntent.putExtra(APPWIDGET_TYPE, type);
				startActivity(openIntent);
			}
			else if (action.equals(WIDGET_SKIN_CHANGED))
			{
				// Shows an error only when nothing is cached and no fetch is running; a running
				// fetch reports its own result through mHandler.
				if(mHeadlines.size()>0)
				{
					mAppWidgetProviderSmall.performUpdate(AppWidgetService.this, null);
				}
				else if (mUpdateNewsThread == null)
				{
					mAppWidgetProviderSmall.showError(this, true);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mListener);
		super.onDestroy();
	}

	private void updateNews()
	{
		if (mUpdateNewsThread == null)
		{
			// Passes false here while a fetch starts, whereas mHandler passes true after a
			// failure.
			if (mHeadlines.size() <= 0)
			{
				mAppWidgetProviderSmall.showError(this, false);
				mAppWidgetProviderMedium.showError(this, false);
			}
			
			mUpdateNewsThread = new UpdateNewsThread();
			mUpdateNewsThread.start();
		}
	}

	/**
	 * Redraws the medium widget with its current headline; a tap on an image headline (snippet
	 * type 2) opens the image viewer.
	 */
	private void updateMedium()
	{
		// Passes the provider whether the current medium headline is an image. mMediumCurrentIndex
		// must be within mHeadlines, because this line does no bounds check.
		mAppWidgetProviderMedium.performUpdate(this, null, mHeadlines.get(mMediumCurrentIndex).snippet.getType() == LinkSnippet.TYPE_IMAGE);
	}

	/**
	 * Any exception, such as an out-of-range index on an empty list, is swallowed and null is
	 * returned. The same holds for the getters below.
	 */
	public String getMediumTitle() {
		String title = null;
		try {
			title = mHeadlines.get(mMediumCurrentIndex).snippet.getTitle();
		} catch (Exception e) {
		}
		return title;
	}

	/**
	 * Builds the site name, a space, and the headline's update time as formatted by
	 * Utils.beautifulDate.
	 */
	public String getMediumSourceAndTime() {
		String source = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(mSiteName).append(" ").append(
					Utils.beautifulDate(this,
							mHeadlines.get(mMediumCurrentIndex).snippet.getUpdateTime()));
			source = sb.toString();
		} catch (Exception e) {
		}
		return source;
	}

	public static int getMediumCurrentIndex ()
	{
		return mMediumCurrentIndex;
	}
	
	public String getSmallTitle() {
		String title = null;
		try {
			title = mHeadlines.get(mSmallCurrentIndex).snippet.getTitle();
		} catch (Exception e) {
		}
		return title;
	}

	public String getSmallSourceAndTime() {
		String source = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(mSiteName).append(" ").append(
					Utils.beautifulDate(this,
							mHeadlines.get(mSmallCurrentIndex).snippet.getUpdateTime()));
			source = sb.toString();
		} catch (Exception e) {
		}
		return source;
	}
	
	public static String getSmallSnippetUrl()
	{
		String url = null;
		try
		{
			url = mHeadlines.get(mSmallCurrentIndex).snippet.getUrl();
		}
		catch (Exception ex)
		{
		}
		return url;
	}

	public static int getSmallCurrentIndex ()
	{
		return mSmallCurrentIndex;
	}

	public static String getSiteId ()
	{
		return mSiteId;
	}
	
	public static String getSiteName ()
	{
		return mSiteName;
	}
	
	/**
	 * Returns the cached page's snippet count, not the number of sorted headlines.
	 */
	public int getSnippetCount ()
	{
		return mSize;
	}

	/**
	 * Fetch pipeline. It resolves the site from the local provider row for
	 * PreferencesStore.widgetSite, or else asks the web client for a default widget site and
	 * stores a row for it. It then saves the site identity, checks the page, replaces the shared
	 * state and cache, and posts SUCCESS.
	 */
	class UpdateNewsThread extends Thread 
	{
		@Override
		public void run() 
		{
			try 
			{
				Utils.initWebClientIfNecessary(getApplicationContext()); 
				
				PreferencesStore.loadPreferences(AppWidgetService.this);
				
				AppRuntime runtime = AppRuntime.getInstance();
				
				Site site = null;
				
				ContentResolver cr = getContentResolver();
				
				String widgetSiteId = PreferencesStore.widgetSite;
				if (widgetSiteId != null) 
				{
					String[] projection = new String[] { "_id",
							"site_name", "original_url",
							"category_name", "logo_url" };
					
					Cursor cursor = cr.query(Nanopage.Site.CONTENT_URI,
							projection, "site_id=?",
							new String[] { widgetSiteId }, null);
					// Builds the Site only when a row exists; otherwise site stays null and the
					// network fallback below is used.
					if (cursor != null && cursor.getCount() > 0) 
					{
						cursor.moveToFirst();

						String siteName = cursor.getString(cursor
								.getColumnIndexOrThrow("site_name"));
						String originalUrl = cursor.getString(cursor
								.getColumnIndexOrThrow("original_url"));
						String categoryName = cursor.getString(cursor
								.getColumnIndexOrThrow("category_name"));
						String logoUrl = cursor.getString(cursor
								.getColumnIndexOrThrow("logo_url"));

						site = new Site(widgetSiteId, siteName, categoryName,
								null, originalUrl, logoUrl, 0);
					}

					if (cursor != null) 
					{
						cursor.close();
					}
				}
				
				if (site == null)
				{
					WebClient client = AppRuntime.getWebClient();
					// The default site is requested for the language held in Utils.sLang. A null
					// result ends the fetch with FAILED.
					site = client.getWidgetSite(Utils.sLang);
					if (site == null) 
					{
						mHandler.sendEmptyMessage(FAILED);
						mUpdateNewsThread = null;
						return;
					}
					String siteId = site.getSiteId();
					try
					{
						ContentValues values = new ContentValues();

						String[] projection = { "_id", };

						Cursor cursor = cr.query(Nanopage.Site.CONTENT_URI, projection,
								"site_id=?", new String[] { siteId }, null);
						// Inserts a row only when none exists for this id. A failure here is
						// logged without stopping the fetch.
						if (cursor == null || cursor.getCount() <= 0) 
						{
							values.clear();
							values.put("site_id", siteId);
							values.put("site_name", site.getSiteName());
							values.put("original_url", site.getOriginalUrl());
							values.put("logo_url", site.getLogoUrl());

							cr.insert(Nanopage.Site.CONTENT_URI, values);
						}
						if (cursor != null) {
							cursor.close();
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						WatchDog.saveExceptionWatchData(ex);
					}
				}

				String siteId = site.getSiteId();
				String siteName = site.getSiteName();
				LinkSnippetListPage sitePage = site.getLinkSnippetListPage();

				runtime.register("snippet://" + siteId, site);

				// Site identity is saved whenever it changes, even if the page checks below then
				// fail.
				if (!siteId.equals(mSiteId) || !siteName.equals(mSiteName)) {
					mSiteId = siteId;
					mSiteName = siteName;

					SharedPreferences settings = 
						getSharedPreferences("nanopage_cache", 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("widget_site_id", mSiteId);
					editor.putString("widget_site_name", mSiteName);
					editor.commit();
				}

				// A null or empty page ends with FAILED and leaves the previous headlines and
				// indexes untouched.
				if (sitePage == null) 
				{
					mHandler.sendEmptyMessage(FAILED);
					mUpdateNewsThread = null;
					return;
				}

				int size = sitePage.getSnippetCount();
				if (size <= 0) 
				{
					mHandler.sendEmptyMessage(FAILED);
					mUpdateNewsThread = null;
					return;
				}

				// Both indexes go back to 0 because the list is rebuilt.
				mSitePage = sitePage;
				mMediumCurrentIndex = 0;
				mSmallCurrentIndex = 0;
				mSize = size;
				
				mHeadlines = Utils.getSortedHeadlinesFromPage(mSitePage);

				runtime.register("page://widget", mSitePage);

				long start = System.currentTimeMillis();
				SharedPreferences settings = 
					getSharedPreferences("nanopage_cache", 0);
				SharedPreferences.Editor editor = settings.edit();
				// Saves the serialized page and the reset index so onCreate can restore them after
				// a restart.
				editor.putString("widget_site_page", Utils.serializeListPage(mSitePage));
				editor.putInt("widget_small_index", mSmallCurrentIndex);
				editor.commit();
				long end = System.currentTimeMillis();

				Log.d("debug", "time for serializeListPage: " + (end - start));

				mHandler.sendEmptyMessage(SUCCESS);
				
				lastSuccessUpdateTime = System.currentTimeMillis();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				Utils.logException(e);
				// Any exception posts FAILED, then falls through to clear mUpdateNewsThread below.
				mHandler.sendEmptyMessage(FAILED);
			}
			
			mUpdateNewsThread = null;
		}
	}
	
	private BroadcastReceiver mListener = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			final String action = intent.getAction();
			
			if (action.equals(HEADLINE_SORT_METHOD_CHANGED))
			{
				// Keeps the small widget on the same story across a re-sort. It records the
				// current headline's URL, re-sorts mSitePage, and moves the index to that URL's
				// new position. If no URL matches, the index keeps its old value.
				String url = "";

				if (mSmallCurrentIndex >=0 && mSmallCurrentIndex < mHeadlines.size())
				{
					url = mHeadlines.get(mSmallCurrentIndex).snippet.getUrl();
				}
				
				List<NanopageReaderActivity.HeadlineWithIndex> notices = 
					mSitePage == null ? null : Utils.getSortedHeadlinesFromPage(mSitePage);
				
				if (notices != null)
				{
					mHeadlines = notices;
					
					final int size = mHeadlines.size();
					for (int i = 0; i < size; i++)
					{
						if (mHeadlines.get(i).snippet.getUrl().equals(url))
						{
							mSmallCurrentIndex = i;
							
							SharedPreferences settings = 
								getSharedPreferences("nanopage_cache", 0);
							SharedPreferences.Editor editor = settings.edit();
							editor.putInt("widget_small_index", mSmallCurrentIndex);
							editor.commit();

							break;
						}
					}
				}
			}
			else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
			{
				Bundle bundle = intent.getExtras();
				
				// When connectivity returns, a fetch starts only if more than one update period
				// has passed since the last success. For example, 3 hours is 10,800,000 ms. A
				// lastSuccessUpdateTime of 0 always passes.
				NetworkInfo info = (NetworkInfo)bundle.get(ConnectivityManager.EXTRA_NETWORK_INFO); 
			    boolean noConnectivity = bundle.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY);  

			    if (!noConnectivity)
			    {
			    	NetworkInfo.State state = info.getState();
			    	if (state.equals(NetworkInfo.State.CONNECTED)) 
			    	{
			    		long updatePerioid = PreferencesStore.widgetUpdatePeriod * 3600L * 1000L;
			    		if (System.currentTimeMillis() > lastSuccessUpdateTime + updatePerioid)
			    		{
			    			updateNews();
			    		}
			    	}
			    }			    
			}
			else if (action.equals(Intent.ACTION_SCREEN_OFF))
			{
				// Screen off cancels the rotate alarm; screen on reschedules it.
				if (PreferencesStore.widgetAutoRotate > 0)
				{
					Intent ii = new Intent(AppWidgetService.this, AppWidgetService.class);
					ii.setAction(AUTO_ROTATE);
					PendingIntent sender = PendingIntent.getService(AppWidgetService.this, 0, ii, 0);				
					AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
					am.cancel(sender);
				}
			}
			else if (action.equals(Intent.ACTION_SCREEN_ON))
			{
				if (PreferencesStore.widgetAutoRotate > 0)
				{
					Intent ii = new Intent(AppWidgetService.this, AppWidgetService.class);
					ii.setAction(AUTO_ROTATE);
					PendingIntent sender = PendingIntent.getService(AppWidgetService.this, 0, ii, 0);				
					AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

					// Starting at the current elapsed time makes the first rotation fire right
					// after the screen turns on.
					long time = SystemClock.elapsedRealtime();
					am.setRepeating(AlarmManager.ELAPSED_REALTIME, time, 1000L * PreferencesStore.widgetAutoRotate, sender);
				}
			}
		}
	};
}
