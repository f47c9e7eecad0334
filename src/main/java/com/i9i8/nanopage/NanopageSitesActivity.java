/*
 * Hosts the home grid of site tiles: an optional Weibo tile, an optional stock tile, favorite
 * sites, feed sites and an add-more-sites tile. It also offers an edit mode for deleting tiles and
 * a long-press menu for download, edit, remove and mark-all-read. onCreate builds the grid
 * directly when FavoriteManager is initialised; otherwise RestoreDataThread initialises the web
 * client and mRestoreHandler finishes the same setup. Background threads and AsyncTasks fetch site
 * lists, logos, headlines and version info, then report back through mHandler or onPostExecute,
 * with several of them kept single by a field that is null while no run is active. Shared state
 * lives in FavoriteManager, FeedSitesManager, VisitRecordManager, AppRuntime keys and the
 * nanopage_config preferences.
 */
package com.i9i8.nanopage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.i9i8.provider.Nanopage;
import com.dorterix.nanopage.common.Log;
import com.dorterix.nanopage.common.Registry;
import com.dorterix.nanopage.engine.GoogleReader;
import com.dorterix.nanopage.engine.GoogleUser;
import com.dorterix.nanopage.engine.LinkSnippetListPage;
import com.dorterix.nanopage.engine.Site;
import com.dorterix.nanopage.engine.Snippet;
import com.dorterix.nanopage.engine.StockSite;
import com.dorterix.nanopage.engine.UpdateVersionInfo;
import com.dorterix.nanopage.engine.WebClient;
import com.dorterix.nanopage.engine.supercache.SuperCacheEntry;
import com.dorterix.nanopage.engine.supercache.SuperCacheManager;
import com.dorterix.nanopage.feed.FeedItem;
import com.dorterix.nanopage.feed.FeedSite;
import com.dorterix.nanopage.watch.WatchData;
import com.dorterix.nanopage.watch.WatchDog;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class NanopageSitesActivity extends CustomActivity {
	protected static final String LOG_TAG = "NanopageSitesActivity";
    /**
     * Options menu item ids. onCreateOptionsMenu adds items 1, 2 and 3 by literal value, and these
     * match MENU_SETTINGS, MENU_ABOUT and MENU_DOWNLOAD_OFFLINE.
     */
    private static final int MENU_SETTINGS = 1;
    private static final int MENU_ABOUT = 2;
    private static final int MENU_DOWNLOAD_OFFLINE = 3;
    private static final int MENU_VIEW_OFFLINE = 4;
    private static final int MENU_VIEW_HISTORY = 5;
    private static final int MENU_NETWORK_TRAFFIC = 6;
    private static final int MENU_VIEW_FAVORITE_ARTICLES = 7;
    
    /**
     * Radix of the context-menu item id: each id is position * 5 + action, so action values must
     * stay between 1 and 4. For the tile at position 3, Remove gets id 3 * 5 + 3 = 18, and
     * onContextItemSelected recovers 18 / 5 = 3 and 18 % 5 = 3.
     */
    private static final int CONTEXT_MENU_MAX_ITEM_COUNT = 5;
    
    private static final int CONTEXT_MENU_ACTION_EDIT = 1;
    private static final int CONTEXT_MENU_ACTION_DOWNLOAD = 2;
    private static final int CONTEXT_MENU_ACTION_REMOVE = 3;
    private static final int CONTEXT_MENU_ACTION_READ_ALL = 4;
    
    private GridView mGridView = null;
    private SitesAdapter mAdapter = null;
    private FavoriteManager favManager = null;
    private FeedSitesManager feedSitesManager = null;
    private VisitRecordManager visitRecordManager = null;
    /**
     * Non-null while a logo load runs. loadLogos starts a new thread only when this is null, and
     * the thread clears it itself when done, even after an exception.
     */
    private LoadLogosThread mLoadLogosThread = null;
    /**
     * refreshTask, updateSiteTask and updateVersionTask are non-null while that job runs and are
     * cleared in its onPostExecute, so refresh, updateSites and updateVersion never start a second
     * copy.
     */
    private RefreshTask refreshTask = null;
    private UpdateSitesTask updateSiteTask = null;
    private UpdateRssThread updateRssThread = null;
    private UpdateVersionTask updateVersionTask = null;
    List<Site> mSiteList = null;
    /**
     * Set by onDestroy to make LoadLogosThread leave its loop early; the thread resets it to false
     * on exit.
     */
    private boolean mStopLoadLogos = false;
    /**
     * Pending update offer read by the DIALOG_UPDATE_APK builder; both buttons of that dialog set
     * it back to null.
     */
    private UpdateVersionInfo mUpdateVersionInfo = null;
    /**
     * Number of tiles that fit one screen, computed once per process by getNumBlocksPerScreen; -1
     * means not computed yet.
     */
    private static int sBlocksPerScreen = -1;
    /**
     * Toggled by typing N-E-T-W-O-R-K; onPrepareOptionsMenu uses it to show or hide the traffic
     * menu group.
     */
    private static boolean isShowNetworkTrafficMenu = false;
    /**
     * While true, the grid shows delete buttons and tapping a site tile does nothing.
     */
    boolean isEditMode = false;
    private ImageButton mEditButton = null;
 
    /**
     * 1 when the MyStock table holds at least one row, else 0. It is refreshed on every adapter
     * notifyDataSetChanged.
     */
    private int mStockBlockCount = 0;
    private StockSite myStockSite = null;
    
    /**
     * 1 when the Weibo tile is shown, else 0; set by updateWeiboBlockCount.
     */
    private int mWeiboBlockCount = 0;
    
    // dialogs
    private static final int DIALOG_NETWORK_ERROR = 3;
    private static final int DIALOG_INIT_ERROR = 4;
    private static final int DIALOG_UPDATE_APK = 7;
    private static final int DIALOG_INSTALL_SHORTCUT = 8;
    private static final int DIALOG_ABOUT = 9;
    private static final int DIALOG_IMPORT_FROM_GOOGLE_READER = 10;
    private static final int DIALOG_SHOW_CHANGELOG = 11;
    
    // messages
    private static final int MSG_SITES_CHANGED = 0;
    private static final int MSG_HEADLINES_LOADED = 2;
    private static final int MSG_HEADLINES_LOAD_FAILED = 3;
    private static final int MSG_HEADLINES_LOAD_CANCEL = 4;

    /**
     * Static flag that onStart clears after redrawing the grid.
     */
    static boolean sIsStockDirty = false;
    
    /**
     * Runs on the main thread and receives results from LoadLogosThread, OpenSiteThread,
     * UpdateRssThread and the Google Reader sign-in. Messages that arrive while mIsActive is false
     * are dropped.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
        	if (!mIsActive) {
        		return;
        	}
        	try {
	            switch (msg.what) {
	                case MSG_SITES_CHANGED:
	                	if (mAdapter != null) {
	                		mAdapter.notifyDataSetChanged();
	                	}
	                    break;
	                case MSG_HEADLINES_LOADED:
						// The open-in-progress flag is cleared before the reader starts, so a
						// later tap can open another site.
						synchronized (mIsOpeningSite) {
							mIsOpeningSite = false;
						}
	            		// msg.obj is the reader Intent built by openBlock and carried through
	            		// OpenSiteThread.
	            		startActivity((Intent)msg.obj);
	                    showLoadingProgress(false);
	                    break;
	                case MSG_HEADLINES_LOAD_FAILED:
	            		synchronized (mIsOpeningSite) {
	            			mIsOpeningSite = false;
	                    	showLoadingProgress(false);
	            		}
	                    showDialog(DIALOG_NETWORK_ERROR);
	                    break;
	                // Sent when the Google Reader sign-in dialog is cancelled; this only clears
	                // the flag and hides progress.
	                case MSG_HEADLINES_LOAD_CANCEL:
	            		synchronized (mIsOpeningSite) {
	                		mIsOpeningSite = false;
	                    	showLoadingProgress(false);
	            		}	                    
	                    break;
	            }
        	} 
        	catch (Exception e) {
				// Any failure in the UI step is printed and recorded with WatchDog instead of
				// propagating out of the handler.
				e.printStackTrace();
				WatchDog.saveExceptionWatchData(e);
			}
        }
    };
    
    /**
     * Non-null while the web client is being initialised; onStart skips its refresh work during
     * that time.
     */
    private RestoreDataThread restoreDataThread = null;

    /**
     * Finishes startup after RestoreDataThread. Message 0 means the web client is ready and
     * repeats the grid setup that onCreate does when FavoriteManager is already initialised; any
     * other value sends the user back to StartupActivity.
     */
    private final Handler mRestoreHandler = new Handler() {

        public void handleMessage(Message msg) {
            if (msg.what == 0) {
            	// A new adapter replaces the one onCreate built before the restore; its
            	// constructor reloads the stock tile and the Weibo count.
            	mAdapter = new SitesAdapter(NanopageSitesActivity.this);
            	mGridView.setAdapter(mAdapter);
            	registerForContextMenu(mGridView);           	
            	mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {						
    				@Override
    				public void onItemClick(AdapterView<?> parent, View v,
        					int position, long id) {
    					if (position >= 0) {
								try {
									// A null item is the add-more-sites tile, which opens the site
									// catalogue for the current language.
									if (mAdapter.getItem(position) == null) {
										Intent i = new Intent();
										i.setClass(getApplicationContext(), NanopageMoreSitesActivity.class);
										i.putExtra("lang", lang);
										startActivity(i);
									}
									else if (!isEditMode){
										openBlockByPosition(position);									
									}
								} catch (Exception e) {
									e.printStackTrace();
									Utils.logException(e);
								}
    					}
    				}
        		}); 
            	loadLogos();
            	AppRuntime ar = AppRuntime.getInstance();
                try {
    				if (TestModeUtils.isTestMode) {
    					setTitle(getTitle() + getString(R.string.test_mode));
    				}
    				// A site list left in AppRuntime by an earlier RefreshTask is reused through
    				// updateSites. Otherwise a refresh is fetched, unless favManager.needUpload is
    				// set.
    				mSiteList = (List<Site>) ar.get("page://sites");
    				if (mSiteList == null) {
    					if (!favManager.needUpload) {
    						refresh();
    					}
    				}
    				else {
    					updateSites();
    				}
    				updateVersion();
    			} catch (Exception e) {
    				e.printStackTrace();
    				Utils.logException(e);
    				try {
    					showDialog(DIALOG_NETWORK_ERROR);
    				} catch (Exception ex) {
    					ex.printStackTrace();
    				}
    			}
                try {
                    mUpdateVersionInfo = (UpdateVersionInfo) ar.get("download://apk");
                    if (mUpdateVersionInfo != null && mUpdateVersionInfo.getUrl() != null) {
                        long time = System.currentTimeMillis();
                        // 432000000 ms is five days, so the update prompt shows at most once per
                        // five days. The time is written to nanopage_config so the limit holds
                        // across restarts.
                        if (PreferencesStore.versionUpdateTimestamp == 0 || time - PreferencesStore.versionUpdateTimestamp >= 432000000L) {
                        	try {
								showDialog(DIALOG_UPDATE_APK);
							} catch (Exception ex) {								
								ex.printStackTrace();
							}    
							PreferencesStore.versionUpdateTimestamp = time;
							SharedPreferences settings = getSharedPreferences("nanopage_config", Context.MODE_PRIVATE);
							SharedPreferences.Editor edit = settings.edit();
							edit.putLong("version_update_timestamp", PreferencesStore.versionUpdateTimestamp);
							edit.commit();
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    Utils.logException(e);
                }

				// On the first run, install_shortcut is true and is switched off without showing
				// the changelog. On later runs, a changed version name shows the changelog unless
				// the user turned it off. In both cases the current version is then stored as
				// last_version.
				String versionName = getString(R.string.app_version_name);
				SharedPreferences settings = getSharedPreferences("nanopage_config", Context.MODE_PRIVATE);
				String lastVersion = settings.getString("last_version", "");
				boolean versionChanged = !versionName.equals(lastVersion);
				boolean shouldInstallShortcut = settings.getBoolean("install_shortcut", true);
				if (shouldInstallShortcut) {
					SharedPreferences.Editor edit = settings.edit();
					edit.putBoolean("install_shortcut", false);
					edit.commit();
				}
				else if (versionChanged && PreferencesStore.shouldShowChangeLog) {
					try {
						showDialog(DIALOG_SHOW_CHANGELOG);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (versionChanged) {
					SharedPreferences.Editor edit = settings.edit();
					edit.putString("last_version", versionName);
					edit.commit();
				}
            }
            else {
				// The clear-top flag reuses an existing StartupActivity instance, and this
				// activity then finishes.
				Intent i = new Intent(getApplicationContext(), StartupActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				NanopageSitesActivity.this.finish();
			}
        }
    };

	/**
	 * A stock list change only needs a redraw, since notifyDataSetChanged reloads the stock tile.
	 * A Weibo account change also recounts the Weibo tile first.
	 */
	private BroadcastReceiver mListener = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();
        	if (action.equals("com.i9i8.nanopage.my_stock_list.changed")) {
        		mAdapter.notifyDataSetChanged();
        	}
        	else if (action.equals("com.i9i8.nanopage.weibo_account.changed")) {
        		updateWeiboBlockCount();
        		mAdapter.notifyDataSetChanged();
        	}
        }
    };
    
    /**
     * keySeq collects volume key presses for TestModeUtils. keySeq2 collects other keys for the
     * traffic menu sequence.
     */
    private ArrayList<Integer> keySeq = new ArrayList<Integer>();
    private ArrayList<Integer> keySeq2 = new ArrayList<Integer>();
    Site current_site; 
    /**
     * Language passed to the site catalogue, read from PreferencesStore when the activity object
     * is created.
     */
    private String lang = PreferencesStore.preferLocale;
	/**
	 * Prevents opening two sites at once. It is set in openBlockByPosition and cleared by
	 * mHandler, or directly after the Weibo screen opens.
	 */
	private Boolean mIsOpeningSite = false;
	private OpenSiteThread mOpenSiteThread = null;
	private UpdateSiteListThread updateSiteListThread = null;
	
	/**
	 * Stamped by updateRss.
	 */
	private long mLastRssUpdateTimestamp = 0;
  
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The theme must be set before setContentView to take effect. The black theme wins over
		// any skin choice.
		if (PreferencesStore.currentThemeBlack) { 
			setTheme(R.style.Theme_Black_Custom);
		} 
		else if(PreferencesStore.currentSkin.equals("pink")) {
			setTheme(R.style.Theme_Light_PINK);
		}
		else if(PreferencesStore.currentSkin.equals("black")) {
			setTheme(R.style.Theme_Light_BLACK);
		}
		else if(PreferencesStore.currentSkin.equals("red")) {
			setTheme(R.style.Theme_Light_RED);
		}
		else{
			setTheme(R.style.Theme_Light_CustomeTitleBar);
		}
		setContentView(R.layout.nanopage_main);
		installBackButtonCallback();
		// Listens for the two app broadcasts that change tile contents; the receiver is
		// unregistered in onDestroy.
		IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("com.i9i8.nanopage.my_stock_list.changed");
		intentFilter2.addAction("com.i9i8.nanopage.weibo_account.changed");
        registerReceiver(mListener, new IntentFilter(intentFilter2));
        

		mEditButton = (ImageButton) findViewById(R.id.font_button);
		mEditButton.setVisibility(View.VISIBLE);
		// Toggles edit mode. Leaving it saves favorites, so removals made with the delete buttons
		// persist. The icon switches between the edit and done images that match the theme.
		mEditButton.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				isEditMode  = !isEditMode;
				mAdapter.notifyDataSetChanged();
				if(!isEditMode){
					favManager.save(NanopageSitesActivity.this);
					
					if (PreferencesStore.currentThemeBlack) {
						mEditButton.setImageResource(R.drawable.edit_night_selector);
					} 
					else if(PreferencesStore.currentSkin.equals("pink")) {
						mEditButton.setImageResource(R.drawable.edit_pink_selector);
					}
					else if(PreferencesStore.currentSkin.equals("black")) {
						mEditButton.setImageResource(R.drawable.edit_black_selector);
					}
					else if(PreferencesStore.currentSkin.equals("red")) {
						mEditButton.setImageResource(R.drawable.edit_red_selector);
					}
					else{
						mEditButton.setImageResource(R.drawable.edit_selector);
					}
				}
				else	if (PreferencesStore.currentThemeBlack) {
					mEditButton.setImageResource(R.drawable.done_night_selector);
				} 
				else if(PreferencesStore.currentSkin.equals("pink")) {
					mEditButton.setImageResource(R.drawable.done_pink_selector);
				}
				else if(PreferencesStore.currentSkin.equals("black")) {
					mEditButton.setImageResource(R.drawable.done_black_selector);
				}
				else if(PreferencesStore.currentSkin.equals("red")) {
					mEditButton.setImageResource(R.drawable.done_red_selector);
				}
				else{
					mEditButton.setImageResource(R.drawable.done_selector);
				}
							
			}			
		});
		mGridView = (GridView) findViewById(R.id.sites);
		if (PreferencesStore.currentThemeBlack) {
			mEditButton.setImageResource(R.drawable.edit_night_selector);
		} 
		else if(PreferencesStore.currentSkin.equals("pink")) {
			mEditButton.setImageResource(R.drawable.edit_pink_selector);
		}
		else if(PreferencesStore.currentSkin.equals("black")) 
		{
			mEditButton.setImageResource(R.drawable.edit_black_selector);
		}
		else if(PreferencesStore.currentSkin.equals("red")) 
		{
			mEditButton.setImageResource(R.drawable.edit_red_selector);
		}
		else{
			mEditButton.setImageResource(R.drawable.edit_selector);
		}

		// The managers are singletons. Visit records are loaded from the content provider before
		// the grid needs read state, and auto-save starts on the application context.
		feedSitesManager = FeedSitesManager.getInstance();
    	favManager = FavoriteManager.getInstance();
		visitRecordManager = VisitRecordManager.getInstance();
    	visitRecordManager.loadVisitRecords(getContentResolver());
    	visitRecordManager.startAutoSave(getApplicationContext());
        feedSitesManager = FeedSitesManager.getInstance();
    	feedSitesManager.init(getApplicationContext());
    	// The adapter is built here even when a restore follows, so the grid has a source;
    	// mRestoreHandler replaces it once the restore finishes.
    	mAdapter = new SitesAdapter(this);
    	mGridView.setAdapter(mAdapter);
    	registerForContextMenu(mGridView);
    	feedSitesManager.init(getApplicationContext());
    	// When FavoriteManager is not initialised, setup waits for RestoreDataThread; otherwise
    	// the same steps as in mRestoreHandler run now.
    	if (!favManager.isInited) {
    		restoreData();
    	}
    	else {
    		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {						
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
    					int position, long id) {
					if (position >= 0) {
							try {
								if (mAdapter.getItem(position) == null) {
									Intent i = new Intent();
									i.setClass(getApplicationContext(), NanopageMoreSitesActivity.class);
									i.putExtra("lang", lang);
									startActivity(i);
									WatchDog.saveEventWatchData("clk_add_more", "0");
								}
								else if (!isEditMode){
									openBlockByPosition(position);									
								}
							} catch (Exception e) {
								e.printStackTrace();
								Utils.logException(e);
							}
					}
				}
    		}); 
    		loadLogos();
    		AppRuntime ar = AppRuntime.getInstance();
            try {
				if (TestModeUtils.isTestMode) {
					setTitle(getTitle() + getString(R.string.test_mode));
				}
				mSiteList = (List<Site>) ar.get("page://sites");
				if (mSiteList == null) {
					if (!favManager.needUpload) {
						refresh();
					}
				}
				else {
					updateSites();
				}
				updateVersion();
			} catch (Exception e) {
				e.printStackTrace();
				Utils.logException(e);
				try {
					showDialog(DIALOG_NETWORK_ERROR);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
            try {
                mUpdateVersionInfo = (UpdateVersionInfo) ar.get("download://apk");
                if (mUpdateVersionInfo != null && mUpdateVersionInfo.getUrl() != null) {
                    long time = System.currentTimeMillis();
                    // In this path an offer past the five-day window only has its timestamp
                    // stored; this branch does not open the update dialog.
                    if (PreferencesStore.versionUpdateTimestamp == 0 || time - PreferencesStore.versionUpdateTimestamp >= 432000000L) {
            			PreferencesStore.versionUpdateTimestamp = time;
						SharedPreferences settings = getSharedPreferences("nanopage_config", Context.MODE_PRIVATE);
						SharedPreferences.Editor edit = settings.edit();
						edit.putLong("version_update_timestamp", PreferencesStore.versionUpdateTimestamp);
						edit.commit();
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
                Utils.logException(e);
            }

			String versionName = getString(R.string.app_version_name);
			SharedPreferences settings = getSharedPreferences("nanopage_config", Context.MODE_PRIVATE);
			String lastVersion = settings.getString("last_version", "");
			boolean versionChanged = !versionName.equals(lastVersion);
			boolean shouldInstallShortcut = settings.getBoolean("install_shortcut", true);
			if (shouldInstallShortcut) {
				SharedPreferences.Editor edit = settings.edit();
				edit.putBoolean("install_shortcut", false);
				edit.commit();
			}
			else if (versionChanged && PreferencesStore.shouldShowChangeLog) {
				try {
					showDialog(DIALOG_SHOW_CHANGELOG);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (versionChanged) {
				SharedPreferences.Editor edit = settings.edit();
				edit.putString("last_version", versionName);
				edit.commit();
			}
			// After a fresh install, the full site list for the preferred locale is also fetched
			// in the background.
			if (favManager.isFreshInstall) {
				updateSiteList();
			}
    	}
    }    
    
	@Override
	protected void onStart() {
		allowFullScreenFlag = false;
		super.onStart();
		
		// This is skipped while a restore runs, since the adapter and managers are not ready yet.
		// Returning in edit mode leaves edit mode and saves favorites and feeds. Every branch
		// redraws the grid, and the dirty flags are cleared.
		if (restoreDataThread == null) {
			if (isEditMode) {
				isEditMode = !isEditMode;
				
				if (PreferencesStore.currentThemeBlack) {
					mEditButton.setImageResource(R.drawable.edit_night_selector);
				} 
				else if(PreferencesStore.currentSkin.equals("pink")) {
					mEditButton.setImageResource(R.drawable.edit_pink_selector);
				}
				else if(PreferencesStore.currentSkin.equals("black")) {
					mEditButton.setImageResource(R.drawable.edit_black_selector);
				}
				else if(PreferencesStore.currentSkin.equals("red")) {
					mEditButton.setImageResource(R.drawable.edit_red_selector);
				}
				else{
					mEditButton.setImageResource(R.drawable.edit_selector);
				}
				favManager.save(this);
				feedSitesManager.save(this);
				mAdapter.notifyDataSetChanged();
			} else if (feedSitesManager.isDirty) {
				mAdapter.notifyDataSetChanged();
				feedSitesManager.isDirty = false;
			} else if (sIsStockDirty) {
				mAdapter.notifyDataSetChanged();
				sIsStockDirty = false;
			} else {
			    mAdapter.notifyDataSetChanged();
			}
			// Pending favorite uploads are pushed each time the activity starts, then any missing
			// logos are loaded.
			if (favManager.needUpload) {
				favManager.uploadFavorite();
			}
			Log.d("perf", "start load logo " + System.currentTimeMillis());
			loadLogos();
			Log.d("perf", "end load logo " + System.currentTimeMillis());
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	public void restoreData() {
		// Starts at most one RestoreDataThread; the thread clears the field after posting its
		// result.
		if (restoreDataThread == null) {
			restoreDataThread = new RestoreDataThread();
			restoreDataThread.start();
		}		
	}	
	
	@Override
	protected void onDestroy() {
		// A cancelled RefreshTask skips onPostExecute, and the stop flag ends the logo loop at its
		// next check. Favorites are saved on a background thread before the receiver is
		// unregistered.
		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}
		if (mLoadLogosThread != null) {
			mStopLoadLogos = true;
		}
		(new SaveFavoriteThread()).start();
		unregisterReceiver(mListener);
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Volume keys build keySeq, while any other key empties it. Other keys except Menu are
		// appended to keySeq2, and Menu empties it, so N-E-T-W-O-R-K must start on an empty list.
		// A volume sequence accepted by TestModeUtils turns on test mode and exits the process.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			keySeq.add(keyCode);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			keySeq.add(keyCode);
		} else {
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				keySeq2.clear();
			}
			else {
				keySeq2.add(keyCode);
			}
			keySeq.clear();
		}
		if (TestModeUtils.checkKeySeq(keySeq)) {
			TestModeUtils.setTestMode(this, true);
			System.exit(0);
			ret = true;
		} 
		else if (isTrafficCounterKeySeq(keySeq2)) {
			isShowNetworkTrafficMenu = !isShowNetworkTrafficMenu;
			ret = true;
		} 
		else if (keyCode == KeyEvent.KEYCODE_BACK) {
        	back();
        	ret = true;
		}
		else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.clear();
		if (v != mGridView) {
			return;
		}
		if (!(menuInfo instanceof AdapterView.AdapterContextMenuInfo)) {
			return;
		}
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo; 
		int position = info.position;
		// position is the display position, which counts the add-more slot. removeBlock and
		// AllReadThread convert it before doing list arithmetic.
		Site s = (Site) mAdapter.getItem(position);
		if (s != null) {
			if (s instanceof WeiboSite) {
				menu.setHeaderTitle(R.string.home_menu_title);
				menu.add(0, position * CONTEXT_MENU_MAX_ITEM_COUNT + CONTEXT_MENU_ACTION_EDIT, 0, R.string.home_menu_weibo_edit);
				menu.add(0, position * CONTEXT_MENU_MAX_ITEM_COUNT + CONTEXT_MENU_ACTION_REMOVE, 0, R.string.home_menu_remove);
			}
			else if (s instanceof StockSite) {
				menu.setHeaderTitle(R.string.home_menu_title);
				menu.add(0, position * CONTEXT_MENU_MAX_ITEM_COUNT + CONTEXT_MENU_ACTION_EDIT, 0, R.string.home_menu_stock_edit);
				menu.add(0, position * CONTEXT_MENU_MAX_ITEM_COUNT + CONTEXT_MENU_ACTION_REMOVE, 0, R.string.home_menu_remove);
			}
			else if (s instanceof FeedSite) {
				menu.setHeaderTitle(R.string.home_menu_title);
				menu.add(0, position * CONTEXT_MENU_MAX_ITEM_COUNT + CONTEXT_MENU_ACTION_DOWNLOAD, 0, R.string.home_menu_download);
				menu.add(0, position * CONTEXT_MENU_MAX_ITEM_COUNT + CONTEXT_MENU_ACTION_REMOVE, 0, R.string.home_menu_remove);
				menu.add(0, position * CONTEXT_MENU_MAX_ITEM_COUNT + CONTEXT_MENU_ACTION_READ_ALL, 0, R.string.menu_mark_all_as_read);
			}
			else if (s instanceof Site) {
				menu.setHeaderTitle(R.string.home_menu_title);
				menu.add(0, position * CONTEXT_MENU_MAX_ITEM_COUNT + CONTEXT_MENU_ACTION_DOWNLOAD, 0, R.string.home_menu_download);
				menu.add(0, position * CONTEXT_MENU_MAX_ITEM_COUNT + CONTEXT_MENU_ACTION_REMOVE, 0, R.string.home_menu_remove);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Decodes the item id built in onCreateContextMenu back into the tile position and the
		// action.
		int position = item.getItemId() / CONTEXT_MENU_MAX_ITEM_COUNT;
		int action = item.getItemId() % CONTEXT_MENU_MAX_ITEM_COUNT;
		switch (action) {
			case CONTEXT_MENU_ACTION_REMOVE:
				removeBlock(position);
				WatchDog.saveEventWatchData("longpress_fav", "delete");
				break;
			case CONTEXT_MENU_ACTION_DOWNLOAD:
				downloadBlock(position);
				WatchDog.saveEventWatchData("longpress_fav", "download");
				break;
			case CONTEXT_MENU_ACTION_EDIT:
				editBlock(position);
				WatchDog.saveEventWatchData("longpress_fav", "edit");
				break;
			case CONTEXT_MENU_ACTION_READ_ALL:
				allReadBlock(position);
				WatchDog.saveEventWatchData("longpress_fav", "mark all read");
				break;
		}
		return true;
	}
	
	// key sequence N-E-T-W-O-R-K toggles the network traffic menu
	protected boolean isTrafficCounterKeySeq(ArrayList<Integer> keySeq) {
		boolean result;
		if (keySeq.size() == 7 && keySeq.get(0) == KeyEvent.KEYCODE_N && keySeq.get(1) == KeyEvent.KEYCODE_E && keySeq.get(2) == KeyEvent.KEYCODE_T && keySeq.get(3) == KeyEvent.KEYCODE_W && keySeq.get(4) == KeyEvent.KEYCODE_O && keySeq.get(5) == KeyEvent.KEYCODE_R && keySeq.get(6) == KeyEvent.KEYCODE_K) {
			keySeq.clear();
			result = true;
		}
		else {
			// Seven keys without a match empty the list, so the next attempt starts fresh.
			if (keySeq.size() >= 7) {
				keySeq.clear();
			}
			result = false;
		}
		return result;
	}
    
    protected void back() {
    	// In edit mode, Back only leaves edit mode, redraws the grid and restores the edit icon;
    	// it does not save here. Otherwise it starts cache clearing and closes the screen.
    	if (isEditMode) {
    		isEditMode = false;
    		mAdapter.notifyDataSetChanged();
    		if (PreferencesStore.currentThemeBlack) {
    			mEditButton.setImageResource(R.drawable.edit_night_selector);
    		} 
    		else if(PreferencesStore.currentSkin.equals("pink")) {
    			mEditButton.setImageResource(R.drawable.edit_pink_selector);
    		}
    		else if(PreferencesStore.currentSkin.equals("black")) {
    			mEditButton.setImageResource(R.drawable.edit_black_selector);
    		}
    		else if(PreferencesStore.currentSkin.equals("red")) {
    			mEditButton.setImageResource(R.drawable.edit_red_selector);
    		}
    		else{
    			mEditButton.setImageResource(R.drawable.edit_selector);
    		}
    	}
    	else {
    		WatchDog.saveEventWatchData("close", "close");
    		if (PreferencesStore.clearCache) {
    			(new ClearCacheThread()).start();
    		}
    		(new ClearExternalCacheThread()).start();
    		// For the one channel string checked here, the process is killed after a one-second
    		// pause. killProcess ends every thread in the process, including the cache threads
    		// started above. Other channels just finish the activity.
    		String channel = Utils.getChannel(this);
    		if ("meizu".equals(channel)) {
    			try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    			int nPid = android.os.Process.myPid();
    			android.os.Process.killProcess(nPid);
    		}
    		else {
    			finish();
    		}
    	}
    }
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		View v;
		switch (id) {
			case DIALOG_NETWORK_ERROR:
				result = new AlertDialog.Builder(this)
				.setTitle(R.string.no_connection_title)
				.setMessage(R.string.no_connection_tip)
				.setNegativeButton(R.string.alert_dialog_close,
						new DialogInterface.OnClickListener() {							
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								try {
									dismissDialog(DIALOG_NETWORK_ERROR);
								} catch (Exception e) {
									e.printStackTrace();
								}								
							}
						})			
				.create();
				break;
			case DIALOG_INIT_ERROR:
				result = new AlertDialog.Builder(this)
				.setTitle(R.string.init_update_stock_info_error_title)
				.setMessage(R.string.init_update_stock_info_error_msg)
				.setNegativeButton(R.string.alert_dialog_close,
						new DialogInterface.OnClickListener() {							
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								try {
									dismissDialog(DIALOG_INIT_ERROR);
								} catch (Exception e) {
									e.printStackTrace();
								}
								finish();
							}
						}).create();
				break;
			case DIALOG_UPDATE_APK:
				// The tip falls back to a default string when the server gave none.
				if (mUpdateVersionInfo.getTip() == null) {
					mUpdateVersionInfo.setTip(getString(R.string.new_version_tip));
				}
				result = new AlertDialog.Builder(this)
				.setTitle(R.string.new_version_title)
				.setMessage(mUpdateVersionInfo.getTip())
				.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {							
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								try {
									dismissDialog(DIALOG_UPDATE_APK);
								} catch (Exception e) {
									e.printStackTrace();
								}
								Intent intent = new Intent(); 
								// Opens the download URL in whatever app handles ACTION_VIEW, then
								// drops the offer.
								intent.setData(Uri.parse(mUpdateVersionInfo.getUrl())); 
								intent.setAction(Intent.ACTION_VIEW);
								startActivity(intent);
								mUpdateVersionInfo = null;
							}
						})
				.setNegativeButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {							
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {							
								try {
									dismissDialog(DIALOG_UPDATE_APK);
								} catch (Exception e) {
									e.printStackTrace();
								}
								mUpdateVersionInfo = null;
							}
						}).create();
				break;		
			case DIALOG_INSTALL_SHORTCUT:
				result = new AlertDialog.Builder(this).setTitle(R.string.install_shortcut_title)
				.setMessage(R.string.install_shortcut_msg)
				.setPositiveButton(R.string.alert_dialog_yes, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {
									dismissDialog(DIALOG_INSTALL_SHORTCUT);
									String parentPackageName = getPackageName();
									PackageManager pm = getPackageManager();
									Intent shortcutIntent = new Intent();
									// The launcher shortcut points at StartupActivity. The app
									// icon is attached only when it is a BitmapDrawable.
									shortcutIntent.setComponent(
											new ComponentName(NanopageSitesActivity.this.getPackageName(), ".StartupActivity"));
									Intent intent = new Intent();
									intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);		
									intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
									Drawable appressoIcon = pm.getApplicationIcon(parentPackageName);
									if (appressoIcon instanceof BitmapDrawable) {
										BitmapDrawable bd = (BitmapDrawable) appressoIcon;
										intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bd.getBitmap());	
									}
									intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
									sendBroadcast(intent);
									// Build.VERSION.SDK is the API level as a string, so the toast
									// shows only on level 3.
									if ("3".equals(Build.VERSION.SDK)) {
										Toast.makeText(getApplicationContext(), R.string.shortcut_created, Toast.LENGTH_SHORT).show();
									}
							} 
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				})
				.setNegativeButton(R.string.alert_dialog_no, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								dismissDialog(DIALOG_INSTALL_SHORTCUT);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
				.create();
				break;
		    case DIALOG_ABOUT: 
		    	 v = LayoutInflater.from(this).inflate(R.layout.about_dialog, null); 
		    	 TextView version = (TextView) v.findViewById(R.id.version);
		    	 version.setText(String.format(getString(R.string.about_version), getString(R.string.app_version_name)));
		    	 result = new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.app_name)
						.setIcon(R.drawable.mushroom)
						.setView(v)
						.setNegativeButton(R.string.alert_dialog_close,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										try {
											dismissDialog(DIALOG_ABOUT);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}).create();
				break; 
		    // Shown from openBlockByPosition when a Google Reader feed is tapped and no Google
		    // account is stored. mIsOpeningSite is already set at that point, so both cancel paths
		    // send MSG_HEADLINES_LOAD_CANCEL to clear it.
		    case DIALOG_IMPORT_FROM_GOOGLE_READER:
		    	v = LayoutInflater.from(this).inflate(R.layout.import_from_google_reader_dialog, null);  
				final TextView usernameEdit = (TextView) v.findViewById(R.id.gr_user_edit);  
				final TextView passwordEdit = (TextView) v.findViewById(R.id.gr_pass_edit);
				final CheckBox saveCheck = (CheckBox) v.findViewById(R.id.gr_save);
				result = new  AlertDialog.Builder(this)
						.setTitle(R.string.custome_site_function_import_google_reader)
						.setView(v)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								mHandler.sendEmptyMessage(MSG_HEADLINES_LOAD_CANCEL);
							}
						})
						.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								try {
									dismissDialog(DIALOG_IMPORT_FROM_GOOGLE_READER);
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								final String username = usernameEdit.getText().toString();
								final String password = passwordEdit.getText().toString();    
								
								// Authentication runs off the UI thread, then the feed opens on it. A sign-in failure is
								// reported as a load failure, which clears the opening flag.
								new Thread(new Runnable() {
									public void run() {
										try {
											// The credentials go into static GoogleUser fields.
											// They are saved through the web client only when the
											// checkbox is ticked.
											GoogleReader.getGoogleAuthKey(username, password);
											GoogleUser.getInstance();
											GoogleUser.username = username;
											GoogleUser.password = password;
											WebClient webClient = AppRuntime.getWebClient();
											if (saveCheck.isChecked()) {
												webClient.saveGoogleUser();
											}
											// openBlock shows the progress view: UI thread only.
											runOnUiThread(new Runnable() {
												public void run() {
													openBlock(current_site);
												}
											});
										} catch (Exception e) {
											e.printStackTrace();
											mHandler.sendEmptyMessage(MSG_HEADLINES_LOAD_FAILED);
										}    
									}
								}).start();  
								dialog.dismiss();  
							}  
						})  
						.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								mHandler.sendEmptyMessage(MSG_HEADLINES_LOAD_CANCEL);
								dialog.cancel();  
							}  
						})  
						.create();  
		    break;
		    case DIALOG_SHOW_CHANGELOG:
		    	// The setting at open time is kept, so closing the dialog writes preferences only
		    	// when the checkbox changed it.
		    	final boolean lastShouldShowChangeLog = PreferencesStore.shouldShowChangeLog;
		    	v = LayoutInflater.from(this).inflate(R.layout.changelog_dialog, null); 
		    	final TextView versionTxt = (TextView) v.findViewById(R.id.version);
		    	versionTxt.setText(String.format(getString(R.string.change_log_current_version), getString(R.string.app_version_name)));
		    	CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);
		    	cb.setText(R.string.check_msg);
		    	cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// A ticked box means the changelog should not be shown again.
						PreferencesStore.shouldShowChangeLog = !isChecked;
					}
				});
		    	result = new AlertDialog.Builder(this)
						.setTitle(String.format(getString(R.string.change_log_dialog_title), getString(R.string.app_name)))
						.setView(v)
						.setNegativeButton(R.string.alert_dialog_close,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										try {
											dismissDialog(DIALOG_SHOW_CHANGELOG);
										} catch (Exception e) {
											e.printStackTrace();
										}
										if (PreferencesStore.shouldShowChangeLog != lastShouldShowChangeLog) {
											SharedPreferences settings = getSharedPreferences("nanopage_config", Context.MODE_PRIVATE);
											SharedPreferences.Editor edit = settings.edit();
											edit.putBoolean("should_show_change_log", PreferencesStore.shouldShowChangeLog);
											edit.commit();
										}
									}
								}).create();
		        break;
		    default:
		    	result = super.onCreateDialog(id);
		    	break;
		}
		return result;
	}
	
    public void switchOfflineMode(boolean isFromFavList) {
		// Does nothing when isFromFavList is false. Offline reading needs mounted external
		// storage, and pending favorite uploads are sent before the offline list opens.
		if (isFromFavList) {
        	 if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	            Toast toast = Toast.makeText(getApplicationContext(), R.string.no_sdcard_cant_goto_offline_mode, Toast.LENGTH_SHORT);  
	            toast.show();
	        } else {
	        	if (favManager.needUpload) {
					favManager.uploadFavorite();
				}
	            Intent i = new Intent();
	            i.setClass(getApplicationContext(), NanopageOfflineSitesActivity.class);
	            i.putExtra("is_from_start", false);
	            startActivity(i);       
	        }
		}	     
    }

    /**
     * A stored weibo_user_id above 0 always shows the tile. Otherwise the tile shows only when
     * weibo_hide_me is false and the language starts with "zh". removeBlock sets weibo_hide_me, so
     * the tile stays hidden until a positive user id is stored.
     */
    private void updateWeiboBlockCount() {
    	SharedPreferences settings = getSharedPreferences("nanopage_config", Context.MODE_PRIVATE);
    	int weiboLoginUserId = settings.getInt("weibo_user_id", -1);
    	if (weiboLoginUserId > 0) {
    		mWeiboBlockCount = 1;
    	}
    	else {
    		boolean isWeiboHidden = settings.getBoolean("weibo_hide_me", false);
    		if (!isWeiboHidden) {
    			if (Utils.sLang.startsWith("zh")) {
    				mWeiboBlockCount = 1;
    			}
    			else {
    				mWeiboBlockCount = 0;
    			}
    		}
    		else {
    			mWeiboBlockCount = 0;
    		}
    	}
    }
	public void openBlockByPosition(int position) {
		// The opening flag is taken under its lock, and the call returns early while another open
		// is running.
		synchronized (mIsOpeningSite) {
			if (mIsOpeningSite) {
				return;
			}
			mIsOpeningSite = true;
		}
		Site site = (Site) mAdapter.getItem(position);
		current_site = site;
		// Weibo opens its own activity and releases the flag at once. Google Reader feeds with no
		// stored account go through the sign-in dialog, and all other sites go to openBlock.
		if (site instanceof WeiboSite) {
			Intent i = new Intent();
			i.setClass(getApplicationContext(), SinaWeiboTabActivity.class);
			startActivity(i);
        	synchronized (mIsOpeningSite) {
    			mIsOpeningSite = false;
            	showLoadingProgress(false);
        	}				
			WatchDog.saveEventWatchData("clk_fav", "weibo");
		}
		else {
			String url = site.getOriginalUrl();
			WebClient webClient = AppRuntime.getWebClient();
			webClient.initGoogleUser();
			// Only the URL prefix identifies a Google Reader feed.
			if (url != null && url.contains("http://www.google.com/reader/atom/user/") && !webClient.hasGoogleUser()) {
				showDialog(DIALOG_IMPORT_FROM_GOOGLE_READER);
			} 
			else {
				openBlock(site);    				
			}
		}
	}

	private void openBlock(Site site) {
		String siteId = site.getSiteId();
		Intent i = new Intent();
		i.setClass(getApplicationContext(), NanopageReaderActivity.class);
		i.putExtra("site_name", site.getSiteName());
		i.putExtra("site_id", siteId);
		i.putExtra("is_offline", site.getIsOffline());
		i.putExtra("is_from_history", false);
		i.putExtra("has_read", true);
		AppRuntime.getInstance().register("snippet://" + siteId, site);
		boolean hasCachedItems = site.hasCachedItems();
		if (hasCachedItems) {				
			showLoadingProgress(false);
		}
		else {				
			showLoadingProgress(true);
		}
		new OpenSiteThread(site, i, !hasCachedItems).start();
		site.setVisitCount(site.getVisitCount() + 1);
		WatchDog.saveEventWatchData("clk_fav", siteId);
	}
	
	private void openSite(Site site, Intent i, boolean loadFlag) {
		// Starts an OpenSiteThread only when none is recorded; the thread clears mOpenSiteThread
		// when it ends.
		if (mOpenSiteThread == null) {
			mOpenSiteThread = new OpenSiteThread(site, i, loadFlag);
			mOpenSiteThread.start();
		}
	}

	public void allReadBlock(int position) {
		(new AllReadThread(position)).start();
	}

	public void removeBlock(int position) {
		// getItem takes the display position; the position is then converted past the add-more
		// slot for the index arithmetic. Example with 12 cells per screen, Weibo, stock and 10
		// favorites: display 12 becomes actual 11, and 11 - 1 - 1 = 9 is the last favorite.
		if (position >= 0) {
			Site site = (Site)mAdapter.getItem(position);
			if (site != null) {
				position = mAdapter.getActualPosition(position);
				// Default id reported to WatchDog for the Weibo case.
				String siteId = "weibo";
				if (site instanceof WeiboSite) {
					// Removing the Weibo tile clears the stored login and tokens, deletes the
					// cached Weibo tables, and marks the tile hidden before recounting.
					SharedPreferences settings = getSharedPreferences("nanopage_config", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = settings.edit();
					edit.remove("weibo_user_id");
					edit.remove("weibo_login_user_id");
					edit.remove("weibo_user_name");
					edit.remove("weibo_login_user_password");
					edit.remove("weibo_access_token");
					edit.remove("weibo_access_token_secret");
					edit.putBoolean("weibo_hide_me", true);
					edit.commit();
					ContentResolver resolver = getContentResolver();
					resolver.delete(Nanopage.WeiboStatus.CONTENT_URI, null, null);
					resolver.delete(Nanopage.WeiboUser.CONTENT_URI, null, null);
					resolver.delete(Nanopage.WeiboMuteUser.CONTENT_URI, null, null);
					updateWeiboBlockCount();
				}
				else if (site instanceof StockSite) {
					ContentResolver contentResolver = getContentResolver();
					// Removing the stock tile empties MyStock. The next notifyDataSetChanged then
					// finds no rows and sets mStockBlockCount to 0.
					contentResolver.delete(Nanopage.MyStock.CONTENT_URI, null, null);
					siteId = myStockSite.getSiteId();
				}
				else if (site instanceof FeedSite) { //this is a site of feedsSite
					// Feed indexes come after the Weibo, stock and favorite tiles.
					int p = position - favManager.getSiteSize() - mStockBlockCount - mWeiboBlockCount;
					siteId = feedSitesManager.getSite(p).getSiteId();
					feedSitesManager.removeSite(p);
				}
				else if (site instanceof Site) { //this is a site of favnanomanager
					int p = position - mStockBlockCount - mWeiboBlockCount;
					siteId = site.getSiteId();
					// The site is removed by id and by index. When more than 200 logos are held,
					// loadLogos runs again.
					favManager.removeFavorite(siteId);
					favManager.removeSite(p);
					if (favManager.getLogosCount() > 200) {
						loadLogos();
					}
				}
				
				mAdapter.notifyDataSetChanged();
				WatchDog.saveEventWatchData("del_fav", siteId);
			}
		}
	}
	
	public void downloadBlock(int position) {
		// Skips the Weibo tile, which is the only tile below mWeiboBlockCount.
		if (position >= mWeiboBlockCount) {
			Site site = (Site)mAdapter.getItem(position);
			downloadOfflineNews(site);
		}
	}

	public void editBlock(int position) {
		// Only Weibo and stock tiles have an edit screen; any other site is ignored. The stock
		// tile is matched by identity with the adapter's current StockSite.
		Site site = (Site)mAdapter.getItem(position);
		if (site instanceof WeiboSite) {
			Intent i = new Intent();
			i.setClass(getApplicationContext(), BindWeiboActivity.class);
			i.putExtra("shoud_goto_sina_weibo", true);
			startActivity(i);
		}
		else if (site == myStockSite) {
			Intent i = new Intent(this, ChooseStocksActivity.class);
			
			startActivity(i);
		}
	}
	
	/**
	 * Downloads need permission for the current network type and mounted external storage, and
	 * each failed check shows its own toast. Otherwise DownloadService gets the site id, name and
	 * URL, the image and headline-count preferences, and type 0 for feeds or 1 for other sites.
	 */
	private void downloadOfflineNews(Site site) {
    	 String networkType = WatchData.sNetworkMode.toLowerCase();
    	 // Network modes that start with neither "wifi" nor "mobile" pass both permission checks.
    	 if (networkType.startsWith("wifi") && !PreferencesStore.downloadByWifi) {
    		 Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.allow_download_by_wifi_tip), Toast.LENGTH_LONG);  
    		 toast.show();
    	 } else if (networkType.startsWith("mobile") && !PreferencesStore.downloadByMobile) {
    		 Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.allow_download_by_mobile_tip), Toast.LENGTH_LONG);  
    		 toast.show();
    	 } else if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.no_sdcard_tip), Toast.LENGTH_LONG);
            toast.show();
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.nanopage_downloading_offline_news_home), Toast.LENGTH_LONG);
            toast.show();    		
    		try {
    			Intent sIntent = new Intent(this, DownloadService.class);
                sIntent.setAction("com.i9i8.nanopage.ADD_DOWNLOAD_SITE");
                Bundle extra = new Bundle();
                extra.putString("site_id", site.getSiteId());
                extra.putString("site_name", site.getSiteName());
                extra.putString("site_url", site.getOriginalUrl());
                extra.putBoolean("with_image", PreferencesStore.downloadImages);
                extra.putInt("headline_count", PreferencesStore.downloadPageCount);
                if (site instanceof FeedSite) {
                	extra.putInt("type", 0);
                } else {
                	extra.putInt("type", 1);
                }
                sIntent.putExtras(extra);
                startService(sIntent);
    		} catch (Exception e) {
    			Utils.logException(e);
    			e.printStackTrace();
    		}
    	}		
	}
    
    public void updateSiteList() {
    	// Runs at minimum thread priority, at most one at a time.
    	if (updateSiteListThread == null) {
    		updateSiteListThread = new UpdateSiteListThread();
    		updateSiteListThread.setPriority(Thread.MIN_PRIORITY);
    		updateSiteListThread.start();
    	}
    }
    
    public void updateSites() {
    	// Requires mSiteList to be set. On a fresh install the favorites are cleared, every
    	// non-feed site is added, and setIsFreshInstall is called; otherwise only sites already
    	// marked as favorites are added. Feed sites always go to FeedSitesManager.
    	int size = mSiteList.size();
    	if (size > 0) {
    		boolean forceRefresh = false;
    		if (favManager.isFreshInstall) {
    			forceRefresh = true;
    			favManager.clearSites();
    			favManager.setIsFreshInstall();
    		}
    		for (int i = 0; i < size; i++) {
    			Site s = mSiteList.get(i);
    			if (s instanceof FeedSite) {
    				feedSitesManager.addSite((FeedSite)s);
    			}
    			else {
	    			String id = s.getSiteId();    			
	    			if (forceRefresh || favManager.isFavoriated(id)) {
	    				favManager.addFavorite(id);
	    				favManager.addSite(s);
	    			}
    			}
    		}
    		// Only one UpdateSitesTask runs at a time. A call made while one runs still adds sites
    		// to the managers but skips the provider write.
    		if (updateSiteTask == null) {
    			updateSiteTask = new UpdateSitesTask();
    			updateSiteTask.execute(forceRefresh);
    		}
    	}
    }
    
    public void updateRss() {
	    // Only records the time, and only when no RSS update thread is recorded.
	    if (updateRssThread == null) {
	    	mLastRssUpdateTimestamp = System.currentTimeMillis();
	    }
    }

    public void refresh() {
		// At most one RefreshTask runs; its onPostExecute clears the field.
		if (refreshTask == null) {
			refreshTask = new RefreshTask();
			refreshTask.execute();
		}
    }
 
    public void updateVersion() {
		if (updateVersionTask == null) {
        	long time = System.currentTimeMillis();
        	// 86400000 ms is one day, so the server is asked at most once a day. The check time is
        	// stored as soon as the task starts, so a failed check also waits a day.
        	if (PreferencesStore.versionCheckTimestamp == 0 || time - PreferencesStore.versionCheckTimestamp >= 86400000L) {
    			updateVersionTask = new UpdateVersionTask();
    			updateVersionTask.execute();
    			PreferencesStore.versionCheckTimestamp = time;
    			SharedPreferences settings = getSharedPreferences("nanopage_config", Context.MODE_PRIVATE);
    			SharedPreferences.Editor edit = settings.edit();
    			edit.putLong("version_check_timestamp", PreferencesStore.versionCheckTimestamp);
    			edit.commit();
        	}
		}
    }
 
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(0, 3, 1, R.string.download_all_fav_sites).setIcon(R.drawable.menu_downloadoffline);
		menu.add(0, MENU_VIEW_OFFLINE, 2, R.string.to_offline).setIcon(
				R.drawable.menu_viewoffline);
		menu.add(0, 1, 3, R.string.menu_settings).setIcon(
				R.drawable.menu_settings);
		menu.add(0, MENU_VIEW_HISTORY, 4, R.string.menu_view_history).setIcon(R.drawable.menu_history);
		menu.add(0, MENU_VIEW_FAVORITE_ARTICLES, 5, R.string.menu_add_to_fav).setIcon(R.drawable.menu_add_to_fav);
		menu.add(0, 2, 6, R.string.menu_about).setIcon(R.drawable.menu_about);
		
		// The traffic item sits alone in group 1 so onPrepareOptionsMenu can hide it as a group.
		menu.add(1, MENU_NETWORK_TRAFFIC, 7, "流量统计");
		return true;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    	// Runs before each menu display, so a toggle by key sequence takes effect the next time
    	// the menu opens.
    	menu.setGroupVisible(1, isShowNetworkTrafficMenu);
    	return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	Intent i;
		switch (item.getItemId()) { 
		case MENU_VIEW_HISTORY:
			try {
				i = new Intent(this, HistoryActivity.class);
				startActivity(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;	
        case MENU_DOWNLOAD_OFFLINE:
        	// Same network and storage checks as downloadOfflineNews, but here the service
        	// downloads every favorite site.
        	String networkType = WatchData.sNetworkMode.toLowerCase();
        	if (networkType.startsWith("wifi") && !PreferencesStore.downloadByWifi) {
        		Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.allow_download_by_wifi_tip), Toast.LENGTH_LONG);  
        		toast.show();
        	} else if (networkType.startsWith("mobile") && !PreferencesStore.downloadByMobile) {
        		Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.allow_download_by_mobile_tip), Toast.LENGTH_LONG);  
        		toast.show();
        	} else if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.no_sdcard_tip), Toast.LENGTH_LONG);  
	            toast.show();
	        } else {
        		Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.downloading_all_fav_sites), Toast.LENGTH_LONG);
        		toast.show();
        		Intent sIntent = new Intent(this, DownloadService.class);
		        sIntent.setAction("com.i9i8.nanopage.DOWNLOAD_FAVORIATE_SITES");
		        startService(sIntent);
        	}
            break;
        case MENU_VIEW_FAVORITE_ARTICLES:    
			try {
				i = new Intent(this, FavoriteArticleActivity.class);
				startActivity(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
	        break;
        case MENU_VIEW_OFFLINE:
            switchOfflineMode(true);
            break;
        // Case 1 is settings and case 2 is about, matching the literal ids used when the menu was
        // built.
        case 1:            	
    		i = new Intent(NanopageSitesActivity.this, NanopagePreferenceActivity.class);
    		startActivity(i);
            break;
        case 2:
			try {
				showDialog(DIALOG_ABOUT);
			} catch (Exception e) {
				e.printStackTrace();
			}		        	
            break;
        case MENU_NETWORK_TRAFFIC:
        	showTrafficCounter();
            break;
		}
		return false;
	}
	
    public void showTrafficCounter() {
        Intent i = new Intent();
        i.setClass(getApplicationContext(), NanopageTrafficCounterActivity.class);
        startActivity(i);       
    }
    
	private void loadLogos() {
		// Logos are stored on external storage, so without it only a toast is shown. Otherwise one
		// LoadLogosThread runs at a time.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.no_sdcard_tip3), Toast.LENGTH_LONG);  
	        toast.show();
		}
		else if (mLoadLogosThread == null) {
    		mLoadLogosThread = new LoadLogosThread();
    		mLoadLogosThread.start();
		}
	}
	
	private class AllReadThread extends Thread {
		int position;
		AllReadThread(int pos){
			position  = pos;
		}
		@Override
		public void run() {
			position = mAdapter.getActualPosition(position);
			if (position >= mWeiboBlockCount + mStockBlockCount + favManager.getSiteSize() + feedSitesManager.getSiteSize()) {
				return;
			}
			int p = position - favManager.getSiteSize() - mStockBlockCount - mWeiboBlockCount;
			Site site = feedSitesManager.getSite(p);
			try {
				WebClient webClient = AppRuntime.getWebClient();
				webClient.initGoogleUser();
				LinkSnippetListPage headlines = site.getLinkSnippetListPage();
				AppRuntime.getInstance().register("page://" + site.getSiteId(), headlines);
				for (Snippet sp : headlines.getSnippets()) {
					String id = sp.getUrl();
					visitRecordManager.addVisitRecord(id, false);
				}
				// The visit records are written before the Google Reader calls, so they are stored
				// even if a later call throws.
				visitRecordManager.forceSave();
				visitRecordManager.saveVisitRecords(getContentResolver());
				for(Snippet sp : headlines.getSnippets()){
					if (sp instanceof FeedItem) {
						// Marking on Google Reader stops at the first feed item when no Google
						// account exists or an item has no entry id.
						if (!webClient.hasGoogleUser()){
							break;
						}
						String entryID = ((FeedItem)sp).getGoogleEntryID();
						if (entryID == null) {
							break;
						}
						GoogleReader.setArticleRead(GoogleUser.username, GoogleUser.password, entryID, 
						Utils.getShareprefencesStore(getApplicationContext()));
						Log.d(LOG_TAG, "entryid:" + ((FeedItem)sp).getGoogleEntryID());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	class ClearCacheThread extends Thread {
		/**
		 * Clears the memory cache and trims caches off the main thread; back() starts it when
		 * clearCache is set.
		 */
		public void run() {
			Utils.clearMemoryCache();
			Utils.trimCache(getApplicationContext());
		}
	}
	
	private class LoadLogosThread extends Thread {
		public void run() {
			try {
				StringBuilder logoPath = new StringBuilder();
				logoPath.append(Environment.getExternalStorageDirectory()).append("/.nanopage/logos/");
				String dirPath = logoPath.toString();
				File dir = new File(dirPath);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				
				ContentResolver contentResolver = getContentResolver();
				// The loop checks mStopLoadLogos on each pass, so onDestroy can end it early.
				for (int i = 0; i < favManager.getSiteSize() && !mStopLoadLogos; i++) {
					Site site = favManager.getSite(i);
					String siteId = site.getSiteId();
					String logoUrl = site.getLogoUrl();
					if (logoUrl != null) {
						if (favManager.getLogo(siteId) == null) {
							if (logoUrl.indexOf("raw://") == 0) {
								int resourceId = Integer.parseInt(logoUrl.replace("raw://", ""));
								InputStream ins = getResources().openRawResource(resourceId);
								Bitmap bitmap = BitmapFactory.decodeStream(ins);
								ins.close();
								favManager.setLogo(siteId, bitmap);
							}
							else {
								StringBuilder logoFilePath = new StringBuilder(dirPath);
								logoFilePath.append(siteId).append(".png");
								String logoLocalPath = logoFilePath.toString();
								File f = new File(logoLocalPath);
								if (!f.exists()) { // 自动下载缺失的LOGO
									// Only a successful download updates the provider and the
									// cache. After a failure the logo stays uncached and the file
									// is still checked for, so a later run tries again.
									if (site.downloadLogo(logoLocalPath, false)) {
										try {
											ContentValues values = new ContentValues();
											values.put("logo_local_path", logoLocalPath);
											contentResolver.update(Nanopage.Site.CONTENT_URI, values, "site_id=?", new String[] { siteId });
										} 
										catch (Exception e) {
											e.printStackTrace();
											Utils.logException(e);
										}
										favManager.setLogo(siteId, Utils.getThumbnail(logoLocalPath));
									}
								} 
								else {
									favManager.setLogo(siteId, Utils.getThumbnail(logoLocalPath));
								}
							}
						}
						// Limits redraws to every third site with a logo URL: for 7 such sites,
						// messages go after indexes 0, 3 and 6, plus the final one after the loop.
						if (i % 3 == 0) {
							mHandler.sendEmptyMessage(MSG_SITES_CHANGED);
						}
					}
				}
				mHandler.sendEmptyMessage(MSG_SITES_CHANGED);
			}
			catch (Exception e) {
				e.printStackTrace();
				Utils.logException(e);
			}
			// Cleared even after an exception, so loadLogos can start a new run.
			mLoadLogosThread = null;
			mStopLoadLogos = false;
		}
	}
	
	/**
	 * Fetches headlines off the UI thread when loadSite is true, then asks mHandler to start the
	 * reader. If the fetch fails, it falls back to the super cache: a cached copy of the list page
	 * is parsed and registered as if freshly loaded. A load failure is reported only when no copy
	 * exists or the fallback throws.
	 */
	private class OpenSiteThread extends Thread {
		Site site;
		Intent intent;
		boolean loadSite;
		
		OpenSiteThread(Site site, Intent intent, boolean loadFlag) {
			this.site = site;
			this.intent = intent;
			loadSite = loadFlag;
		}
		
		public void run() {
			try {
				if (loadSite) {
					LinkSnippetListPage headlines = site.getLinkSnippetListPage();
					AppRuntime.getInstance().register("page://" + site.getSiteId(), headlines);
				}
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_HEADLINES_LOADED;
				msg.obj = intent;
				mHandler.sendMessage(msg);
			} 
			catch (Exception e) {
				e.printStackTrace();
				Utils.logException(e);
				SuperCacheManager scm = (SuperCacheManager) Registry.get("SuperCacheManager");
				try {
					String targetUrl = site.getLinkSnippetListPageUrl();
					// The super cache key is derived from the list page URL.
					String superCacheKey = com.dorterix.nanopage.common.Utils.getCacheKey(targetUrl);
					if (scm != null && scm.isCached(superCacheKey)) {
						SuperCacheEntry superEntry = scm.getCache(superCacheKey);
						LinkSnippetListPage listpage = site.getLinkSnippetListPageFromByteArray(targetUrl, superEntry.data, superEntry.serverExpireTime, superEntry.serverVersion);
						AppRuntime.getInstance().register("page://" + site.getSiteId(), listpage);
						Message msg = mHandler.obtainMessage();
						msg.what = MSG_HEADLINES_LOADED;
						msg.obj = intent;
						mHandler.sendMessage(msg);
						WatchDog.saveEventWatchData("cache_hit", superCacheKey + ", network error");
					}
					else {
						mHandler.sendEmptyMessage(MSG_HEADLINES_LOAD_FAILED);
					}
				}
				catch (Exception e1) {
					WatchDog.saveExceptionWatchData(e1);
					mHandler.sendEmptyMessage(MSG_HEADLINES_LOAD_FAILED);
				}
			}
			mOpenSiteThread = null;
		}
	}
	
	class RefreshTask extends AsyncTask<Object, Object, List<Site>> {
		@Override
		protected List<Site> doInBackground(Object... params) {
			List<Site> list = null;
    		try {
    			Utils.initWebClientIfNecessary(getApplicationContext());
    			WebClient webClient = AppRuntime.getWebClient();
    			List<Site> siteList = webClient.getFavoriteSiteList(Utils.sLang);
    			UpdateVersionInfo updateVersionInfo;
    			updateVersionInfo = webClient.checkNewVersion(Utils.sLang);
    			if (updateVersionInfo != null && updateVersionInfo.getUrl() != null) {
    				AppRuntime.getInstance().register("download://apk", updateVersionInfo);
    			}
    			list = siteList;
    		} catch (Exception e) {
    			e.printStackTrace();
				Utils.logException(e);
    		}
			return list;
		}
		@Override
		protected void onPostExecute(List<Site> result) {
    		try {
    			if (result != null) {		
    				mSiteList = result;
    				AppRuntime.getInstance().register("page://sites", result);
    				updateSites();
    	    		showProcessIndicator(false);
    			}
    			else {
    				showProcessIndicator(false);
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
				Utils.logException(e);
    		}
			refreshTask = null;
		}
		@Override
		protected void onPreExecute() {
			showProcessIndicator(true);
		}
    }
	
	class RestoreDataThread extends Thread {
    	/**
    	 * Initialises the web client off the main thread and reports success as message 0, or
    	 * failure as 1, to mRestoreHandler.
    	 */
    	public void run() {
    		if (Utils.initWebClientIfNecessary(getApplicationContext())) {
    			mRestoreHandler.sendEmptyMessage(0);
    		}
    		else {
    			mRestoreHandler.sendEmptyMessage(1);
    		}
			restoreDataThread = null;
        }
    }
	
    class SaveFavoriteThread extends Thread {
    	/**
    	 * Saves favorites and feeds off the main thread. onDestroy uses it, and either manager may
    	 * still be null there.
    	 */
    	public void run() {
    		try {
        		if (favManager != null) {
        			favManager.save(NanopageSitesActivity.this);
        		}
        		if (feedSitesManager != null) {
        			feedSitesManager.save(NanopageSitesActivity.this);
        		}
			} catch (Exception e) {
				Utils.logException(e);
				e.printStackTrace();
			}
    	}    	
    }

	/**
	 * Maps grid positions to tiles in this order: Weibo (0 or 1), stock (0 or 1), favorites,
	 * feeds. getCount adds one cell for the add-more tile, which takes the last cell of the first
	 * screen when there are enough tiles and otherwise the last cell overall. Example with 12
	 * cells per screen and 5 tiles: the count is 6, and position 5 maps to actual 5, past all
	 * tiles, so getItem returns null.
	 */
	class SitesAdapter extends BaseAdapter {

		private Context mContext;
		private WeiboSite mWeiboSite;

		/**
		 * The constructor sets the activity's myStockSite and both tile counts, which getItem and
		 * removeBlock depend on.
		 */
		public SitesAdapter(Context c) {
			mWeiboSite = new WeiboSite();
			mContext = c;
			myStockSite = loadStockInfo();
			if (myStockSite != null) {
				mStockBlockCount = 1;
			}
			else {
				mStockBlockCount = 0;
			}
			updateWeiboBlockCount();
		}

		/**
		 * Returns a StockSite holding every stock_id in MyStock, or null when the table is empty
		 * or the query gives no cursor.
		 */
		protected StockSite loadStockInfo() {
			ContentResolver contentResolver = mContext.getContentResolver();
			Cursor c = contentResolver.query(Nanopage.MyStock.CONTENT_URI,
					new String[] {"stock_id"}, null,
					null, null);
			ArrayList<String> stockCodes = new ArrayList<String>();
			if (c != null) {
				if (c.getCount() > 0) {
					c.moveToFirst();
					do {
						stockCodes.add(c.getString(0));
						c.moveToNext();
					} while (!c.isAfterLast());
					c.close();
					return new StockSite("sc://mystocks",
							getString(R.string.stock_default_name),
							stockCodes.toArray(new String[0]));
				} else {
					c.close();
				}
			}
			return null;
		}

		public int getCount() {
			return mWeiboBlockCount + mStockBlockCount + favManager.getSiteSize() + feedSitesManager.getSiteSize() + 1;
		}

		/**
		 * Converts a 105 dp tile and a 30 dp title bar to pixels, then multiplies the rows and
		 * columns that fit the display. Example at density 1.5 on 480x800: the tile is 157 px and
		 * the title 45 px, giving (800 - 45) / 157 = 4 rows and 480 / 157 = 3 columns, so 12. The
		 * value is cached in a static field.
		 */
		public int getNumBlocksPerScreen() {
			if (sBlocksPerScreen == -1) {
				Resources r = getResources();
				int blockSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 105, r.getDisplayMetrics()); 
				int titleBarHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, r.getDisplayMetrics());
				Display display = getWindowManager().getDefaultDisplay();
				int width = display.getWidth();
				int height = display.getHeight();			
				sBlocksPerScreen = ((height - titleBarHeight) / blockSize) * (width / blockSize);
			}
			return sBlocksPerScreen;
		}
		
		/**
		 * Undoes the shift caused by the add-more slot: positions past it move down by one. With
		 * 12 cells per screen, 11 is the slot, 12 maps to 11, and 10 stays 10.
		 */
		public int getActualPosition(int pos) {
			return pos > getNumBlocksPerScreen() - 1 ? pos - 1 : pos;
		}
		
		public Object getItem(int position) {
			Object retValue;
			// The Weibo and stock tiles are checked before the add-more slot, then the remaining
			// positions are converted and split between favorites and feeds.
			if (position < mWeiboBlockCount) {
				retValue = mWeiboSite;
			}
			else if (position < mWeiboBlockCount + mStockBlockCount) {
				retValue = myStockSite;
			}
			else if (position == getNumBlocksPerScreen() - 1) {
				retValue = null; // 加更多站点位
			}
			else {
				position = getActualPosition(position);
				if (position < mWeiboBlockCount + mStockBlockCount + favManager.getSiteSize()) {
					retValue = favManager.getSite(position - mWeiboBlockCount - mStockBlockCount);
				}
				else if (position < mWeiboBlockCount + mStockBlockCount + favManager.getSiteSize() + feedSitesManager.getSiteSize()) {
					retValue = feedSitesManager.getSite(position - mWeiboBlockCount - mStockBlockCount - favManager.getSiteSize());
				}
				else {
					retValue = null;
				}
			}
			return retValue;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused, so every visual property is set in each branch. In edit mode, site
			// tiles use the small background and show a delete button tagged with the display
			// position, which removeBlock expects.
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.grid_item, null);
			}
			LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.site_item_layout);
			TextView textView = (TextView) convertView.findViewById(R.id.site_name);
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			final ImageButton button = (ImageButton) convertView.findViewById(R.id.delete_button);
			ImageView unreadImg = (ImageView) convertView.findViewById(R.id.unread_img);
			final Site s = (Site) getItem(position);
			if (s == null) {
				icon.setImageResource(R.drawable.add_button);
				button.setVisibility(View.GONE);
				textView.setText(R.string.more_sites);
				if (isEditMode) {
					if (PreferencesStore.currentThemeBlack) {
						layout.setBackgroundResource(R.drawable.add_site_bg_night_small);
					}						 
					else {
						layout.setBackgroundResource(R.drawable.add_site_bg_small);
					}
				}
				else {
					if (PreferencesStore.currentThemeBlack) {
						layout.setBackgroundResource(R.drawable.add_site_bg_night);
					}						 
					else {
						layout.setBackgroundResource(R.drawable.add_site_bg);
					}
				}
				unreadImg.setVisibility(View.INVISIBLE);
			}
			else {
				// layout & delete_button
				if (isEditMode) {
					if (PreferencesStore.currentThemeBlack) {
						layout.setBackgroundResource(R.drawable.site_bg_night_small);
					}						 
					else {
						layout.setBackgroundResource(R.drawable.site_bg_small);	
					}
					button.setVisibility(View.VISIBLE);
					button.setTag(position);
					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// The tag is read at click time because a recycled row gets a new tag
							// on each getView.
							int position = (Integer) v.getTag();
							NanopageSitesActivity.this.removeBlock(position);
						}
					});
				}
				else {
					if (PreferencesStore.currentThemeBlack) {
						layout.setBackgroundResource(R.drawable.site_bg_night_status);
					}						 
					else {
						layout.setBackgroundResource(R.drawable.site_bg);
					}
					button.setVisibility(View.GONE);
				}
				// unreadImg
				if (s.getIsReadAll() == false) {
					unreadImg.setVisibility(View.VISIBLE);					
				}
				else {
					unreadImg.setVisibility(View.INVISIBLE);
				}
				// textView
				textView.setText(s.getSiteName());
				String logoUrl = s.getLogoUrl();
				// icon
				if (s instanceof WeiboSite) {
					icon.setImageResource(R.drawable.y_weibo_logo);
				}
				else if (s instanceof StockSite) {
					icon.setImageResource(R.drawable.y_stock_logo);
				}
				else if (s instanceof FeedSite) {
					icon.setImageResource(R.drawable.feed_logo);
				}
				else if (logoUrl != null) {
					// The bitmap comes from the cache that LoadLogosThread fills.
					Bitmap bitmap = favManager.getLogo(s.getSiteId());
					icon.setImageBitmap(bitmap);
				}				
			}
			return convertView;
		}
		
		/**
		 * Reloads the stock tile from the provider on every redraw, so stock list changes are
		 * picked up even without a broadcast.
		 */
		public void notifyDataSetChanged() {
			myStockSite = loadStockInfo();
			if (myStockSite != null) {
				mStockBlockCount = 1;
			}
			else {
				mStockBlockCount = 0;
			}
			super.notifyDataSetChanged();
		}
	}
	
	/**
	 * Recomputes each feed site's read-all flag. With refreshFlag it fetches and registers each
	 * feed's headlines, pausing one second between feeds; without it, it uses pages already
	 * registered and skips feeds that have none. A feed counts as all read when every headline URL
	 * is visited; an empty list or an exception leaves allRead true. The grid redraws only when a
	 * flag changes.
	 */
	class UpdateRssThread extends Thread {
		private boolean refreshFlag = false;
	    
		public UpdateRssThread(boolean refreshFlag) {
			this.refreshFlag = refreshFlag;
		}
		
		public void run() {	
			feedSitesManager.init(NanopageSitesActivity.this);
			for (int i = 0; i < feedSitesManager.getSiteSize(); i++) {
				Site s = feedSitesManager.getSite(i);	
				boolean allRead = true;
				try {
					LinkSnippetListPage listPage;
					if (refreshFlag) {
						listPage = s.getLinkSnippetListPage();
						AppRuntime.getInstance().register("page://" + s.getSiteId(), listPage);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						listPage = (LinkSnippetListPage) AppRuntime.getInstance().get("page://" + s.getSiteId());
						if(listPage == null){
							continue;
						}
					}
					for (Snippet sp : listPage.getSnippets()) {
						if (!visitRecordManager.isVisited(sp.getUrl())) {
							allRead = false;
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Utils.logException(e);
				}			
				if (s.getIsReadAll() != allRead) {
					s.setIsReadAll(allRead);
		    		mHandler.sendEmptyMessage(MSG_SITES_CHANGED);
				}
			}	
			updateRssThread = null;
	    }
    }
	
	class UpdateSiteListThread extends Thread {		
		public void run() {
			try {
				final String key = "sites://" + PreferencesStore.preferLocale;
				List<Site> siteList = (List<Site>) AppRuntime.getInstance().get(key);
				if (siteList == null) {
					Utils.initWebClientIfNecessary(getApplicationContext());
					WebClient web = AppRuntime.getWebClient();
					siteList = web.getSiteList(PreferencesStore.preferLocale);
					AppRuntime.getInstance().register(key, siteList);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Utils.logException(e);
			}
			updateSiteListThread = null;		
		}
	}
	
	/**
	 * Writes sites to the provider's Site table in the background: every site on a forced refresh,
	 * otherwise only favorites, each updated in place or inserted. needUpdate and needUpdateLogo
	 * record whether a name or logo URL changed or a row was new, and onPostExecute redraws or
	 * reloads logos only in those cases.
	 */
	class UpdateSitesTask extends AsyncTask<Boolean, Object, Object> {
		private boolean needUpdate = false;
		private boolean needUpdateLogo = false;
		protected void onPreExecute() {
		}
		@Override
		protected Object doInBackground(Boolean... params) {
			// params[0] is the forceRefresh flag passed in by updateSites.
			boolean forceRefresh = params[0];
			int size = mSiteList.size();
			ContentResolver contentResolver = getContentResolver();
			ContentValues values = new ContentValues();
			this.needUpdate = false;
			this.needUpdateLogo = false;
			String[] cols = new String[] {"_id", "site_name", "logo_url"};
			for (int i = 0; i < size; i++) {
				Site s = mSiteList.get(i);
				String id = s.getSiteId();
				if (forceRefresh || favManager.isFavoriated(id)) {
						Cursor c = null;
						try {
							c = contentResolver.query(Nanopage.Site.CONTENT_URI,
									cols, "site_id=?", new String[]{id}, null);
							if (c != null && c.getCount() > 0) {
								c.moveToFirst();
								long rowId = c.getLong(c.getColumnIndexOrThrow("_id"));
								String oldSiteName = c.getString(c.getColumnIndexOrThrow("site_name"));
								String oldLogoUrl = c.getString(c.getColumnIndexOrThrow("logo_url"));
								
								String siteName = s.getSiteName();
								String logoUrl = s.getLogoUrl();
								if (!siteName.equals(oldSiteName)) {
									this.needUpdate = true;
								}
								// Null-aware comparison: a null new URL differs only when the
								// stored one is not null. For example, null against a stored URL
								// sets the flag, while null against null does not.
								if (logoUrl != null ? !logoUrl.equals(oldLogoUrl) : oldLogoUrl != null) {
									this.needUpdateLogo = true;
								}
								Uri uri = Uri.parse(Nanopage.Site.CONTENT_URI
										+ "/" + rowId);
								values.clear();
								values.put("site_id", id);
								values.put("site_name", siteName);
								values.put("category_name", s.getCategory());
								values.put("original_url", s.getOriginalUrl());
								values.put("logo_url", logoUrl);
								contentResolver.update(uri, values, null, null);
							}
							else {
								// A new row always triggers a redraw and a logo load. It starts
								// with zero visits and the site's local logo path.
								this.needUpdate = true;
								this.needUpdateLogo = true;
								values.clear();
								values.put("site_id", id);
								values.put("site_name", s.getSiteName());
								values.put("category_name", s.getCategory());
								values.put("original_url", s.getOriginalUrl());
								values.put("logo_url", s.getLogoUrl());
								values.put("logo_local_path", s.getLogoLocalPath());
								values.put("visit_count", 0);
								contentResolver.insert(Nanopage.Site.CONTENT_URI, values);
							}
						} 
						catch (Exception e) {
							e.printStackTrace();
							Utils.logException(e);
						}				
						finally {
							// The cursor is closed in finally, so a failed update does not leave
							// it open.
							if (c != null) {
								c.close();
							}
						}
					}
				}
			return null;
		}
		
		@Override
		protected void onPostExecute(Object ret) {
			if (needUpdate) {
				mAdapter.notifyDataSetChanged();
			}
			if (needUpdateLogo) {
				loadLogos();
			}
			updateSiteTask = null;
		}
	}
	
	class UpdateVersionTask extends AsyncTask<Object, Object, UpdateVersionInfo> {
		@Override
		protected UpdateVersionInfo doInBackground(Object... params) {
			UpdateVersionInfo result = null;
			try {
				Utils.initWebClientIfNecessary(getApplicationContext());
    			WebClient webClient = AppRuntime.getWebClient();
				result = webClient.checkNewVersion(Utils.sLang);
    			if (result != null && result.getUrl() != null) {
    				AppRuntime.getInstance().register("download://apk", result);
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
				Utils.logException(e);
				result = null;
    		}
			return result;
		}
		@Override
		protected void onPostExecute(UpdateVersionInfo result) {
			// A null result, whether no offer or a failed check, only clears the task field.
			if (result != null) {
				try {
					mUpdateVersionInfo = result;
					if (mUpdateVersionInfo.getUrl() != null) {
						long time = System.currentTimeMillis();
						if (PreferencesStore.versionUpdateTimestamp == 0 || time - PreferencesStore.versionUpdateTimestamp >= 432000000L) {
							try {
								showDialog(DIALOG_UPDATE_APK);
							}
							catch (Exception ex) {
								ex.printStackTrace();
							}
							PreferencesStore.versionUpdateTimestamp = time;
							SharedPreferences settings = getSharedPreferences("nanopage_config", Context.MODE_PRIVATE);
							SharedPreferences.Editor edit = settings.edit();
							edit.putLong("version_update_timestamp", PreferencesStore.versionUpdateTimestamp);
							edit.commit();
						}
					}
				} catch (Exception e){
					e.printStackTrace();
					Utils.logException(e);
				}
			}
			updateVersionTask = null;
		}
		
	}
	
	class WeiboSite extends Site {
		public WeiboSite() {
			super("weibo://myweibo", NanopageSitesActivity.this.getString(R.string.sina_weibo), null, null, null, null);
		}
	}
}
