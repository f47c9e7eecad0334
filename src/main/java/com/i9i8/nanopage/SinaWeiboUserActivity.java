/*
 * Shows one Sina Weibo user's profile (name, verified badge, photo, weibo and follower counts, a
 * follow or unfollow button) and, for users other than the logged-in account, a paged list of
 * their timeline. onCreate resolves the user's name and id from saved state or intent extras, then
 * loadUserInfo either reads the cached row from the Nanopage WeiboUser provider or starts
 * LoadUserInfoThread to fetch the user from the network. The three worker threads post MSG_ codes
 * to mHandler, which updates the views on the main thread; LoadUserPhotoTask sets the photo in
 * onPostExecute. Each thread field is non-null while its thread runs and is cleared at the end of
 * run, and the starting methods check it so that only one thread of each kind runs. Timeline rows
 * live in mItems, which the adapter, the handler and onActivityResult all share.
 */
package com.i9i8.nanopage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.i9i8.provider.Nanopage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import weibo4j.Paging;
import weibo4j.User;
import weibo4j.WeiboException;

/**
 * This Activity displays Sina Weibo user's information.
 * 
 */
public class SinaWeiboUserActivity extends CustomActivity {
	
    // Messages to the UI handler.
	private static final int MSG_USER_DATA_LOADED 			= 0;
	private static final int MSG_USER_DATA_LOAD_FAILED 		= 1;
	private static final int MSG_USER_FRIENDSHIP_CHANGED 	= 2;
	private static final int MSG_USER_FRIENDSHIP_CHANGE_FAILED = 3;
	private static final int MSG_DATA_LOADED 				= 4;
	private static final int MSG_DATA_LOAD_FAILED 			= 5;
	private static final int MSG_NO_MORE_DATA 				= 6;
	private static final int MSG_USER_DATA_REFRESH_FAILED 	= 7;

    // Dialog identifiers for showDialog
    private static final int DIALOG_ERROR = 0;
    private static final int DIALOG_NETWORK_ERROR = 1;
    /**
     * These hold the same key names as the extras this activity puts on the focus, favourites and
     * weibo intents, where the keys are written as literals.
     */
    static final String FRIENDS_COUNT = "friends_count";
    static final String FAV_COUNT = "fav_count";
	static final String WEIBO_COUNT = "weibo_count";
	
    /**
     * Screen name used for the network lookup. It is replaced by the server's screen name after a
     * successful load.
     */
    private String mUserName = null;
	/**
	 * Last User returned by a lookup or a friendship call; the code only tests it against null.
	 */
	private User mUser = null;
	/**
	 * Data behind the profile views, filled from the cache or from mUser. MSG_USER_DATA_LOADED
	 * dereferences it, so it must be set before that message is posted.
	 */
	private UserInfo userInfo = null;
	/**
	 * Whether the logged-in account follows this user. It picks the button label and decides
	 * whether ChangeFriendshipThread creates or destroys the friendship.
	 */
	private boolean mExistsFriendship = false;
	/**
	 * True when the profile is the logged-in account's own. Such a profile hides the follow
	 * button, shows the favourites row and skips the timeline.
	 */
	private boolean mIsHost = false;
	/**
	 * -1 means no id is known; onCreate finishes the activity while it is still -1.
	 */
	private int mUserId = -1;
	private Button mButton = null;
	/**
	 * When true, loadUserInfo skips the cache and goes to the network.
	 */
	private boolean mIsRefresh = false;
	private ContentResolver mContentResolver;
	private ListView mListView = null;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Null means the next timeline fetch starts at page 1; otherwise each fetch advances the page
	 * by one.
	 */
	private Paging mPaging = null;
	private WeiboListAdapter mAdapter = null;
	/**
	 * Final so the adapter and this activity always share one list; it is cleared and appended in
	 * place, never replaced.
	 */
	private final ArrayList<HashMap<String, Object>> mItems = new ArrayList<HashMap<String, Object>>();
	/**
	 * Total number of weibos the user has. The adapter compares it with mItems.size() to decide
	 * whether to add a "more" row.
	 */
	private long mWeiboCount = 0;
	/**
	 * Time in milliseconds of the last refresh that was accepted; drives the 3-second throttle on
	 * the refresh button.
	 */
	private long lastRefreshTime = 0;
	private static int infoRefreshTimes = 0;
	

    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	// The theme is set before setContentView so the layout is inflated with it.
    	setTheme(R.style.Theme_Light_CustomeTitleBar);
    	setContentView(R.layout.weibo_user);
    	setTitle(this.getString(R.string.sina_weibo));      	
    	// Must follow setContentView, since it looks up refresh_button in the inflated layout.
    	installRefreshButtonCallback();
    	
