/*
 * Holds application settings as public static fields that other classes read directly, starting
 * from compiled-in defaults. loadPreferences copies them from the private "nanopage_config" shared
 * preferences, picks a locale, and re-arms a daily RTC alarm that starts DownloadService. The
 * isConfigLoaded guard makes later calls no-ops, but it is set only after every step succeeds, so
 * an exception leaves fields partly loaded and the next call reads them all again.
 */
package com.i9i8.nanopage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dorterix.nanopage.common.TrafficCounter;
import com.dorterix.nanopage.engine.Locale;

import java.util.Calendar;

public class PreferencesStore {

	/**
	 * Set only at the end of a successful loadPreferences.
	 */
	public static boolean isConfigLoaded = false;
	/**
	 * Not read or written in this class.
	 */
	public static boolean isThemeCSSLoaded = false;
	
	/**
	 * Each theme snippet is a complete style element; the three fixed themes differ only in page
	 * background colour.
	 */
	public final static String themeBlackCSS 	= "<style type=\"text/css\">body{background:#fbfbfb;}</style>";
	public final static String themePinkCSS 	= "<style type=\"text/css\">body{background:#fff6fa;}</style>";
	public final static String themeRedCSS 		= "<style type=\"text/css\">body{background:#fff8f8;}</style>";
	/**
	 * Not final because RefreshSkinsThread replaces it with the downloaded "nightmode" skin,
	 * already wrapped in a style element.
	 */
	public static String themeNightCSS 			= "<style type=\"text/css\">" +
			 										"body{color:#e2e2e2;background:black;} " +
			 										"input{border:none;color:#848484;background:black;} " +
			 										".news_box{border:1px solid #364147;background:#273237;} " +
			 										".logo input{border:none;-webkit-box-shadow:none;background:#273237;} " +
			 										"#bbs div.authorinfo{border-top:1px solid #364147;background:#273237;}" +
			 									  "</style>";

	
	public static boolean fullScreenFlag 					= false;
	public static boolean loadImages 						= true;
	public static boolean currentThemeBlack 				= false;
	public static boolean showThumbnails 					= false;
	public static boolean supportZoom						= false;
	public static boolean longPressMenu						= false;
	public static boolean volumePage						= true;
	public static boolean clearCache							= false;
	public static String currentSkin 							= "default"; // "pink" "red" "nightmode"  
	public static long versionUpdateTimestamp 		= 0;
	public static long versionCheckTimestamp 		= 0;
	public static boolean downloadImages 			= true;
	public static boolean enableDbClickFullScreen 	= false;
	public static int downloadPageCount 			= 20;
	public static int widgetUpdatePeriod			= 1;
	public static int widgetAutoRotate				= 0;
	public static String widgetSkin					= "default";
	public static int widgetAlpha 					= 255;
	public static String widgetSite 				= null;
	public static String preferLocale				= "";
	public static String headlineSortMethod			= "SORT_INDEX";
	/**
	 * Read by NetworkListener to decide whether downloads resume on Wi-Fi or on mobile data.
	 */
	public static boolean downloadByWifi			= true;
	public static boolean downloadByMobile			= false;
	public static boolean downloadOnTimer 			= false;
	public static String downloadTimer				= null;
	public static int downloadThreadLimit			= 1;
	/**
	 * Loaded with a default of 10, so this initializer of 3 holds only until loadPreferences
	 * reaches that key.
	 */
	public static int prefetchCount 				= 3;
	public static boolean enableSuperPrefetch		= false;
	public static boolean enableFlipTurnPage		= true;
	public static boolean enableTraceBallTurnPage	= false;
	public static boolean wakeLock 					= false;
	public static boolean screenOrientationLock		= true;
	public static int webFontSize = 2;
	public static boolean enableTrafficCounter		= false;
	public static String stockDataVersion 			= "";
	public static boolean weiboAutoLoadLinkContent  = true;
	public static boolean shouldShowChangeLog       = true;
	public static String  imei					    = null;
	
