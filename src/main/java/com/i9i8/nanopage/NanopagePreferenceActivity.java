/*
 * Shows the app's settings screen and copies each change into static PreferencesStore fields as
 * soon as it is made. onCreate picks a window style from the current theme and skin, loads one of
 * three preference layouts chosen by the launching intent, fills in the dynamic summaries and the
 * widget site list, and registers this activity as the change listener for every preference it
 * finds. onPreferenceChange then branches on the preference key: it updates PreferencesStore,
 * refreshes summaries, and for widget, network and timer keys it sends broadcasts, starts services
 * or reschedules a daily alarm. A theme or skin change is remembered so that leaving the screen
 * goes back to NanopageSitesActivity with CLEAR_TOP. The screen wake lock follows the wakelock
 * setting through onStart and onStop.
 */
package com.i9i8.nanopage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dorterix.nanopage.common.Registry;
import com.dorterix.nanopage.engine.DataFetchProfile;
import com.dorterix.nanopage.engine.Site;
import com.dorterix.nanopage.watch.WatchDog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Serves as the settings screen and also as the single OnPreferenceChangeListener for every
 * preference it registers in onCreate, so every change passes through onPreferenceChange.
 */
public class NanopagePreferenceActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	 /**
	  * Dim-screen wake lock created in onCreate. onStart and onStop acquire and release it only
	  * while PreferencesStore.wakeLock is true, and the wakelock preference toggles it directly.
	  */
	 private PowerManager.WakeLock mWakeLock;  
	 /**
	  * Flipped on each black_theme change rather than set, so turning the theme on and then off
	  * again leaves it false and back no longer relaunches the sites screen.
	  */
	 private boolean themeChanged=false;
	 private boolean skinChanged = false;
     /**
      * Which layout was loaded: 1 is headlines, 2 is article, anything else is the full list.
      * onCreate overwrites the initial 1 with the intent extra, which defaults to 0.
      */
     private int mWhichPref = 1;
	  /**
	   * Holds the most recent widget-site upload thread. The thread sets it back to null in its
	   * finally block, and each new widget_site change replaces it.
	   */
	  private SetWidgetSiteThread setWidgetSiteThread = null;
     
	 /** Called when the activity is first created. */
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {

	     // The theme must be set before super.onCreate and before any view is inflated, otherwise
	     // the styles are not applied. The black theme takes priority over any skin; an unknown
	     // skin name falls through to the default light style.
	     if(PreferencesStore.currentThemeBlack){
	    	 setTheme(R.style.Theme_Preference_Black_Custom);
	     }else if(PreferencesStore.currentSkin.equals("pink")){
	    	 setTheme(R.style.Theme_Preference_Light_PINK);
	     }else if(PreferencesStore.currentSkin.equals("black")){
	    	 setTheme(R.style.Theme_Preference_Light_BLACK);
	     }else if(PreferencesStore.currentSkin.equals("red")){
	    	 setTheme(R.style.Theme_Preference_Light_RED);
	     }
	     else{
	    	 setTheme(R.style.Theme_Preference_Light_CustomeTitleBar);
	     }
	     // A custom title must be requested before content is created, which is why this comes
	     // before super.onCreate. It also lets setFeatureInt install preference_titlebar below.
	     requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

	     super.onCreate(savedInstanceState);
	     PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	     // ON_AFTER_RELEASE keeps the screen on a little longer after release. Creating the lock
	     // here does not acquire it; onStart does that.
	     mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "nanopage");

	     // The custom title layout supplies the myTitle text view and the back_button that
	     // setTitle and installBackButtonCallback look up, so both calls must come after this
	     // line.
	     this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.preference_titlebar);
	     this.setTitle(getString(R.string.app_name)+getString(R.string.settings));
	     installBackButtonCallback();
	     
	     enableFullScreen(PreferencesStore.fullScreenFlag);
	     
	     // The file name has to be set before addPreferencesFromResource, so that the inflated
	     // preferences read and write nanopage_config instead of the default shared preferences.
	     getPreferenceManager().setSharedPreferencesName("nanopage_config");
	     
	     Bundle extras = this.getIntent().getExtras();
	     int which = 0;
	     if (extras != null) {
	    	 which = extras.getInt("which", 0);
	     }
	     // 1 = headlines settings, 2 = article settings, anything else = all settings
	     switch(which) {
	     case 1:
	         addPreferencesFromResource(R.xml.preferences_headlines);
	         break;
	     case 2:
	         addPreferencesFromResource(R.xml.preferences_article);
	         break;
	     default:
	         addPreferencesFromResource(R.xml.preferences);
	     }
	     
	     // Stored so that onPreferenceChange can show the thumbnail hint only on the headlines
	     // screen.
	     mWhichPref = which;
	     
	     // Each layout holds only some of the keys, so every lookup may return null; the null
	     // checks let the same code serve all three layouts.
	     CheckBoxPreference clearCachePref=(CheckBoxPreference)findPreference("clear_cache");
	     if(clearCachePref!=null){
	    	 clearCachePref.setOnPreferenceChangeListener(this);
	     }
	     
	     CheckBoxPreference loadImagePref=(CheckBoxPreference)findPreference("load_images");
	     if(loadImagePref!=null){
	    	 loadImagePref.setOnPreferenceChangeListener(this);
	     }
	     
	     CheckBoxPreference blackThemePref=(CheckBoxPreference)findPreference("black_theme");
	     if(blackThemePref!=null){
	    	 blackThemePref.setOnPreferenceChangeListener(this);
	     }
	     
	     CheckBoxPreference showThumbnailsPref = (CheckBoxPreference)findPreference("show_thumbnails");
         if(showThumbnailsPref != null){
             showThumbnailsPref.setOnPreferenceChangeListener(this);
         }
	     
	     CheckBoxPreference supportZoom = (CheckBoxPreference)findPreference("support_zoom");
	     if(supportZoom!=null){
	    	 supportZoom.setOnPreferenceChangeListener(this);
	     }
	     
	     CheckBoxPreference longPressMenu = (CheckBoxPreference)findPreference("long_press_menu");
	     if(longPressMenu!=null){
	    	 longPressMenu.setOnPreferenceChangeListener(this);
	     }
	     
	     CheckBoxPreference volumePage = (CheckBoxPreference)findPreference("volume_page");
	     if(volumePage!=null){
	    	 volumePage.setOnPreferenceChangeListener(this);
	     }
	     
	     SkinsPreference skinsPreference = (SkinsPreference)findPreference("skins");
	     if(skinsPreference!=null){
	    	 skinsPreference.setOnPreferenceChangeListener(this);
	     }
	     
         // The widget site list is built at run time from the favourite sites: names become the
         // visible entries and site ids become the stored values, so both lists stay
         // index-aligned.
         ListPreference widgetSitePreference = (ListPreference)findPreference("widget_site");
         if(widgetSitePreference != null){
             widgetSitePreference.setOnPreferenceChangeListener(this);
             ArrayList<CharSequence> widgetSiteEntries = new ArrayList<CharSequence>();
             ArrayList<CharSequence> widgetSiteEntryValues = new ArrayList<CharSequence>();

             // If there are no favourites loaded, both arrays stay empty and the list shows no
             // choices.
             if(FavoriteManager.getInstance().favSitesInfo != null) {
                 for(Site s : FavoriteManager.getInstance().favSitesInfo) {
                     widgetSiteEntries.add(s.getSiteName());
                     widgetSiteEntryValues.add(s.getSiteId());
                 }
             }

             // toArray with a zero-length array allocates a correctly sized CharSequence[] for the
             // list preference.
             widgetSitePreference.setEntries(widgetSiteEntries.toArray(new CharSequence[0]));
             widgetSitePreference.setEntryValues(widgetSiteEntryValues.toArray(new CharSequence[0]));
             
             widgetSitePreference.setOnPreferenceChangeListener(this);
         }
         
         ListPreference widgetUpdatePeriodPreference = (ListPreference)findPreference("widget_update_period");
         if(widgetUpdatePeriodPreference != null) {
             widgetUpdatePeriodPreference.setOnPreferenceChangeListener(this);
             // The summary is formatted from the value already held in PreferencesStore, not from
             // the preference itself. The same pattern is used for thread limit, page count,
             // prefetch count and timer below.
             widgetUpdatePeriodPreference.setSummary(String.format(this.getString(R.string.summary_widget_update_period), PreferencesStore.widgetUpdatePeriod));
         }
         
         ListPreference widgetAutoRotatePreference = (ListPreference)findPreference("widget_auto_rotate");
         if(widgetAutoRotatePreference != null) {
             widgetAutoRotatePreference.setOnPreferenceChangeListener(this);
             // Unlike the other lists, this summary uses the preference's current visible entry,
             // so the text shows the label instead of the raw value.
             widgetAutoRotatePreference.setSummary(String.format(getString(R.string.summary_widget_auto_rotate), 
                 widgetAutoRotatePreference.getEntry()));
         }
         
         ListPreference widgetSkinPreference = (ListPreference)findPreference("widget_skins");
         if(widgetSkinPreference != null) {
             widgetSkinPreference.setOnPreferenceChangeListener(this);
         }
         
         SkinTunerPreference widgetAlphaPreference = (SkinTunerPreference)findPreference("widget_alpha");
         if(widgetAlphaPreference != null) {
             widgetAlphaPreference.setOnPreferenceChangeListener(this);
         }
         
	     CheckBoxPreference downloadImages = (CheckBoxPreference)findPreference("download_images");
	     if(downloadImages!=null){
	    	 downloadImages.setOnPreferenceChangeListener(this);
	     }
	     
         ListPreference downloadThreadLimit = (ListPreference)findPreference("download_thread_limit");
         if(downloadThreadLimit != null) {
             String s = String.format(getString(R.string.summary_download_thread_limit), PreferencesStore.downloadThreadLimit);
             downloadThreadLimit.setSummary(s);
             downloadThreadLimit.setOnPreferenceChangeListener(this);
         }
	     
         ListPreference downloadPageCount = (ListPreference)findPreference("download_page_count");
         if(downloadPageCount != null) {
             // A stored page count of -1 means all pages and gets its own wording. Any other
             // number is put into the numeric summary, for example 5 gives the summary template
             // filled with 5.
             if(PreferencesStore.downloadPageCount == -1){
                 downloadPageCount.setSummary(getString(R.string.summary_download_page_count_all));
             }else{
                 downloadPageCount.setSummary(String.format(getString(R.string.summary_download_page_count), PreferencesStore.downloadPageCount));
             }
             downloadPageCount.setOnPreferenceChangeListener(this);
         }
         
         CheckBoxPreference downloadByWifi = (CheckBoxPreference)findPreference("download_by_wifi");
         if(downloadByWifi!=null){
             downloadByWifi.setOnPreferenceChangeListener(this);
         }
         
         CheckBoxPreference downloadByMobile = (CheckBoxPreference)findPreference("download_by_mobile");
         if(downloadByMobile!=null){
             downloadByMobile.setOnPreferenceChangeListener(this);
         }
         
         CheckBoxPreference downloadOnTimer = (CheckBoxPreference)findPreference("download_on_timer");
         if(downloadOnTimer!=null) {
             downloadOnTimer.setOnPreferenceChangeListener(this);
         }
         
         TimePickerPreference downloadTimer = (TimePickerPreference)findPreference("download_timer");
         if(downloadTimer!=null) {
             downloadTimer.setOnPreferenceChangeListener(this);
             String time = "";
             // The time appears only while timed download is on and a time is stored; otherwise
             // the template is filled with an empty string.
             if(PreferencesStore.downloadOnTimer && PreferencesStore.downloadTimer != null) {
                 time = Utils.formatToHHMM(PreferencesStore.downloadTimer);
             }
             downloadTimer.setSummary(String.format(getString(R.string.summary_download_timer), time));
         }
         
          CheckBoxPreference flipTurnPagePref = (CheckBoxPreference) findPreference("enable_flip_turn_page");
          if( null != flipTurnPagePref){
              flipTurnPagePref.setOnPreferenceChangeListener(this);
          }
          
          CheckBoxPreference traceBallTurnPagePref = (CheckBoxPreference) findPreference("enable_trace_ball_turn_page");
          if( null != traceBallTurnPagePref){
              traceBallTurnPagePref.setOnPreferenceChangeListener(this);
          }
          
         ListPreference prefetch = (ListPreference) findPreference("prefetch_count");
         if( null != prefetch){
             prefetch.setOnPreferenceChangeListener(this);
             prefetch.setSummary(String.format(getString(R.string.summary_prefetch_count), PreferencesStore.prefetchCount));
         }
          
          CheckBoxPreference enableSuperPrefetch = (CheckBoxPreference) findPreference("enable_super_prefetch");
          if( null!= enableSuperPrefetch){
              enableSuperPrefetch.setOnPreferenceChangeListener(this);
          }
	     
	     CheckBoxPreference isFullScreen = (CheckBoxPreference)findPreference("is_fullscreen");
	     if(isFullScreen!=null){
	    	 isFullScreen.setOnPreferenceChangeListener(this);
	     }
	     
         CheckBoxPreference enableDbClickFullScreen = (CheckBoxPreference)findPreference("enable_dbclick_fullscreen");
         if(enableDbClickFullScreen!=null){
             enableDbClickFullScreen.setOnPreferenceChangeListener(this);
         }
	     
         CheckBoxPreference keepScreenOnPref = (CheckBoxPreference)findPreference("wakelock");
         if(keepScreenOnPref!=null){
             keepScreenOnPref.setOnPreferenceChangeListener(this);
         }
         
         CheckBoxPreference screenOrientationLockPref = (CheckBoxPreference)findPreference("screen_orientation_lock");
         if(screenOrientationLockPref != null) {
             screenOrientationLockPref.setOnPreferenceChangeListener(this);
         }
         
         CheckBoxPreference showChangeLogScreenOnPref = (CheckBoxPreference)findPreference("should_show_change_log");
         if(showChangeLogScreenOnPref != null) {
             showChangeLogScreenOnPref.setOnPreferenceChangeListener(this);
         }
         
         CheckBoxPreference weiboAutoLoadLinkContentPref = (CheckBoxPreference)findPreference("weibo_auto_load_link");
         if(weiboAutoLoadLinkContentPref != null) {
             weiboAutoLoadLinkContentPref.setOnPreferenceChangeListener(this);
         }
	     
	 }
	 
	 /**
	  * Overrides the activity title so that the text goes into the custom title bar's myTitle
	  * view. If that view does not exist, the call does nothing.
	  */
	 public void setTitle(CharSequence title) {
	     TextView v = (TextView) findViewById(R.id.myTitle);
	     if(v!=null) {
	         v.setText(title);
	     }
	 }
	 
	/**
	 * Wires the title-bar back button so that it behaves like the hardware back key in onKeyDown.
	 * It depends on preference_titlebar already being installed.
	 */
	protected void installBackButtonCallback(){
		 ImageButton btn=null;
		 btn=(ImageButton)findViewById(R.id.back_button);
		 btn.setOnClickListener(new View.OnClickListener() {		
                @Override
				public void onClick(View v) {
					// After a theme or skin change, NanopageSitesActivity is started with
					// CLEAR_TOP so the activities above it are cleared and the new style can take
					// effect. A failure is logged, and this screen finishes either way.
					if(themeChanged||skinChanged){
						try {
			                Context context = getApplicationContext();
			                Intent i = new Intent();
			                i.setClass(context, NanopageSitesActivity.class);
			                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			                startActivity(i);
			            } catch (Exception e) {
			                e.printStackTrace();
			                Utils.logException(e);
			            }
					}
					NanopagePreferenceActivity.this.finish();
				}		
          });
	 }
	 
	/**
	 * Clears the opposite flag before adding the new one, so the window never carries both
	 * FULLSCREEN and FORCE_NOT_FULLSCREEN at once.
	 */
	protected void enableFullScreen(boolean flag) {
		if (flag) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
	}
	 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key with a pending theme or skin change is handled here. Every other key,
		// or a failure while starting the sites screen, falls through to the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Returning true after finish stops the default back handling from finishing the
			// activity a second time.
			if(themeChanged||skinChanged){
				try {
	                Context context = getApplicationContext();
	                Intent i = new Intent();
	                i.setClass(context, NanopageSitesActivity.class);
	                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                startActivity(i);
	                finish();
	                return true;
	            } catch (Exception e) {
	                e.printStackTrace();
	                Utils.logException(e);
	            }
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Called before the new value is saved. Each key branch casts newValue to the type its
	 * preference produces: Boolean for checkboxes, String for list and timer values, and Integer
	 * for widget_alpha. Always returning true lets the preference save the value.
	 */
	public boolean onPreferenceChange(Preference preference,Object newValue){
		String key=preference.getKey();
		// Builds a "key;value" record for the settings event log, for example "load_images;true".
		// Branches append the value after it has been stored.
		StringBuilder sb = new StringBuilder();
		sb.append(key).append(";");
        if(key.equals("load_images")){
			 PreferencesStore.loadImages=(Boolean)newValue;
			 sb.append(PreferencesStore.loadImages);
        }else if(key.equals("black_theme")){
        	 PreferencesStore.currentThemeBlack=(Boolean)newValue;
        	 // A toast is shown only when the flag has just become true. Changing the theme back
        	 // cancels the pending relaunch without a message.
        	 themeChanged=!themeChanged;
        	 if(themeChanged){
	             Toast toast=Toast.makeText(getApplicationContext(), getString(R.string.msg_on_change_theme), Toast.LENGTH_SHORT);
	             toast.show();
        	 }
	         sb.append(PreferencesStore.currentThemeBlack);
        }else if(key.equals("skins")){
       	     // Unlike the theme, a skin change always sets the flag to true and always shows the
       	     // toast, so choosing the original skin again still causes a relaunch on exit.
       	     PreferencesStore.currentSkin=(String)newValue;
       	     skinChanged=true;
 	         Toast toast=Toast.makeText(getApplicationContext(), getString(R.string.msg_on_change_skin), Toast.LENGTH_SHORT);
 	         toast.show();
 	         sb.append(PreferencesStore.currentSkin);
        }else if(key.equals("show_thumbnails")){
        	 PreferencesStore.showThumbnails=(Boolean)newValue;
             if(PreferencesStore.showThumbnails){
                 // The shared fetch profile comes from Registry. If none is registered, only the
                 // PreferencesStore flag changes. Turning thumbnails on enables both summaries and
                 // thumbnails; turning them off disables both.
                 DataFetchProfile dfp = (DataFetchProfile)Registry.get("DataFetchProfile");
                 if(dfp!=null){
                     dfp.setNeedSummary(true);
                     dfp.setNeedThumbnail(true);
                     // With no external storage mounted, a long warning toast is shown, but the
                     // setting is still applied.
                     if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                         Toast toast2 = Toast.makeText(getApplicationContext(), getString(R.string.no_sdcard_tip2), Toast.LENGTH_LONG);
                         toast2.show();
                     }
                     // A thumbnail directory is assigned only if the profile has no download path
                     // yet, so an existing path is kept.
                     if(dfp.getImageDownloadPath()==null){
                         dfp.setImageDownloadPath(Utils.makeThumbnailDir());
                     }
                 }
             }else{
                 DataFetchProfile dfp = (DataFetchProfile)Registry.get("DataFetchProfile");
                 if(dfp!=null){
                     dfp.setNeedSummary(false);
                     dfp.setNeedThumbnail(false);
                 }
             }
             // The hint is only shown on the headlines settings screen
             if(mWhichPref == 1) {
             Toast toast = Toast.makeText(getApplicationContext(), 
                     getString(R.string.msg_on_change_show_thumbnail), Toast.LENGTH_SHORT);
             toast.show();
             }
             sb.append(PreferencesStore.showThumbnails);
        }else if(key.equals("clear_cache")) {
       	    PreferencesStore.clearCache=(Boolean)newValue;
            sb.append(PreferencesStore.clearCache);
       }else if(key.equals("support_zoom")) {
       	     PreferencesStore.supportZoom = (Boolean) newValue;
       	     sb.append(PreferencesStore.supportZoom);
       }else if(key.equals("long_press_menu")){
       	     PreferencesStore.longPressMenu = (Boolean) newValue;
       	     sb.append(PreferencesStore.longPressMenu);
       }else if(key.equals("volume_page")) {
       	     PreferencesStore.volumePage= (Boolean) newValue;
       	     sb.append(PreferencesStore.volumePage);
	   }else if(key.equals("download_images")) {
           PreferencesStore.downloadImages= (Boolean) newValue;
           sb.append(PreferencesStore.downloadImages);
       }else if(key.equals("download_page_count")) {
    	   // List values arrive as strings and are parsed to int. A value of "-1" selects the
    	   // all-pages summary, the same rule that onCreate uses.
    	   String pageCount = (String)newValue;
	   	   PreferencesStore.downloadPageCount= Integer.parseInt(pageCount);
	   	   ListPreference downloadPageCount = (ListPreference)findPreference("download_page_count");
	       if(PreferencesStore.downloadPageCount== -1){
	           downloadPageCount.setSummary(getString(R.string.summary_download_page_count_all));
	       }else{
	           downloadPageCount.setSummary(String.format(getString(R.string.summary_download_page_count), PreferencesStore.downloadPageCount));
	       }
	       sb.append(pageCount);
       }else if(key.equals("download_thread_limit")) {
    	   String threadLimit = (String)newValue;
           PreferencesStore.downloadThreadLimit = Integer.parseInt(threadLimit);
           ListPreference downloadThreadLimit = (ListPreference)findPreference("download_thread_limit");
           downloadThreadLimit.setSummary(String.format(getString(R.string.summary_download_thread_limit), PreferencesStore.downloadThreadLimit));
           sb.append(threadLimit);
        }else if(key.equals("enable_dbclick_fullscreen")){
   	       PreferencesStore.enableDbClickFullScreen=(Boolean)newValue;
   	       sb.append(PreferencesStore.enableDbClickFullScreen);
        }else if(key.equals("is_fullscreen")){
      	   PreferencesStore.fullScreenFlag=(Boolean)newValue;
      	   enableFullScreen(PreferencesStore.fullScreenFlag);
      	   sb.append(PreferencesStore.fullScreenFlag);
       }else if(key.equals("widget_site")) {
    	   String site = (String)newValue;
           setWidgetSite(site);
           sb.append(site);
       }else if(key.equals("widget_update_period")) {
           // The new period is stored first and then broadcast, so that receivers of
           // NEWS_UPDATE_PERIOD_CHANGED can read the updated PreferencesStore value.
           PreferencesStore.widgetUpdatePeriod = Integer.parseInt((String)newValue);
           ListPreference widgetUpdatePeriodPreference = (ListPreference)findPreference("widget_update_period");
           widgetUpdatePeriodPreference.setSummary(String.format(getString(R.string.summary_widget_update_period), PreferencesStore.widgetUpdatePeriod));
           Intent i = new Intent("com.i9i8.nanopage.NEWS_UPDATE_PERIOD_CHANGED");
           getApplicationContext().sendBroadcast(i);
           sb.append(PreferencesStore.widgetUpdatePeriod);
       }else if(key.equals("widget_auto_rotate")) {
           String entryValue = (String)newValue;
           PreferencesStore.widgetAutoRotate = Integer.parseInt(entryValue);
           Intent intent = new Intent("com.i9i8.nanopage.AUTO_ROTATE_PERIOD_CHANGED");
           getApplicationContext().sendBroadcast(intent);
           ListPreference widgetAutoRotatePreference = (ListPreference)findPreference("widget_auto_rotate");
           
           Resources res = getResources();
           // The summary needs the visible label, and newValue is only the stored value, so the
           // label is found by matching index in the two parallel resource arrays.
           String[] values = res.getStringArray(R.array.entryvalues_widget_auto_rotate);
           String[] entries = res.getStringArray(R.array.entries_widget_auto_rotate);
           // If the arrays differ in length, the branch returns early. The setting and broadcast
           // have already taken effect, but the summary is not updated and no event is logged.
           if(values.length != entries.length) {
               return true;
           }
           // Linear search for the entry value. For example, if the new value equals values[2],
           // the summary shows entries[2]. If nothing matches, the summary is left unchanged.
           for(int i=0; i<values.length; i++) {
               if(values[i].equals(entryValue)){
                   widgetAutoRotatePreference.setSummary(String.format(getString(R.string.summary_widget_auto_rotate), entries[i]));
                   break;
               }
           }
           sb.append(entryValue);
       }else if(key.equals("widget_skins")) {
           // Both the widget skin and the widget alpha start AppWidgetService with the same
           // widget_skin_changed action. Alpha arrives as an Integer from SkinTunerPreference.
           PreferencesStore.widgetSkin=(String)newValue;
           Intent intent = new Intent(getApplicationContext(), AppWidgetService.class); 
           intent.setAction("com.i9i8.nanopage.widget_skin_changed");
           startService(intent);
           sb.append(PreferencesStore.widgetSkin);
       }else if(key.equals("widget_alpha")) {
           PreferencesStore.widgetAlpha = (Integer) newValue;
           Intent intent = new Intent(getApplicationContext(), AppWidgetService.class); 
           intent.setAction("com.i9i8.nanopage.widget_skin_changed");
           startService(intent);
           sb.append(PreferencesStore.widgetAlpha);
       }else if(key.equals("download_by_wifi")){
           PreferencesStore.downloadByWifi = (Boolean) newValue;
           // Both network options send the same broadcast after updating their flag, so whatever
           // listens for it sees the new values.
           this.sendBroadcast(new Intent("com.i9i8.nanopage.RESET_SUSPEND_SATE"));
           sb.append(PreferencesStore.downloadByWifi);
       }else if(key.equals("download_by_mobile")){
           PreferencesStore.downloadByMobile = (Boolean) newValue;
           this.sendBroadcast(new Intent("com.i9i8.nanopage.RESET_SUSPEND_SATE"));
           sb.append(PreferencesStore.downloadByMobile);
       }else if(key.equals("download_timer")){
           String time = (String)newValue;
           PreferencesStore.downloadTimer = time;
           // The time string is expected to be "H:M" and is split on the colon. A value without a
           // colon or with non-numeric parts throws from here, before the alarm is touched.
           int hour = Integer.valueOf(time.split(":")[0]);
           int minute = Integer.valueOf(time.split(":")[1]);
           Calendar calendar = Calendar.getInstance();
           calendar.setTimeInMillis(System.currentTimeMillis());
           calendar.set(Calendar.HOUR_OF_DAY, hour);
           calendar.set(Calendar.MINUTE, minute);
           Calendar now = Calendar.getInstance();
           
           // Chooses the next occurrence. Only hour and minute are set, so seconds and
           // milliseconds keep the current time. For example, at 14:30 a timer of 08:15 becomes
           // today 08:15, which is before now, so a day is added and it becomes tomorrow 08:15; a
           // timer of 16:00 stays today.
           if(calendar.before(now)){
               calendar.add(Calendar.DATE, 1);
           }
           
           Intent intent = new Intent(getApplicationContext(), DownloadService.class);
           intent.setAction("com.i9i8.nanopage.DOWNLOAD_FAVORIATE_SITES");
           // The intent and request code 0 match the ones used in the download_on_timer branch, so
           // both branches build an equal PendingIntent and cancel replaces the same alarm.
           PendingIntent sender = PendingIntent.getService(getApplicationContext(), 0, intent, 0);

           AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
           // Any existing alarm is cancelled first so that there is at most one daily alarm. A new
           // one is set only while timed download is enabled; otherwise changing the time just
           // stores it.
           am.cancel(sender);
           if(PreferencesStore.downloadOnTimer) {
               am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);
           }
           
           TimePickerPreference downloadTimer = (TimePickerPreference)findPreference("download_timer");
           time = Utils.formatToHHMM(PreferencesStore.downloadTimer);
           downloadTimer.setSummary(String.format(getString(R.string.summary_download_timer), time));
           sb.append(time);
       }else if(key.equals("download_on_timer")) {
           PreferencesStore.downloadOnTimer = (Boolean) newValue;

           Intent intent = new Intent(getApplicationContext(), DownloadService.class);
           intent.setAction("com.i9i8.nanopage.DOWNLOAD_FAVORIATE_SITES");
           PendingIntent sender = PendingIntent.getService(getApplicationContext(), 0, intent, 0);
           AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
           am.cancel(sender);
           TimePickerPreference downloadTimer = (TimePickerPreference) findPreference("download_timer");

           // When the timer is switched on without a saved time, no alarm is set and the summary
           // is empty, the same as when it is switched off.
           if(PreferencesStore.downloadOnTimer && PreferencesStore.downloadTimer != null) {
               int hour = Integer.valueOf(PreferencesStore.downloadTimer.split(":")[0]);
               int minute = Integer.valueOf(PreferencesStore.downloadTimer.split(":")[1]);
               Calendar calendar = Calendar.getInstance();
               calendar.setTimeInMillis(System.currentTimeMillis());
               calendar.set(Calendar.HOUR_OF_DAY, hour);
               calendar.set(Calendar.MINUTE, minute);
               Calendar now = Calendar.getInstance();
               
               if (calendar.before(now)) {
                   calendar.add(Calendar.DATE, 1);
               }
               am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);
               downloadTimer.setSummary(String.format(getString(R.string.summary_download_timer), Utils.formatToHHMM(PreferencesStore.downloadTimer)));
           } else {
               // Turning the timer off leaves the cancelled alarm unset and clears the shown time,
               // but keeps PreferencesStore.downloadTimer for later use.
               downloadTimer.setSummary(String.format(getString(R.string.summary_download_timer), ""));
           }
           sb.append(PreferencesStore.downloadOnTimer);
       }else if(key.equals("enable_flip_turn_page") ){
           PreferencesStore.enableFlipTurnPage = (Boolean)newValue;
           sb.append(PreferencesStore.enableFlipTurnPage);
       }else if(key.equals("enable_trace_ball_turn_page") ){
           PreferencesStore.enableTraceBallTurnPage = (Boolean)newValue;
           sb.append(PreferencesStore.enableTraceBallTurnPage);
       }else if(key.equals("prefetch_count")){
           String count = (String)newValue;
           PreferencesStore.prefetchCount = Integer.parseInt(count);
           ListPreference prefetch = (ListPreference) findPreference("prefetch_count");
           prefetch.setSummary(String.format(getString(R.string.summary_prefetch_count),PreferencesStore.prefetchCount));
           sb.append(count);
       }else if(key.equals("enable_super_prefetch")){
           PreferencesStore.enableSuperPrefetch = (Boolean)newValue;
           sb.append(PreferencesStore.enableSuperPrefetch);
       }else if(key.equals("wakelock")) {
           PreferencesStore.wakeLock=(Boolean)newValue;
           // Acquire and release are applied immediately, so the lock state matches the setting
           // while the screen is visible. onStart and onStop take over after that.
           if(PreferencesStore.wakeLock){
               mWakeLock.acquire();
           }else{
               mWakeLock.release();
           }
           sb.append(PreferencesStore.wakeLock);
       }else if(key.equals("screen_orientation_lock")) {
           PreferencesStore.screenOrientationLock = (Boolean) newValue;
           // When locked, the orientation is fixed to portrait; when unlocked, it follows the
           // sensor. This affects only this activity's window.
           if(PreferencesStore.screenOrientationLock){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
           } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
           }
           sb.append(PreferencesStore.screenOrientationLock);
       }else if(key.equals("should_show_change_log")) {
           PreferencesStore.shouldShowChangeLog = (Boolean) newValue;
           sb.append(PreferencesStore.shouldShowChangeLog);
       }else if(key.equals("weibo_auto_load_link")) {
           PreferencesStore.weiboAutoLoadLinkContent = (Boolean) newValue;
           sb.append(PreferencesStore.weiboAutoLoadLinkContent);
       }
       // Every change is recorded, including keys that match no branch, which log as just "key;".
       WatchDog.saveEventWatchData("chg_setting", sb.toString());
	   return true;
	}
	
	/**
	 * Stores the site, tells AppWidgetService to refresh through the widget_site_changed action,
	 * and then sends the choice over the web client on a background thread so that the UI thread
	 * does not block on I/O.
	 */
	private void setWidgetSite(String widgetSite) {
        PreferencesStore.widgetSite = widgetSite;
        Intent intent = new Intent(getApplicationContext(), AppWidgetService.class); 
        intent.setAction("com.i9i8.nanopage.widget_site_changed");
        startService(intent);
        
        // A new thread is started on every change, even if an earlier one is still running.
        setWidgetSiteThread = new SetWidgetSiteThread(widgetSite);
        setWidgetSiteThread.start();
    }
	
	@Override
	protected void onStop() {
		// The release mirrors the acquire in onStart. Both are guarded by the same flag, so the
		// lock is released only when it was acquired under that setting.
		if(PreferencesStore.wakeLock){
			mWakeLock.release();
		}
		super.onStop();
	}


	@Override
	protected void onStart() {
		super.onStart();
		// Acquired each time the screen becomes visible, so the screen stays on while the settings
		// are shown if wakelock is enabled.
		if(PreferencesStore.wakeLock){
			mWakeLock.acquire();
		}
	}

    /**
     * One-shot worker that sends a single widget site id to the web client. It is an inner class
     * so that it can clear the activity's thread field when it finishes.
     */
    class SetWidgetSiteThread extends Thread {
        private String widgetSite = null;
        public SetWidgetSiteThread(String widgetSite) {
            this.widgetSite = widgetSite;
        }
        /**
         * I/O errors are only printed. Other exceptions are also passed to Utils.logException. No
         * failure is reported back to the UI.
         */
        public void run() {
            try {
                AppRuntime.getWebClient().setWidgetSite(new String[]{widgetSite});
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                Utils.logException(e);
            } finally {
                // Runs on success or failure, so the activity's reference never outlives the
                // upload.
                setWidgetSiteThread = null;
            }
        }
    }
}
