/*
 * Shows one site's list of headlines, opens a tapped headline, and keeps track of which rows have
 * been read. The Site is looked up in the AppRuntime registry by id, or rebuilt from the content
 * provider if it is not there. LoadHeadlinesTask then fetches the current page, and
 * LoadCachedItemThread reads older cached items. Both results pass through addHeadlines, which
 * merges them into mHeadLines, sorts them, and redraws through LinkAdapter; a single
 * LoadThumbnailsThread fills in bitmaps afterwards. Worker threads report back through mHandler so
 * that list and view changes happen on the main thread. mSiteSnippet must be set before any load
 * starts, and addHeadlines must have run before openArticle, because it sets mSitePage.
 */
package com.i9i8.nanopage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.i9i8.provider.Nanopage;
import com.dorterix.nanopage.common.Registry;
import com.dorterix.nanopage.engine.GoogleReader;
import com.dorterix.nanopage.engine.GoogleUser;
import com.dorterix.nanopage.engine.HtmlResource;
import com.dorterix.nanopage.engine.ImageSnippetListPage;
import com.dorterix.nanopage.engine.LinkSnippet;
import com.dorterix.nanopage.engine.LinkSnippetListPage;
import com.dorterix.nanopage.engine.Site;
import com.dorterix.nanopage.engine.StockSite;
import com.dorterix.nanopage.engine.WebClient;
import com.dorterix.nanopage.engine.supercache.SuperCacheEntry;
import com.dorterix.nanopage.engine.supercache.SuperCacheManager;
import com.dorterix.nanopage.feed.FeedItem;
import com.dorterix.nanopage.feed.FeedSite;
import com.dorterix.nanopage.watch.WatchData;
import com.dorterix.nanopage.watch.WatchDog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Headline page of Nanopage
 *
 */
public class NanopageReaderActivity extends CustomActivity {
	private static final String LOG_TAG = "HeadlinePage";
	/**
	 * LoadThumbnailsThread sends its one early list refresh once a thumbnail at an index above
	 * this value has been decoded, so the sixth row onward.
	 */
	public static final int MIN_THUMBNAIL_LOAD = 4; 

	/**
	 * Item ids passed to menu.add and matched in onOptionsItemSelected. All items share group 0,
	 * so onPrepareOptionsMenu can enable or disable them together.
	 */
	private static final int MENU_DOWNLOAD_OFFLINE = 1;
	private static final int MENU_VIEW_OFFLINE = 2;
	private static final int MENU_REFRESH = 3;
	private static final int MENU_SETTINGS = 4;
	private static final int MENU_READ_ALL = 5;

	/**
	 * Message codes for mHandler. Background threads and the timer post these codes so that every
	 * adapter, dialog and activity change runs on the main thread.
	 */
	private static final int MSG_DATA_LOADED = 0;
	private static final int MSG_FAKE_PROGRESS = 1;
	private static final int MSG_FIRST_SCREEN_RENDER_DONE = 2;
	private static final int MSG_ARTICLE_LOADED = 3;
	private static final int MSG_ARTICLE_LOAD_FAILED = 4;
	private static final int MSG_CACHED_DATA_LOADED = 5;

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog.
	 */
	private static final int DIALOG_DOWNLOAD_OFFLINE_NEWS = 1; // 开始下载离线新闻
	private static final int DIALOG_NETWORK_ERROR = 3; // 网络连接失败对话框
	private static final int DIALOG_DOWNLOAD_OFFLINE_NEWS_FAILED = 4; // 下载离线新闻失败对话框
	private static final int DIALOG_CHOOSE_SORT_METHOD = 5; // 选择排序方式对话框
	private static final int DIALOG_CONNECTION_RESET_ERROR = 6; // Connection
																// reset错误对话框
	private static final int DIALOG_DOWNLOAD_APK = 7; // 下载安装包对话框

	/**
	 * The fake progress timer stops adding at this value. At one step per 100 ms tick it gets
	 * there after about 7.5 seconds; onPostExecute then jumps to it and finally to 100.
	 */
	private static final int DATA_READY_PROGRESS = 75; // 可以显示内容时的加载进度

	private ContentResolver mContentResolver;
	private ListView mHeadlinesView = null;
	private ImageButton mSortButton = null;
	/**
	 * Each background worker is kept in a field so that onDestroy can cancel or stop it and so
	 * that at most one of each is started.
	 */
	private LoadHeadlinesTask mLoadPageTask = null;
	private UpdateVisitStatusTask mUpdateVisitStatusTask = null;
	private LoadThumbnailsThread mLoadThumbnailsThread = null;
	/**
	 * Backing list of mHeadlinesAdapter. It holds current and previous items mixed together, told
	 * apart by itemType. It is changed on the main thread and read by the thumbnail, visit-status
	 * and article threads.
	 */
	private ArrayList<HeadlineItem> mHeadLines = new ArrayList<HeadlineItem>();
	private String mHeadlineJSON = null; // 新闻标题列表的JSON数组形式，用于传递给NanopageArticle和ViewImage

	/**
	 * Set to the first previous-type item found after sorting. LinkAdapter draws the group title
	 * above the row that is this exact object, compared by reference.
	 */
	private HeadlineItem mCurrentHeadlineItem = null; // 上次未读文章
	/**
	 * The comparators order by itemType first, so type 0 rows always sort above type 1 rows.
	 */
	static public int HEADLINE_CURRENT_NEWS_ITEM_TYPE = 0; // 头条的新闻类型
	static public int HEADLINE_PREVIOUS_NEWS_ITEM_TYPE = 1; // 上次未读新闻的类型
	private boolean mStopLoadThumbnails = false; // 当mStopLoadThumbnails为true时，
													// 下载缩略图的线程会被停止
	private ProgressBar mProgressBar = null; // 标题的进度条
	/**
	 * Set by the refresh menu item. It makes LoadHeadlinesTask skip the registry copy of the page
	 * and show a toast instead of writing history, and it is cleared in that task's finally block.
	 */
	private boolean isRefresh = false;
	private LinkAdapter mHeadlinesAdapter = null;

	private String mSiteName = null; // 站点名称
	private String mSiteId = null;
	private boolean mIsOffline = false;
	private boolean mHasRead = false;
	private Site mSiteSnippet = null;
	private LinkSnippetListPage mSitePage = null;
	private LinkSnippetListPage mSiteCachedPage = null;
	private boolean mIsFromWidget = false; // 是不是从Widget打开
	private boolean mIsFromHistory = false;
	/**
	 * Null means not yet worked out; isShowThumbnail fills it once and then keeps that answer for
	 * the life of the activity.
	 */
	private Boolean mShouldShowThumbnail = null;
	private int mPosition = -1; // 从widget打开时的position
	private String mSnippetUrl = null; // 从widget打开时的snippetUrl
	private VisitRecordManager mVisitRecordManager = null;
	private HistoryManager mHistoryManager = null;
	private FavoriteArticleManager mFavoriteArticleManager = null;
	/**
	 * Site name inserted twice into the connection-reset dialog message.
	 */
	private String mResetSite = "";
	/**
	 * Set when mThumbnailItems is replaced while a thumbnail thread may be running; the thread
	 * polls it to abandon its pass and restart on the new snapshot. The zero-length array
	 * mSortChangedLock is used only as a monitor.
	 */
	private boolean mSortChanged = false;
	private byte[] mSortChangedLock = new byte[0];
	private ArrayList<HeadlineItem> mThumbnailItems = null; // Snapshot for the thumbnail thread, guarded by mSortChangedLock
	private String mApkUrl = null;
	/**
	 * Working sort choice. The sort dialog changes it before OK commits it to PreferencesStore,
	 * and Cancel reverts it; stock sites force it to update-time order.
	 */
	private String mSortMethod = PreferencesStore.headlineSortMethod;
	/**
	 * Makes the first-screen bookkeeping in MSG_FIRST_SCREEN_RENDER_DONE run only once, even
	 * though getView can queue that message many times.
	 */
	private Boolean mIsFirstScreenDoneMsgSent = false;

	/**
	 * Starts at 5 and is recomputed once the list is laid out. getView uses it to decide when a
	 * full first screen of rows has been bound.
	 */
	private int mItemPerScreen = 5;

