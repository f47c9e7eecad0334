/*
 * Shows the images of one image article full screen, one at a time, and lets the user move to
 * neighbouring images and to neighbouring image articles of a site's list page. onCreate gathers
 * the site and article from saved state, intent extras, the widget service or the "nanopage_cache"
 * preferences, and keeps only the image-type headlines of the site page. Every navigation goes
 * through showImage: a hit in mCache is drawn at once, while a miss starts a ShowImageTask that
 * may switch to another article, finds or downloads the file through the Nanopage.ImageResource
 * provider and decodes it. After an image appears, a chain of PrepareNextImageThread instances
 * downloads the following images ahead of time, coordinated with the task through
 * mStopPrepareNextImage, mPrepareIndex, mNextPrepareIndex and the showImageTask reference.
 * Gestures, arrow buttons, zoom buttons and a long-press menu for saving or opening the original
 * all act on this shared state.
 */
package com.i9i8.nanopage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.i9i8.provider.Nanopage;
import com.dorterix.nanopage.engine.HtmlResource;
import com.dorterix.nanopage.engine.ImageResource;
import com.dorterix.nanopage.engine.ImageSnippet;
import com.dorterix.nanopage.engine.ImageSnippetListPage;
import com.dorterix.nanopage.engine.LinkSnippet;
import com.dorterix.nanopage.engine.LinkSnippetListPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ViewImageActivity extends Activity implements View.OnClickListener {
	private ImageViewTouch mImageView;
	private View mPrevImageView;
	private View mNextImageView;
	private ZoomButtonsController mZoomButtonsController;
	private BitmapCache mCache;
	private ProgressBar mProgressBar;
	/**
	 * The article being shown; when it is null, the first ShowImageTask fetches it from the
	 * current headline or from mSnippetUrl.
	 */
	private ImageSnippetListPage mListPage = null;
	LinkSnippetListPage mSitePage = null;
	/**
	 * Only the image-type snippets of mSitePage, in page order; previous and next article moves
	 * walk this list.
	 */
	List<LinkSnippet> mImageHeadlines = null;
	List<ImageSnippet> mImageSnippets = null;
	/**
	 * Resource of the image on screen; the save thread and the open-original menu item read it.
	 */
	private ImageResource mImageResource = null;
	private String mSiteId = null;
	private String mSnippetUrl = null;
	private String mSiteName = null;
	private boolean mIsOffline = false;
	/**
	 * onCreate converts this from a position in the site page to a position in mImageHeadlines
	 * when the snippet there is an image; -1 means the article was opened outside the site list,
	 * which blocks switching to another article.
	 */
	int mCurrentIndexInSite = -1;
	private boolean mIsFromWidget = false;
	private int mWidgetType;
	private boolean mIsFromHistory = false;
	/**
	 * Non-null while an image load runs; the gesture handlers ignore input then, and the prefetch
	 * chain stops on seeing it.
	 */
	private ShowImageTask showImageTask = null;
	private PrepareNextImageThread prepareNextImageThread = null;
	/**
	 * Set by ShowImageTask and onDestroy so the prefetch chain ends after its current download;
	 * prepareNextImage clears it.
	 */
	private boolean mStopPrepareNextImage = false;
	/**
	 * Position the prefetch thread is downloading right now, or -1; ShowImageTask waits while it
	 * equals the position it wants.
	 */
	private int mPrepareIndex = -1;
	/**
	 * Position queued by onPostExecute for a prefetch thread that is still running; -1 when
	 * nothing is queued.
	 */
	private Integer mNextPrepareIndex = -1;
	/**
	 * Position of the shown image in mImageSnippets, also the key used in mCache.
	 */
	int mCurrentIndex = 0;
	private HistoryManager mHistoryManager = null;
	private FavoriteArticleManager mFavoriteArticleManager = null;

	/**
	 * Minimum horizontal distance of a fling, in pixels
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	/**
	 * Minimum horizontal fling speed, in the pixels per second GestureDetector reports, for a
	 * swipe to count.
	 */
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	GestureDetector mGestureDetector;

	/**
	 * Shared fade animations; each use sets its 500 ms duration before starting it.
	 */
	private final Animation mHideNextImageViewAnimation = new AlphaAnimation(1, 0);;
	private final Animation mHidePrevImageViewAnimation = new AlphaAnimation(1, 0);
	private final Animation mShowNextImageViewAnimation = new AlphaAnimation(0, 1);
	private final Animation mShowPrevImageViewAnimation = new AlphaAnimation(0, 1);

	private static final int DIALOG_LIST = 1;
	private static final int DIALOG_NETWORK_ERROR = 2;

	/**
	 * Message codes for mSaveHandler: the first four report FileSaveThread results and
	 * IMAGE_LOADING asks for the progress bar.
	 */
	static final int NO_SDCARD = 0;
	static final int FILE_EXIST = 1;
	static final int SUCCESS = 2;
	static final int FAILED = 3;
	static final int IMAGE_LOADING = 4;
	static final int SHOW_TITLE_BY_TOAST = 5;
	
	/**
	 * Kept as fields so a pending "no next/previous" toast can be cancelled before another one
	 * appears.
	 */
	Toast mNextToast;
	Toast mPrevToast;
	Toast mTitleToast;
	
	/**
	 * Built while the activity is constructed, so it runs on the main thread; background threads
	 * post here to show toasts and the progress bar.
	 */
	private Handler mSaveHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NO_SDCARD:
				Toast.makeText(ViewImageActivity.this, getString(R.string.slide_save_no_sdcard_tip), Toast.LENGTH_SHORT)
						.show();
				break;
			case FILE_EXIST:
				Toast.makeText(ViewImageActivity.this,
						getString(R.string.slide_has_been_saved_tip), Toast.LENGTH_SHORT)
						.show();
				break;
			case SUCCESS:
				// SUCCESS carries the saved file path in the "path" entry of the message data.
				String path = msg.getData().getString("path");
				Toast.makeText(ViewImageActivity.this, String.format(getString(R.string.slide_saved_tip), path),
						Toast.LENGTH_SHORT).show();
				break;
			case FAILED:
				Toast.makeText(ViewImageActivity.this, getString(R.string.slide_save_failed_tip), Toast.LENGTH_SHORT)
						.show();
				break;
			case IMAGE_LOADING:
				mProgressBar.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.slide_show);

		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// Created here, acquired in onStart and released in onStop, both only when
		// PreferencesStore.wakeLock is set.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "nanopage");
		
		mHistoryManager = HistoryManager.getInstance();
		mHistoryManager.init(this.getApplicationContext());
		
		mFavoriteArticleManager = FavoriteArticleManager.getInstance();
		mFavoriteArticleManager.loadData(getApplicationContext());
		
		VisitRecordManager.getInstance().startAutoSave(this.getApplicationContext());
		
		try {
			mImageView = (ImageViewTouch) findViewById(R.id.image);
			mProgressBar = (ProgressBar) findViewById(R.id.progress);
			
			mNextToast = Toast.makeText(this, getString(R.string.no_next_image), Toast.LENGTH_SHORT);
			mPrevToast = Toast.makeText(this, getString(R.string.no_prev_image), Toast.LENGTH_SHORT);

			// Decoded bitmaps keyed by image position; onStop and an article switch clear it.
			mCache = new BitmapCache(3);
			mImageView.setRecycler(mCache);

			// Runs before the extras are read, so arrows, zoom buttons and touch listeners exist
			// before the first showImage in onStart.
			setupOnScreenControls(findViewById(R.id.rootLayout), mImageView);

			Bundle extras = getIntent().getExtras();
			// After a restart everything, including the serialized article, comes from the bundle,
			// so the current image can be shown without fetching the article again.
			if (savedInstanceState != null) {//from saved instance
				mSiteName = savedInstanceState.getString("site_name");
				mSiteId = savedInstanceState.getString("site_id");
				mSnippetUrl = savedInstanceState.getString("snippet_url");
				mCurrentIndexInSite = savedInstanceState.getInt("position");
				mIsFromWidget = savedInstanceState.getBoolean("is_from_widget");
				mWidgetType = savedInstanceState.getInt("widget_type");
				mIsFromHistory = savedInstanceState.getBoolean("is_from_history");
				mIsOffline = savedInstanceState.getBoolean("is_offline");
				mCurrentIndex = savedInstanceState.getInt("image_position");
				long b = System.currentTimeMillis();
				String listPage = savedInstanceState.getString("listpage");
				mListPage = Utils.deserializeImageSnippetListPage(listPage);
				long e = System.currentTimeMillis();
				Log.d("test", "time for deserializeImageSnippetListPage: " + (e - b));
				mImageSnippets = mListPage.getSnippets();
			} else {
				mIsFromWidget = extras != null ? extras.getBoolean("is_from_widget") : false;
				mWidgetType = extras != null ? extras.getInt("widget_type") : 0;
				mIsFromHistory = extras != null ? extras.getBoolean("is_from_history") : false;
				mIsOffline = extras != null ? extras.getBoolean("is_offline") : false;
				String listPage = extras != null ? extras.getString("listpage") : null;
				mCurrentIndex = 0;
				if(listPage != null) {
					mListPage = Utils.deserializeImageSnippetListPage(listPage);
					mImageSnippets = mListPage.getSnippets();
				}
			}
			
			// Only the saved-state path fills the site name and id before this check; the other
			// paths resolve them here.
			if (mSiteName == null || mSiteId == null) {
				if (mIsFromWidget) {
					try {
						mSiteName = AppWidgetService.getSiteName();
						mSiteId = AppWidgetService.getSiteId();
						
						// fall back to the widget site stored in the preferences cache
						if(mSiteId == null || mSiteName == null) {
							SharedPreferences settings = this.getSharedPreferences("nanopage_cache", MODE_PRIVATE);
							mSiteId = settings.getString("widget_site_id", null);
							mSiteName = settings.getString("widget_site_name", null);
						}
						
						// Type 1 only takes the widget's current index; 0 and any other value take
						// the small widget's snippet URL and index.
						switch(mWidgetType) {
						case 0:
							mSnippetUrl = AppWidgetService.getSmallSnippetUrl();
							mCurrentIndexInSite = AppWidgetService.mSmallCurrentIndex;
							break;
						case 1:
							mCurrentIndexInSite = AppWidgetService.getMediumCurrentIndex();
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
					mSiteName = extras != null ? extras.getString("site_name") : null;
					mSiteId = extras != null ? extras.getString("site_id") : null;
					mSnippetUrl = extras != null ? extras.getString("snippet_url") : null;
					// -1 when no "position" extra is present, marking an article opened outside
					// the site list.
					mCurrentIndexInSite = extras != null && extras.containsKey("position") ? extras.getInt("position") : -1;
				}
			}
			// Without a site identity the activity hands over to StartupActivity, clearing the
			// activities above it, and stops; the return keeps the rest of onCreate from running.
			if (mSiteName == null || mSiteId == null) {
				Intent i = new Intent(getApplicationContext(), StartupActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
				return;
			}
			/*
			 * take the site page from the runtime registry, or else from the preferences cache
			 */
			if(mIsFromWidget) {
				// The site page is first looked up in the in-memory AppRuntime registry, then in
				// the preferences JSON; a page read from preferences is registered so later
				// lookups hit memory.
				mSitePage = (LinkSnippetListPage)AppRuntime.getInstance().get("page://widget");
				if(mSitePage == null) {
					long b = System.currentTimeMillis();
					SharedPreferences settings = this.getSharedPreferences("nanopage_cache", MODE_PRIVATE);
					String jsonString = settings.getString("widget_site_page", null);
					if (jsonString != null) {
						mSitePage = Utils.deserializeListPage(jsonString);
						AppRuntime.getInstance().register("page://widget", mSitePage);
						if(mSnippetUrl == null) {
							// mCurrentIndexInSite still indexes the site page at this point, so
							// its range is checked against getSnippetCount; an out-of-range value
							// sends the user to the startup screen.
							if (mCurrentIndexInSite >= 0 && mCurrentIndexInSite < mSitePage.getSnippetCount()) {
								mSnippetUrl = mSitePage.getSnippet(mCurrentIndexInSite).getUrl();
							} else {
								Intent i = new Intent(getApplicationContext(), StartupActivity.class);
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
								finish();
								return;
							}
						}
					}
					long e = System.currentTimeMillis();
					Log.d("debug", "time for deserializeListPage: " + (e-b));
				}
			} else { 
				mSitePage = (LinkSnippetListPage)AppRuntime.getInstance().get("page://" + mSiteId);
				if(mSitePage == null) {
					long b = System.currentTimeMillis();
					SharedPreferences settings = this.getSharedPreferences("nanopage_cache", MODE_PRIVATE);
					String jsonString = settings.getString("page://" + mSiteId, null);
					if (jsonString != null) {
						mSitePage = Utils.deserializeListPage(jsonString);
						AppRuntime.getInstance().register("page://" + mSiteId, mSitePage);
						if(mSnippetUrl == null) {
							if (mCurrentIndexInSite >= 0 && mCurrentIndexInSite < mSitePage.getSnippetCount()) {
								mSnippetUrl = mSitePage.getSnippet(mCurrentIndexInSite).getUrl();
							} else {
								Intent i = new Intent(getApplicationContext(), StartupActivity.class);
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
								finish();
								return;
							}
						}
					}
					long e = System.currentTimeMillis();
					Log.d("debug", "time for deserializeListPage: " + (e-b));
				} 
			}

			// Neither the registry nor the preferences held the page, so there is nothing to
			// navigate.
			if (mSitePage == null) {
				Intent i = new Intent(getApplicationContext(), StartupActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
				return;
			}

			// Rebuilt on every create so the list mirrors the current site page.
			if (mImageHeadlines == null) {
				mImageHeadlines = new ArrayList<LinkSnippet>();
			} else {
				mImageHeadlines.clear();
			}
			/*
			 * remove all non-image snippet, set mImageHeadlines and mCurrentIndexInSite
			 */
			int size = mSitePage.getSnippetCount();
			// Example: site snippets [text, image, text, image] with position 3 give two
			// headlines, and mCurrentIndexInSite becomes 1. On restore the saved value is already
			// a headline index, so no conversion happens.
			for (int i = 0; i < size; i++) {
				LinkSnippet snippet = mSitePage.getSnippet(i);
				if(snippet.getType() == LinkSnippet.TYPE_IMAGE) {
					mImageHeadlines.add(snippet);
					if(savedInstanceState == null && i == mCurrentIndexInSite) {
						mCurrentIndexInSite = mImageHeadlines.size() - 1;
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			Utils.logException(e);
			Intent i = new Intent(getApplicationContext(), StartupActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
			return;
		}
	}

	private void updateNextPrevControls() {
		// The arrows follow article-level navigation: "right" means an earlier image article
		// exists and drives mPrevImageView, "left" means a later one exists and drives
		// mNextImageView.
		boolean right = mCurrentIndexInSite > 0;
		boolean left = mCurrentIndexInSite >= 0 && mCurrentIndexInSite < mImageHeadlines.size() - 1;

		boolean rightVisible = mPrevImageView.getVisibility() == View.VISIBLE;
		boolean leftVisible = mNextImageView.getVisibility() == View.VISIBLE;

		// Animates only when the visibility actually changes; hidden arrows are GONE here but
		// INVISIBLE in hideOnScreenControls, and both count as not visible.
		if (right && !rightVisible) {
			Animation animation = mShowPrevImageViewAnimation;
			animation.setDuration(500);
			mPrevImageView.startAnimation(animation);
			mPrevImageView.setVisibility(View.VISIBLE);
		} else if (!right && rightVisible) {
			Animation animation = mHidePrevImageViewAnimation;
			animation.setDuration(500);
			mPrevImageView.startAnimation(animation);
			mPrevImageView.setVisibility(View.GONE);
		}

		if (left && !leftVisible) {
			Animation animation = mShowNextImageViewAnimation;
			animation.setDuration(500);
			mNextImageView.startAnimation(animation);
			mNextImageView.setVisibility(View.VISIBLE);
		} else if (!left && leftVisible) {
			Animation animation = mHideNextImageViewAnimation;
			animation.setDuration(500);
			mNextImageView.startAnimation(animation);
			mNextImageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs through mDismissOnScreenControlRunner two seconds after the last touch.
	 */
	private void hideOnScreenControls() {
		if (mNextImageView.getVisibility() == View.VISIBLE) {
			Animation animation = mHideNextImageViewAnimation;
			animation.setDuration(500);
			mNextImageView.startAnimation(animation);
			mNextImageView.setVisibility(View.INVISIBLE);
		}

		if (mPrevImageView.getVisibility() == View.VISIBLE) {
			Animation animation = mHidePrevImageViewAnimation;
			animation.setDuration(500);
			mPrevImageView.startAnimation(animation);
			mPrevImageView.setVisibility(View.INVISIBLE);
		}

		mZoomButtonsController.setVisible(false);
	}

	private void showOnScreenControls() {
		// Skipped while stopped, so a late tap or finishing load cannot show controls over a
		// stopped activity.
		if(!mPaused) {
			updateNextPrevControls();
			updateZoomButtonsEnabled();
			mZoomButtonsController.setVisible(true);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		// While stopped every touch is consumed and dropped; otherwise a touch with the zoom
		// buttons visible restarts the two-second dismissal timer.
		if(mPaused) {
			return true;
		}
		if (mZoomButtonsController.isVisible()) {
			scheduleDismissOnScreenControls();
		}

		return super.dispatchTouchEvent(e);
	}

	private void updateZoomButtonsEnabled() {
		ImageViewTouch imageView = mImageView;
		float scale = imageView.getScale();
		// Example: at scale 1.0 only zoom-in is enabled; at mMaxZoom only zoom-out is enabled.
		mZoomButtonsController.setZoomInEnabled(scale < imageView.mMaxZoom);
		mZoomButtonsController.setZoomOutEnabled(scale > 1.0f);
	}

	@Override
	protected void onDestroy() {
		if (mZoomButtonsController != null) {
			mZoomButtonsController.setVisible(false);
		}
		// Ends the prefetch chain after its current download and cancels a running load,
		// interrupting its background thread.
		mStopPrepareNextImage = true;
		if(showImageTask != null) {
			showImageTask.cancel(true);
			showImageTask = null;
		}
		super.onDestroy();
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
		outState.putBoolean("is_offline", mIsOffline);
		outState.putInt("image_position", mCurrentIndex);
		long b = System.currentTimeMillis();
		outState.putString("listpage", Utils.serializeImageSnippetListPage(mListPage));
		long e = System.currentTimeMillis();
		Log.d("test", "time for serializeImageSnippetListPage: " + (e - b));
	}
	
	/**
	 * True until the first onStart and again after each onStop; it gates gestures and on-screen
	 * controls.
	 */
	boolean mPaused = true;
	
	private PowerManager.WakeLock mWakeLock;
	@Override
	protected void onStart() {
		super.onStart();
		
		// Started before mPaused is cleared; after onStop has emptied mCache this always misses
		// and starts a ShowImageTask.
		showImage(mCurrentIndex);
		
		mPaused = false;
		// The release in onStop depends on this flag having the same value as here.
		if(PreferencesStore.wakeLock) {
			mWakeLock.acquire();
		}
	}
	
	@Override
	protected void onStop() {
		if(PreferencesStore.wakeLock) {
			mWakeLock.release();
		}
		mPaused = true;
		mPrevToast.cancel();
		mNextToast.cancel();
		// Releases the bitmaps while hidden; onStart loads the current image again.
		mImageView.clear();
		mCache.clear();
		super.onStop();
	}
	
	private void scheduleDismissOnScreenControls() {
		// Removing the pending runnable first leaves at most one dismissal queued, two seconds
		// after the latest call.
		mHandler.removeCallbacks(mDismissOnScreenControlRunner);
		mHandler.postDelayed(mDismissOnScreenControlRunner, 2000);
	}

	private final Runnable mDismissOnScreenControlRunner = new Runnable() {
		public void run() {
			hideOnScreenControls();
		}
	};

	/**
	 * In this class it only delays mDismissOnScreenControlRunner.
	 */
	final GetterHandler mHandler = new GetterHandler();

	private void setupOnScreenControls(View rootView, View ownerView) {
		mNextImageView = rootView.findViewById(R.id.next_image);
		mPrevImageView = rootView.findViewById(R.id.prev_image);
		mNextImageView.setOnClickListener(this);
		mPrevImageView.setOnClickListener(this);

		setupZoomButtonController(ownerView);
		setupOnTouchListeners(rootView);
	}

	private void setupZoomButtonController(View ownerView) {
		mZoomButtonsController = new ZoomButtonsController(ownerView);
		// Automatic dismissal is off because scheduleDismissOnScreenControls hides the buttons on
		// its own timer.
		mZoomButtonsController.setAutoDismissed(false);

		// Delay in milliseconds between repeated zoom callbacks while a button is held.
		mZoomButtonsController.setZoomSpeed(100);

		mZoomButtonsController.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
			public void onVisibilityChanged(boolean visible) {
				if (visible) {
					updateZoomButtonsEnabled();
				}
			}

			public void onZoom(boolean zoomIn) {
				if (zoomIn) {
					mImageView.zoomIn();
				} else {
					mImageView.zoomOut();
				}

				// Re-showing and refreshing after each step disables a button as soon as its zoom
				// limit is reached.
				mZoomButtonsController.setVisible(true);
				updateZoomButtonsEnabled();
			}
		});
	}

	private void setupOnTouchListeners(View rootView) {
		mGestureDetector = new GestureDetector(this, new MyGestureListener());

		final View.OnTouchListener buttonListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				scheduleDismissOnScreenControls();
				// Returning false lets the arrow clicks still reach onClick.
				return false;
			}
		};

		View.OnTouchListener rootListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				buttonListener.onTouch(v, event);
				mGestureDetector.onTouchEvent(event);
				// Returning true keeps the root view receiving the rest of each gesture so the
				// detector sees complete sequences.
				return true;
			}
		};

		mNextImageView.setOnTouchListener(buttonListener);
		mPrevImageView.setOnTouchListener(buttonListener);
		rootView.setOnTouchListener(rootListener);
	}

	/**
	 * Every handler except onLongPress ignores input while stopped or while an image is loading.
	 */
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if(!mPaused && showImageTask == null) {
				ImageViewTouch imageView = mImageView;
				if (imageView.getScale() > 1f) {
					// GestureDetector reports distance as previous minus current position, so the
					// negation moves the image with the finger; panning only applies when zoomed
					// in.
					imageView.postTranslateCenter(-distanceX, -distanceY);
				}
				return true;
			}
			return false;
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Claims the tap only when input is accepted, so the detector can later confirm the
			// single tap.
			return !mPaused && showImageTask == null;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if(!mPaused && showImageTask == null) {
				showOnScreenControls();
				scheduleDismissOnScreenControls();
				return true;
			}
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if(!mPaused && showImageTask == null) {
				ImageViewTouch imageView = mImageView;
				// Example: at scale 1.5 a double tap zooms to 3x around the tap point; at scale 3
				// it returns to 1x.
				if (imageView.getScale() > 2f) {
					mImageView.zoomTo(1f);
				} else {
					mImageView.zoomToPoint(3f, e.getX(), e.getY());
				}
	
				return true;
			}
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if(!mPaused && showImageTask == null) {
				try {
					// Example: a finger moving from x=400 to x=200 (200 > 120) at 500 px/s (> 200)
					// goes to the next image; vertical or slow flings do nothing.
					if (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {//left or right
						if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) {
							// Next is allowed when the article has a later image or a later image
							// article exists; mCurrentIndex + 1 may then be past the end, which
							// makes ShowImageTask switch articles.
							if (mCurrentIndex < mImageSnippets.size() - 1 ||
									(mCurrentIndexInSite >= 0 && mCurrentIndexInSite < mImageHeadlines.size() - 1)) {
								showImage(mCurrentIndex + 1);
							}
							else {
								mPrevToast.cancel();
								mNextToast.cancel();
								mNextToast.show();
							}
						} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) {
							// From image 0 this passes -1, which ShowImageTask reads as a move to
							// the last image of the previous article.
							if (mCurrentIndex > 0 || mCurrentIndexInSite > 0) {
								showImage(mCurrentIndex - 1);
							}
							else {
								mPrevToast.cancel();
								mNextToast.cancel();
								mPrevToast.show();
							}
						}
					}
				} catch (Exception e) {
					Utils.logException(e);
				}
				return true;
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			try {
				showDialog(DIALOG_LIST);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next_image:
			// A non-zero delta forces an article switch; both arrows land on image 0 of the new
			// article.
			showImage(0, 1);
			break;
		case R.id.prev_image:
			showImage(0, -1);
			break;
		}
	}

	/**
	 * A cache hit is drawn immediately and restarts prefetching from the next position; a miss
	 * goes through ShowImageTask.
	 */
	void showImage(int position) {
		Bitmap bitmap = mCache.getBitmap(position);
		if (bitmap != null) {
			mCurrentIndex = position;
			mImageView.setImageRotateBitmapResetBase(new RotateBitmap(bitmap, 0), true);
			updateZoomButtonsEnabled();
			mImageView.setImageBitmap(bitmap);
			
			// Kept current so save and open-original act on the image now on screen.
			mImageResource = mImageSnippets.get(position).getTargetResource();
			
			if (position < mImageSnippets.size() - 1) {
				// Does nothing when a prefetch thread is already registered.
				prepareNextImage(position + 1);
			}
		} else {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				Toast toast = Toast.makeText(ViewImageActivity.this, getString(R.string.no_sdcard_tip4),Toast.LENGTH_LONG);
				toast.show();
			} else {
				// Cancelling the older task means only the latest request reaches onPostExecute.
				if(showImageTask != null) {
					showImageTask.cancel(true);
				}
				showImageTask = new ShowImageTask();
				showImageTask.execute(position, 0);
			}
		}
	}
	
	/**
	 * call this function in main thread
	 */
	void showImage(int position, int delta) {
		// Never looks in mCache, because a delta may move to another article whose positions the
		// cache does not cover.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast toast = Toast.makeText(this, getString(R.string.no_sdcard_tip4),Toast.LENGTH_LONG);
			toast.show();
		} else {
			if(showImageTask != null) {
				showImageTask.cancel(true);
			}
			showImageTask = new ShowImageTask();
			showImageTask.execute(position, delta);
		}
	}
	
	void prepareNextImage(int position) {
		// At most one prefetch thread is registered at a time; requests made while one runs are
		// dropped here.
		if(prepareNextImageThread == null) {
			mStopPrepareNextImage = false;
			prepareNextImageThread = new PrepareNextImageThread(position);
			prepareNextImageThread.start();
		}
	}
	
	/**
	 * Downloads upcoming images and records them in the provider without decoding them, so a later
	 * ShowImageTask finds them locally; each instance starts the next one.
	 */
	class PrepareNextImageThread extends Thread {
		int mPosition;
		
		PrepareNextImageThread(int position) {
			this.mPosition = position;
		}
		
		@Override
		public void run() {
			try {
				Log.d("debug", "prepare next image: " + this.mPosition);
				// Clearing the registration lets a later prepareNextImage start a new chain.
				if(mImageSnippets == null || mPosition < 0 || mPosition >= mImageSnippets.size()) {
					prepareNextImageThread = null;
					Log.d("debug", "mImageSnippets == null || mPosition < 0 || mPosition >= mImageSnippets.size()");
					return;
				}
				ImageResource resource = mImageSnippets.get(mPosition).getTargetResource();
				String url = resource.getBestViewFileUrl();
				ContentResolver contentResolver = getContentResolver();
				// A row for the best-view URL means the file is already local and no download is
				// needed.
				Cursor c = contentResolver.query(Nanopage.ImageResource.CONTENT_URI, new String[] {"local_path"},
						"resource_id=?", new String[] {url}, null);
				try {
				if (c == null || c.getCount() <= 0) {// not downloaded yet
					// Published before downloading so a ShowImageTask for the same position waits
					// instead of downloading it a second time.
					mPrepareIndex = mPosition;
					if(resource.downloadBestViewFile(null, false)) {
						String path = resource.getBestViewFileLocalPath();
						try {
							Cursor cursor = contentResolver.query(Nanopage.ImageResource.CONTENT_URI,
									new String[] {"_id"}, null, null, null);
							if(cursor != null) {
								// Keeps the table at most 999 rows before the insert. Example:
								// 1200 rows give num = 201; ids below the id at position 201 are
								// deleted, leaving 999, assuming the rows come back in ascending
								// _id order. Only the table rows are deleted here.
								int num = cursor.getCount() - 1000 + 1;
								if(num > 0) {
									cursor.moveToPosition(num);
									int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
									contentResolver.delete(Nanopage.ImageResource.CONTENT_URI, "_id<?", new String[] {String.valueOf(id)});
								}
								cursor.close();
							}
							
							ContentValues values = new ContentValues();
							values.put("resource_id", url);
							values.put("local_path", path);
							
							contentResolver.insert(Nanopage.ImageResource.CONTENT_URI, values);
						} catch (Exception e) {
							e.printStackTrace();
							Utils.logException(e);
						} 
					}
				}
				} finally {
				if(c != null) {
					c.close();
				}
				}
				
				// Reset whether or not the download succeeded, which releases a waiting
				// ShowImageTask.
				mPrepareIndex = -1;
				
				// The running or finished task restarts prefetching itself through onPostExecute,
				// so this chain ends here.
				if(mStopPrepareNextImage || showImageTask != null) {
					Log.d("debug", "end2 prepare image: " + this.mPosition);
					prepareNextImageThread = null;
					return;
				}

				int targetPosition = -1;
				// A valid queued position takes priority over mPosition + 1; a queued value at the
				// last index is not accepted and falls through to mPosition + 1.
				synchronized (mNextPrepareIndex) {
					if (mNextPrepareIndex >= 0 &&  mNextPrepareIndex < mImageSnippets.size() - 1) {
						targetPosition = mNextPrepareIndex;
					} else if(mPosition < mImageSnippets.size() - 1) {
						targetPosition = mPosition + 1;
					}
				}
				
				if(targetPosition >= 0) {
					Log.d("debug", "start to prepare next image: " + String.valueOf(targetPosition));
					prepareNextImageThread = new PrepareNextImageThread(targetPosition);
					prepareNextImageThread.start();
				} else {
					Log.d("debug", "end prepare image: " + this.mPosition);
					prepareNextImageThread = null;
				}
			} catch(Exception e) {
				e.printStackTrace();
				Utils.logException(e);
				// Only the thread still registered clears the shared state, so an older failing
				// thread cannot unregister a newer one.
				if(prepareNextImageThread == this) {
					mPrepareIndex = -1;
					prepareNextImageThread = null;
				}
			}
		}
	}
	
	/**
	 * Runs with (position, delta): the background step may switch articles and returns the decoded
	 * bitmap or null, and onPostExecute commits the new indices on the main thread.
	 */
	class ShowImageTask extends AsyncTask<Integer, Object, Bitmap> {
		
		private int position;
		private int delta;
		/**
		 * Captured on the main thread when the task is built; it reaches mCurrentIndexInSite only
		 * after a successful load.
		 */
		private int currentSite = mCurrentIndexInSite;
		/**
		 * Set when an article switch was attempted, so onPostExecute shows the new article's
		 * title.
		 */
		boolean isArticleSwithed = false;
		
		long startTime, endTime;
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected Bitmap doInBackground(Integer... params) {
			startTime = System.currentTimeMillis();
			Utils.initWebClientIfNecessary(getApplicationContext());
			position = params[0];
			delta = params[1];
			Bitmap result = null;
			
			// Stops the prefetch chain after its current item; if that item is this position, the
			// task polls every 200 ms until it is done and then reads the file from the provider.
			mStopPrepareNextImage = true;
			if(prepareNextImageThread != null && mPrepareIndex == position) {
				mSaveHandler.sendEmptyMessage(IMAGE_LOADING);
				while(prepareNextImageThread != null && mPrepareIndex == position) {
					Log.d("debug", "wait for prepare next image: " + mPrepareIndex);
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			try {
				if(mListPage == null) {
					mSaveHandler.sendEmptyMessage(IMAGE_LOADING);
					
					LinkSnippet snippet;
					// Outside the site list, the article is built from mSnippetUrl with a
					// placeholder title.
					if(mCurrentIndexInSite < 0) {
						snippet = new LinkSnippet(mSnippetUrl, getString(R.string.unknow_title));
					} else {
						snippet = mImageHeadlines.get(mCurrentIndexInSite);
					}
					
					HtmlResource article = snippet.getTargetResource();
					if (article == null) {
						throw new Exception("Fail to get TargetWebObject for " + snippet.getUrl());
					}
					// A target that is not an image list page yields no bitmap.
					if (!(article instanceof ImageSnippetListPage)) {
						return result;
					}
					
					mListPage = (ImageSnippetListPage)article;
					mImageSnippets = mListPage.getSnippets();
					mSnippetUrl = snippet.getUrl();
					VisitRecordManager.getInstance().addVisitRecord(snippet.getUrl());
					mHistoryManager.addItem(new HistoryManager.HistoryItem(HistoryManager.HistoryItem.TYPE_IMAGE, mSiteId, mSiteName, mSitePage.getOriginalUrl(), mSitePage.getUrl(), mListPage.getTitle(), mListPage.getUrl()));
					if(mCurrentIndexInSite >= 0) {
						AppRuntime.getInstance().reportUserLocation(3, mSitePage, mCurrentIndexInSite, getApplicationContext());
					}
				} else {
					// Reduces to delta < 0 or a negative position. Example: fling back from image
					// 0 passes -1 and lands on the last image of the previous article; the arrow
					// passes delta -1 and lands on image 0.
					if ((delta < 0 || position < mCurrentIndex) && (delta < 0 || position < 0)) {
						//prev article in mImageHeadlines
						mSaveHandler.sendEmptyMessage(IMAGE_LOADING);
						isArticleSwithed = true;
						// Walks back from the current headline, skipping entries whose target is
						// not an image list page; if none qualifies, mListPage stays as it was.
						while (currentSite > 0) {
							--currentSite;
							LinkSnippet snippet = mImageHeadlines.get(currentSite);
							if(snippet.getType() == LinkSnippet.TYPE_IMAGE) {
								HtmlResource article = snippet.getTargetResource();
								if (article == null) {
									throw new Exception("Fail to get TargetWebObject for " + snippet.getUrl());
								}
								if (article instanceof ImageSnippetListPage) {
									mListPage = (ImageSnippetListPage)article;
									mImageSnippets = mListPage.getSnippets();
									if(delta < 0) {
										position = 0;
									}
									else {
										position = mImageSnippets.size() - 1;
									}
									mSnippetUrl = snippet.getUrl();
									VisitRecordManager.getInstance().addVisitRecord(snippet.getUrl());
									mHistoryManager.addItem(new HistoryManager.HistoryItem(HistoryManager.HistoryItem.TYPE_IMAGE, mSiteId, mSiteName, mSitePage.getOriginalUrl(), mSitePage.getUrl(), mListPage.getTitle(), mListPage.getUrl()));
									AppRuntime.getInstance().reportUserLocation(3, mSitePage, currentSite, getApplicationContext());
									break;
								}
							}
						}
					} else if ((delta > 0 || position > mCurrentIndex) && (delta > 0 || position >= mImageSnippets.size())) {
						//next article in mImageHeadlines
						isArticleSwithed = true;
						mSaveHandler.sendEmptyMessage(IMAGE_LOADING);
						int size = mImageHeadlines.size();
						// currentSite must be non-negative, so an article opened outside the site
						// list never moves forward.
						while (currentSite >= 0 && currentSite < size - 1) {
							++currentSite;
							LinkSnippet snippet = mImageHeadlines.get(currentSite);
							if(snippet.getType() == LinkSnippet.TYPE_IMAGE) {
								HtmlResource article = snippet.getTargetResource();
								if (article == null) {
									throw new Exception("Fail to get TargetWebObject for " + snippet.getUrl());
								}
								if (article instanceof ImageSnippetListPage) {
									mListPage = (ImageSnippetListPage)article;
									mImageSnippets = mListPage.getSnippets();
									position = 0;
									mSnippetUrl = snippet.getUrl();
									VisitRecordManager.getInstance().addVisitRecord(snippet.getUrl());
									mHistoryManager.addItem(new HistoryManager.HistoryItem(HistoryManager.HistoryItem.TYPE_IMAGE, mSiteId, mSiteName, mSitePage.getOriginalUrl(), mSitePage.getUrl(), mListPage.getTitle(), mListPage.getUrl()));
									AppRuntime.getInstance().reportUserLocation(3, mSitePage, currentSite, getApplicationContext());
									break;
								}
							}
						}
					}
				}
				// A failed switch leaves an out-of-range position here; onPostExecute turns the
				// null result into a toast.
				if (mImageSnippets == null || position < 0 || position >= mImageSnippets.size()) {
					return result;
				}
				ImageResource resource = mImageSnippets.get(position).getTargetResource();
				String url = resource.getBestViewFileUrl();
				ContentResolver contentResolver = getContentResolver();
				Cursor c = contentResolver.query(Nanopage.ImageResource.CONTENT_URI, new String[] {"local_path"},
						"resource_id=?", new String[] {url}, null);
				// Reuses the local file when the provider knows it; if decoding gives null or
				// throws, the code falls through and downloads again.
				if (c != null && c.getCount() > 0) {
					try {
						c.moveToFirst();
						String path = c.getString(c.getColumnIndexOrThrow("local_path"));
						resource.setBestViewFileLocalPath(path);
						result = Utils.getThumbnail(path);
						if(result != null) {
							// Closed here because the early return skips the close below.
							c.close();
							mImageResource = resource;
							return result;
						}
					} catch (Exception e) {
						e.printStackTrace();
						Utils.logException(e);
					}
				}
				if(c != null) {
					c.close();
				}
				mSaveHandler.sendEmptyMessage(IMAGE_LOADING);
				if(resource.downloadBestViewFile(null, false)) {
					mImageResource = resource;
					String path = resource.getBestViewFileLocalPath();
					try {
						Cursor cursor = contentResolver.query(Nanopage.ImageResource.CONTENT_URI,
								new String[] {"_id"}, null, null, null);
						if(cursor != null) {
							// Same trimming as in PrepareNextImageThread: at most 999 rows remain
							// before the insert.
							int num = cursor.getCount() - 1000 + 1;
							if(num > 0) {
								cursor.moveToPosition(num);
								int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
								contentResolver.delete(Nanopage.ImageResource.CONTENT_URI, "_id<?", new String[] {id + ""});
							}
							cursor.close();
						}
						
						ContentValues values = new ContentValues();
						values.put("resource_id", url);
						values.put("local_path", path);
						contentResolver.insert(Nanopage.ImageResource.CONTENT_URI, values);
					} catch (Exception e) {
						e.printStackTrace();
						Utils.logException(e);
					}
					// A failed download leaves result null, which onPostExecute reports as a
					// storage or network problem.
					result = Utils.getThumbnail(path);
				} 

				return result;
			} catch (Exception e) {
				e.printStackTrace();
				Utils.logException(e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			try {
				endTime = System.currentTimeMillis();
				Log.d("test", "time for prepare image: " + (endTime - startTime));
				mProgressBar.setVisibility(View.GONE);
				if (result != null) {
					mImageView.setImageRotateBitmapResetBase(new RotateBitmap(result, 0), true);
					updateZoomButtonsEnabled();
					mImageView.setImageBitmap(result);
					// Cached positions belonged to the previous article, so the cache is emptied
					// when the headline index changed.
					if(mCurrentIndexInSite != currentSite) {
						mCache.clear();
						mCurrentIndexInSite = currentSite;
					}
					mCurrentIndex = position;
					mCache.put(position, result);
					if (position < mImageSnippets.size() - 1) {
						// While a prefetch thread is still registered, the next position is queued
						// in mNextPrepareIndex instead of starting a second thread.
						if(prepareNextImageThread != null) {
							Log.d("debug", "assign next prepare index: " + String.valueOf(mNextPrepareIndex));
							synchronized (mNextPrepareIndex) {
								mNextPrepareIndex = position + 1;
							}
						} else {
							mNextPrepareIndex = -1;
							prepareNextImage(position + 1);
						}
					}
					// Controls appear after arrow navigation only; swipes pass delta 0.
					if(delta != 0) {
						showOnScreenControls();
					}
					if(isArticleSwithed) {
						mPrevToast.cancel();
						mNextToast.cancel();
						String title = mImageHeadlines.get(mCurrentIndexInSite).getTitle();
						if(mTitleToast != null) {
							mTitleToast.cancel();
						}
						mTitleToast = Toast.makeText(ViewImageActivity.this, title, Toast.LENGTH_SHORT);
						mTitleToast.setGravity(Gravity.BOTTOM, 0, 0);
						mTitleToast.show();
					}
				} else {
					// An arrow press that found nothing gets an article-level message; a swipe
					// past either end with no article to switch to gets the image-level toast;
					// anything else is treated as missing storage or a network failure.
					if(delta < 0) {
						mPrevToast.cancel();
						mNextToast.cancel();
						Toast toast = Toast.makeText(ViewImageActivity.this, getString(R.string.no_prev_article),Toast.LENGTH_LONG);
						toast.show();
					}
					else if(delta > 0) {
						mPrevToast.cancel();
						mNextToast.cancel();
						Toast toast = Toast.makeText(ViewImageActivity.this, getString(R.string.no_next_article),Toast.LENGTH_LONG);
						toast.show();
					}
					else if (position < mCurrentIndex && position < 0 && currentSite <= 0) {
						mPrevToast.cancel();
						mNextToast.cancel();
						mPrevToast.show();
					}
					else if (position > mCurrentIndex && position >= mImageSnippets.size() &&
							(currentSite < 0 || currentSite == mImageHeadlines.size() - 1)) {
						mPrevToast.cancel();
						mNextToast.cancel();
						mNextToast.show();
					}
					else {
						if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							Toast toast = Toast.makeText(ViewImageActivity.this, getString(R.string.no_sdcard_tip4),Toast.LENGTH_LONG);
							toast.show();
						} else {
							try {
								showDialog(DIALOG_NETWORK_ERROR);
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
				Utils.logException(e);
			}
			// Cleared last, after exceptions too, so gestures accept input again.
			showImageTask = null;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_LIST:
			String title = null;
			if (mListPage != null) {
				title = mListPage.getTitle();
			}
			return new AlertDialog.Builder(this).setTitle(title).setItems(R.array.slide_context_menu,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								switch (which) {
								// Item 0 starts a FileSaveThread and item 1 opens the image's
								// original URL with ACTION_VIEW.
								case 0:
									(new FileSaveThread()).start();
									break;
								case 1:
									try {
										String url = mImageResource.getOriginalUrl();
										if(url == null) {
											Toast.makeText(ViewImageActivity.this, getString(R.string.no_original_image_tip),Toast.LENGTH_LONG).show();
											break;
										}
										Uri uri = Uri.parse(mImageResource.getOriginalUrl());
										Intent intent = new Intent();
										intent.setData(uri);
										intent.setAction(Intent.ACTION_VIEW);
										startActivity(intent);
									} catch (Exception e) {
										e.printStackTrace();
										Utils.logException(e);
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
					}).create();

		case DIALOG_NETWORK_ERROR:
			return new AlertDialog.Builder(ViewImageActivity.this).setTitle(R.string.no_connection_title).setMessage(
					R.string.no_connection_tip).setNegativeButton(R.string.alert_dialog_close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						dismissDialog(DIALOG_NETWORK_ERROR);
						// Closing the error dialog leaves the activity when no image has been
						// shown yet, since there is nothing to display.
						if(mImageResource == null) {
							back();
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}).create();
		}
		return null;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_LIST:
			String title = null;
			if (mListPage != null) {
				title = mListPage.getTitle();
			}
			dialog.setTitle(title);
		}
	}
	
	/**
	 * Copies the current image's local best-view file to an images folder on external storage and
	 * reports the outcome through mSaveHandler.
	 */
	class FileSaveThread extends Thread {
		public void run() {
			if (mImageResource == null) {
				mSaveHandler.sendEmptyMessage(FAILED);
				return;
			}
			// Saves of the same resource run one at a time, so the exists check and the copy do
			// not interleave.
			synchronized (mImageResource) {
				try {
					if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						mSaveHandler.sendEmptyMessage(NO_SDCARD);
						return;
					}
					int num = mCurrentIndex + 1;
					StringBuilder stringBuilder = new StringBuilder();
					stringBuilder.append(Environment.getExternalStorageDirectory()).append("/samplevendor/images/");
					String dirPath = stringBuilder.toString();
					File dir = new File(dirPath);
					if (!dir.exists()) {
						dir.mkdirs();
					}
					String localPath = mImageResource.getBestViewFileLocalPath();
					String url = mListPage.getOriginalUrl();
					if (url == null) {
						url = mImageResource.getBestViewFileUrl();
					}
					String md5 = Utils.md5(url);
					// The builder still holds the folder path, so name is a full path. Example:
					// mCurrentIndex 2 gives the suffix "_3" after the hash characters from index
					// 22 on.
					String name = stringBuilder.append(md5.substring(22)).append("_").append(num).toString();
					int index = localPath.lastIndexOf(".");
					// The extension, dot included, comes from the local file; without a dot the
					// saved file has none.
					if (index > 0) {
						name = stringBuilder.append(localPath.substring(index)).toString();
					}

					File file = new File(name);
					// An existing file is never overwritten; the user sees the "already saved"
					// toast.
					if (!file.exists()) {
						File tmpFile = new File(localPath);
						FileInputStream is = null;
						FileOutputStream os = null;
						try {
						is = new FileInputStream(tmpFile);
						os = new FileOutputStream(file);

						byte[] buffer = new byte[10240];
						int count = 0;
						// Copies in 10 KB chunks until read returns -1.
						while ((count = is.read(buffer)) > 0) {
							os.write(buffer, 0, count);
						}
						} finally {
							try {
								if (is != null) {
									is.close();
								}
							} finally {
								if (os != null) {
									os.close();
								}
							}
						}
						// The saved path goes to the handler in the message data under "path".
						Message msg = Message.obtain();
						msg.what = SUCCESS;
						Bundle data = new Bundle();
						data.putString("path", name);
						msg.setData(data);
						mSaveHandler.sendMessage(msg);
					} else {
						mSaveHandler.sendEmptyMessage(FILE_EXIST);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Utils.logException(e);
					mSaveHandler.sendEmptyMessage(FAILED);
				}
			}
		}
	}

	protected void back() {
		// Launches from the widget or history have no reader underneath, so one is opened at the
		// current site position and article; otherwise finishing returns to the caller.
		if (mIsFromWidget || mIsFromHistory) {
			Intent i = new Intent();
			i.setClass(this.getApplicationContext(), NanopageReaderActivity.class);
			i.putExtra("site_name", mSiteName);
			i.putExtra("site_id", mSiteId);
			i.putExtra("is_offline", mIsOffline);
			i.putExtra("is_from_widget", mIsFromWidget);
			i.putExtra("is_from_history", mIsFromHistory);
			i.putExtra("position", mCurrentIndexInSite);
			i.putExtra("url", mSnippetUrl);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and always goes through back(); other keys keep their default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
}
