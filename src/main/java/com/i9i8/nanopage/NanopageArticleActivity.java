/*
 * Shows one article of a site's headline list in a WebView and lets the reader move to
 * neighbouring articles by swipe, trackball or keys. onCreate works out the site, the list page
 * and the headline index from saved state, intent extras, widget statics or a SharedPreferences
 * cache. It then either renders saved HTML at once or starts a PrepareArticleThread. Worker
 * threads fetch HTML off the main thread and post MSG_LOAD_FINISHED to mHandler, which picks the
 * target ArticleData by identity and loads it into its WebView with the skin's CSS appended. Two
 * WebViews sit in a ViewFlipper, and a third, held by mNextArticleData, is prefetched three
 * seconds after the current article is shown.
 */
package com.i9i8.nanopage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.dorterix.nanopage.common.Registry;
import com.dorterix.nanopage.engine.GoogleReader;
import com.dorterix.nanopage.engine.GoogleUser;
import com.dorterix.nanopage.engine.HtmlResource;
import com.dorterix.nanopage.engine.ImageResource;
import com.dorterix.nanopage.engine.LinkSnippet;
import com.dorterix.nanopage.engine.LinkSnippetListPage;
import com.dorterix.nanopage.engine.WebClient;
import com.dorterix.nanopage.engine.supercache.SuperCacheEntry;
import com.dorterix.nanopage.engine.supercache.SuperCacheManager;
import com.dorterix.nanopage.watch.WatchDog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Implements OnCreateContextMenuListener so that every WebView built by makeWebView sends its
 * long-press menus to onCreateContextMenu.
 */
public class NanopageArticleActivity extends CustomActivity implements View.OnCreateContextMenuListener {
	private static final String LOG_TAG = "NanoPageArticle";
	/**
	 * Menu item ids, with Menu.FIRST being 1, come out as: view original 1, error report 2, share
	 * 3, gestures 4, full share 6, settings 7, share by weibo 8, add to favourites 9. They must
	 * stay distinct because onOptionsItemSelected switches on them.
	 */
	private static final int MENU_SETTINGS = Menu.FIRST + 6;
	private static final int MENU_VIEW_ORIGINAL = Menu.FIRST;
	private static final int MENU_SHARE = 3;
	private static final int MENU_SHARE_FULL = 6;
	private static final int MENU_SHARE_BY_WEIBO = Menu.FIRST + 7;
	private static final int MENU_ADD_TO_FAV = Menu.FIRST + 8;
	private static final int MENU_SEND_ERROR_REPORT = Menu.FIRST + 1;
	private static final int MENU_GESTURES = Menu.FIRST + 3;
	/**
	 * What codes handled by mHandler; MSG_LOAD_FINISHED carries a Bundle keyed by the string
	 * constants below.
	 */
	private static final int MSG_FAKE_PROGRESS = 1;
	private static final int MSG_COPY_TO_CLIPBOARD_FINISHED = 10;
	private static final int MSG_LOAD_FINISHED = 0;
	/**
	 * Bundle keys of a MSG_LOAD_FINISHED message: the HTML, its base URL, whether loading failed,
	 * whether the result is for the article on screen, and whether it came from a tapped link
	 * rather than from the headline list.
	 */
	private static final String ARTICLE_CONTENT = "content";
	private static final String ARTICLE_URL = "url";
	private static final String HAS_EXCEPTION_FLAG = "has_exception";
	private static final String IS_CURRENT_FLAG = "is_current";
	private static final String IS_SPEC_FLAG = "is_spec";
	/**
	 * Dialog ids passed to showDialog and answered in onCreateDialog.
	 */
	private static final int DIALOG_NETWORK_ERROR = 3;
	private static final int DIALOG_GESTURES = 5;
	private static final int DIALOG_OFFLINE_ERROR = 6;
	/**
	 * Progress up to this value is simulated while the HTML is fetched. The WebView's own 0 to 100
	 * percent is added on top, so the bar's maximum is 310.
	 */
	private static final int DATA_READY_PROGRESS = 210;
	/**
	 * Minimum fling speed, in the pixels per second that GestureDetector reports, for a page turn;
	 * onFling also uses it to time long-press suppression.
	 */
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	/**
	 * Type 1 reads the medium widget's headline list; 0 and every other value take the small
	 * widget's url and index (see onCreate).
	 */
	private int mWidgetType;
	private ViewFlipper mFlipper = null;
	/**
	 * The two WebViews held by mFlipper. The one at mCurrentWebViewIndex shows the current
	 * article, and the other slot is replaced on each page turn.
	 */
	private MyWebView mWebViews[] = new MyWebView[2];
	private int mCurrentWebViewIndex = 0;
	private Animation mAnimPushInLeft = null;
	private Animation mAnimPushOutLeft = null;
	private Animation mAnimPushInRight = null;
	private Animation mAnimPushOutRight = null;
	private RelativeLayout mFontAdjustLayout = null;

	private String mSiteName=null;
	private String mSiteId=null;
	/**
	 * URL of the article on screen. It is kept in step on page turns and link taps and passed back
	 * to the reader in back().
	 */
	private String mSnippetUrl=null;
	/**
	 * Feed entry id. When it is set, addToFav also stars the entry through GoogleReader.
	 */
	private String mEntryId=null;
	/**
	 * In offline mode only file: links are followed, menu group 0 is hidden, and errors show the
	 * offline dialog instead of the network one.
	 */
	private boolean mIsOffline=false;

	private VisitRecordManager mVisiteRecordManager = null;
	private HistoryManager mHistoryManager = null;
	private FavoriteArticleManager mFavoriteArticleManager = null;

	/**
	 * List page the headlines come from, looked up in AppRuntime or rebuilt from the
	 * nanopage_cache preferences.
	 */
	private LinkSnippetListPage mSitePage = null;
	/**
	 * Index of the current article in mHeadlines. -1 means the article is not in the list, which
	 * stops page turns and prefetching.
	 */
	private int mCurrentIndexInSite = -1;
	private ProgressBar mProgressBar = null;

	private boolean mIsFromWidget = false;
	private boolean mIsFromHistory = false;
	private boolean mIsFromFavoriteArticles = false;
	/**
	 * Article on screen; its webview is the one at mWebViews[mCurrentWebViewIndex].
	 */
	private ArticleData mCurrentArticleData = null;
	/**
	 * Set first in onDestroy so that late MSG_LOAD_FINISHED messages are not loaded into destroyed
	 * WebViews.
	 */
	private boolean mOnDestroy = false;
	private MyWebViewClient mMyWebViewClient = new MyWebViewClient();
	private MyWebChromeClient mMyWebChromeClient = new MyWebChromeClient();
	/**
	 * Headlines in display order; mCurrentIndexInSite indexes this list.
	 */
	private List<NanopageReaderActivity.HeadlineItem> mHeadlines=null;

	/**
	 * True until the user turns a page or follows a link. The error dialogs close the activity
	 * only while it is true, since no article has been shown yet.
	 */
	private boolean mIsJustEnter=true;