	/**
	 * Created on the main thread, so handleMessage runs there. Any exception is logged rather than
	 * allowed to end the app.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case MSG_DATA_LOADED:
					if (mHeadlinesAdapter != null) {
						mHeadlinesAdapter.notifyDataSetChanged();
					}
					break;
				case MSG_FAKE_PROGRESS:
					// Adds one percent per timer tick and stops at DATA_READY_PROGRESS, so the bar
					// never claims completion before the data arrives.
					if (mProgressBar.getProgress() < DATA_READY_PROGRESS) {
						mProgressBar.setProgress(mProgressBar.getProgress() + 1);
					}
					break;
				case MSG_FIRST_SCREEN_RENDER_DONE:
					// Several delayed copies of this message can be queued from getView; only the
					// first one to get here does the work.
					synchronized (mIsFirstScreenDoneMsgSent) {
						if (mIsFirstScreenDoneMsgSent == true) {
							break;
						}
						mIsFirstScreenDoneMsgSent = true;
					}
					// 记录数据库和历史记录
					loadVisitedRecords();
					// FeedSite sites are recorded with type FEED and other sites with type SITE;
					// if mSiteSnippet is null, no history entry is written.
					try {
						if (mSiteSnippet instanceof FeedSite) {// RSS服务
							mHistoryManager.addItem(new HistoryManager.HistoryItem(
									HistoryManager.HistoryItem.TYPE_FEED, mSiteId,
									mSiteName,
									mSiteSnippet.getOriginalUrl(),
									mSiteSnippet.getUrl(), mSiteName,
									mSiteSnippet.getUrl()));
						} else if (mSiteSnippet != null) {// 站点新闻
							mHistoryManager.addItem(new HistoryManager.HistoryItem(
									HistoryManager.HistoryItem.TYPE_SITE, mSiteId,
									mSiteName,
									mSiteSnippet.getOriginalUrl(),
									mSiteSnippet.getUrl(), mSiteName,
									mSiteSnippet.getUrl()));
						}
					} catch (Exception e) {
						e.printStackTrace();
						Utils.logException(e);
					}
					break;
				case MSG_ARTICLE_LOADED:
					// The intent was fully built by OpenArticleThread. Clearing isOpeningArticle
					// here lets the next click open an article.
					startActivity((Intent) msg.obj);
					synchronized (isOpeningArticle) {
						isOpeningArticle = false;
						showLoadingProgress(false);
					}
					break;
				case MSG_ARTICLE_LOAD_FAILED:
					synchronized (isOpeningArticle) {
						isOpeningArticle = false;
						showLoadingProgress(false);
					}
					break;
				case MSG_CACHED_DATA_LOADED:
					// Cached items are merged as previous-type rows, replacing any earlier
					// previous-type rows because clear is true.
					if (mSiteCachedPage != null && mSiteCachedPage.getSnippetCount() != 0) {
						addHeadlines(mSiteCachedPage, HEADLINE_PREVIOUS_NEWS_ITEM_TYPE, true);
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Utils.logException(e);
			}
		}
	};
	/**
	 * Drives the fake progress; a new Timer is created by each LoadHeadlinesTask.onPreExecute, and
	 * the old one is cancelled.
	 */
	private Timer mTimer = null;
	private LoadCachedItemThread mloadCmachedThread = null;

	/**
	 * Reads the site's cached headlines off the main thread. The message is posted even after an
	 * IOException, so the handler sees a null or empty page and adds nothing. If mSiteSnippet is
	 * null when the thread runs, nothing is posted.
	 */
	class LoadCachedItemThread extends Thread {
		@Override
		public void run() {
			// Makes sure the shared web client is set up before any Site call on this thread.
			Utils.initWebClientIfNecessary(getApplicationContext());
			if (mSiteSnippet != null) {
				try {
					mSiteCachedPage = mSiteSnippet.getCachedLinkSnippetList();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mHandler.sendEmptyMessage(MSG_CACHED_DATA_LOADED);
			}
		}
	}

	/**
	 * Starts the cached-items thread at most once per activity instance, because the field is
	 * never reset.
	 */
	public void loadCachedItems() {
		if (mloadCmachedThread == null) {
			mloadCmachedThread = new LoadCachedItemThread();
			mloadCmachedThread.start();
		}
	}

	private ReadDatabaseThread readDatabaseThread = null;

	class ReadDatabaseThread extends Thread {
		@Override
		public void run() {
			Utils.initWebClientIfNecessary(getApplicationContext());
			try {
				String[] projection = new String[] { "site_id",
						"site_name", "category_name",
						"original_url", "logo_url",
						"logo_local_path", "visit_count" };
				ContentResolver contentResolver = getContentResolver();
				Cursor c = contentResolver.query(Nanopage.Site.CONTENT_URI,
						projection, "site_id=?",
						new String[] { mSiteId }, null);
				if (c != null && c.getCount() > 0) {
					c.moveToFirst();
					mSiteSnippet = AppRuntime.getWebClient()
							.makeSiteWithoutUrl(
									mSiteId,
									c.getString(c
											.getColumnIndexOrThrow("site_name")),
									c.getString(c
											.getColumnIndexOrThrow("category_name")),
									c.getString(c
											.getColumnIndexOrThrow("original_url")),
									c.getString(c
											.getColumnIndexOrThrow("logo_url")),
									c.getString(c
											.getColumnIndexOrThrow("logo_local_path")),
									c.getInt(c
											.getColumnIndexOrThrow("visit_count")));
					AppRuntime.getInstance().register(
							"snippet://" + mSiteId, mSiteSnippet);
				}
				if (c != null) {
					c.close();
				}
				// Sent even when no row matched; mRestoreHandler then finds mSiteSnippet null and
				// treats it like a failure.
				mRestoreHandler.sendEmptyMessage(0);
			} catch (Exception e) {
				WatchDog.saveExceptionWatchData(e);
				// What 1 means to mRestoreHandler: any value other than 0 sends the user back to
				// the startup screen.
				mRestoreHandler.sendEmptyMessage(1);
			}
			// Clearing the field lets a later restoreSiteData call start a new thread.
			readDatabaseThread = null;
		}
	}

	public void restoreSiteData() {
		if (readDatabaseThread == null) {
			readDatabaseThread = new ReadDatabaseThread();
			readDatabaseThread.start();
		}
	}