	/**
	 * Must run before the fields are relied on elsewhere; until it succeeds, readers see the
	 * initializers.
	 */
	public static void loadPreferences(Context context) {
		if (isConfigLoaded)
			return;
		
		try {
			// Mode 0 is Context.MODE_PRIVATE; RefreshSkinsThread keeps its "skins_version" in this
			// same file.
			SharedPreferences p = context.getSharedPreferences("nanopage_config", 0);

			fullScreenFlag 							= p.getBoolean("is_fullscreen", false);
			currentThemeBlack 						= p.getBoolean("black_theme", false);
			loadImages 								= p.getBoolean("load_images", true);
			webFontSize 							= p.getInt("web_font_size", 2);
			showThumbnails 							= p.getBoolean("show_thumbnails", false);
			supportZoom								= p.getBoolean("support_zoom", false);
			longPressMenu							= p.getBoolean("long_press_menu", false);
			volumePage								= p.getBoolean("volume_page", true);
			clearCache								= p.getBoolean("clear_cache", false);
			currentSkin 							= p.getString("skins", "default");
			versionUpdateTimestamp 					= p.getLong("version_update_timestamp", 0);
			versionCheckTimestamp 					= p.getLong("version_check_timestamp", 0);
			downloadImages 							= p.getBoolean("download_images", true);
			enableDbClickFullScreen 				= p.getBoolean("enable_dbclick_fullscreen", false);
			// These counts are stored as strings; a non-numeric value makes parseInt throw, which
			// ends the load at that point and leaves isConfigLoaded false.
			String dcount 							= p.getString("download_page_count", "20");
			downloadPageCount 						= Integer.parseInt(dcount);
			String sUpd 							= p.getString("widget_update_period", "1");
			widgetUpdatePeriod						= Integer.parseInt(sUpd);
			String wAutoR							= p.getString("widget_auto_rotate", "0");
			widgetAutoRotate						= Integer.parseInt(wAutoR);
			widgetSkin								= p.getString("widget_skins", "default");
			widgetAlpha 							= p.getInt("widget_alpha", 255);
			widgetSite								= p.getString("widget_site", null);
			headlineSortMethod 						= p.getString("headline_sort_method", "SORT_INDEX");
			downloadByWifi							= p.getBoolean("download_by_wifi", true);
			downloadByMobile 						= p.getBoolean("download_by_mobile", false);
			downloadOnTimer 						= p.getBoolean("download_on_timer", false);
			downloadTimer  							= p.getString("download_timer", null);
			String sTLimit 							= p.getString("download_thread_limit", "1");
			downloadThreadLimit						= Integer.parseInt(sTLimit);
			wakeLock 								= p.getBoolean("wakelock", false);
			screenOrientationLock					= p.getBoolean("screen_orientation_lock", true);
			enableTrafficCounter					= p.getBoolean("enable_traffic_counter", false);
			// A stored false makes no call to TrafficCounter, so this load never switches the
			// counter off.
			if (enableTrafficCounter)
				TrafficCounter.getInstance().turnOn(TrafficCounter.MODE_VERBOSE);
			imei									= p.getString("imei", null);
			
			String sPTLimit							= p.getString("prefetch_count", "10");
			prefetchCount 							= Integer.parseInt(sPTLimit);
			enableSuperPrefetch 					= p.getBoolean("enable_super_prefetch", true);
			enableFlipTurnPage 						= p.getBoolean("enable_flip_turn_page", true);
			enableTraceBallTurnPage 				= p.getBoolean("enable_trace_ball_turn_page", false);
			stockDataVersion 						= p.getString("stock_data_version", "");
			shouldShowChangeLog						= p.getBoolean("should_show_change_log", true);
			weiboAutoLoadLinkContent				= p.getBoolean("weibo_auto_load_link", true);
			
			// use the system language if supported, otherwise fall back to en-US
			String tmpLocale 						= "en-US";
			// Example: a system language of "zh_CN" becomes "zh-CN" and is kept only if some
			// supported locale has exactly that code.
			String sysLocale 						= Utils.sLang.replace("_", "-");
			for (Locale l : Constants.supportedLocales)
			{
				if (l.getCode().equals(sysLocale)) {
					tmpLocale = sysLocale;
					break;
				}
			}
			
			// A stored prefer_locale wins; the detected value is only the default.
			preferLocale							= p.getString("prefer_locale", tmpLocale);
			
			// schedule the daily download alarm
			if (downloadOnTimer && downloadTimer != null) {
				// The same intent and request code 0 are rebuilt each time so cancel matches the
				// alarm from an earlier call, leaving at most one scheduled.
				Intent intent = new Intent(context.getApplicationContext(), DownloadService.class);
		    	intent.setAction("com.i9i8.nanopage.DOWNLOAD_FAVORIATE_SITES");
		    	PendingIntent sender = PendingIntent.getService(context.getApplicationContext(), 0, intent, 0);
				
		    	AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		    	am.cancel(sender);
		    	
		    	// downloadTimer is "hour:minute", e.g. "07:30" gives hour 7 and minute 30; seconds
		    	// and milliseconds are kept from the current time.
		    	int hour = Integer.valueOf(downloadTimer.split(":")[0]);   
		        int minute = Integer.valueOf(downloadTimer.split(":")[1]);   
				Calendar calendar = Calendar.getInstance();   
				calendar.setTimeInMillis(System.currentTimeMillis());   
				calendar.set(Calendar.HOUR_OF_DAY, hour);   
				calendar.set(Calendar.MINUTE, minute);   
				Calendar now = Calendar.getInstance();
				// If that time has passed today the first run moves to tomorrow, e.g. at 09:00 a
				// "07:30" timer first fires tomorrow at 07:30, then every 24 hours.
				if (calendar.before(now))
					calendar.add(Calendar.DATE, 1);
				// RTC_WAKEUP fires on wall-clock time and wakes the device.
				am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);   
			}
			
			isConfigLoaded = true;
		} catch (Exception e) {
			e.printStackTrace();
			Utils.logException(e);
		}
	}
}