	/**
	 * Preference values last applied to the WebViews. onRestart compares them so that only changed
	 * settings are reapplied.
	 */
	private boolean mPreviousSupportZoomPrefValue = false;
	private boolean mPreviousLoadImagePrefValue = false;
	/**
	 * Serialized headline list passed by the caller; it is used when AppRuntime no longer holds
	 * the list and is written back in onSaveInstanceState.
	 */
	private String mHeadlineJSON = null;
	private String mSortMethod = PreferencesStore.headlineSortMethod;
	private boolean isBtnTransparent = false;
    
   
	/**
	 * Builds the headline list from a page, tagging each snippet with its position in the page,
	 * then sorts it. With SORT_UPDATE_TIME the order follows update time; otherwise it follows
	 * page order. mCurrentIndexInSite therefore indexes this sorted list, not the page.
	 */
	public void setHeadlinesFromPage(LinkSnippetListPage page){
		mHeadlines = new ArrayList<NanopageReaderActivity.HeadlineItem>();
        for (int i = 0; i < page.getSnippetCount(); i++) {
            mHeadlines.add(new NanopageReaderActivity.HeadlineItem(page.getSnippet(i), i, NanopageReaderActivity.HEADLINE_CURRENT_NEWS_ITEM_TYPE, false));
        }
        if (mSortMethod.equals("SORT_UPDATE_TIME")) {
            Collections.sort(mHeadlines, NanopageReaderActivity.headlineUpdateTimeComparator);
        } else {
            Collections.sort(mHeadlines, NanopageReaderActivity.headlineIndexComparator);
        }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setTheme must run before setContentView to take effect. The black night theme wins over
		// any skin.
		if (PreferencesStore.currentThemeBlack) {
            setTheme(R.style.Theme_Black_Custom);
        } else if (PreferencesStore.currentSkin.equals("pink")) {
        	setTheme(R.style.Theme_Light_PINK);
        } else if (PreferencesStore.currentSkin.equals("black")) {
        	setTheme(R.style.Theme_Light_BLACK);
        } else if (PreferencesStore.currentSkin.equals("red")) {
            setTheme(R.style.Theme_Light_RED);
        } else {
            setTheme(R.style.Theme_Light_CustomeTitleBar);
        }
		setContentView(R.layout.nanopage_article);

		// Records what the WebViews are built with, so onRestart can detect later preference
		// changes.
		mPreviousSupportZoomPrefValue = PreferencesStore.supportZoom;
		mPreviousLoadImagePrefValue = PreferencesStore.loadImages;

		mProgressBar = (ProgressBar) findViewById(R.id.titleProgressBar);
		mProgressBar.setIndeterminate(false);
		// Maximum of 310: 210 for the simulated fetch plus 100 for WebView rendering.
		mProgressBar.setMax(DATA_READY_PROGRESS + 100);

		mFontAdjustLayout = (RelativeLayout) findViewById(R.id.font_adjust_layout);

		installBackButtonCallback();

		ImageButton button = (ImageButton) findViewById(R.id.font_button);
		button.setVisibility(View.VISIBLE);

		// The font button image follows the same theme and skin order as setTheme above; the
		// default skin keeps the layout's image.
		if (PreferencesStore.currentThemeBlack) {
			button.setImageResource(R.drawable.font_btn_night_status);
		} else if (PreferencesStore.currentSkin.equals("pink")) {
			button.setImageResource(R.drawable.font_btn_pink_status);
		} else if (PreferencesStore.currentSkin.equals("black")) {
			button.setImageResource(R.drawable.font_btn_black_status);
		} else if (PreferencesStore.currentSkin.equals("red")) {
			button.setImageResource(R.drawable.font_btn_red_status);
		}

		// Toggles the font panel and attaches the larger and smaller listeners. They are attached
		// again on every click, so the panel's buttons respond only after this button has been
		// pressed once.
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					if (mFontAdjustLayout.isShown()) {
						mFontAdjustLayout.setVisibility(View.GONE);
					} else {
						mFontAdjustLayout.setVisibility(View.VISIBLE);
					}

					final ImageButton largerButton = (ImageButton) NanopageArticleActivity.this.findViewById(R.id.font_larger_button);
					largerButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// webFontSize is an index into Constants.webTextSizes kept between 0
							// and 4. Both the visible and the prefetched WebView are updated, so
							// the new size survives a page turn.
							if (PreferencesStore.webFontSize < 4) {
								PreferencesStore.webFontSize++;
								if (mCurrentArticleData != null && mCurrentArticleData.webview != null) {
									mCurrentArticleData.webview.getSettings().setTextSize(Constants.webTextSizes[PreferencesStore.webFontSize]);
								}

								if (mNextArticleData != null && mNextArticleData.webview != null) {
									mNextArticleData.webview.getSettings().setTextSize(Constants.webTextSizes[PreferencesStore.webFontSize]);
								}

								// Save changes
								SharedPreferences settings = NanopageArticleActivity.this.getSharedPreferences("nanopage_config", 0);
								SharedPreferences.Editor editor = settings.edit();
								// Persisted under web_font_size in nanopage_config so the size is
								// kept across launches.
								editor.putInt("web_font_size", PreferencesStore.webFontSize);
								editor.commit();
							}
						}

					});

					final ImageButton smallerButton = (ImageButton) NanopageArticleActivity.this.findViewById(R.id.font_smaller_button);

					smallerButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Mirrors the larger button, with 0 as the lower bound.
							if (PreferencesStore.webFontSize > 0) {
								PreferencesStore.webFontSize--;
								if (mCurrentArticleData != null && mCurrentArticleData.webview != null) {
									mCurrentArticleData.webview.getSettings().setTextSize(Constants.webTextSizes[PreferencesStore.webFontSize]);
								}

								if (mNextArticleData != null && mNextArticleData.webview != null) {
									mNextArticleData.webview.getSettings().setTextSize(Constants.webTextSizes[PreferencesStore.webFontSize]);
								}

								// Save changes
								SharedPreferences settings = NanopageArticleActivity.this.getSharedPreferences("nanopage_config", 0);
								SharedPreferences.Editor editor = settings.edit();
								editor.putInt("web_font_size", PreferencesStore.webFontSize);
								editor.commit();
							}
						}

					});

				} catch (Exception e) {
					e.printStackTrace();
					Utils.logException(e);
				}
			}

		});

		mOnDestroy = false;

		// The shared managers are started with the application context, which outlives this
		// activity.
		mVisiteRecordManager = VisitRecordManager.getInstance();
		mVisiteRecordManager.startAutoSave(getApplicationContext());

		mHistoryManager = HistoryManager.getInstance();
		mHistoryManager.init(getApplicationContext());

		mFavoriteArticleManager = FavoriteArticleManager.getInstance();
		mFavoriteArticleManager.loadData(getApplicationContext());

		mFlipper = (ViewFlipper) findViewById(R.id.flipper);
		mAnimPushInLeft = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		mAnimPushInRight = AnimationUtils.loadAnimation(this, R.anim.push_in_right);

		mAnimPushOutLeft = AnimationUtils.loadAnimation(this, R.anim.push_out_left);
		mAnimPushOutRight = AnimationUtils.loadAnimation(this, R.anim.push_out_right);

		// Both slots start empty, so makeWebView creates a new view for each, and both views are
		// added to the flipper.
		for (int i = 0; i < 2; i++) {
			mWebViews[i] = makeWebView(mWebViews[i]);
			mFlipper.addView(mWebViews[i]);
		}

		SharedPreferences settings = getSharedPreferences("nanopage_config", 0);

		// The gestures help is shown only on the first article ever opened. The flag is cleared
		// only if showDialog did not throw.
		if(settings.getBoolean("show_guestrues", true)){
			try {
				showDialog(DIALOG_GESTURES);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("show_guestrues", false);
				editor.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String articleContent = null;

		// Restored state wins over intent extras. A recreated activity reads back the same keys
		// that onSaveInstanceState wrote.
		if (savedInstanceState != null) {
			mSiteName = savedInstanceState.getString("site_name");
			mSiteId = savedInstanceState.getString("site_id");
			mSnippetUrl = savedInstanceState.getString("snippet_url");
			mCurrentIndexInSite = savedInstanceState.getInt("position");
			mIsFromWidget = savedInstanceState.getBoolean("is_from_widget");
			mWidgetType = savedInstanceState.getInt("widget_type");
			mIsFromHistory = savedInstanceState.getBoolean("is_from_history");
			mIsFromFavoriteArticles = savedInstanceState.getBoolean("is_from_favorite_articles");
			mIsOffline = savedInstanceState.getBoolean("is_offline");
			// sort_method falls back to the global preference when none was saved.
			mSortMethod = savedInstanceState.containsKey("sort_method") ? savedInstanceState.getString("sort_method") : PreferencesStore.headlineSortMethod;
			mEntryId = savedInstanceState.getString("entry_id");
			articleContent = savedInstanceState.getString("article");
			mHeadlineJSON = savedInstanceState.getString("headline");
		} else {
			// Without extras, every flag is false, the widget type is 0 and there is no content,
			// so the article will be fetched.
			Bundle bundle = this.getIntent().getExtras();
			mIsFromWidget = bundle != null ? bundle.getBoolean("is_from_widget") : false;
			mWidgetType = bundle != null ? bundle.getInt("widget_type") : 0;
			mIsFromHistory = bundle != null ? bundle.getBoolean("is_from_history") : false;
			mIsFromFavoriteArticles = bundle != null ? bundle.getBoolean("is_from_favorite_articles") : false;
			mIsOffline = bundle != null ? bundle.getBoolean("is_offline") : false;
			mSortMethod = (bundle != null) && bundle.containsKey("sort_method") ? bundle.getString("sort_method") : PreferencesStore.headlineSortMethod;
			articleContent= bundle != null ?	bundle.getString("article"):null;
			mEntryId= bundle != null ?	bundle.getString("entry_id"):null;
			mHeadlineJSON = bundle != null ? bundle.getString("headline") : null;
		}

		// Site identity comes from saved state first; only when it is missing is it taken from the
		// widget service or the intent.
		try {
			Bundle bundle = this.getIntent().getExtras();
			if (mSiteName == null || mSiteId == null) {
				// Widget launches read the site from AppWidgetService statics, and fall back to
				// the nanopage_cache preferences when those are null.
				if (mIsFromWidget == true) {
					try {
						mSiteName = AppWidgetService.mSiteName;
						mSiteId = AppWidgetService.mSiteId;
						if (mSiteId == null || mSiteName == null) {
							settings = getSharedPreferences("nanopage_cache", 0);
							mSiteId = settings.getString("widget_site_id", null);
							mSiteName = settings.getString("widget_site_name", null);
						}

						// For type 1 the url is read from AppWidgetService.mHeadlines at the
						// medium index. A bad index throws and is caught just below, leaving
						// mSnippetUrl unset.
						switch (mWidgetType) {
						case 0:
							mSnippetUrl = AppWidgetService.getSmallSnippetUrl();
							mCurrentIndexInSite = AppWidgetService.mSmallCurrentIndex;
							break;
						case 1:
							mCurrentIndexInSite = AppWidgetService.getMediumCurrentIndex();
							mSnippetUrl = AppWidgetService.mHeadlines.get(mCurrentIndexInSite).snippet.getUrl();
							break;
						default:
							mSnippetUrl = AppWidgetService.getSmallSnippetUrl();
							mCurrentIndexInSite = AppWidgetService.mSmallCurrentIndex;
						}
					} catch (Exception e) {
						e.printStackTrace();
						Utils.logException(e);
					}
				} else {
					mSiteName = bundle != null ? bundle.getString("site_name") : null;
					mSiteId = bundle != null ? bundle.getString("site_id") : null;
					mSnippetUrl = bundle != null ? bundle.getString("snippet_url") : null;
					mCurrentIndexInSite = bundle != null ? bundle.getInt("position") : -1;
					// Articles opened from favourites are treated as outside any list, which stops
					// page turns.
					if(mIsFromFavoriteArticles)
						mCurrentIndexInSite=-1;
				}
			}
			// Without a site name and id, control goes to the else branch, which returns the user
			// to StartupActivity.
			if (mSiteName != null && mSiteId != null) {
				if (mIsFromWidget == true) {
					// The widget list page comes from AppRuntime, or else from its JSON copy in
					// nanopage_cache, which is registered again so later lookups find it. When no
					// url is known, it is taken from the page at mCurrentIndexInSite; an index
					// outside 0 to count-1 throws, which sends the user to StartupActivity.
					mSitePage = (LinkSnippetListPage) AppRuntime.getInstance().get("page://widget");
					if (mSitePage == null) {
						settings = getSharedPreferences("nanopage_cache", 0);
						String jsonString = settings.getString("widget_site_page", null);
						if (jsonString != null) {
							mSitePage = Utils.deserializeListPage(jsonString);
							AppRuntime.getInstance().register("page://widget", mSitePage);
							if (mSnippetUrl == null) {
								if (mCurrentIndexInSite < 0 || mCurrentIndexInSite >= mSitePage.getSnippetCount())
									throw new Exception("mSnippetUrl is null, restore from cache failed, isFromWidget ? " + mIsFromWidget);
								mSnippetUrl = mSitePage.getSnippet(mCurrentIndexInSite).getUrl();
							}
						}
					}
					// At entry, only widget launches record the visit.
					mVisiteRecordManager.addVisitRecord(mSnippetUrl);
				} else {
					mSitePage = (LinkSnippetListPage) AppRuntime.getInstance().get("page://" + mSiteId);
					if (mSitePage == null) {
						settings = getSharedPreferences("nanopage_cache", 0);
						String jsonString = settings.getString("page://" + mSiteId, null);
						if (jsonString != null) {
							mSitePage = Utils.deserializeListPage(jsonString);
							AppRuntime.getInstance().register("page://" + mSiteId, mSitePage);
							if (mSnippetUrl == null) {
								if (mCurrentIndexInSite < 0 || mCurrentIndexInSite >= mSitePage.getSnippetCount())
									throw new Exception("mSnippetUrl is null, restore from cache failed, isFromWidget ? " + mIsFromWidget);
								mSnippetUrl = mSitePage.getSnippet(mCurrentIndexInSite).getUrl();
							}
						}
					}
				}
				// Only favourites may continue without a list page.
				if (mSitePage == null && !mIsFromFavoriteArticles)
					throw new Exception("sitepage is null,mIsFromWidget="+mIsFromWidget+",mSiteId="+mSiteId);
				if(mIsFromHistory || mIsFromWidget==true){
					setHeadlinesFromPage(mSitePage);
				}else{
				mHeadlines=(List<NanopageReaderActivity.HeadlineItem>)AppRuntime.getInstance().get("hl://"+mSiteId);
					if (mHeadlines == null) {
						if (mHeadlineJSON != null) {
							mHeadlines = NanopageReaderActivity.HeadlineItem.fromJson(mHeadlineJSON);
						}
					} else {
						Log.e(LOG_TAG, "Can not recover headlines for " + mSiteName);
					}
				}
				
				// Recorded for tracking only; the article still opens as an unlisted one.
				if(mCurrentIndexInSite<0&&!mIsFromHistory&&!mIsFromFavoriteArticles){
					WatchDog.saveExceptionWatchData(new Exception("NOT A EXCEPTION mCurrentIndexInSite is -1, no such article in list, mIsFromWidget "+mIsFromWidget+",mSiteId="+mSiteId+",mSnippetUrl"+mSnippetUrl));
				}
				setTitle(mSiteName);
				
				mCurrentArticleData = new ArticleData();
				// An unlisted article gets a snippet with the known url and the placeholder title.
				if(mCurrentIndexInSite<0){
					mCurrentArticleData.snippet =new LinkSnippet(mSnippetUrl,getString(R.string.unknow_title));
				}else{
					mCurrentArticleData.snippet = mHeadlines.get(mCurrentIndexInSite).snippet;
				}
				mCurrentArticleData.webview = mWebViews[mCurrentWebViewIndex];
				mNextArticleData = null;

				// Saved HTML is shown at once without fetching. The skin's CSS is appended after
				// the HTML, in the same order mHandler uses.
				if (articleContent != null) {
					mCurrentArticleData.articleContent = articleContent;
					mCurrentArticleData.isLoaded = true;
					mCurrentArticleData.isLoading = false;
					// The bar jumps to the data-ready mark only if the WebView has already
					// finished rendering.
					if (mCurrentArticleData.webview.getProgress() >= 100) {
						mProgressBar.setProgress(DATA_READY_PROGRESS);
					}

					try {
						String url = mCurrentArticleData.snippet.getUrl();

						if (PreferencesStore.currentThemeBlack) {
							mCurrentArticleData.webview.loadDataWithBaseURL(url, mCurrentArticleData.articleContent + PreferencesStore.themeNightCSS, "text/html",
									"UTF-8", "");
						} else if (PreferencesStore.currentSkin.equals("pink")) {
							mCurrentArticleData.webview.loadDataWithBaseURL(url, mCurrentArticleData.articleContent + "<style type=\"text/css\">body{background:#fff6fa;}</style>", "text/html",
									"UTF-8", "");
						} else if (PreferencesStore.currentSkin.equals("black")) {
							mCurrentArticleData.webview.loadDataWithBaseURL(url, mCurrentArticleData.articleContent + "<style type=\"text/css\">body{background:#fbfbfb;}</style>", "text/html",
									"UTF-8", "");
						} else if (PreferencesStore.currentSkin.equals("red")) {
							mCurrentArticleData.webview.loadDataWithBaseURL(url, mCurrentArticleData.articleContent + "<style type=\"text/css\">body{background:#fff8f8;}</style>", "text/html",
									"UTF-8", "");
						} else {
							mCurrentArticleData.webview.loadDataWithBaseURL(url, mCurrentArticleData.articleContent, "text/html", "UTF-8", "");
						}

						// Favourites are not written to history, and no next article is prefetched
						// for them.
						if (!mIsFromFavoriteArticles) {
							mHistoryManager.addItem(new HistoryManager.HistoryItem(HistoryManager.HistoryItem.TYPE_ARTICLE, mSiteId, mSiteName,
									mSitePage.getOriginalUrl(), mSitePage.getUrl(), mCurrentArticleData.snippet.getTitle(), mCurrentArticleData.snippet.getUrl()));
		
							AppRuntime.getInstance().reportUserLocation(3, mSitePage, mCurrentIndexInSite, getApplicationContext());
							prepareNextArticle();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Utils.logException(e);
					}

				} else {
					prepareCurrentArticle();
				}
			} else {
				Intent intent = new Intent(getApplicationContext(), StartupActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Utils.logException(e);
			Intent intent = new Intent(getApplicationContext(), StartupActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Only settings that changed since the last apply are pushed to the existing WebViews, and
		// then the remembered value is updated.
		if (mPreviousSupportZoomPrefValue != PreferencesStore.supportZoom) {
			for (WebView webview : mWebViews) {
				if (webview != null) {
					webview.getSettings().setBuiltInZoomControls(PreferencesStore.supportZoom);
				}
			}
			mPreviousSupportZoomPrefValue = PreferencesStore.supportZoom;
		}
		if (mPreviousLoadImagePrefValue != PreferencesStore.loadImages) {
			for (WebView webview : mWebViews) {
				if (webview != null) {
					webview.getSettings().setLoadsImagesAutomatically(PreferencesStore.loadImages);
				}
			}
			mPreviousLoadImagePrefValue = PreferencesStore.loadImages;
		}
	}

	/**
	 * Configures a WebView, reusing old when it is given. The view fills its parent, uses the
	 * shared gesture detector, saves no passwords or form data, takes zoom, images and text size
	 * from the preferences, and uses the shared clients and this activity's context menu. Views
	 * are not added to the flipper here; callers do that.
	 */
	protected MyWebView makeWebView(MyWebView old) {
		MyWebView webview = old;
		if (webview == null) {
			webview = new MyWebView(this);
		}

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		webview.setLayoutParams(params);
		// Touches go to gestureScanner, so flings on the page turn articles.
		webview.setGestureDetector(gestureScanner);

		WebSettings webSettings = webview.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setSupportZoom(true);
		if(mIsOffline)
		webSettings.setJavaScriptEnabled(false);
		else webSettings.setJavaScriptEnabled(false);
		webSettings.setBuiltInZoomControls(PreferencesStore.supportZoom);
		webSettings.setDefaultTextEncodingName("utf-8");

		webSettings.setLoadsImagesAutomatically(PreferencesStore.loadImages);
		webSettings.setTextSize(Constants.webTextSizes[PreferencesStore.webFontSize]);

		webview.setWebViewClient(mMyWebViewClient);
		webview.setWebChromeClient(mMyWebChromeClient);
                
		if (PreferencesStore.currentThemeBlack) {
			webview.setBackgroundColor(Color.BLACK);
		} else {
			webview.setBackgroundColor(Color.WHITE);
		}
		webview.setOnCreateContextMenuListener(this);

		return webview;
	}
	/**
	 * Shared by every WebView; tapped links are fetched through the engine instead of being loaded
	 * by the WebView.
	 */
	final class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Online only http links are followed, and offline only file links. Returning true in
			// every case stops the WebView from navigating by itself, so other schemes do nothing.
			// The result comes back as a MSG_LOAD_FINISHED carrying IS_SPEC_FLAG.
			if (mIsOffline?url.startsWith("file"):url.startsWith("http")) {
				showProcessIndicator(true);
				mProgressBar.setProgress(0);
				mProgressBar.setVisibility(View.VISIBLE);
				startFakeProgress();
				String title = null;
				try {
					title = mCurrentArticleData.snippet.getTitle();
				} catch (Exception e) {
					e.printStackTrace();
					Utils.logException(e);
				}
				new PrepareArticleOfSpecifiedUrl(url, title, view).start();
				// Following a link ends the just-entered state, so a later error dialog no longer
				// closes the activity.
				mIsJustEnter = false;
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			try {
				if(mIsOffline){
					showDialog(DIALOG_OFFLINE_ERROR);
					}else{
					showDialog(DIALOG_NETWORK_ERROR);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	final class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// Only the current view moves the bar, as 210 plus its render percent, so a
			// prefetching WebView does not disturb it; any view reaching 100 hides the bar.
			if (mCurrentArticleData.webview == view)
				mProgressBar.setProgress(newProgress + DATA_READY_PROGRESS);
			if (newProgress == 100) {
				showProcessIndicator(false);
				mProgressBar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("site_name", mSiteName);
		outState.putString("site_id", mSiteId);
		outState.putString("snippet_url", mSnippetUrl);
		outState.putInt("position", mCurrentIndexInSite);
		outState.putBoolean("is_from_widget", mIsFromWidget);
		outState.putInt("widget_type", mWidgetType);
		outState.putBoolean("is_from_history", mIsFromHistory);
		outState.putBoolean("is_from_favorite_articles", mIsFromFavoriteArticles);
		outState.putBoolean("is_offline", mIsOffline);
		outState.putString("sort_method", mSortMethod);
		outState.putString("entry_id", mEntryId);
		outState.putString("article", mCurrentArticleData.articleContent);
		outState.putString("headline", this.mHeadlineJSON);
	}

	@Override
	protected void onDestroy() {
		// Set before anything else so that queued load results are dropped. The prefetch and
		// fake-progress timers are then stopped, and both flipper WebViews are destroyed.
		mOnDestroy = true;
		cancelPrepareNextArticle();
		if (mFakeProgressTimer != null) {
			mFakeProgressTimer.cancel();
		}
		for (int i = 0; i < 2; i++) {
			if (mWebViews[i] != null) {
				mWebViews[i].destroy();
				mWebViews[i] = null;
			}
		}
		super.onDestroy();
		// Drops the cached list page from AppRuntime, so a later entry rebuilds it from
		// nanopage_cache.
		AppRuntime.getInstance().remove("page://" + mSiteId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Group 0 holds every item except gestures, which is group 1, so onPrepareOptionsMenu can
		// hide all the others together when offline.
		menu.add(0, MENU_VIEW_ORIGINAL, 0, R.string.nanopage_view_original).setIcon(R.drawable.menu_viewlink);
		menu.add(0, MENU_SHARE_BY_WEIBO, 1, R.string.share_link_by_weibo).setIcon(R.drawable.menu_share_link);
		menu.add(0, MENU_SHARE, 2, R.string.share_link).setIcon(R.drawable.menu_share_link);
		menu.add(0, MENU_SHARE_FULL, 3, R.string.share_full).setIcon(R.drawable.menu_share_content);
		// An article opened from favourites cannot be added again.
		if(!mIsFromFavoriteArticles)
			menu.add(0, MENU_ADD_TO_FAV, 4, R.string.menu_add_to_fav).setIcon(R.drawable.menu_add_to_fav);
		menu.add(0, MENU_SEND_ERROR_REPORT, 5, R.string.send_error_report).setIcon(R.drawable.menu_errorreport);
		menu.add(1, MENU_GESTURES, 6, R.string.gestures_dialog_title).setIcon(R.drawable.hand);
		menu.add(0, MENU_SETTINGS, 7, R.string.menu_settings).setIcon(R.drawable.menu_settings);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// When offline, only the gestures item stays visible.
		if(mIsOffline){
			menu.setGroupVisible(0, false);
		}
		else menu.setGroupEnabled(0, true);
		// Position 3, with the orders used above, is the full-text share item.
		menu.getItem(3).setEnabled(true);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every action needs the current snippet; without one, nothing happens and false is
		// returned.
		if (mCurrentArticleData != null && mCurrentArticleData.snippet != null) {
			String url = mCurrentArticleData.snippet.getOriginalUrl();
			// Holds the snippet's url despite its name; the error report uses it instead of the
			// original url in test mode.
			String title = mCurrentArticleData.snippet.getUrl();
			String subject = mCurrentArticleData.snippet.getTitle();

			switch (item.getItemId()) {
			case MENU_VIEW_ORIGINAL: {

				Uri uri = Uri.parse(url);
				Intent intent = new Intent();
				intent.setData(uri);
				intent.setAction("android.intent.action.VIEW");

				startActivity(intent);
			}
				return true;
			case MENU_SEND_ERROR_REPORT:
				Date dateNow = new Date();
				String dateNowStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dateNow);
				TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
				String idMD5 = "";
				try {
					// The tracking id is an md5 of the device id; if md5 throws
					// UnsupportedEncodingException, the id stays empty.
					idMD5 = Utils.md5(tm.getDeviceId());
				} catch (UnsupportedEncodingException e) {
				}

				// The lines are joined with no separator, each ending in its own newline. When
				// offline, the URL line is an empty string and so drops out.
				String[] msg = { 
						"\n\n\n",
						"---------------------------------\n",
						"Title:" + subject + "\n", 
						"Site:" + mSiteName + "\n", 
						mIsOffline?"": "URL:" + (TestModeUtils.isTestMode ? title : url) + "\n", 
						"Time:" + dateNowStr + "\n", 
						"Version:" + getString(R.string.app_version_name) + "\n", 
						"Tracking ID:" + idMD5 + "\n" 
				};
				
				String body = Utils.join(msg, "");
				sendEmail(getString(R.string.error_report_email), getString(R.string.error_report_title) + " " + dateNowStr, body);
				return true;
			case MENU_SHARE:
				shareLink();
				return true;
			case MENU_SHARE_FULL:
				shareFull();
				return true;
			// Opens the preference screen with which set to 2, then breaks out, so this case
			// returns false.
			case MENU_SETTINGS:
				Intent i = new Intent(this, NanopagePreferenceActivity.class);
				i.putExtra("which", 2);
				startActivity(i);
				break;
			case MENU_SHARE_BY_WEIBO:
				shareByWeibo();
				return true;
			case MENU_ADD_TO_FAV:
				addToFav();
				return true;
			case MENU_GESTURES:
				try {
					showDialog(DIALOG_GESTURES);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			default:
				break;
			}
		}
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Image hits offer saving and viewing the original image. Any other hit offers copy and
		// share, but only when the longPressMenu preference is on.
		WebView.HitTestResult result = ((WebView) v).getHitTestResult();

		if (result != null) {

			switch (result.getType()) {

			case WebView.HitTestResult.IMAGE_TYPE:
				String extra = result.getExtra();
				menu.setHeaderTitle(mCurrentArticleData.snippet.getTitle());
				menu.add(0, 0, 0, R.string.save_image);
				menu.add(0, 1, 1, R.string.view_image);
				// Item ids 0 and 1 are local to this context menu, so they do not clash with the
				// options menu ids.
				menu.findItem(0).setOnMenuItemClickListener(new Download(extra));
				menu.findItem(1).setOnMenuItemClickListener(new ViewOriginalImage(extra));
				break;

			default:
				if (PreferencesStore.longPressMenu) {
					menu.setHeaderTitle(mCurrentArticleData.snippet.getTitle());
					menu.add(0, 0, 0, R.string.copy_to_clipboard_menu_item);
					menu.add(0, 1, 1, R.string.share_link_by_weibo);
					menu.findItem(0).setOnMenuItemClickListener(new CopyPageContentToClipboard());
					menu.findItem(1).setOnMenuItemClickListener(new ShareLinkByWeiboMenuItemListener());

				}
			}
		}
	}

	/**
	 * Copies only once the HTML is loaded; the copying runs on a separate thread.
	 */
	private class CopyPageContentToClipboard implements MenuItem.OnMenuItemClickListener {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if (mCurrentArticleData != null && mCurrentArticleData.articleContent != null) {
				new CopyToClipboardThread().start();
			}
			return true;
		}
	}

	private class ShareLinkByWeiboMenuItemListener implements MenuItem.OnMenuItemClickListener{
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			shareByWeibo();
			return true;
		}
	}
	/**
	 * Saves the pressed image by passing its url to onDownloadStartNoStream.
	 */
	private class Download implements MenuItem.OnMenuItemClickListener {
		private String mText;

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			onDownloadStartNoStream(mText, null, null, null, -1);
			return true;
		}

		public Download(String toDownload) {
			mText = toDownload;
		}
	}

	/**
	 * Opens the full-size version of a pressed image. It scans the loaded HTML for img tags with
	 * src before osrc and opens the osrc of the first tag whose src matches. Tags without osrc, or
	 * with osrc before src, never match; in that case a toast says there is no original.
	 */
	private class ViewOriginalImage implements MenuItem.OnMenuItemClickListener {
		private String mText;

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			boolean found = false;
			Pattern pattern;
			pattern = Pattern.compile("<img[^<>]*?src=\"([^\"]+?)\"[^<>]*?osrc=\"([^\"]+?)\"[^<>]*?>", Pattern.DOTALL);
			Matcher matcher = pattern.matcher(mCurrentArticleData.articleContent);
			while (matcher.find()) {
				// The HTML escapes & in src, while the WebView reports the decoded URL. For
				// example, src="a?x=1&amp;y=2" compares equal to a?x=1&y=2. The first tag whose
				// src matches decides.
				String src = matcher.group(1).replace("&amp;", "&");
				String original = matcher.group(2);
				if (src.equals(mText)) {
					if (original != null) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(original));
						startActivity(intent);
						found = true;
					}
					break;
				}
			}
			if (!found)
				Toast.makeText(getApplicationContext(), getString(R.string.no_original_image_tip), Toast.LENGTH_LONG).show();
			return true;
		}

		public ViewOriginalImage(String url) {
			mText = url;
		}
	}

	/**
	 * When external storage is not mounted, a dialog explains whether it is shared or absent.
	 * Otherwise an ongoing notification with id 3 is shown and a DownloadImageThread copies the
	 * image.
	 */
	void onDownloadStartNoStream(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {

		String sdStatus = Environment.getExternalStorageState();
		if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			int title;
			String msg;

			if (sdStatus.equals(Environment.MEDIA_SHARED)) {
				msg = getString(R.string.download_sdcard_busy_dlg_msg);
				title = R.string.download_sdcard_busy_dlg_title;
			} else {
				msg = getString(R.string.download_no_sdcard_dlg_msg);
				title = R.string.download_no_sdcard_dlg_title;
			}
			// Popup a dialog to indicate the error.
			new AlertDialog.Builder(this).setTitle(title).setIcon(android.R.drawable.ic_dialog_alert).setMessage(msg)
			.setPositiveButton(R.string.alert_dialog_ok, null).show();
		} else {
			String title = getString(R.string.is_downloading);
			NotificationManager nm = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
			RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.statusbar);
			contentView.setTextViewText(R.id.title, title);
			contentView.setTextViewText(R.id.percent, "");
			contentView.setTextViewText(R.id.progress_text, "0%");
			contentView.setProgressBar(R.id.progress_bar, 0, 0, false);

			Notification status = new Notification(); // 生成status
			status.contentView = contentView;

			// Ongoing, so the notification stays until mDownloadImageHandler cancels id 3.
			status.flags |= Notification.FLAG_ONGOING_EVENT;
			status.icon = R.drawable.stat_download;

			Intent intent = new Intent(); // 跳转
			PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
			status.contentIntent = pending;

			nm.notify(3, status);

			new DownloadImageThread(url).start();

		}
	}

	/**
	 * Downloads the image through ImageResource and copies the file into a downloads folder under
	 * external storage. The file is named after part of the url's md5 plus the source extension.
	 * The downloaded copy is then deleted, and the saved path is reported to
	 * mDownloadImageHandler; any failure reports FAILED.
	 */
	class DownloadImageThread extends Thread {
		String mUrl;

		DownloadImageThread(String url) {
			mUrl = url;
		}

		@Override
		public void run() {
			// Initializes the engine's web client if needed, before ImageResource downloads.
			Utils.initWebClientIfNecessary(getApplicationContext());
			String str = null;
			FileInputStream in = null;
			FileOutputStream out = null;
			try {
				ImageResource resource = new ImageResource(mUrl, mUrl);
				resource.downloadBestViewFile(null, false);
				StringBuilder app_name = new StringBuilder();
				app_name.append(Environment.getExternalStorageDirectory()).append("/dorterix/downloads/");
				str = app_name.toString();
				File f = new File(str);
				if (!f.exists())
					f.mkdirs();

				str = resource.getBestViewFileLocalPath();
				// The file name is the md5 string from index 22 on; for a 32-character hex digest,
				// that is its last 10 characters.
				app_name.append(Utils.md5(mUrl).substring(22));
				int insertPosition = app_name.length();
				String ext = "";
				// The extension is taken from the downloaded file's path, dot included. A dot at
				// index 0, or no dot at all, gives no extension.
				int i = str.lastIndexOf(".");
				if (i > 0) {
					ext = str.substring(i);
					app_name.append(ext);
				}
				String oldPath = str;
				str = app_name.toString();
				File toFile = new File(str);

				// Name clashes get _1, _2 and so on before the extension, rewritten from
				// insertPosition each time. For example, if h.jpg exists the next try is h_1.jpg,
				// then h_2.jpg.
				for (i = 1; toFile.exists(); i++) {
					app_name.replace(insertPosition, app_name.length(), "_").append(i).append(ext);
					str = app_name.toString();
					toFile = new File(str);
				}
				File fromFile = new File(oldPath);

				in = new FileInputStream(fromFile);
				out = new FileOutputStream(toFile);

				final int BUFFER_SIZE = 10240;

				byte[] rb = new byte[BUFFER_SIZE];
				int read;
				// Copies in 10 KB chunks until read returns 0 or -1.
				while ((read = in.read(rb)) > 0) {
					out.write(rb, 0, read);
				}
			
				in.close();
				out.close();
				Message msg = Message.obtain();
				// The bundle carries the saved path.
				msg.what = SUCCESS;
				Bundle data = new Bundle();
				data.putString("path", str);
				msg.setData(data);
				mDownloadImageHandler.sendMessage(msg);
				// The downloaded source is deleted only after success has been reported.
				fromFile.delete();
			} catch (Exception e) {
				e.printStackTrace();
				Utils.logException(e);
				mDownloadImageHandler.sendEmptyMessage(FAILED);
			} finally {
				try {
					if (in != null) in.close();
				} catch (Exception e) {
				}
				try {
					if (out != null) out.close();
				} catch (Exception e) {
				}
			}
		}
	}
        /**
         * What codes for mDownloadImageHandler.
         */
        static final int  SUCCESS= 2, FAILED= 3, NO_SDCARD=0;
	/**
	 * Runs on the main thread. On SUCCESS it replaces ongoing notification 3 with an
	 * auto-cancelling notification 4 that shows the file name and time and opens the saved file as
	 * an image. On FAILED it only removes notification 3.
	 */
	private Handler mDownloadImageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			NotificationManager nm = (NotificationManager) NanopageArticleActivity.this.getSystemService(NOTIFICATION_SERVICE);
			switch (msg.what) {
			case SUCCESS: {
				nm.cancel(3);
                // 提示下载完成
                String info = msg.getData().getString("path");  
                // Keeps only the file name after the last slash, for display.
                int f = info.lastIndexOf("/");                           
                info = info.substring(f+1);
                RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.statusbar2);
                contentView.setTextViewText(R.id.title, getString(R.string.download_image_finish));
                contentView.setTextViewText(R.id.appName, info);
                Time time = new Time();
                time.setToNow();
                contentView.setTextViewText(R.id.time, time.format("%H:%M"));
               
                Notification status = new Notification();
                status.flags |= Notification.FLAG_AUTO_CANCEL;  // 消息自动cancel
                status.contentView = contentView;
                status.icon = R.drawable.title_logo;
                //点击跳转的intent
				Intent intent = new Intent(Intent.ACTION_VIEW);
	            intent.setDataAndType(Uri.parse("file://" + msg.getData().getString("path")), "image/*");
	            PendingIntent pIntent = PendingIntent.getActivity(NanopageArticleActivity.this.getApplicationContext(), 0, intent, 0);
	            status.contentIntent = pIntent;					
                nm.notify(4, status);	
			}
				break;

			case NO_SDCARD:
				Toast.makeText(NanopageArticleActivity.this, NanopageArticleActivity.this.getString(R.string.slide_save_no_sdcard_tip), Toast.LENGTH_SHORT).show();

				break;
			case FAILED:
				nm.cancel(3);
				break;
			}

		}
	};

	/**
	 * Moves to the headline after the current one, reusing the prefetched mNextArticleData or, if
	 * there is none, making a fresh ArticleData and WebView. The WebView in the other flipper slot
	 * is destroyed and replaced by the new current one; showNext animates to it and
	 * mCurrentWebViewIndex toggles, for example from 0 to 1. prepareCurrentArticle then shows the
	 * page if it is loaded or starts a fetch.
	 */
	protected void nextArticle() {
		if (mHeadlines != null) {
			mIsJustEnter=false;
		// The last headline is at size-1, so it has no next; an unlisted article at -1 has none
		// either.
		if (mCurrentIndexInSite >= 0 && mCurrentIndexInSite < mHeadlines.size() - 1) {
			// A pending prefetch task reads mNextArticleData when it fires, and that field is
			// about to be cleared.
			cancelPrepareNextArticle();
			mFlipper.setInAnimation(mAnimPushInRight);
			mFlipper.setOutAnimation(mAnimPushOutLeft);

			mCurrentIndexInSite++;
			// If the prefetch is still loading, mHandler later matches its result to this object
			// by identity and shows it as the current article.
			mCurrentArticleData = mNextArticleData;
			mNextArticleData = null;
			if (mCurrentArticleData == null) {
				mCurrentArticleData = new ArticleData();
				mCurrentArticleData.snippet =  mHeadlines.get(mCurrentIndexInSite).snippet;
				mCurrentArticleData.webview = makeWebView(null);
			}
			mSnippetUrl = mCurrentArticleData.snippet.getUrl();

			// The slot not on screen is recycled, so the flipper never holds more than two
			// WebViews.
			mFlipper.removeView(mWebViews[(mCurrentWebViewIndex + 1) % 2]);
			mWebViews[(mCurrentWebViewIndex + 1) % 2].destroy();
			mWebViews[(mCurrentWebViewIndex + 1) % 2] = mCurrentArticleData.webview;
			mFlipper.addView(mWebViews[(mCurrentWebViewIndex + 1) % 2]);
			mFlipper.showNext();
			mCurrentWebViewIndex = (mCurrentWebViewIndex + 1) % 2;
			mVisiteRecordManager.addVisitRecord(mSnippetUrl);
			prepareCurrentArticle();
		} else {
			Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.no_next_article), Toast.LENGTH_SHORT);
			toast.show();
		}
		}
	}

	/**
	 * Moves to the previous headline. No previous page is cached, so a fresh ArticleData and
	 * WebView are always made. The prefetched next article is destroyed, since it belonged to the
	 * old index. The slot swap then follows the same steps as in nextArticle.
	 */
	protected void prevArticle() {
		if (mHeadlines != null) {
			mIsJustEnter=false;
			if (mCurrentIndexInSite <= 0) {
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.no_prev_article), Toast.LENGTH_SHORT);
				toast.show();
			} else {
				cancelPrepareNextArticle();
				mFlipper.setInAnimation(mAnimPushInLeft);
				mFlipper.setOutAnimation(mAnimPushOutRight);

				mCurrentIndexInSite--;
				if (mNextArticleData != null && mNextArticleData.webview != null) {
					mNextArticleData.webview.destroy();
				}
				mNextArticleData = null;
				mCurrentArticleData = new ArticleData();
				mCurrentArticleData.snippet =  mHeadlines.get(mCurrentIndexInSite).snippet;
				mCurrentArticleData.webview = makeWebView(null);
				mSnippetUrl = mCurrentArticleData.snippet.getUrl();

				mFlipper.removeView(mWebViews[(mCurrentWebViewIndex + 1) % 2]);
				mWebViews[(mCurrentWebViewIndex + 1) % 2].destroy();
				mWebViews[(mCurrentWebViewIndex + 1) % 2] = mCurrentArticleData.webview;
				mFlipper.addView(mWebViews[(mCurrentWebViewIndex + 1) % 2]);
				mFlipper.showNext();
				mCurrentWebViewIndex = (mCurrentWebViewIndex + 1) % 2;
				mVisiteRecordManager.addVisitRecord(mSnippetUrl);
				prepareCurrentArticle();
			}
		}
	}

	/**
	 * Replaces any running fake-progress timer, because a cancelled Timer cannot schedule again.
	 * The new one posts MSG_FAKE_PROGRESS every 100 ms, and mHandler adds 3 per tick up to 210.
	 * The bar therefore reaches the data-ready mark after 70 ticks, about 7 seconds, unless the
	 * data arrives first.
	 */
	private void startFakeProgress() {
		if (mFakeProgressTimer != null) {
			mFakeProgressTimer.cancel();
		}
		mFakeProgressTimer = new Timer();
		TimerTask fakeProgressTask = new TimerTask() {

			@Override
			public void run() {
				mHandler.sendEmptyMessage(MSG_FAKE_PROGRESS);
			}
		};
		mFakeProgressTimer.schedule(fakeProgressTask, 0, 100);
	}

	/**
	 * Holds the ArticleData's lock, the same monitor PrepareArticleThread uses for its flags. An
	 * unloaded article gets fake progress and a PrepareArticleThread flagged as current. A loaded
	 * one, such as a finished prefetch, hides the bar once rendered, is added to history, reports
	 * its position and schedules the next prefetch.
	 */
	protected void prepareCurrentArticle() {

		synchronized (mCurrentArticleData) {
			showProcessIndicator(true);
			mProgressBar.setProgress(0);
			mProgressBar.setVisibility(View.VISIBLE);
			// An article that is still loading also takes this branch. The new thread returns at
			// once, and the load already running finishes it.
			if (mCurrentArticleData.isLoaded != true) {
				startFakeProgress();
				new PrepareArticleThread(mCurrentArticleData, true).start();
			} else {
				if(mCurrentArticleData.webview.getProgress()>=100) {
					showProcessIndicator(false);
					mProgressBar.setVisibility(View.GONE);
				}
				if (!mIsFromFavoriteArticles) {
					mHistoryManager.addItem(new HistoryManager.HistoryItem(HistoryManager.HistoryItem.TYPE_ARTICLE, mSiteId, mSiteName,
							mSitePage.getOriginalUrl(), mSitePage.getUrl(), mCurrentArticleData.snippet.getTitle(), mCurrentArticleData.snippet.getUrl()));	
					AppRuntime.getInstance().reportUserLocation(3, mSitePage, mCurrentIndexInSite, getApplicationContext());
					prepareNextArticle();
				}
			}

		}
	}
	
	/**
	 * Does nothing here; progress is shown through mProgressBar instead.
	 */
	@Override
	public void showProcessIndicator(boolean state){
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		} else if (PreferencesStore.volumePage && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// pageDown(false) scrolls by one page rather than to the bottom.
			mWebViews[mCurrentWebViewIndex].pageDown(false);
			processed = true;
		} else if (PreferencesStore.volumePage && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			mWebViews[mCurrentWebViewIndex].pageUp(false);
			processed = true;
		} else if (PreferencesStore.enableTraceBallTurnPage
				&& keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			nextArticle();
			processed = true;
		} else if (PreferencesStore.enableTraceBallTurnPage
				&& keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			prevArticle();
			processed = true;
		}

		if (!processed)
			processed = super.onKeyDown(keyCode, event);
		return processed;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean processed = false;
		if (PreferencesStore.volumePage && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			processed = true;
		} else if (PreferencesStore.volumePage && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			processed = true;
		} else if (PreferencesStore.enableTraceBallTurnPage
				&& keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			processed = true;
		} else if (PreferencesStore.enableTraceBallTurnPage
				&& keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			processed = true;
		}

		if (!processed)
			processed = super.onKeyUp(keyCode, event);
		return processed;
	}

	/**
	 * Main-thread receiver for fake-progress ticks, the clipboard toast and article load results.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FAKE_PROGRESS:
				// Ticks stop adding at 210; from there the WebView's render progress moves the
				// bar.
				if (mProgressBar.getProgress() < DATA_READY_PROGRESS) {
					mProgressBar.setProgress(mProgressBar.getProgress() + 3);
				}
				break;
                        case MSG_COPY_TO_CLIPBOARD_FINISHED:
				Toast.makeText(getApplicationContext(), getString(R.string.web_content_copy_ok), Toast.LENGTH_LONG).show();
                                break;
			case MSG_LOAD_FINISHED:
				try {
					Bundle b = msg.getData();
					if (b != null) {
						boolean isSpec = b.getBoolean(IS_SPEC_FLAG);
						boolean hasException = b.getBoolean(HAS_EXCEPTION_FLAG);
						boolean isCurrent = b.getBoolean(IS_CURRENT_FLAG);
						// A failure matters only for the article on screen: fake progress stops
						// and the offline or network dialog is shown. A failed prefetch is dropped
						// with isLoaded still false, so it is fetched again when it becomes
						// current.
						if (hasException) {
							if (isCurrent) {
								showProcessIndicator(false);
								if(mFakeProgressTimer!=null) mFakeProgressTimer.cancel();
								try {
									if(mIsOffline){
										showDialog(DIALOG_OFFLINE_ERROR); 
										}else{
										showDialog(DIALOG_NETWORK_ERROR); 
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} else {
							String url = b.getString(ARTICLE_URL);
							String html = b.getString(ARTICLE_CONTENT);
							ArticleData article = null;
							// Link results keep the isCurrent value set by the sending thread and
							// are shown only on the current view. List results are matched by
							// identity. A prefetch that became current after a page turn is shown
							// as current, and a result for an article that is neither current nor
							// next is dropped.
							if (isSpec) {
								if (isCurrent)
									article = mCurrentArticleData;
							} else {
								isCurrent = msg.obj == mCurrentArticleData;
								if (isCurrent)
									article = mCurrentArticleData;
								else if (msg.obj == mNextArticleData)
									article = mNextArticleData;
							}
							if (article != null && !mOnDestroy) {
								try {
									if (PreferencesStore.currentThemeBlack) {
										article.webview.loadDataWithBaseURL(url, html + PreferencesStore.themeNightCSS, "text/html", "UTF-8", "");
									} else if (PreferencesStore.currentSkin.equals("pink")) {
										article.webview.loadDataWithBaseURL(url, html + "<style type=\"text/css\">body{background:#fff6fa;}</style>", "text/html", "UTF-8", "");
									} else if (PreferencesStore.currentSkin.equals("black")) {
										article.webview.loadDataWithBaseURL(url, html + "<style type=\"text/css\">body{background:#fbfbfb;}</style>", "text/html", "UTF-8", "");
									} else if (PreferencesStore.currentSkin.equals("red")) {
										article.webview.loadDataWithBaseURL(url, html + "<style type=\"text/css\">body{background:#fff8f8;}</style>", "text/html", "UTF-8", "");
									} else {
										article.webview.loadDataWithBaseURL(url, html, "text/html", "UTF-8", "");
									}
								} catch (NullPointerException e) {
									// Rethrown to the outer catch, which logs it and drops the
									// message.
									throw new Exception("call webview.loadDataWithBaseURL() after webview.destroy()", e);
								} catch (Exception e) {
									hasException = true;
									e.printStackTrace();
									Utils.logException(e);
									if (isCurrent) {
										showProcessIndicator(false);
									}
								}
								// A successful list load for the current article reports the
								// position and schedules the next prefetch; link loads do neither.
								if (isCurrent && !isSpec && !hasException &&!mIsFromFavoriteArticles) {
									AppRuntime.getInstance().reportUserLocation(3,mSitePage,mCurrentIndexInSite, getApplicationContext());
									prepareNextArticle();
								}
								// Anything shown on the current view fills the bar to 210, stops
								// fake progress and is added to history under the loaded url.
								if (isCurrent || isSpec) {
									mProgressBar.setProgress(DATA_READY_PROGRESS);
									if(mFakeProgressTimer!=null) mFakeProgressTimer.cancel();
									
									if (!mIsFromFavoriteArticles) {
										mHistoryManager.addItem(new HistoryManager.HistoryItem(HistoryManager.HistoryItem.TYPE_ARTICLE, mSiteId, mSiteName,
												mSitePage.getOriginalUrl(), mSitePage.getUrl(), article.snippet.getTitle(), url));
									}
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Utils.logException(e);
				}
				break;
			}
		}
	};

	/**
	 * Shared by both WebViews. A touch closes the font panel, a double tap toggles full screen
	 * when enabled, a long press opens the context menu, and a horizontal fling turns the page.
	 */
	private GestureDetector gestureScanner = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
		// Time of the last fling faster than SWIPE_THRESHOLD_VELOCITY on either axis; onLongPress
		// reads it.
		private long lastFlingTimestamp=0;
                private long LONG_PRESS_DETECTION_THRESHOLD=300;
		@Override
		public boolean onDown(MotionEvent e) {
			if(mFontAdjustLayout.isShown()){
				mFontAdjustLayout.setVisibility(View.GONE);
			}
			return super.onDown(e);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
                    if (PreferencesStore.enableDbClickFullScreen) {
			NanopageArticleActivity.this.onDoubleTap();
                    }
			return false;
		}
                
                @Override
		public void onLongPress(MotionEvent e) {
                    // ignore long presses that directly follow a fling
                    if(System.currentTimeMillis()-lastFlingTimestamp<LONG_PRESS_DETECTION_THRESHOLD){
                        return;
                    }
                  WebView.HitTestResult result = NanopageArticleActivity.this.mWebViews[NanopageArticleActivity.this.mCurrentWebViewIndex].getHitTestResult();
                  // Only non-image hits are opened from here, and only when longPressMenu is on.
                  if (PreferencesStore.longPressMenu && (result == null || WebView.HitTestResult.IMAGE_TYPE != result.getType())) {
                      NanopageArticleActivity.this.mWebViews[NanopageArticleActivity.this.mCurrentWebViewIndex].showContextMenu();
                  }
		}
                
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean result = false;
			// Fling page turns are off for favourites and when enableFlipTurnPage is off.
			if (PreferencesStore.enableFlipTurnPage && !mIsFromFavoriteArticles) {
				float x = Math.abs(velocityX);
				float y = Math.abs(velocityY);
                if(x>SWIPE_THRESHOLD_VELOCITY||y>SWIPE_THRESHOLD_VELOCITY){
					lastFlingTimestamp=System.currentTimeMillis();
				}
				
				// The swipe must travel more than min(120, width/3) pixels; on a 300-pixel-wide
				// view that is 100. It must also be mostly horizontal (|vx| > 2|vy|) and faster
				// than 200. A rightward swipe goes back, a leftward one goes forward.
				int minDistance=120;
				if(NanopageArticleActivity.this.mWebViews[NanopageArticleActivity.this.mCurrentWebViewIndex].getWidth()/3<minDistance){
					minDistance = NanopageArticleActivity.this.mWebViews[NanopageArticleActivity.this.mCurrentWebViewIndex].getWidth()/3;
				}
				
                        if(e2.getX()-e1.getX()>minDistance&&x > (y*2) && x > SWIPE_THRESHOLD_VELOCITY) {
                            prevArticle();
                            result = true;
                            WatchDog.saveEventWatchData("drg_news", "backward");
                        } else if(e1.getX()-e2.getX() > minDistance && x > (y*2) && x > SWIPE_THRESHOLD_VELOCITY) {
                            nextArticle();
                            result = true;
                            WatchDog.saveEventWatchData("drg_news", "forward");
                        }
                        
                    }
			return result;
		}
	});
	
	 /**
	  * Alternative scroll handler. When distanceX exceeds three times distanceY, both signed, a
	  * step longer than min(120, width/3) turns the page: positive distanceX, with the finger
	  * moving left, goes forward. Otherwise the current WebView scrolls vertically, but only while
	  * the new top stays above 0.
	  */
	 GestureDetector.SimpleOnGestureListener imageButtonGestureListener = new GestureDetector.SimpleOnGestureListener() {
         @Override
         public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
             if (distanceX > 3 * distanceY) {
            	 int minDistance=120;
 				if(NanopageArticleActivity.this.mWebViews[NanopageArticleActivity.this.mCurrentWebViewIndex].getWidth()/3<minDistance){
 					minDistance = NanopageArticleActivity.this.mWebViews[NanopageArticleActivity.this.mCurrentWebViewIndex].getWidth()/3;
 				}
            	 
                 if (Math.abs(distanceX) > minDistance) {
                     if (distanceX > 0) {
                         nextArticle();
                     } else {
                         prevArticle();
                     }
                 }
             } else {
            	int newY = (int) (mCurrentArticleData.webview.getScrollY() + distanceY);
            	if(newY > 0){
            		mCurrentArticleData.webview.scrollBy(0, (int) distanceY);
            	}
             }
             return false;
         }
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_NETWORK_ERROR: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			AlertDialog alert = builder.setTitle(R.string.no_connection_title).setMessage(R.string.no_connection_tip)
					.setNegativeButton(R.string.alert_dialog_close, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								NanopageArticleActivity.this.dismissDialog(DIALOG_NETWORK_ERROR);
							} catch (Exception e) {
								e.printStackTrace();
							}
							mProgressBar.setVisibility(View.GONE);
							if(mIsJustEnter) finish();
						}
					}).create();
			dialog = alert;
		}
			break;
			case DIALOG_OFFLINE_ERROR: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				AlertDialog alert = builder.setTitle(R.string.offline_error_title).setMessage(R.string.offline_error_tip)
						.setNegativeButton(R.string.alert_dialog_close, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								try {
									NanopageArticleActivity.this.dismissDialog(DIALOG_OFFLINE_ERROR);
								} catch (Exception e) {
									e.printStackTrace();
								}
								mProgressBar.setVisibility(View.GONE);
								if(mIsJustEnter) finish();
							}
						}).create();
				dialog = alert;
			}
				break;	
			case DIALOG_GESTURES: {
				dialog = new Dialog(this);
				dialog.setContentView(R.layout.gestures_dialog);
				dialog.setTitle(R.string.gestures_dialog_title);
				Button close = (Button)dialog.findViewById(R.id.close_button);
				close.setOnClickListener(new android.view.View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							NanopageArticleActivity.this.dismissDialog(DIALOG_GESTURES);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			break;			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Stars mEntryId with the stored user's credentials on a background thread; failures are only
	 * printed.
	 */
	private class GoogleReaderStarredThread extends Thread {

		@Override
		public void run() {
			try {
				GoogleReader.setArticleStarred(GoogleUser.username, GoogleUser.password, mEntryId,Utils.getShareprefencesStore(getApplicationContext()));
				Log.d(LOG_TAG, "Article Favorite Sycronized to GoogleReader3");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Opens a chooser for apps that handle ACTION_SEND, with the given recipient, subject and
	 * body.
	 */
	protected void sendEmail(String to, String subject, String body) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");

		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { to });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

		startActivity(Intent.createChooser(emailIntent, getString(R.string.send_error_report)));
	}

	/**
	 * Only a listed article that is not the last has a next. The next ArticleData and its WebView
	 * are made once and kept until used or discarded. Loading starts 3000 ms later on mTimer,
	 * which cancelPrepareNextArticle stops on a page turn. A repeated call schedules another task,
	 * but PrepareArticleThread returns at once for an article that is already loading or loaded.
	 */
	private void prepareNextArticle() {
		if (mCurrentIndexInSite >= 0 && mHeadlines != null && mCurrentIndexInSite < mHeadlines.size() - 1) {
			if (mNextArticleData == null) {
				mNextArticleData = new ArticleData();
				mNextArticleData.snippet =  mHeadlines.get(mCurrentIndexInSite+1).snippet;
				mNextArticleData.webview = makeWebView(null);
			}
			if (mTimer == null) {
				mTimer = new Timer();
			}
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					// The task reads mNextArticleData when it fires, not when it was scheduled.
					mPrepareNextArticleThread = new PrepareArticleThread(mNextArticleData, false);
					mPrepareNextArticleThread.start();
				}
			};
			mTimer.schedule(task, 3000);
		}
	}

	/**
	 * A cancelled Timer cannot schedule again, so it is dropped and prepareNextArticle makes a new
	 * one.
	 */
	protected void cancelPrepareNextArticle() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	private ArticleData mNextArticleData = null;
	private Timer mTimer = null;
	private Timer mFakeProgressTimer = null;
	private PrepareArticleThread mPrepareNextArticleThread = null;

	/**
	 * Fetches one ArticleData's HTML. The isLoading and isLoaded flags, checked and set under the
	 * object's lock, let only one thread load a given article. On failure, the cached copy under
	 * the target url's cache key is tried. A hit is posted as a normal result and logged as a
	 * cache hit. A miss, or a failure in that fallback, posts HAS_EXCEPTION_FLAG with isLoading
	 * cleared, so a later call can retry.
	 */
	class PrepareArticleThread extends Thread {
		private boolean mCurrentFlag;
		private ArticleData articleData;

		PrepareArticleThread(ArticleData articleData, boolean current_flag) {
			this.articleData = articleData;
			mCurrentFlag = current_flag;
		}

		@Override
		public void run() {
			try {
				synchronized (this.articleData) {
					if (this.articleData.isLoading == true || this.articleData.isLoaded == true) {
						Log.d(LOG_TAG, "article isLoading , isLoaded" + this.articleData.isLoading + " " + this.articleData.isLoaded);
						return;
					}
					this.articleData.isLoading = true;
				}
				// The fetch runs outside the lock, so prepareCurrentArticle on the main thread
				// does not wait on the network.
				HtmlResource webObject = this.articleData.snippet.getTargetResource();

				if (webObject == null) {
					throw new Exception("Fail to get TargetWebObject for " + this.articleData.snippet.getUrl());
				}
				this.articleData.articleContent = webObject.getHtmlContent();
				synchronized (this.articleData) {
					this.articleData.isLoaded = true;
					this.articleData.isLoading = false;
				}
				Message msg = Message.obtain();
				Bundle data = new Bundle();
				data.putString(ARTICLE_URL, webObject.getUrl());
				data.putString(ARTICLE_CONTENT, webObject.getHtmlContent());
				data.putBoolean(IS_CURRENT_FLAG, mCurrentFlag);
				// mHandler picks the target article by this object's identity, not by the flag.
				msg.obj = this.articleData;

				msg.setData(data);
				msg.what = MSG_LOAD_FINISHED;
				mHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Utils.logException(e);
				SuperCacheManager scm = (SuperCacheManager)Registry.get("SuperCacheManager");
				try{
					boolean cacheOk = false;
					String targetUrl = this.articleData.snippet.getTargetUrl();
					String key = com.dorterix.nanopage.common.Utils.getCacheKey(targetUrl);
					if (scm != null && scm.isCached(key)) {
						SuperCacheEntry superEntry = scm.getCache(key);
						HtmlResource webObject = this.articleData.snippet.makeResourceFromByteArray(targetUrl, superEntry.data, superEntry.serverExpireTime, superEntry.serverVersion);
						
						if (webObject == null) {
							throw new Exception("Fail to get TargetWebObject for " + this.articleData.snippet.getUrl());
						}
						this.articleData.articleContent = webObject.getHtmlContent();
						synchronized (this.articleData) {
							this.articleData.isLoaded = true;
							this.articleData.isLoading = false;
						}
						Message msg = Message.obtain();
						Bundle data = new Bundle();
						data.putString(ARTICLE_URL, webObject.getUrl());
						data.putString(ARTICLE_CONTENT, webObject.getHtmlContent());
						data.putBoolean(IS_CURRENT_FLAG, mCurrentFlag);
						msg.obj = this.articleData;

						msg.setData(data);
						msg.what = MSG_LOAD_FINISHED;
						mHandler.sendMessage(msg);
						WatchDog.saveEventWatchData("cache_hit" , key + ", network error");
						cacheOk = true;
					}
					if (!cacheOk) {
						// report the load failure
						synchronized (this.articleData) {
							this.articleData.isLoading = false;
						}
						Message msg = Message.obtain();
						Bundle data = new Bundle();
						data.putBoolean(IS_CURRENT_FLAG, mCurrentFlag);
						data.putBoolean(HAS_EXCEPTION_FLAG, true);

						msg.setData(data);
						msg.what = MSG_LOAD_FINISHED;
						mHandler.sendMessage(msg);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					WatchDog.saveExceptionWatchData(ex);
					synchronized (this.articleData) {
						this.articleData.isLoading = false;
					}
					Message msg = Message.obtain();
					Bundle data = new Bundle();
					data.putBoolean(IS_CURRENT_FLAG, mCurrentFlag);
					data.putBoolean(HAS_EXCEPTION_FLAG, true);

					msg.setData(data);
					msg.what = MSG_LOAD_FINISHED;
					mHandler.sendMessage(msg);
				}
			}
			// Drops the reference once the thread is done.
			articleData = null;
		}

	}

	/**
	 * Shares the title, the original url and the footer as plain text through a chooser.
	 */
	protected void shareLink() {
			
			String url = mCurrentArticleData.snippet.getOriginalUrl();
			String title = mCurrentArticleData.snippet.getTitle();
			StringBuilder sb = new StringBuilder();
			
			sb.append(title).append("\n").append(url).append("\n");
			sb.append(getString(R.string.share_link_footer));

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
			shareIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());

			startActivity(Intent.createChooser(shareIntent,
					getString(R.string.share_link)));		
	}
	
	/**
	 * Sends the url and footer, with the title as subject, straight to WriteWeiboActivity without
	 * a chooser.
	 */
	protected void shareByWeibo() {

		String url = mCurrentArticleData.snippet.getOriginalUrl();
		String title = mCurrentArticleData.snippet.getTitle();
		StringBuilder sb = new StringBuilder();

		sb.append(url).append("\n");
		sb.append(getString(R.string.share_link_footer));

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		shareIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
		shareIntent.setClass(this, WriteWeiboActivity.class);

		startActivity(shareIntent);
}
	
	/**
	 * Shares the article as plain text, with the url first when it is known; does nothing until
	 * the HTML is loaded.
	 */
	protected void shareFull() {
		String url = mCurrentArticleData.snippet.getOriginalUrl();
		String content = mCurrentArticleData.articleContent;

		if (content != null) {
			content = com.dorterix.nanopage.common.Utils.html2Text(content);
			StringBuilder sb = new StringBuilder();
			if (url != null) {
				sb.append(url).append("\n\n");
			}

			sb.append(content);
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
			shareIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());

			startActivity(Intent.createChooser(shareIntent, getString(R.string.share_full)));
		}
	}

	/**
	 * Adds the article as an ArticleItem of type 3 and toasts the outcome: 2 means added, 4
	 * already present, 1 no room, anything else failure. When there is a feed entry id and a user
	 * is configured, the entry is also starred on a background thread, whatever the add result
	 * was.
	 */
	protected void addToFav() {
		if (mSitePage != null && mCurrentArticleData != null && mCurrentArticleData.snippet != null && mCurrentArticleData.snippet.getTitle() != null) {
			String msg = null;
			switch (mFavoriteArticleManager.addItem(new ArticleItem(3, mSiteId, mSiteName, mSitePage
					.getOriginalUrl(), mSitePage.getUrl(), mCurrentArticleData.snippet.getTitle(), mCurrentArticleData.snippet.getUrl()))) {
			case 2:
				msg = getString(R.string.msg_on_add_to_favorite);
				break;
			case 4:
				msg = getString(R.string.msg_on_add_to_favorite_duplicate);
				break;
			case 1:
				msg = getString(R.string.msg_on_add_to_favorite_no_more_space);
				break;
			default:
				msg = getString(R.string.msg_cannot_add_favorite);
				break;
			}

			Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
			toast.show();
			if(mEntryId!=null){
	
					WebClient webclient = AppRuntime.getWebClient();
					webclient.initGoogleUser();
					Log.d(LOG_TAG, "Article Favorite Sycronized to GoogleReader1"+mCurrentArticleData.snippet.getClass());
					if (webclient.hasGoogleUser()) {
						Log.d(LOG_TAG, "Article Favorite Sycronized to GoogleReader2");
						new GoogleReaderStarredThread().start();
					}
		
			}
		}
	}

	/**
	 * Fetches a tapped link through a new LinkSnippet that carries the current title. Every
	 * outcome posts a MSG_LOAD_FINISHED with IS_SPEC_FLAG. IS_CURRENT_FLAG is added only when the
	 * tapped WebView is still the current one, so a reply for a view already turned away from is
	 * ignored.
	 */
	class PrepareArticleOfSpecifiedUrl extends Thread {
		private String mUrl;
		private String mTitle;
		private WebView mWebView;

		PrepareArticleOfSpecifiedUrl(String url, String title, WebView webview) {
			mUrl = url;
			mTitle = title;
			mWebView = webview;
		}

		@Override
		public void run() {
			LinkSnippet linkSnippet = new LinkSnippet(mUrl, mTitle);
			try {
				HtmlResource webObject = linkSnippet.getTargetResource();

				if (webObject == null) {
					throw new Exception("Fail to get TargetWebObject for " + mUrl);
				}
				Message msg = Message.obtain();
				Bundle data = new Bundle();
				data.putString(ARTICLE_URL, webObject.getUrl());
				data.putString(ARTICLE_CONTENT, webObject.getHtmlContent());
				if (mCurrentArticleData != null && mWebView == mCurrentArticleData.webview) {
					data.putBoolean(IS_CURRENT_FLAG, true);
				}
				data.putBoolean(IS_SPEC_FLAG, true);
				msg.setData(data);
				msg.what = MSG_LOAD_FINISHED;
				mHandler.sendMessage(msg);
				// The current url follows the link, so back() and saved state use it.
				mSnippetUrl = mUrl;
			} catch (java.lang.IllegalArgumentException e) {
				e.printStackTrace();
				// Wrapped with the url for logging; the message posted is the same as for any
				// other failure.
				Exception newe = new java.lang.IllegalArgumentException("IllegalArgumentException for get " + mUrl, e);
				Utils.logException(newe);
				Message msg = Message.obtain();
				Bundle data = new Bundle();
				data.putBoolean(IS_SPEC_FLAG, true);
				data.putBoolean(HAS_EXCEPTION_FLAG, true);
				if (mCurrentArticleData != null && mWebView == mCurrentArticleData.webview) {
					data.putBoolean(IS_CURRENT_FLAG, true);
				}

				msg.setData(data);
				msg.what = MSG_LOAD_FINISHED;
				mHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Utils.logException(e);
				Message msg = Message.obtain();
				Bundle data = new Bundle();
				data.putBoolean(IS_SPEC_FLAG, true);
				data.putBoolean(HAS_EXCEPTION_FLAG, true);
				if (mCurrentArticleData != null && mWebView == mCurrentArticleData.webview) {
					data.putBoolean(IS_CURRENT_FLAG, true);
				}

				msg.setData(data);
				msg.what = MSG_LOAD_FINISHED;
				mHandler.sendMessage(msg);
			}
		}
	}
	
	@Override
    protected void back() {
        if (mIsFromWidget) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), NanopageReaderActivity.class);
            intent.putExtra("site_name", mSiteName);
            intent.putExtra("site_id", mSiteId);
            intent.putExtra("is_from_widget", mIsFromWidget);
            intent.putExtra("is_offline", mIsOffline);
            intent.putExtra("position", mCurrentIndexInSite);
            intent.putExtra("url", mSnippetUrl);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (mIsFromHistory) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), NanopageReaderActivity.class);
            intent.putExtra("site_name", mSiteName);
            intent.putExtra("site_id", mSiteId);
            intent.putExtra("is_from_history", mIsFromHistory);
            intent.putExtra("is_offline", mIsOffline);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
        WatchDog.saveEventWatchData("exit_news", "0");
    }
	
	/**
	 * Toggles and saves the full-screen flag; the toast appears only when entering full screen.
	 */
	public void onDoubleTap() {
		PreferencesStore.fullScreenFlag = !PreferencesStore.fullScreenFlag;
		saveFullScreenFlag();
		enableFullScreen(PreferencesStore.fullScreenFlag);
		if (PreferencesStore.fullScreenFlag) {
			Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.msg_on_switch_to_fullscreen), Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Extracts the visible text of the HTML with Jsoup, puts it on the clipboard, and has mHandler
	 * show the confirmation toast on the main thread.
	 */
	class CopyToClipboardThread extends Thread {
		@Override
		public synchronized void run() {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                	Document doc = Jsoup.parse(mCurrentArticleData.articleContent);
			clipboard.setText(doc.text());
			Message msg = Message.obtain();
                	Bundle content = new Bundle();
                	msg.setData(content);
			msg.what = MSG_COPY_TO_CLIPBOARD_FINISHED;
			mHandler.sendMessage(msg);
		}
	}
}