	/**
	 * On success with a site, loads the current headlines. Otherwise it returns to StartupActivity
	 * with CLEAR_TOP and closes this screen.
	 */
	private final Handler mRestoreHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0 && mSiteSnippet != null) {
				loadCurrentHeadlines(mSiteSnippet, HEADLINE_CURRENT_NEWS_ITEM_TYPE);
			} else {
				Intent i = new Intent(getApplicationContext(),
						StartupActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme has to be applied before setContentView, because it only styles views inflated
		// after it is set.
		if (PreferencesStore.currentThemeBlack) {
			this.setTheme(R.style.Theme_Black_Custom);
		} else if (PreferencesStore.currentSkin.equals("pink")) {
			this.setTheme(R.style.Theme_Light_PINK);
		} else if (PreferencesStore.currentSkin.equals("black")) {
			this.setTheme(R.style.Theme_Light_BLACK);
		} else if (PreferencesStore.currentSkin.equals("red")) {
			this.setTheme(R.style.Theme_Light_RED);
		} else {
			this.setTheme(R.style.Theme_Light_CustomeTitleBar);
		}
		setContentView(R.layout.nanopage_reader);
		installBackButtonCallback();
		mContentResolver = getContentResolver();
		// 加载信息条Bar
		mProgressBar = (ProgressBar) findViewById(R.id.titleProgressBar);
		mProgressBar.setMax(100);
		mProgressBar.setIndeterminate(false);
		// 加载最近访问记录保存线程
		mVisitRecordManager = VisitRecordManager.getInstance();
		mVisitRecordManager.startAutoSave(getApplicationContext());
		// 加载历史记录管理器
		mHistoryManager = HistoryManager.getInstance();
		mHistoryManager.init(getApplicationContext());
		mFavoriteArticleManager = FavoriteArticleManager.getInstance();
		mFavoriteArticleManager.loadData(getApplicationContext());

		// Saved state is tried first. Only when either value is missing are the site values and
		// all flags re-read from the launching intent's extras.
		mSiteName = (savedInstanceState != null ? savedInstanceState
				.getString("site_name") : null);
		mSiteId = (savedInstanceState != null ? savedInstanceState
				.getString("site_id") : null);
		if (mSiteName == null || mSiteId == null) {
			Bundle extras = getIntent().getExtras();
			mSiteName = extras != null ? extras.getString("site_name") : null;
			mSiteId = extras != null ? extras.getString("site_id") : null;
			mIsFromWidget = extras != null ? extras.getBoolean("is_from_widget")
					: false;
			// When the extra is absent, the current value of mIsFromHistory is kept.
			mIsFromHistory = (extras != null && extras
					.containsKey("is_from_history")) ? extras
					.getBoolean("is_from_history") : mIsFromHistory;
			mIsOffline = extras != null ? extras.getBoolean("is_offline") : false;
			mHasRead = extras != null ? extras.getBoolean("has_read") : false;

			if (mIsFromWidget) {
				mPosition = extras != null ? extras.getInt("position") : -1;
				mSnippetUrl = extras != null ? extras.getString("url") : null;
			}
		}

		// 加载新闻列表
		mHeadlinesView = (ListView) findViewById(R.id.headlines);
		mSiteSnippet = (Site) AppRuntime.getInstance().get("snippet://"+mSiteId);
		// The row layout is fixed here by isShowThumbnail, which caches its answer. getView relies
		// on the same answer to know which views the row contains. If mSiteSnippet is still null
		// here in offline mode, the cached answer is false.
		if(isShowThumbnail()) {
			mHeadlinesAdapter = new LinkAdapter(
					this, R.layout.headline_item, R.id.title, mHeadLines);
		} else {
			mHeadlinesAdapter = new LinkAdapter(
					this, R.layout.link_item, R.id.link_name, mHeadLines);
		}
		mHeadlinesView.setAdapter(mHeadlinesAdapter);
		if (mSiteName != null && mSiteId != null) {
			// 设置页面标题
			if (mIsOffline) {
				setTitle(mSiteName + getString(R.string.offline_mode));
			} else {
				setTitle(mSiteName);
			}
			if (mSiteSnippet != null) {
				if (mSiteSnippet instanceof StockSite) { // 股票新闻不能排序，只能按照更新时间排序
					mSortMethod = "SORT_UPDATE_TIME";
				}
				loadCurrentHeadlines(mSiteSnippet, HEADLINE_CURRENT_NEWS_ITEM_TYPE);
			} else {
				restoreSiteData();
			}
		} else {
			finish();
		}
		// 加载本地新闻
		if(!mIsOffline) {
			// In offline mode the previous-items thread is never started, so only the offline page
			// is shown.
			loadCachedItems();
		}

		mSortButton = (ImageButton) findViewById(R.id.font_button);
		// instanceof is false for a null site, so the sort button is shown while the site is still
		// being restored.
		if (mSiteSnippet instanceof StockSite) {
			mSortButton.setVisibility(View.INVISIBLE);
		} else {
			mSortButton.setVisibility(View.VISIBLE);
			if (PreferencesStore.currentThemeBlack) {
				mSortButton.setImageResource(R.drawable.sort_night_selector);
			} else if (PreferencesStore.currentSkin.equals("pink")) {
				mSortButton.setImageResource(R.drawable.sort_pink_selector);
			} else if (PreferencesStore.currentSkin.equals("black")) {
				mSortButton.setImageResource(R.drawable.sort_black_selector);
			} else if (PreferencesStore.currentSkin.equals("red")) {
				mSortButton.setImageResource(R.drawable.sort_red_selector);
			} else {
				mSortButton.setImageResource(R.drawable.sort_selector);
			}

			mSortButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						showDialog(DIALOG_CHOOSE_SORT_METHOD);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		mHeadlinesView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// openArticle ignores clicks while another article is loading. setVisitedTag still
				// marks the row even when openArticle returns early for the SD card, image setting
				// or APK cases.
				if (id >= 0) {
					showLoadingProgress(true);
					try {
						HeadlineItem headline = mHeadLines.get(position);
						openArticle(position, headline.snippet);
						setVisitedTag(position);
					} catch (Exception e) {
						Utils.logException(e);
						showLoadingProgress(false);
					}
				}
			}
		});
		// Posted so that it runs after layout, when the list height is known. For example, a
		// height of 600 gives ceil(600 / 61.0) = ceil(9.84) = 10 rows per screen.
		mHeadlinesView.post(new Runnable() {

			@Override
			public void run() {
				mItemPerScreen = (int) Math.ceil(mHeadlinesView.getHeight() / 61.0);
			}
			
		});
	}

	@Override
	protected void onDestroy() {
		// The thumbnail thread cannot be cancelled directly; it polls mStopLoadThumbnails on each
		// row and stops when it sees true.
		if (mLoadPageTask != null) {
			mLoadPageTask.cancel(true);
			mLoadPageTask = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
		}
		if (mUpdateVisitStatusTask != null) {
			mUpdateVisitStatusTask.cancel(true);
			mUpdateVisitStatusTask = null;
		}
		if (mLoadThumbnailsThread != null) {
			mStopLoadThumbnails = true;
		}
		// Backing up the site's cached items and saving visit records run on a low-priority thread
		// so that teardown does not wait for storage.
		SaveDataOnDestoryThread thread = new SaveDataOnDestoryThread(
				mSiteSnippet, mVisitRecordManager, mContentResolver);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
		// Removes the page and version entries that SaveListPageCacheThread wrote for this site.
		SharedPreferences settings = getSharedPreferences("nanopage_cache", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("page://" + mSiteId);
		editor.remove("page://" + mSiteId + "/version");
		editor.commit();
		super.onDestroy();
	}

	/**
	 * Holds its own references so it can finish after the activity is gone; the fields are nulled
	 * once they have been used.
	 */
	private class SaveDataOnDestoryThread extends Thread {

		private Site site;
		private VisitRecordManager vrm;
		private ContentResolver cr;

		public SaveDataOnDestoryThread(Site site,
				VisitRecordManager visitRecordManager,
				ContentResolver contentResolver) {
			this.site = site;
			this.vrm = visitRecordManager;
			this.cr = contentResolver;
		}

		@Override
		public void run() {
			if (site != null) {
				site.backupCachedItems();
				site = null;
			}
			vrm.saveVisitRecords(cr);
			cr = null;
		}
	}

	/**
	 * Reloads only when mSiteName is null or differs from the intent's site_name. On a normal
	 * first start onCreate has already set mSiteName from the same extras, so the headlines are
	 * not loaded twice. The reload follows the same path as onCreate.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		Bundle extras = getIntent().getExtras();
		if (mSiteName == null || (extras != null && !mSiteName.equals(extras.getString("site_name")))) {
			// Stops a thumbnail thread that is still filling rows for the previous site.
			if (mLoadThumbnailsThread != null)
				mStopLoadThumbnails = true;
			
			mSiteName = extras != null ? extras.getString("site_name") : null;
			mSiteId = extras != null ? extras.getString("site_id") : null;
			mIsFromWidget = extras != null ? extras.getBoolean("is_from_widget") : false;
			mIsFromHistory = (extras != null && extras.containsKey("is_from_history"))
					? extras.getBoolean("is_from_history") : mIsFromHistory;
			mIsOffline = extras != null ? extras.getBoolean("is_offline") : false;
			mHasRead = extras != null ? extras.getBoolean("has_read") : false;
			if (mIsFromWidget) {
				mPosition = extras != null ? extras.getInt("position") : -1;
				mSnippetUrl = extras != null ? extras.getString("url") : null;
			}
			if (mSiteName != null && mSiteId != null) {
				// 设置页面标题
				if (mIsOffline) {
					setTitle(mSiteName + getString(R.string.offline_mode));
				} else {
					setTitle(mSiteName);
				}
				mSiteSnippet = (Site) AppRuntime.getInstance().get(
						"snippet://" + mSiteId);
				if (mSiteSnippet != null) {
					loadCurrentHeadlines(mSiteSnippet, HEADLINE_CURRENT_NEWS_ITEM_TYPE);
				} else {
					restoreSiteData();
				}
			} else {
				finish();
			}
		}
	}

	/**
	 * Coming back from an article may have changed which rows are visited. The list is redrawn at
	 * once, and again by UpdateVisitStatusTask if the database shows any changes.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		loadVisitedRecords();
		mHeadlinesAdapter.notifyDataSetChanged();
	}

	/**
	 * Checks, in order, that the current network type is allowed for downloads and that external
	 * storage is mounted, showing a toast for the first check that fails. A network type starting
	 * with neither "wifi" nor "mobile" passes the first two checks. It then sends an
	 * ADD_DOWNLOAD_SITE intent to DownloadService, with type 0 for a FeedSite and 1 for any other
	 * site.
	 */
	private void downloadOfflineNews(Site site) {
		String networkType = WatchData.sNetworkMode.toLowerCase();
		if (networkType.startsWith("wifi") && !PreferencesStore.downloadByWifi) {
			Toast toast = Toast.makeText(getApplicationContext(),
					getString(R.string.allow_download_by_wifi_tip),
					Toast.LENGTH_LONG);
			toast.show();
		} else if (networkType.startsWith("mobile") && !PreferencesStore.downloadByMobile) {
			Toast toast = Toast.makeText(getApplicationContext(),
					getString(R.string.allow_download_by_mobile_tip),
					Toast.LENGTH_LONG);
			toast.show();
		} else if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast toast = Toast.makeText(getApplicationContext(),
					getString(R.string.no_sdcard_tip), Toast.LENGTH_LONG);
			toast.show();
		} else {
			Toast toast = Toast.makeText(getApplicationContext(),
					getString(R.string.nanopage_downloading_offline_news),
					Toast.LENGTH_LONG);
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

	/**
	 * Merges one page into mHeadLines as items of itemType. With clear set, existing items of that
	 * type are removed first. When current items are added from a non-empty page, every
	 * previous-type item already in the list is dropped too, so previous items stay only if they
	 * are merged after the current page. Example: [c0,c1,c2,p0,p1] plus a 4-snippet current page;
	 * clear leaves [p0,p1], both flagged, 4 appended, flagged ones removed, giving 4 items.
	 */
	private void addHeadlines(LinkSnippetListPage headlines, int itemType, boolean clear) {
		// mSitePage always tracks the page most recently merged; openArticle and
		// SaveListPageCacheThread read it.
		mSitePage = headlines;
		if (clear) {
			Iterator<HeadlineItem> iterator = mHeadLines.iterator();
			while (iterator.hasNext()) {
				if (iterator.next().itemType == itemType) {
					iterator.remove();
				}
			}
		}

		List<LinkSnippet> snippets = headlines.getSnippets();
		int index = 0;
		int originalSize = mHeadLines.size();
		boolean[] deletionFlag = new boolean[originalSize];
		Arrays.fill(deletionFlag, false);
		for (LinkSnippet h : snippets) {
			// Flagging is limited to the first originalSize entries, so the items appended in this
			// loop are never flagged.
			for (int i = 0; i < originalSize; i++) {
				HeadlineItem item = mHeadLines.get(i);
				if (item.itemType == HEADLINE_PREVIOUS_NEWS_ITEM_TYPE
						&& itemType == HEADLINE_CURRENT_NEWS_ITEM_TYPE) {
					deletionFlag[i] = true;
				}
			}

			// index records the snippet's position in its page; headlineIndexComparator uses it to
			// restore page order.
			mHeadLines.add(new HeadlineItem(h, index, itemType, false));
			index++;
		}
		// Removing from the highest index down keeps the lower indices valid, and the appended
		// items sit beyond originalSize.
		for (int i = originalSize - 1; i >= 0; i--) {
			if (deletionFlag[i]) {
				mHeadLines.remove(i);
			}
		}

		// Dates are formatted in one batch call. The arrays are parallel to mHeadLines, so they
		// are built after the removals and before the sort.
		Date[] dates = new Date[mHeadLines.size()];
		for (int i = 0; i < mHeadLines.size(); i++) {
			dates[i] = mHeadLines.get(i).snippet.getUpdateTime();
		}
		String[] pubDates = Utils.beautifulPubDateBatch(this, dates);
		for (int i = 0; i < mHeadLines.size(); i++) {
			mHeadLines.get(i).date = pubDates[i];
		}
		// Both comparators order by itemType first, so current rows stay above previous ones
		// whichever order is chosen.
		if(mSortMethod.equals("SORT_UPDATE_TIME")) {
			Collections.sort(mHeadLines, headlineUpdateTimeComparator);
		} else {
			Collections.sort(mHeadLines, headlineIndexComparator);
		}

		for (HeadlineItem item : mHeadLines) {
			if (item.itemType == HEADLINE_PREVIOUS_NEWS_ITEM_TYPE) { // 找到第一条上次未读新闻，在其上方显示分组标题
				mCurrentHeadlineItem = item;
				break;
			}
		}

		mHeadlinesAdapter.notifyDataSetChanged();
		// The thumbnail thread gets a snapshot copied under the lock instead of the live list. If
		// a thread is already running, mSortChanged makes it restart on the new snapshot;
		// otherwise loadThumbnails starts a new thread.
		if (isShowThumbnail()) {
			synchronized (mSortChangedLock) {
				mThumbnailItems = new ArrayList<HeadlineItem>(mHeadLines);
				if (mLoadThumbnailsThread != null) {
					mSortChanged = true;
				}
			}
			loadThumbnails();
		}
		// Persists the new mSitePage. The JSON form is rebuilt here so that getHeadlineJSON never
		// returns a list older than the last merge.
		saveListPageCache();
		// save来的新闻标题列表的JSON数组形式
		mHeadlineJSON = HeadlineItem.toJson(mHeadLines).toString();
		
	}
	
	/**
	 * Offline, thumbnails are shown only when the site reports that its offline file includes
	 * images. Online, the showThumbnails preference decides. The answer is worked out once and
	 * cached.
	 */
	protected boolean isShowThumbnail() {
		if(mShouldShowThumbnail == null) {
			mShouldShowThumbnail = (mIsOffline && mSiteSnippet != null && mSiteSnippet.isOfflineFileIncludeImage()) 
					|| (!mIsOffline && PreferencesStore.showThumbnails);
		}
		return mShouldShowThumbnail;
	}

	/**
	 * 加载已浏览过的记录，UI线程中执行
	 */
	private void loadVisitedRecords() {
		// Cancels the previous task so that only the newest visit-status pass applies its result.
		if (mUpdateVisitStatusTask != null) {
			mUpdateVisitStatusTask.cancel(true);
		}
		mUpdateVisitStatusTask = new UpdateVisitStatusTask();
		mUpdateVisitStatusTask.execute();
	}

	/**
	 * 设置已浏览的新闻条
	 * 
	 * @param location
	 */
	public void setVisitedTag(int location) {
		// Acts only on the first visit to a row. It records the URL; for current-type rows it also
		// removes the URL from the site's cached items. For a FeedItem with an entry id, when a
		// Google user is configured, it starts a thread that marks the entry read.
		HeadlineItem headline = mHeadLines.get(location);
		if (!headline.isVisited) {
			headline.isVisited = true;
			final String id = headline.snippet.getUrl();
			mVisitRecordManager.addVisitRecord(id);
			if (headline.itemType == HEADLINE_CURRENT_NEWS_ITEM_TYPE) { // 如果是当前新闻，则设定为已阅读，否则忽略
				mSiteSnippet.removeCachedItemByUrl(id);
			}
			WebClient client = AppRuntime.getWebClient();
			client.initGoogleUser();
			if (headline.snippet instanceof FeedItem) {
				if (((FeedItem) headline.snippet).getGoogleEntryID() != null
						&& client.hasGoogleUser()) {// 如果是来自GoogleReader未读事项的文章
					Thread thread = new GoogleReaderVisitedThread(
							((FeedItem) headline.snippet).getGoogleEntryID());
					thread.start();
				}
			}
		}
	}

	/**
	 * Marks one entry as read through GoogleReader off the main thread; failures are only printed.
	 */
	private class GoogleReaderVisitedThread extends Thread {
		private String entryId;

		public GoogleReaderVisitedThread(String entryId) {
			this.entryId = entryId;
		}

		@Override
		public void run() {
			if (entryId != null) {
				try {
					GoogleReader.setArticleRead(GoogleUser.username,
							GoogleUser.password, entryId,
							Utils.getShareprefencesStore(getApplicationContext()));
					Log.d(LOG_TAG, "Article Sycronized to GoogleReader");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * An AsyncTask can run only once, so each load creates a new task after cancelling the one
	 * before.
	 */
	private void loadCurrentHeadlines(Site snippet, int headlineType) {
		if (mLoadPageTask != null) {
			mLoadPageTask.cancel(true);
		}
		mLoadPageTask = new LoadHeadlinesTask(headlineType);
		mLoadPageTask.execute(snippet);
	}

	class LoadHeadlinesTask extends AsyncTask<Object, Object, LinkSnippetListPage> {
		private Exception lastException = null;
		private Site snippet = null;
		private int headlineType = HEADLINE_CURRENT_NEWS_ITEM_TYPE;

		public LoadHeadlinesTask(int headlineType) {
			this.headlineType = headlineType;
		}

		@Override
		protected LinkSnippetListPage doInBackground(Object... params) {
			snippet = (Site) params[0];
			LinkSnippetListPage page = null;
			if (headlineType == HEADLINE_CURRENT_NEWS_ITEM_TYPE) {
				if (!isRefresh && mHasRead) {
					page = (LinkSnippetListPage) AppRuntime.getInstance().get(
							"page://" + snippet.getSiteId());
					if (page == null && mIsFromWidget) {
						SharedPreferences settings = getSharedPreferences(
								"nanopage_cache", 0);
						String jsonString = settings.getString(
								"widget_site_page", null);
						if (jsonString != null) {
							page = Utils.deserializeListPage(jsonString);
						}
					}
				}
				if (page == null) {
					try {
						page = snippet.getLinkSnippetListPage();
					} catch (Exception e) {
						e.printStackTrace();
						lastException = e;
						Utils.logException(e);
						SuperCacheManager scm = 
								(SuperCacheManager) Registry.get("SuperCacheManager");
						try {
							// 如果出错，则尝试从SuperCache中读取缓存
							String targetUrl = snippet.getLinkSnippetListPageUrl();
							// The SuperCache key comes from the list page URL, so it matches
							// whatever earlier stored that URL's data.
							String key = com.dorterix.nanopage.common.Utils.getCacheKey(targetUrl);
							if(scm != null && scm.isCached(key)) {
								SuperCacheEntry superEntry = scm.getCache(key);
								page = snippet.getLinkSnippetListPageFromByteArray(targetUrl, 
										superEntry.data, 
										superEntry.serverExpireTime, 
										superEntry.serverVersion);
								WatchDog.saveEventWatchData("cache_hit", key+", network error");
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							WatchDog.saveExceptionWatchData(ex);
						}
					}
				}
			} else {
				try {
					page = snippet.getCachedLinkSnippetList();
				} catch (Exception e) {
					e.printStackTrace();
					WatchDog.saveExceptionWatchData(e);
				}
			}
			return page;
		}

		@Override
		protected void onPostExecute(LinkSnippetListPage result) {
			// Done before the try block, so the bar shows 75 even if handling the result throws;
			// the finally block then sets 100 and hides it.
			mProgressBar.setProgress(DATA_READY_PROGRESS);
			try {
				if (result == null) {
					// Only an exception whose message contains the connection-reset phrase shows a
					// dialog; any other failure just ends the load with the bar hidden.
					if (lastException != null) {
						String msg = lastException.getMessage();
						if (msg != null && msg.contains("The connection was reset")) {
							try {
								mResetSite = snippet.getSiteName();
								showDialog(DIALOG_CONNECTION_RESET_ERROR);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					mLoadPageTask = null;
					showProcessIndicator(false);
				} else {
					addHeadlines(result, headlineType, true);
					// A widget launch jumps to the chosen row only if that position exists and
					// still holds the same URL. mPosition is then set to -1 so that later reloads
					// do not jump again.
					if (mIsFromWidget 
							&& mPosition >= 0
							&& mSnippetUrl != null) {
						// 如果是从Widget打开，定位到widget中选中的文章 
						try {
							if (mPosition < mHeadLines.size()) {
								if (mSnippetUrl.equals(mHeadLines.get(mPosition).snippet.getUrl())) {
									mHeadlinesView.setSelection(mPosition);
									mPosition = -1;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							WatchDog.saveExceptionWatchData(e);
						}
					}
					showProcessIndicator(false);
					// A manual refresh shows a toast instead of adding a history entry.
					if (isRefresh) {
						Toast.makeText(NanopageReaderActivity.this,
								R.string.refresh_done, Toast.LENGTH_SHORT)
								.show();
					} else {
						try {
							// 记录访问历史
							if (mSiteSnippet instanceof FeedSite) {//RSS服务
								mHistoryManager
										.addItem(new HistoryManager.HistoryItem(
												HistoryManager.HistoryItem.TYPE_FEED,
												mSiteId,
												mSiteName,
												mSiteSnippet.getOriginalUrl(),
												mSiteSnippet.getUrl(),
												mSiteName,
												mSiteSnippet.getUrl()));
							} else { // 站点新闻
								mHistoryManager
										.addItem(new HistoryManager.HistoryItem(
												HistoryManager.HistoryItem.TYPE_SITE,
												mSiteId,
												mSiteName,
												mSiteSnippet.getOriginalUrl(),
												mSiteSnippet.getUrl(),
												mSiteName,
												mSiteSnippet.getUrl()));
							}
						} catch (Exception e) {
							e.printStackTrace();
							Utils.logException(e);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mProgressBar.setProgress(100);
				mProgressBar.setVisibility(View.GONE);
				// mTimer is always set by onPreExecute, so it is non-null here; cancelling it
				// stops further fake progress messages.
				mTimer.cancel();
				isRefresh = false;
			}
		}

		@Override
		protected void onPreExecute() {
			// Cancels a timer left by an earlier load, then ticks every 100 ms from the timer
			// thread, posting MSG_FAKE_PROGRESS to the main thread.
			if (mTimer != null) {
				mTimer.cancel();
			}
			mProgressBar.setVisibility(View.VISIBLE);
			mProgressBar.setProgress(0);
			showProcessIndicator(true);
			mTimer = new Timer();
			TimerTask fakeProgressTask = new TimerTask() {
				public void run() {
					mHandler.sendEmptyMessage(MSG_FAKE_PROGRESS);
				}
			};
			mTimer.schedule(fakeProgressTask, 0, 100);
		}
	}

	/**
	 * True while an article is loading. openArticle refuses to start another until mHandler clears
	 * it on MSG_ARTICLE_LOADED or MSG_ARTICLE_LOAD_FAILED.
	 */
	private Boolean isOpeningArticle = false;

	protected void openArticle(final int position, final LinkSnippet snippet) {
		synchronized (isOpeningArticle) {
			if (isOpeningArticle == false) {
				final Intent i = new Intent();
				if (snippet.getType() == LinkSnippet.TYPE_IMAGE) {
					if (!Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						Toast toast = Toast.makeText(getApplicationContext(),
								getString(R.string.no_sdcard_tip4),
								Toast.LENGTH_LONG);
						toast.show();
						showLoadingProgress(false);
						return;
					} else if (PreferencesStore.loadImages == false) {
						Toast toast = Toast.makeText(getApplicationContext(),
								getString(R.string.download_image_not_set_tip),
								Toast.LENGTH_LONG);
						toast.show();
						showLoadingProgress(false);
						return;
					}
				} else if (snippet.getType() == LinkSnippet.TYPE_APK) {
					mApkUrl = snippet.getUrl();
					showLoadingProgress(false);
					showDialog(DIALOG_DOWNLOAD_APK);
					return;
				}
				isOpeningArticle = true;
				showLoadingProgress(true); // 显示正在加载的进度条，并等待读取完毕

				i.putExtra("site_name", mSiteName);
				i.putExtra("site_id", mSiteId);
				i.putExtra("snippet_url", snippet.getUrl());
				i.putExtra("position", position);
				i.putExtra("is_offline", mIsOffline);
				// This registry entry is what LoadHeadlinesTask later reuses when the screen is
				// opened with has_read set.
				AppRuntime.getInstance().register("page://" + mSiteId, mSitePage);
				AppRuntime.getInstance().register("hl://" + mSiteId, mHeadLines);
				OpenArticleThread openArticleThread = new OpenArticleThread(
						snippet, i);
				openArticleThread.start();
				if (mIsOffline) {
					WatchDog.saveEventWatchData("clk_news_item", "offline");
				} else {
					WatchDog.saveEventWatchData("clk_news_item", "0");
				}
			}
		}
	}

	/**
	 * Fetches the snippet's target and fills the intent. An ImageSnippetListPage goes to
	 * ViewImageActivity as a serialized list page; anything else goes to NanopageArticleActivity
	 * as HTML. The intent goes back to mHandler, which starts the activity. After an IOException
	 * it tries the SuperCache entry for the target URL, and sends MSG_ARTICLE_LOAD_FAILED when
	 * there is none.
	 */
	private class OpenArticleThread extends Thread {
		LinkSnippet snippet;
		Intent intent;

		OpenArticleThread(LinkSnippet snippet, Intent intent) {
			this.snippet = snippet;
			this.intent = intent;
		}

		@Override
		public void run() {
			HtmlResource article;
			try {
				article = snippet.getTargetResource();
				intent.putExtra("headline", getHeadlineJSON()); // 用于文章页面上或者图片页面上左右翻页
				if (article instanceof ImageSnippetListPage) {
					intent.putExtra("listpage", Utils.serializeImageSnippetListPage((ImageSnippetListPage) article));
					intent.setClass(getApplicationContext(), ViewImageActivity.class);
				} else {
					intent.putExtra("article", article.getHtmlContent());
					intent.setClass(getApplicationContext(),
							NanopageArticleActivity.class);
				}
				if (snippet instanceof FeedItem) {
					if (((FeedItem) snippet).getGoogleEntryID() != null) {
						intent.putExtra("entry_id",
								((FeedItem) snippet).getGoogleEntryID());
					}
				}
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_ARTICLE_LOADED;
				msg.obj = intent;
				mHandler.sendMessage(msg);
			} catch (IOException e) {
				e.printStackTrace();
				Utils.logException(e);
				SuperCacheManager scm = 
						(SuperCacheManager) Registry.get("SuperCacheManager");
				try {
					// 如果出错，则尝试从SuperCache中读取缓存
					String targetUrl = snippet.getTargetUrl();
					String key = com.dorterix.nanopage.common.Utils.getCacheKey(targetUrl);
					if(scm != null && scm.isCached(key)) {
						SuperCacheEntry superEntry = scm.getCache(key);
						article = snippet.makeResourceFromByteArray(targetUrl, 
								superEntry.data, 
								superEntry.serverExpireTime, 
								superEntry.serverVersion);
						intent.putExtra("headline", getHeadlineJSON()); // 用于文章页面上或者图片页面上左右翻页
						if (article instanceof ImageSnippetListPage) {
							intent.putExtra("listpage", Utils.serializeImageSnippetListPage((ImageSnippetListPage) article));
							intent.setClass(getApplicationContext(), ViewImageActivity.class);
						} else {
							intent.putExtra("article", article.getHtmlContent());
							intent.setClass(getApplicationContext(),
									NanopageArticleActivity.class);
						}
						if (snippet instanceof FeedItem) {
							if (((FeedItem) snippet).getGoogleEntryID() != null) {
								intent.putExtra("entry_id",
										((FeedItem) snippet).getGoogleEntryID());
							}
						}
						Message msg = mHandler.obtainMessage();
						msg.what = MSG_ARTICLE_LOADED;
						msg.obj = intent;
						mHandler.sendMessage(msg);
						WatchDog.saveEventWatchData("cache_hit", key+", network error");
					} else {
						mHandler.sendEmptyMessage(MSG_ARTICLE_LOAD_FAILED);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					WatchDog.saveExceptionWatchData(ex);
					mHandler.sendEmptyMessage(MSG_ARTICLE_LOAD_FAILED);
				}
			}

			// Runs after both the success and the fallback paths, marking a feed entry read
			// through GoogleReader when a Google user is configured.
			try {
				WebClient client = AppRuntime.getWebClient();
				client.initGoogleUser();
				if (snippet != null 
						&& client.hasGoogleUser() 
						&& snippet instanceof FeedItem) {
					String entryID = ((FeedItem) snippet).getGoogleEntryID();
					if (entryID != null) {
						GoogleReader.setArticleRead(GoogleUser.username,
								GoogleUser.password, entryID,
								Utils.getShareprefencesStore(getApplicationContext()));
						Log.d(LOG_TAG, "Article Sycronized to GoogleReader");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts at most one save at a time; the thread clears the field when it finishes, so a later
	 * merge can save again.
	 */
	private void saveListPageCache() {
		if (mSaveListPageCacheThread == null) {
			mSaveListPageCacheThread = new SaveListPageCacheThread();
			mSaveListPageCacheThread.start();
		}
	}

	/**
	 * Fills HeadlineItem.thumbnail for the current snapshot row by row, downloading a thumbnail
	 * only when no local path exists. Thumbnails are kept on the shared HeadlineItem objects, so a
	 * restart after a sort change skips rows already done. Example: 20 rows with the sort changed
	 * at row 7; the pass breaks, clears the flag, reloads the snapshot, and decodes only rows that
	 * are still null.
	 */
	private class LoadThumbnailsThread extends Thread {
		@Override
		public void run() {
			try{	
				if (mHeadLines != null) {
					// Allows exactly one early refresh per run, so the first screen shows its
					// images before the whole list is finished.
					boolean flag = true;// 首次加载满屏幕后再刷新
					boolean restart;
					do {
						restart = false;
						ArrayList<HeadlineItem> items;
						synchronized (mSortChangedLock) {
							items = mThumbnailItems;
						}
						int size = items.size();
						// Each pass walks the latest snapshot of the list. Each pass stops early when the
						// activity is destroyed or the sort order changes. Rows that already have
						// a thumbnail are skipped, so a restart only fills in the gaps.
						for (int i = 0; i < size && !mStopLoadThumbnails; ++i) {
							synchronized (mSortChangedLock) {
								if (mSortChanged) {
									break;
								}
							}
							HeadlineItem item = items.get(i);
							if (item.thumbnail == null) {
								LinkSnippet snippet = item.snippet;
								String url = snippet.getThumbnailUrl();
								// Rows without a thumbnail URL keep a null bitmap, and getView
								// hides their image view.
								if (url == null) {
									item.thumbnail = null;
								} else { // 首先看目标是否存在cache，如果有，则从cache中读取，否则的话，重新下载
									String path = snippet.getThumbnailLocalPath();
									if (path == null) { // 目录为空，重新下载
										snippet.downloadThumbnail(null, false);
										path = snippet.getThumbnailLocalPath();
									} // 从缓存中读取缩略图
									item.thumbnail = Utils.getThumbnail(path);
									// With MIN_THUMBNAIL_LOAD 4, this fires on the first decode at
									// index 5 or later.
									if(i > MIN_THUMBNAIL_LOAD && flag) {
										mHandler.sendEmptyMessage(MSG_DATA_LOADED);
										flag = false;
									}
								}
							}
						}
						// 排序方式改变后按新的顺序从头重新加载
						synchronized (mSortChangedLock) {
							if(mSortChanged) {
								mSortChanged = false;
								restart = true;
							}
						}
					} while (restart);
					// The final refresh is skipped once stopping has been requested, because the
					// activity is being torn down or has switched site.
					if (!mStopLoadThumbnails) {
						mHandler.sendEmptyMessage(MSG_DATA_LOADED);
					}
				}
			}catch(Exception e){
				Utils.logException(e);
			}
			// Resetting both fields lets loadThumbnails start a new thread and stops a stale stop
			// request from ending it.
			mLoadThumbnailsThread = null;
			mStopLoadThumbnails = false;
		}
	}

	/**
	 * Writes the serialized mSitePage and its version to nanopage_cache only when the stored
	 * version differs from the page's version, so re-merging the same page costs only one read. It
	 * reads mSitePage when it runs, so it saves the page most recently merged at that moment.
	 */
	private class SaveListPageCacheThread extends Thread {
		@Override
		public void run() {
			long time1 = System.currentTimeMillis();
			SharedPreferences settings = getSharedPreferences(
					"nanopage_cache", Context.MODE_PRIVATE);
			String version = settings.getString("page://" + mSiteId
					+ "/version", "");
			if (!version.equals(mSitePage.getVersion())) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("page://" + mSiteId,
						Utils.serializeListPage(mSitePage));
				editor.putString("page://" + mSiteId + "/version",
						mSitePage.getVersion());
				editor.commit();
				long time2 = System.currentTimeMillis();
				Log.d("debug", "time for serializeListPage: " + (time2 - time1));
			} else {
				Log.d("debug", "same version no need to save again");
			}
			mSaveListPageCacheThread = null;
			return;
		}
	}

	private SaveListPageCacheThread mSaveListPageCacheThread = null;

	/**
	 * Reloads visit records from the database off the main thread and compares each row's
	 * isVisited with the records. It returns true only if at least one row changed, so the list is
	 * redrawn only when needed.
	 */
	class UpdateVisitStatusTask extends
			AsyncTask<Object, Object, Boolean> {
		@Override
		protected Boolean doInBackground(Object... params) {
			try {
				// 从数据库中加载访问记录
				mVisitRecordManager.loadVisitRecords(mContentResolver);
				if (mHeadLines != null) {
					boolean isChanged = false;
					for (int i = 0, size = mHeadLines.size(); i < size; ++i) {
						HeadlineItem headline = mHeadLines.get(i);
						boolean isVisited = mVisitRecordManager
								.isVisited(headline.snippet.getUrl());
						if (headline.isVisited != isVisited) {
							headline.isVisited = isVisited;
							isChanged = true;
						}
					}
					return isChanged;
				} else {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Utils.logException(e);
				return false;
			}
		}// end doInBackground()

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result && mHeadlinesAdapter != null) {
				mHeadlinesAdapter.notifyDataSetChanged();
			}
		}// end onPostExecute
	}

	/**
	 * Back from a widget or history launch goes to the sites list; otherwise it is recorded and
	 * left to the default handling. When volumePage is enabled, volume keys page through the list
	 * instead of changing the volume.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (mIsFromWidget || mIsFromHistory) {
				back();
				return true;
			} else {
				WatchDog.saveEventWatchData("exit_news_headline", "0");
				break;// 如果在新闻主页，则执行Back的常规操作——完全退出
			}
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (PreferencesStore.volumePage) {
				prevPage();
				return true;
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (PreferencesStore.volumePage) {
				nextPage();
				return true;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Consumes the matching key-up while volume paging is on, so the release is not handled
	 * elsewhere.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (PreferencesStore.volumePage) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Moves the last visible row to the top. For example, if rows 0 to 6 are visible, row 6
	 * becomes the first.
	 */
	protected void nextPage() {
		if (mHeadlinesView.getCount() != 0) {
			int lvp = mHeadlinesView.getLastVisiblePosition();
			mHeadlinesView.setSelectionFromTop(lvp, 0);
		}
	}

	protected void prevPage() {
		if (mHeadlinesView.getCount() != 0) {
			int fvp = mHeadlinesView.getFirstVisiblePosition();
			// Rows per screen is the list height divided by the first child's height plus the
			// divider. Example: 600 / (58 + 2) = 10, so a first visible row of 25 moves to 15, and
			// anything below 0 is clamped to 0.
			int c = mHeadlinesView.getHeight()
					/ (mHeadlinesView.getChildAt(0).getHeight() + mHeadlinesView
							.getDividerHeight());
			int to = fvp - c;
			if (to < 0)
				to = 0;
			mHeadlinesView.setSelectionFromTop(to, 0);
		}
	}

	/**
	 * Widget and history launches have no sites list behind them, so one is started with CLEAR_TOP
	 * before finishing.
	 */
	@Override
	protected void back() {
		if (mIsFromWidget || mIsFromHistory) {
			Intent i = new Intent();
			i.setClass(getApplicationContext(), NanopageSitesActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
		finish();
		WatchDog.saveEventWatchData("exit_news_headline", "0");
	}

	/**
	 * Binds HeadlineItems to one of two row layouts. The branch in getView follows
	 * isShowThumbnail, which must match the layout given to the constructor. Colours and icons are
	 * resolved once per adapter.
	 */
	class LinkAdapter extends ArrayAdapter<HeadlineItem> {
		private final int blue = getResources().getColor(R.color.blue);;
		private final int gray = getResources().getColor(R.color.gray);
		private final int black = getResources().getColor(android.R.color.black);;
		private final int white =  Color.argb(0xff, 0xe2, 0xe2, 0xe2);
		private final int light_gray =  Color.argb(0xff, 0x84, 0x84, 0x84);
		private final Drawable grayDirectorIcon = getResources().getDrawable(R.drawable.director_icon_lightgray);
		private final Drawable directorIcon = getResources().getDrawable(R.drawable.director_icon);
		private final RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(0.8f);
		
		public LinkAdapter(Context context, int resource,
				int textViewResourceId, List<HeadlineItem> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = super.getView(position, convertView, parent);
			HeadlineItem headline = getItem(position);
			if (isShowThumbnail()) {
				TextView earlyNewsTextView = (TextView) row.findViewById(R.id.link_item_group_title);
				// The group title is shown only on the row holding the same object as
				// mCurrentHeadlineItem.
				if (headline == mCurrentHeadlineItem) {
					earlyNewsTextView.setBackgroundColor(light_gray);
					earlyNewsTextView.setText(getString(R.string.early_news));
					earlyNewsTextView.setVisibility(View.VISIBLE);
				} else {
					earlyNewsTextView.setVisibility(View.GONE);
				}
				TextView titleTextView = (TextView) row.findViewById(R.id.title);
				TextView summaryTextView = (TextView) row.findViewById(R.id.summary);
				ImageView thumbnailImageView = (ImageView) row.findViewById(R.id.thumbnail);
				// 设置新闻标题颜色
				if (PreferencesStore.currentThemeBlack) {
					if (headline.isVisited) {
						titleTextView.setTextColor(light_gray);
						summaryTextView.setTextColor(light_gray);
					} else {
						titleTextView.setTextColor(white);
						summaryTextView.setTextColor(white);
					}
				} else {
					// In the light theme, previous-type titles are always black, whether or not
					// they have been read.
					if (headline.itemType == HEADLINE_PREVIOUS_NEWS_ITEM_TYPE) {
						titleTextView.setTextColor(black);
					} else if (headline.isVisited) {
						titleTextView.setTextColor(gray);
						summaryTextView.setTextColor(gray);
					} else {
						titleTextView.setTextColor(black);
						summaryTextView.setTextColor(black);
					}
				}
				LinkSnippet snippet = headline.snippet;
				String date = headline.date;
				String title = snippet.getTitle();

				if (date != null && snippet.getType() != LinkSnippet.TYPE_APK) {
					SpannableStringBuilder styled = new SpannableStringBuilder(
							title);
					styled.append("  (").append(date).append(")");
					int start = title.length();
					// The span covers the appended "  (date)". Example: title "News" (4) and date
					// "3h" (2) give start 4 and end 4+2+2+2 = 10, which is the full length of
					// "News  (3h)".
					int end = (start + 2) + date.length() + 2;
					styled.setSpan(relativeSizeSpan, start, end,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					titleTextView.setText(styled);
				} else {
					titleTextView.setText(title);// 更新视图
				}
				summaryTextView.setText(snippet.getSummary());

				// 缩略图
				if (snippet.getThumbnailUrl() == null) {
					thumbnailImageView.setVisibility(View.GONE);
				} else {
					thumbnailImageView.setVisibility(View.VISIBLE);
					if (headline.thumbnail != null) {
						thumbnailImageView.setImageBitmap(headline.thumbnail);
					} else {
						thumbnailImageView
								.setImageResource(R.drawable.default_thumbnail);
					}
				}
			} else {
				TextView gtv = (TextView) row.findViewById(R.id.link_item_group_title);
				if (headline == mCurrentHeadlineItem) {
					gtv.setBackgroundColor(light_gray);
					gtv.setText(getString(R.string.early_news));
					gtv.setVisibility(View.VISIBLE);
				} else {
					gtv.setVisibility(View.GONE);
				}
				TextView tv = (TextView) row.findViewById(R.id.link_name);
				ImageView image = (ImageView) row.findViewById(R.id.director_icon);
				// 设置新闻标题颜色
				if (PreferencesStore.currentThemeBlack) {
					if (headline.isVisited) {
						tv.setTextColor(light_gray);
						image.setImageDrawable(directorIcon);
					} else {
						tv.setTextColor(white);
						image.setImageDrawable(grayDirectorIcon);
					}
				} else {
					if (headline.isVisited) {
						tv.setTextColor(gray);
						image.setImageDrawable(grayDirectorIcon);
					} else {
						tv.setTextColor(black);
						image.setImageDrawable(directorIcon);
					}
				}
				String date = headline.date;
				String title = headline.snippet.getTitle();
				if (date != null && headline.snippet.getType() != LinkSnippet.TYPE_APK) {
					SpannableStringBuilder styled = new SpannableStringBuilder(
							title);
					styled.append("  (").append(date).append(")");
					int start = title.length();
					int end = (start + 2) + date.length() + 2;
					styled.setSpan(relativeSizeSpan, start, end,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					tv.setText(styled);
				} else {
					tv.setText(title);// 更新视图
				}
			}
			// Once a row at index mItemPerScreen - 1 or beyond is bound (index 4 when 5 rows fit),
			// the first screen counts as drawn. The delayed message then records visits and
			// history once.
			if (position >= mItemPerScreen - 1) {
				synchronized (mIsFirstScreenDoneMsgSent) {
					if (mIsFirstScreenDoneMsgSent == false) {
						mHandler.sendEmptyMessageDelayed(
								MSG_FIRST_SCREEN_RENDER_DONE, 500);
					}
				}
			}
			return row;
		}
	}

	/**
	 * Empty on purpose in effect: loading is shown through mProgressBar instead.
	 */
	@Override
	public void showProcessIndicator(boolean flag) {

	}

	/* Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Five items in group 0; the third argument fixes their order in the menu.
		menu.add(0, MENU_REFRESH, 0, R.string.menu_refresh).setIcon(
				R.drawable.menu_refresh);
		menu.add(0, MENU_DOWNLOAD_OFFLINE, 1, R.string.download_offline_news)
				.setIcon(R.drawable.menu_downloadoffline);
		menu.add(0, MENU_VIEW_OFFLINE, 2, R.string.read_offline_issue).setIcon(
				R.drawable.menu_viewoffline);
		menu.add(0, MENU_SETTINGS, 3, R.string.menu_settings).setIcon(
				R.drawable.menu_settings);
		menu.add(0, MENU_READ_ALL, 4, R.string.menu_mark_all_as_read).setIcon(
				R.drawable.menu_settings);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Offline, the whole group is disabled, including refresh and settings. Stock sites also
		// cannot use the offline download and view items.
		if (mIsOffline) {
			menu.setGroupEnabled(0, false);
		} else {
			menu.setGroupEnabled(0, true);
			if (mSiteSnippet instanceof StockSite) {
				menu.findItem(MENU_DOWNLOAD_OFFLINE).setEnabled(false);
				menu.findItem(MENU_VIEW_OFFLINE).setEnabled(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_DOWNLOAD_OFFLINE:
			// Every branch returns false, so this method never reports the selection as consumed.
			downloadOfflineNews(mSiteSnippet);
			return false;
		case MENU_VIEW_OFFLINE:
			Intent i = new Intent();
			i.setClass(getApplicationContext(),
					NanopageOfflineSitesActivity.class);
			startActivity(i);
			finish();
			return false;
		case MENU_REFRESH:
			if (mSiteSnippet != null) {
				isRefresh = true;
				loadCurrentHeadlines(mSiteSnippet, HEADLINE_CURRENT_NEWS_ITEM_TYPE);
			}
			return false;
		case MENU_SETTINGS:
			Intent intent = new Intent(this, NanopagePreferenceActivity.class);
			intent.putExtra("which", 1);
			startActivity(intent);
			return false;
		case MENU_READ_ALL:
			// Marks each row through setVisitedTag, so only rows not yet visited are recorded,
			// then reloads the records so that every row's flag matches the database.
			for (int i2 = 0; i2 < mHeadlinesAdapter.getCount(); i2++) {
				setVisitedTag(i2);
			}
			mHeadlinesAdapter.notifyDataSetChanged();
			loadVisitedRecords();
		}
		return false;
	}
	
	/**
	 * Managed dialogs are built once per id and then reused. So the sort dialog's checked item and
	 * the connection-reset message reflect the values at first creation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_DOWNLOAD_OFFLINE_NEWS:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.nanopage_downloading_offline_news_title)
					.setMessage(R.string.nanopage_downloading_offline_news)
					.setNegativeButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									try {
										dismissDialog(DIALOG_DOWNLOAD_OFFLINE_NEWS);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).create();
			return dialog;
		case DIALOG_NETWORK_ERROR:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.no_connection_title)
					.setMessage(R.string.no_connection_tip)
					.setNegativeButton(R.string.alert_dialog_close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									try {
										dismissDialog(DIALOG_NETWORK_ERROR);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).create();
			return dialog;
		case DIALOG_DOWNLOAD_OFFLINE_NEWS_FAILED:
			dialog = new AlertDialog.Builder(this)
					.setTitle(
							R.string.nanopage_downloading_offline_news_failed_title)
					.setMessage(R.string.nanopage_downloading_offline_news_failed)
					.setNegativeButton(R.string.alert_dialog_close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									try {
										dismissDialog(DIALOG_DOWNLOAD_OFFLINE_NEWS_FAILED);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).create();
			return dialog;
		case DIALOG_CHOOSE_SORT_METHOD:
			// Preselects the entry matching mSortMethod, or the first entry if none matches.
			String[] sortMethodArray = getResources().getStringArray(R.array.entryvalues_headline_sort_method);
			int checkItem = 0;
			for (int i = 0; i < sortMethodArray.length; ++i) {
				if (mSortMethod.equals(sortMethodArray[i])) {
					checkItem = i;
					break;
				}
			}
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.sort_dialog_title)
					.setSingleChoiceItems(R.array.entries_headline_sort_method,
							checkItem,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									String[] sortMethodArray = getResources().getStringArray(R.array.entryvalues_headline_sort_method);
									// Choosing an entry only changes mSortMethod; nothing is saved
									// until OK is pressed.
									if (whichButton >= 0 && whichButton < sortMethodArray.length) {
										mSortMethod = sortMethodArray[whichButton];
									}
								}
							})
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									try {
										dismissDialog(DIALOG_CHOOSE_SORT_METHOD);
									} catch (Exception e) {
										e.printStackTrace();
									}
									String oldSort = PreferencesStore.headlineSortMethod;
									// Nothing is sorted or saved when the choice equals the stored
									// preference.
									if (!oldSort.equals(mSortMethod)) {
										PreferencesStore.headlineSortMethod = mSortMethod;
										if(mSortMethod.equals("SORT_UPDATE_TIME")) {
											Collections.sort(mHeadLines, headlineUpdateTimeComparator);
										} else {
											Collections.sort(mHeadLines, headlineIndexComparator);
										}
										SharedPreferences settings = getSharedPreferences("nanopage_config", 0);
										SharedPreferences.Editor editor = settings.edit();
										editor.putString("headline_sort_method", 
												PreferencesStore.headlineSortMethod);
										editor.commit();
										mHeadlinesAdapter.notifyDataSetChanged();
										Intent i = new Intent("com.i9i8.nanopage.HEADLINE_SORT_METHOD_CHANGED");
										getApplicationContext().sendBroadcast(i);
										// A new snapshot and the restart flag make a running
										// thumbnail thread follow the new order. If none is
										// running, the flag stays set, and the next thread makes
										// one empty pass, clears it, and restarts.
										synchronized (mSortChangedLock) {
											mThumbnailItems = new ArrayList<HeadlineItem>(mHeadLines);
											mSortChanged = true;
										}
									}
									WatchDog.saveEventWatchData("clk_sort", mSortMethod);
								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									try {
										dismissDialog(DIALOG_CHOOSE_SORT_METHOD);
									} catch (Exception e) {
										e.printStackTrace();
									}
									// Reverts the working value so that a later addHeadlines sorts
									// by the saved choice.
									mSortMethod = PreferencesStore.headlineSortMethod;
									WatchDog.saveEventWatchData("clk_sort", "cancel");
								}
							})
					.create();
			return dialog;
		case DIALOG_CONNECTION_RESET_ERROR:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.connection_reset_title)
					.setMessage(
							String.format(
									getString(R.string.connection_reset_msg),
									mResetSite, mResetSite))
					.setNegativeButton(R.string.alert_dialog_close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									try {
										dismissDialog(DIALOG_CONNECTION_RESET_ERROR);
										finish();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).create();
			return dialog;
		case DIALOG_DOWNLOAD_APK:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.download_apk_title)
					.setMessage(R.string.download_apk_message)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									try {
										dismissDialog(DIALOG_DOWNLOAD_APK);
									} catch (Exception e) {
										e.printStackTrace();
									}
									// download and install application
									Intent intent = new Intent();
									// The APK URL saved by openArticle is handed to ACTION_VIEW.
									intent.setData(Uri.parse(mApkUrl));
									intent.setAction(Intent.ACTION_VIEW);
									startActivity(intent);
								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									try {
										dismissDialog(DIALOG_DOWNLOAD_APK);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).create();
			return dialog;
		default:
			dialog = super.onCreateDialog(id);
			return dialog;
		}
	}

	/**
	 * Adds display-only state to a headline: the formatted date, the decoded thumbnail and the
	 * visited flag. Only the index, type and essential snippet fields go into JSON.
	 */
	static public class HeadlineItem extends HeadlineWithIndex {
		private static final String ITEM_TYPE_JSON_KEY = "T";
		private static final String SNIPPET_JSON_KEY = "S";
		private static final String INDEX_JSON_KEY = "I";

		String date = null;
		Bitmap thumbnail = null;
		boolean isVisited; // 是否已浏览过

		public HeadlineItem(LinkSnippet snippet, int index, int type, boolean isVisited) {
			super(index, type, snippet);
			this.isVisited = isVisited;
		}

		/**
		 * Returns null if any item fails to serialize.
		 */
		public static JSONArray toJson(ArrayList<HeadlineItem> items) {
			try {
				JSONArray list = new JSONArray();
				for (HeadlineItem item : items) {
					JSONObject jItem = new JSONObject();
					jItem.put(INDEX_JSON_KEY, item.index);
					jItem.put(ITEM_TYPE_JSON_KEY, item.itemType);
					jItem.put(SNIPPET_JSON_KEY, item.snippet
							.toJSONWithEssential());
					list.put(jItem);
				}
				return list;
			} catch (JSONException e) {
				e.printStackTrace();
				WatchDog.saveExceptionWatchData(e);
				return null;
			}
		}

		/**
		 * Restored items all start unvisited; a missing index or type key reads as 0, which is the
		 * current type. Returns null on malformed JSON.
		 */
		public static ArrayList<HeadlineItem> fromJson(String jsonString) {
			try {
				ArrayList<HeadlineItem> list = new ArrayList<HeadlineItem>();
				JSONArray jsonArray = new JSONArray(jsonString);
				int size = jsonArray.length();
				JSONObject item;
				for (int i = 0; i < size; i++) {
					item = jsonArray.getJSONObject(i);
					int index = item.optInt(INDEX_JSON_KEY);
					int itemType = item.optInt(ITEM_TYPE_JSON_KEY);
					LinkSnippet snippet = LinkSnippet
							.fromJSON(item.getJSONObject(SNIPPET_JSON_KEY));
					HeadlineItem headlineItem = new HeadlineItem(snippet, index,
							itemType, false);
					list.add(headlineItem);
				}
				return list;
			} catch (JSONException e) {
				e.printStackTrace();
				WatchDog.saveExceptionWatchData(e);
				return null;
			}
		}

	}
	
	/**
	 * Starts a thumbnail thread only when none is running; a running one picks up new snapshots
	 * through mSortChanged.
	 */
	private void loadThumbnails() {
		if (mLoadThumbnailsThread == null) {
			mLoadThumbnailsThread = new LoadThumbnailsThread();
			mLoadThumbnailsThread.start();
		}
	}

	/**
	 * Built lazily the first time it is needed, and rebuilt by each addHeadlines;
	 * OpenArticleThread sends it to the next screen for paging between articles.
	 */
	public String getHeadlineJSON() {
		if(mHeadlineJSON == null) {
			mHeadlineJSON = HeadlineItem.toJson(mHeadLines).toString();
		}
		return mHeadlineJSON;
	}
	
	/**
	 * Holds just the fields the two comparators need.
	 */
	static public class HeadlineWithIndex {
		int index, itemType;
		LinkSnippet snippet;

		public HeadlineWithIndex(int index, int itemType, LinkSnippet snippet) {
			this.index = index;
			this.itemType = itemType;
			this.snippet = snippet;
		}

	}
	
	/**
	 * Orders by type, then by page index. Example: (0,3), (1,0), (0,1) sorts to (0,1), (0,3),
	 * (1,0). Subtraction works here because both values are small non-negative ints.
	 */
	final static Comparator<HeadlineWithIndex> headlineIndexComparator = new Comparator<HeadlineWithIndex>() {

		@Override
		public int compare(HeadlineWithIndex item1, HeadlineWithIndex item2) {
			return item1.itemType == item2.itemType ? item1.index - item2.index : item1.itemType
				- item2.itemType;
		}
	};
	
	/**
	 * Orders by type, then by newest update time first, with null dates after all dated items.
	 * Example: in one type, dates Mon, null, Wed sort to Wed, Mon, null.
	 */
	final static Comparator<HeadlineWithIndex> headlineUpdateTimeComparator = new Comparator<HeadlineWithIndex>() {

		@Override
		public int compare(HeadlineWithIndex item1, HeadlineWithIndex item2) {
			if(item1.itemType != item2.itemType) {
				return item1.itemType - item2.itemType;
			} else {
				Date date1 = item1.snippet.getUpdateTime();
				Date date2 = item2.snippet.getUpdateTime();
				if(date1 == null && date2 == null) {
					return 0;
				} else if(date1 == null) {
					return 1;
				} else if(date2 == null) {
					return -1;
				} else {
					return date2.compareTo(date1);
				}
			}
		}
	};
	
}