    	Bundle extras = getIntent().getExtras();
    	// Saved state wins over the extras. mExistsFriendship is not saved, so after a restore it
    	// stays false unless the check below sets it.
    	if (savedInstanceState != null) {
    		// Restore state
    		mUserName = savedInstanceState.getString("name");
    		mUserId = savedInstanceState.getInt("user_id");
    		mIsHost = savedInstanceState.getBoolean("IsHost");
    	} else {
    		if (extras != null) {
    			mUserName = extras.getString("name");
    			mIsHost = extras.getBoolean("IsHost");
    			// For the host, the friendship flag starts true and the id comes from
    			// SinaWeiboActivity.mWeiboUserId instead of the extras.
    			mExistsFriendship = mIsHost;    			
				if (!mIsHost) {
					mUserId = extras.getInt("user_id");
				} else {
					mUserId = SinaWeiboActivity.mWeiboUserId;
				}
    		}
    	}
    	
    	// Bundle.getInt returns 0 for a missing key, so mUserId stays -1 only when neither the
    	// extras nor the saved state were present.
    	if (mUserName == null || mUserId == -1) {
    		finish();
    		return;
    	} else {
    		// The friendship check runs only for another user's id. It runs synchronously in
    		// onCreate, and an exception leaves the flag as set above.
    		if (mUserId != SinaWeiboActivity.mWeiboUserId) {
    			// Check whether there is a friendship between us
    			try {
    				mExistsFriendship = SinaWeiboActivity.mWeibo.existsFriendship(
    						String.valueOf(SinaWeiboActivity.mWeiboUserId), 
    						String.valueOf(mUserId));				
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
                
    		// The loading layout replaces the profile layout until mHandler handles a loaded or
    		// failed message.
    		showProcessIndicator(true);
    		RelativeLayout layout = (RelativeLayout)findViewById(R.id.loading_layout);
    		layout.setVisibility(View.VISIBLE);
    		LinearLayout ll = (LinearLayout)findViewById(R.id.weibo_user_layout);
    		ll.setVisibility(View.GONE);
    		// Must be set before loadUserInfo, because the cache query and LoadUserInfoThread both
    		// use it.
    		mContentResolver = getContentResolver();
    		loadUserInfo();    		
    	}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the name, id and host flag survive; friendship, user info and timeline rows are
        // loaded again.
        super.onSaveInstanceState(outState);
        outState.putString("name", mUserName);
        outState.putInt("user_id", mUserId);
        outState.putBoolean("IsHost", mIsHost);
    }
    
    /**
     * A click shows the loading view, then either reloads from the network or, when the last
     * accepted refresh was 3000 ms or less ago, redisplays the current userInfo. For example, a
     * click at 10000 ms after one accepted at 8000 ms gives 2000, which is not above 3000, so only
     * MSG_USER_DATA_LOADED is posted. With lastRefreshTime still 0, the first click always passes.
     */
    protected void installRefreshButtonCallback() {
        final ImageButton btn = (ImageButton) findViewById(R.id.refresh_button);
        btn.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		showProcessIndicator(true);
        		RelativeLayout layout = (RelativeLayout)findViewById(R.id.loading_layout);
        		layout.setVisibility(View.VISIBLE);
        		LinearLayout ll = (LinearLayout)findViewById(R.id.weibo_user_layout);
        		ll.setVisibility(View.GONE);
        		long currentTime = System.currentTimeMillis();
        		if (currentTime - lastRefreshTime > 3000) {
        			lastRefreshTime = currentTime;
        			// mIsRefresh is not reset here, so every later loadUserInfo call also skips
        			// the cache.
        			mIsRefresh = true;
        			loadUserInfo();
        		} else {
        			mHandler.sendEmptyMessage(MSG_USER_DATA_LOADED);
        		}
            }
        });
    }
    
    // Loads the user from the local cache, or from the network when refreshing or not cached.
    void loadUserInfo() {
    	if (!mIsRefresh) {
    		String[] cols = {"user_id", "name", "profile_image_url", "verified", "follower_count", "following",
    				"weibo_count", "favorite_count"};
    		// The id is written into the selection clause itself; no selection arguments are
    		// passed.
    		String selectionArgs = "user_id=" + mUserId;
    		Cursor cursor = mContentResolver.query(Nanopage.WeiboUser.CONTENT_URI, cols, selectionArgs, null, null);
    		// Only the first matching row is read.
    		if (cursor != null && cursor.getCount() >= 1) {
    			cursor.moveToNext();
    			userInfo = new UserInfo();
    			userInfo.setId(mUserId);
    			userInfo.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
    			userInfo.setImageURL(cursor.getString(cursor.getColumnIndexOrThrow("profile_image_url")));
    			userInfo.setIsVerified(cursor.getInt(cursor.getColumnIndexOrThrow("verified")));
    			userInfo.setIsFollowed(cursor.getInt(cursor.getColumnIndexOrThrow("following")));
    			userInfo.setWeiboCount(cursor.getInt(cursor.getColumnIndexOrThrow("weibo_count")));
    			// The follower_count column becomes the focus count, which the focus cell shows
    			// and passes on as friends_count.
    			userInfo.setFocusCount(cursor.getInt(cursor.getColumnIndexOrThrow("follower_count")));
    			userInfo.setFavoriteCount(cursor.getInt(cursor.getColumnIndexOrThrow("favorite_count")));
    			cursor.close();
    			// Posting the message instead of updating views here defers the UI work until
    			// onCreate has returned.
    			mHandler.sendEmptyMessage(MSG_USER_DATA_LOADED);
    		} else {
    			// On a cache miss, mIsRefresh is raised just for the recursive call so it takes
    			// the network branch, then lowered so later loads try the cache again. The thread
    			// may read the lowered value, but with userInfo still null a failure posts
    			// MSG_USER_DATA_LOAD_FAILED either way.
    			mIsRefresh = true;
    			if (cursor != null) {
    				cursor.close();
    			}
    			loadUserInfo();
    			mIsRefresh = false;
    		}
    	} else {
    		// While a load is running, a second request is dropped; the running load posts the
    		// message that updates the screen.
    		if (mLoadUserInfoThread == null) {
    			mLoadUserInfoThread = new LoadUserInfoThread();
    			mLoadUserInfoThread.start();
    		}
    	}
    }
    
	/**
	 * Runs on the main thread and catches every exception, so a failed view update leaves the
	 * screen as it was.
	 */
	private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	try {
	            switch (msg.what) {
	            	// Posted for fresh loads and for throttled refreshes alike, so each time it
	            	// rebuilds the whole profile, its listeners and the list adapter.
	            	case MSG_USER_DATA_LOADED:
	            	{
	            		showProcessIndicator(false);
	            		RelativeLayout layout = (RelativeLayout)findViewById(R.id.loading_layout);
	                	layout.setVisibility(View.GONE);
	                	
	                	LinearLayout ll = (LinearLayout)findViewById(R.id.weibo_user_layout);
	                	ll.setVisibility(View.VISIBLE);
	                	
	                	new LoadUserPhotoTask().execute();                            
	            		
	                	TextView textView = (TextView) findViewById(R.id.user);
	            		textView.setText(userInfo.getName());
	            		
	            		// Set before the adapter is created, because getCount reads it.
	            		mWeiboCount = userInfo.getWeiboCount();
                		TextView weiboCountText = (TextView) findViewById(R.id.weibo_cell_text);
            			weiboCountText.setText(Utils.simpleFormat(
            						getString(R.string.sina_weibo_user_weibo), new Object[] {mWeiboCount}));
                		TextView focusCountText = (TextView) findViewById(R.id.focus_cell_text);
            			focusCountText.setText(Utils.simpleFormat(
            						getString(R.string.sina_weibo_user_focus), new Object[] {userInfo.getFocusCount()}));
                		
                		ImageView imageView = (ImageView) findViewById(R.id.is_vip);
	            		// A verified value of 1 means verified; any other value hides the badge.
	            		if (userInfo.getIsVerified() == 1) {
	            			imageView.setVisibility(View.VISIBLE);
	            		} else {
	            			imageView.setVisibility(View.GONE);
	            		}
	                	                	
	            		ImageView weiboCellImage = (ImageView) findViewById(R.id.weibo_cell_image);
	            		// Saves the current user to the cache (update when a row with this user_id
	            		// exists, insert otherwise) before opening the timeline screen.
	            		// weibo_count and favorite_count are not written here, and following is
	            		// stored from the boolean flag.
	            		weiboCellImage.setOnClickListener(new View.OnClickListener() {
	                		
	                		@Override
	                		public void onClick(View v) {
	                			ContentResolver contentResolver = getContentResolver();
	                			ContentValues values = new ContentValues();
	                			values.put("user_id", mUserId);
	                			values.put("name", userInfo.getName());
	                			values.put("profile_image_url", userInfo.getImageURL());
	                			values.put("verified", userInfo.getIsVerified());
	                			values.put("following", mExistsFriendship);
	                			values.put("follower_count", userInfo.getFocusCount());
	            		    	
	            		    	Cursor cursor = contentResolver.query(Nanopage.WeiboUser.CONTENT_URI,
	                					            		new String[] {"_id"},
	                					            		"user_id=" + mUserId,
	                					            		null,
	                					            		null);
	            		    	if (cursor != null && cursor.getCount() > 0) {
	            		    		contentResolver.update(Nanopage.WeiboUser.CONTENT_URI,
            		    					values,
            		    					"user_id=" + mUserId,
            		    					null);
	            		    	} else {
	            		    		contentResolver.insert(Nanopage.WeiboUser.CONTENT_URI, values);
	            		    	}
	            		    	
	            		    	if (cursor != null) {
	            		    		cursor.close();
	            		    	}
	            		    	
	                			Intent i = new Intent(getApplicationContext(), SinaWeiboUserWeiboActivity.class);
	                			i.putExtra("user_id", mUserId);
	                			i.putExtra("weibo_count", userInfo.getWeiboCount());
	                			startActivity(i);
	                		}
	            			
	            		});
	                		
	                	// Opens the focus list, passing the focus count as friends_count.
	                	ImageView focusCellImage = (ImageView) findViewById(R.id.focus_cell_image);
	                	focusCellImage.setOnClickListener(new View.OnClickListener() {
	                		
	                		@Override
	                		public void onClick(View v) {
	                			Intent i = new Intent(getApplicationContext(), SinaWeiboUserFocusActivity.class);
	                			i.putExtra("user_id", mUserId);
	                			i.putExtra("friends_count", userInfo.getFocusCount());
	                			startActivity(i);
	                		}
	                	});
	            		
	            		mButton = (Button)findViewById(R.id.follow_btn);
	            		// For the host, the follow button is hidden and the table grows to fit the
	            		// extra divider and favourites rows.
	            		if (mIsHost) {
	            			mButton.setVisibility(View.GONE);
	            			TableLayout tableLayout = (TableLayout)findViewById(R.id.table_layout);
	            			ViewGroup.LayoutParams layoutParams = tableLayout.getLayoutParams();
	            			// LayoutParams heights are in pixels, so 225 is not scaled for screen
	            			// density.
	            			layoutParams.height = 225;
	            			tableLayout.setLayoutParams(layoutParams);
	            			
	            			TableRow dividerLayout = (TableRow)findViewById(R.id.divider_layout);
	            			dividerLayout.setVisibility(View.VISIBLE);
	            			TableRow favLayout = (TableRow)findViewById(R.id.fav_layout);
	            			favLayout.setVisibility(View.VISIBLE);
	            			TextView favCellText = (TextView) findViewById(R.id.fav_cell_text);
	            			favCellText.setText(Utils.simpleFormat(
	            						getString(R.string.sina_weibo_user_fav), new Object[] {userInfo.getFavoriteCount()}));
	            			ImageView favCellImage = (ImageView) findViewById(R.id.fav_cell_image);
	            			favCellImage.setOnClickListener(new View.OnClickListener() {                		
		                		@Override
		                		public void onClick(View v) {
		                			Intent i = new Intent(getApplicationContext(), SinaWeiboUserFavActivity.class);
		                			i.putExtra("fav_count", userInfo.getFavoriteCount());
		                			startActivity(i);
		                		}
		                	});
	            		} else {
	            			// The label names the action a tap will take: unfollow when already
	            			// following.
	            			if (mExistsFriendship) {
	            				mButton.setText(R.string.sina_weibo_unfollow);
	            			} else {
	            				mButton.setText(R.string.sina_weibo_follow);
	            			}
	            			
	            			mButton.setOnClickListener(new View.OnClickListener() {
	                		
	                			@Override
	                			public void onClick(View v) {
	                				changeFriendship();
	                			}
	            			});
	            		}
	            		
	            		// Each new adapter is bound to the same mItems list, so rows already
	            		// loaded stay visible.
	            		mListView = (ListView) findViewById(R.id.weibo_list);
	                	mAdapter = new WeiboListAdapter(SinaWeiboUserActivity.this,
						            			R.layout.weibo_comment_item,
						            			R.id.user,
						            			mItems);
	                	mListView.setAdapter(mAdapter);
	                	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						
	                		@Override
	                		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	                			// The index equal to mItems.size() is the "more" row that getCount
	                			// appends. For example, with 20 rows loaded and mWeiboCount 57,
	                			// the list has 21 rows and position 20 loads the next page.
	                			if (mItems != null && position == mItems.size()) {
	                				refreshWeiboList();
	                			} else {	                				
	                				HashMap<String, Object> item =  mItems.get(position);
	                				// statusToItem stores status_id as a boxed long, so this cast
	                				// holds for every regular row.
	                				long statusId = ((Long)item.get("status_id")).longValue();
	                				Intent i = new Intent(getApplicationContext(), SinaWeiboContentActivity.class);
		                			i.putExtra("status_id", statusId);
		                			i.putExtra("name", mUserName);
		                			i.putExtra("profile_image_url", userInfo.getImageURL());
		                			i.putExtra("verified", userInfo.getIsVerified() == 1);
		                			i.putExtra("following", mExistsFriendship);
		                			i.putExtra("follower_count", userInfo.getFocusCount());
		                			i.putExtra("ref_weibo", (String)item.get("ref_weibo"));
		                			i.putExtra("user_id", (Integer)item.get("user_id"));
		            				i.putExtra("created_at", (Long)item.get("created_at"));
		            				i.putExtra("text", (String)item.get("text"));
		            				// The value under thumbnail_pic_url is the middle-size picture
		            				// URL, hence the extra name.
		            				i.putExtra("middle_pic_url", (String)item.get("thumbnail_pic_url"));
									i.putExtra("rt_middle_pic_url", (String)item.get("rt_thumbnail_pic_url"));
		            				i.putExtra("rt_status_id", (Long)item.get("rt_status_id"));
		            				i.putExtra("is_favorited", (Boolean)item.get("is_favorited"));
		            				// Request code 1 is matched in onActivityResult to update the
		            				// favourite flag.
		            				startActivityForResult(i, 1);
	                			}
							}
						});
	                	// If no fetch is running, the list and paging are reset so the timeline
	                	// restarts at page 1. If one is running, its page is kept and
	                	// refreshWeiboList starts nothing new.
	                	if (!mIsHost) {
	                		RelativeLayout llLayout = (RelativeLayout)findViewById(R.id.list_loading_layout);
	                		llLayout.setVisibility(View.VISIBLE);
	                		if (mRefreshWeiboListThread == null) {
	                			mItems.clear();
	                			mPaging = null;
	                		}
	                		refreshWeiboList();
	                	} else {
	                		// Hide weibo list label
	                		TextView tvLabel = (TextView)findViewById(R.id.weibo_list_label);
	                		tvLabel.setVisibility(View.GONE);
	                	}
	                    break;
	            	}
	            	// Only the loading layout is hidden; the profile layout stays gone because
	            	// userInfo could not be shown.
	            	case MSG_USER_DATA_LOAD_FAILED:
	            	{
	            		showProcessIndicator(false);
	            		RelativeLayout layout = (RelativeLayout)findViewById(R.id.loading_layout);
	                	layout.setVisibility(View.GONE);
	            		showDialog(DIALOG_ERROR);
	                    break;
	            	}
	            	case MSG_USER_FRIENDSHIP_CHANGED:
	            	{
	            		showProcessIndicator(false);
	            		hideProgressDialog();
	            		// The flag was set by ChangeFriendshipThread from the server's answer.
	            		if (mExistsFriendship) {
	            			mButton.setText(R.string.sina_weibo_unfollow);
	            		} else {
	            			mButton.setText(R.string.sina_weibo_follow);
	            		}
	            		break;
	            	}
	            	case MSG_USER_FRIENDSHIP_CHANGE_FAILED:
	            	{
	            		showProcessIndicator(false);
	            		hideProgressDialog();
	            		showDialog(DIALOG_NETWORK_ERROR);
	            		break;
	            	}
	            	case MSG_DATA_LOADED:
	            	{
	            		// msg.obj is the page built by RefreshWeiboListThread; pages are appended
	            		// in the order they arrive.
	            		mItems.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
	            		showProcessIndicator(false);
	            		RelativeLayout layout = (RelativeLayout)findViewById(R.id.list_loading_layout);
	                	layout.setVisibility(View.GONE);
	            		if (mAdapter != null) {
	            			mAdapter.notifyDataSetChanged();
	            		}
	                    break;
	            	}
	            	case MSG_DATA_LOAD_FAILED:
	            	{
	            		showProcessIndicator(false);
	            		RelativeLayout layout = (RelativeLayout)findViewById(R.id.list_loading_layout);
	                	layout.setVisibility(View.GONE);
	            		showDialog(DIALOG_NETWORK_ERROR);
	                    break;
	            	}
	            	// An empty page leaves the list unchanged. mPaging keeps its advanced page
	            	// number.
	            	case MSG_NO_MORE_DATA:
	            	{
	            		showProcessIndicator(false);
	            		RelativeLayout layout = (RelativeLayout)findViewById(R.id.list_loading_layout);
	                	layout.setVisibility(View.GONE);
	                    break;
	            	}
	            	default:
	            		break;
	            }
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
	};
	
	ChangeFriendshipThread mChangeFriendshipThread = null;
	/**
	 * Creates or destroys the friendship depending on the current flag. For another user, it then
	 * asks the server again rather than just flipping the flag; a null User or an exception counts
	 * as failure.
	 */
	class ChangeFriendshipThread extends Thread {
    	public void run() {
    		try {
    			if (SinaWeiboActivity.mWeibo == null) {
    				SinaWeiboActivity.loadWeiboAccount(getApplicationContext());
    			}
    			// The account is loaded first when mWeibo is null, because the calls below use it.
    			if (mExistsFriendship) {
    				mUser = SinaWeiboActivity.mWeibo.destroyFriendship(String.valueOf(mUserId));
    			} else {
    				mUser = SinaWeiboActivity.mWeibo.createFriendship(String.valueOf(mUserId));
    			}
    			if (mUser != null) {
    				if (mUserId != SinaWeiboActivity.mWeiboUserId) {
    					mExistsFriendship = SinaWeiboActivity.mWeibo.existsFriendship(
    							String.valueOf(SinaWeiboActivity.mWeiboUserId),
    							String.valueOf(mUserId));
    				}
    				mHandler.sendEmptyMessage(MSG_USER_FRIENDSHIP_CHANGED);
    			} else {
    				mHandler.sendEmptyMessage(MSG_USER_FRIENDSHIP_CHANGE_FAILED);
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    			mHandler.sendEmptyMessage(MSG_USER_FRIENDSHIP_CHANGE_FAILED);
    		}
    		// Cleared on both success and failure so changeFriendship can start another change.
    		mChangeFriendshipThread = null;
    	}
    }
    
    /**
     * Taps are ignored while a change is running. The progress dialog stays up until mHandler gets
     * the changed or failed message.
     */
    void changeFriendship() {
    	if (mChangeFriendshipThread == null) {
    		showProcessIndicator(true);
    		showProgressDialog();
    		mChangeFriendshipThread = new ChangeFriendshipThread();
    		mChangeFriendshipThread.start();
    	}
    }
	
	LoadUserInfoThread mLoadUserInfoThread = null;
	/**
	 * Fetches the user, copies the server's id and name into the activity, and writes the result
	 * to the cache before posting MSG_USER_DATA_LOADED.
	 */
	class LoadUserInfoThread extends Thread {
    	public void run() {
    		try {
    			if (SinaWeiboActivity.mWeibo == null) {
    				SinaWeiboActivity.loadWeiboAccount(getApplicationContext());
    			}
    			
    			// A name equal to the sina_weibo_spec_user string means the logged-in account,
    			// which is looked up by id; any other name is looked up by screen name, not by
    			// mUserId.
    			if (mUserName.equals(getString(R.string.sina_weibo_spec_user))) {
    				mUser = SinaWeiboActivity.mWeibo.showUser(String.valueOf(SinaWeiboActivity.mWeiboUserId));
    			} else {
    				mUser = SinaWeiboActivity.mWeibo.showUserByScreenName(mUserName);
    			}
    			
    			if (mUser != null) {
    				mUserId = mUser.getId();
    				mUserName = mUser.getScreenName();
    				userInfo = new UserInfo(mUser);
    				// The following column gets 1 for other users and -1 for the host.
    				if (!mIsHost) {
    					userInfo.setIsFollowed(1);
    				} else {
    					userInfo.setIsFollowed(-1);
    				}
    				// The cache is written before the message is posted, so a later cache read
    				// finds this user.
    				userInfo.writeUserInfoToDB(mContentResolver);
    				mHandler.sendEmptyMessage(MSG_USER_DATA_LOADED);
    			} else {
    				// While mIsRefresh is set and user info exists, a failed load still posts
    				// MSG_USER_DATA_LOADED, so the info already on screen stays. Otherwise the error
    				// dialog appears.
    				if (!mIsRefresh || userInfo == null) {
    					mHandler.sendEmptyMessage(MSG_USER_DATA_LOAD_FAILED);
    				} else {
    					mHandler.sendEmptyMessage(MSG_USER_DATA_LOADED);
    				}
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    			if (!mIsRefresh || userInfo == null) {
    				mHandler.sendEmptyMessage(MSG_USER_DATA_LOAD_FAILED);
    			} else {
    				mHandler.sendEmptyMessage(MSG_USER_DATA_LOADED);
    			}
    		}
    		// Cleared so that loadUserInfo can start a new load.
    		mLoadUserInfoThread = null;
    	}
    }
    
	/**
	 * Downloads the profile photo off the main thread through Utils.getBitmapByUrl. A null
	 * userInfo, an exception or a null bitmap leaves the current photo in place.
	 */
	class LoadUserPhotoTask extends AsyncTask<Object, Object, Bitmap> {
	    protected Bitmap doInBackground(Object... params) {
	    	Bitmap bm = null;
			try {
				if (userInfo != null) {
	    			bm = Utils.getBitmapByUrl(
	    						Utils.Weibo_UserIcon_Path, 
	    						userInfo.getImageURL(),
	    						true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bm;
	    }
	
	    protected void onPostExecute(Bitmap result) {
	        if (result != null) {  	
	        	ImageView imageView = (ImageView) findViewById(R.id.photo);
	    		imageView.setImageBitmap(result);
	        }
	    }
	}
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case DIALOG_ERROR:
	            dialog = new AlertDialog.Builder(SinaWeiboUserActivity.this)
	                .setTitle(R.string.sina_weibo_user_info_load_failed)
	                .setMessage(R.string.sina_weibo_user_info_load_failed)
	                .setNegativeButton(R.string.alert_dialog_close, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	try {
	                    		// The exception is caught and printed, so a failed dismiss does
	                    		// nothing more.
	                    		dismissDialog(DIALOG_ERROR);
	                    	} catch (Exception e) {
	                    		e.printStackTrace();
	                    	}
	                    }
	                })
	                .create();
	            break;
            case DIALOG_NETWORK_ERROR:
	            dialog = new AlertDialog.Builder(SinaWeiboUserActivity.this)
	                .setTitle(R.string.no_connection_title)
	                .setMessage(R.string.no_connection_tip)
	                .setNegativeButton(R.string.alert_dialog_close, new DialogInterface.OnClickListener() {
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
    /**
     * Created on first use and reused; the message is set only once.
     */
    protected void showProgressDialog() {
		try {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setMessage(getString(R.string.sina_weibo_user_follow_changing));
			}
			mProgressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void hideProgressDialog() {
		// Does nothing if the dialog was never shown.
		if (mProgressDialog != null) {
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Non-null while a page fetch runs; refreshWeiboList checks it before starting another.
	 */
	private RefreshWeiboListThread mRefreshWeiboListThread = null;
    /**
     * Fetches the next timeline page and hands it to mHandler, which appends it to mItems.
     */
    class RefreshWeiboListThread extends Thread {
    	public void run() {
    		try {
    			// The first call fetches page 1 with 20 items; each later call asks for the next
    			// page, giving 1, 2, 3 and so on.
    			if (mPaging == null) {
    				mPaging = new Paging(1, 20);    				
    			} else {
    				mPaging.setPage(mPaging.getPage() + 1);
    			}
    			
    			List<weibo4j.Status> status = SinaWeiboActivity.mWeibo.getUserTimeline(
    											String.valueOf(mUserId), mPaging);
    			if (status.size() > 0) {
    				ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    				for (weibo4j.Status s : status) {
    					items.add(statusToItem(SinaWeiboUserActivity.this, s));
    				}
    				// The page travels to mHandler as the message object, so mItems is changed
    				// only on the main thread.
    				mHandler.obtainMessage(MSG_DATA_LOADED, items).sendToTarget();
    			} else {
    				mHandler.sendEmptyMessage(MSG_NO_MORE_DATA);
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    			// The failed page is requested again on the next call.
    			if (mPaging != null) {
    				// For example, a failed first fetch sets the page to 0, and the next call
    				// raises it back to 1.
    				mPaging.setPage(mPaging.getPage() - 1);
    			}
    			mHandler.sendEmptyMessage(MSG_DATA_LOAD_FAILED);
    		}
    		mRefreshWeiboListThread = null;
    	}
    }
    
    /**
     * One timeline row for the weibo_comment_item list; SinaWeiboUserWeiboActivity builds its
     * rows with it too.
     */
    static HashMap<String, Object> statusToItem(Context context, weibo4j.Status s) {
    	long statusId = s.getId();
    	// created_at holds epoch milliseconds for the content screen; "time" holds the formatted
    	// text shown in the list.
    	long time = s.getCreatedAt().getTime();
    	boolean isFavorited = s.isFavorited();
    	String text = s.getText();
    	String thumbnailUrl = s.getBmiddle_pic();
    	weibo4j.Status rtStatus = s.getRetweetStatus();
    	HashMap<String, Object> item = new HashMap<String, Object>();
    	item.put("status_id", statusId);
    	item.put("user_id", s.getUser().getId());
    	item.put("text", text);
    	item.put("created_at", time);
    	item.put("thumbnail_pic_url", thumbnailUrl);
    	item.put("is_favorited", isFavorited);
    	item.put("time", Utils.weiboBeautifulDate(context, time));
    	// Builds ref_weibo as "@name: text", with the logged-in user's own name replaced by the
    	// sina_weibo_spec_user string. For example, a retweet of "hello" by abc gives "@abc:
    	// hello".
    	if (rtStatus != null) {
    		String rtText = rtStatus.getText();
    		String rtUserName = rtStatus.getUser().getName();
    		StringBuilder weibo = new StringBuilder();
    		weibo.append("@");
    		if (rtUserName.equals(SinaWeiboActivity.mWeiboUserName)) {
    			weibo.append(context.getString(R.string.sina_weibo_spec_user));
    		} else {
    			weibo.append(rtUserName);
    		}
    		weibo.append(": ").append(rtText);
    		item.put("rt_status_id", rtStatus.getId());
    		item.put("rt_text", rtText);
    		item.put("rt_user_name", rtUserName);
			item.put("rt_thumbnail_pic_url", rtStatus.getBmiddle_pic());
    		item.put("ref_weibo", weibo.toString());
    	} else {
    		// Without a retweet, the retweet keys are stored with null values, so the content
    		// screen receives null extras.
    		item.put("rt_status_id", null);
    		item.put("rt_text", null);
    		item.put("rt_user_name", null);
			item.put("rt_thumbnail_pic_url", null);
    		item.put("ref_weibo", null);
    	}
    	return item;
    }
    
    /**
     * Only one fetch runs at a time. It needs mAdapter to be set, which MSG_USER_DATA_LOADED does
     * before it calls here. The notify call redraws the list at once, for example after it was
     * cleared.
     */
    private void refreshWeiboList() {
    	if (mRefreshWeiboListThread == null) {
    		showProcessIndicator(true);
    		mAdapter.notifyDataSetChanged();
    		mRefreshWeiboListThread = new RefreshWeiboListThread();
    		mRefreshWeiboListThread.start();
    	}
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (data != null && data.getExtras() != null) {
				if (mItems != null) {
					Long statusId = data.getExtras().getLong("status_id");
					Boolean isFav = data.getExtras().getBoolean("is_favorited");
					for (int i = 0; i < mItems.size(); i++) {
						HashMap<String, Object> item = mItems.get(i);
						if (((Long)item.get("status_id")).equals(statusId)) {
							item.put("is_favorited", isFav);
							mAdapter.notifyDataSetChanged();
							break;
						}
					}	
				}
			}
		}
    }
	
	/**
	 * Reads rows straight from the activity's mItems rather than from its own copy, and adds a
	 * trailing "more" row when getCount allows one.
	 */
	class WeiboListAdapter extends ArrayAdapter<HashMap<String, Object>> {

		private final Context mContext;

		public WeiboListAdapter(
				Context context, int resource, int textViewResourceId,
				List<HashMap<String, Object>> objects) {
			super(context, resource, textViewResourceId, objects);
			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view may have been a "more" row or a status row, so both layouts have
			// their visibility set every time.
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.weibo_comment_item, null);
			}

			if (position == mItems.size()) {
				LinearLayout ll = (LinearLayout)convertView.findViewById(R.id.weibo_item_layout);
				ll.setVisibility(View.GONE);
				RelativeLayout rl = (RelativeLayout)convertView.findViewById(R.id.weibo_more_item_layout);
				rl.setVisibility(View.VISIBLE);
				TextView more = (TextView)convertView.findViewById(R.id.more);
				more.setText(R.string.sina_weibo_more);
			} else {
				LinearLayout ll = (LinearLayout)convertView.findViewById(R.id.weibo_item_layout);
				ll.setVisibility(View.VISIBLE);
				RelativeLayout rl = (RelativeLayout)convertView.findViewById(R.id.weibo_more_item_layout);
				rl.setVisibility(View.GONE);
				HashMap<String, Object> item =  mItems.get(position);
				
				TextView textView = (TextView) convertView.findViewById(R.id.user);
				// Every row shows this profile's name, not an author read from the item.
				textView.setText(mUserName);
				
				TextView timeText = (TextView) convertView.findViewById(R.id.time);
				timeText.setText((String)item.get("time"));					
				TextView contentText = (TextView) convertView.findViewById(R.id.content);
				contentText.setText((String)item.get("text"));
			}
			
		    return convertView;
		}

		/**
		 * Adds one "more" row when some rows are loaded but fewer than mWeiboCount. For example,
		 * 20 of 57 gives 21 rows, 57 of 57 gives 57, and 0 rows gives 0 with no "more" row.
		 */
		@Override
		public int getCount() {
			int count = mItems.size();
			if (count > 0 && count < mWeiboCount) {
				count++;
			}
		    return count;
		}
	}

}
