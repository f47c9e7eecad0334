/*
 * Shows the user's muted Weibo users as a list whose first row is a refresh button.
 * refreshUserList starts one background RefreshUserListThread at a time. That thread reloads the
 * mute list through MuteUserHelper, looks up each muted user's name in the WeiboUser provider
 * table and formats the remaining mute time, then posts the rows to mHandler. On the UI thread,
 * mHandler swaps the rows into mItems and notifies UserListAdapter. Because the adapter reports
 * one extra row, every list position p greater than zero maps to mItems[p - 1]. Tapping a row
 * opens that user's page, a long-press unmutes them and reloads, and the volume keys can page the
 * list.
 */
package com.i9i8.nanopage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.i9i8.provider.Nanopage;
import com.dorterix.nanopage.watch.WatchDog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SinaWeiboMutedUsersActivity extends CustomActivity {
	static final String IS_FOLLOWED = "is_followed";
	private static final String RELEASE_TIME_KEY = "release_time";

	private static final int MSG_DATA_LOADED = 0;
	private static final int MSG_DATA_LOAD_FAILED = 1;
	private static final int MSG_NO_MORE_DATA = 2;
	private static final int DIALOG_NETWORK_ERROR = 3;
	private static final int MSG_USER_PHOTO_LOADED = 4;

	/**
	 * Set in onCreate; nextPage and prevPage assume it is non-null.
	 */
	private ListView mListView = null;
	private UserListAdapter mAdapter = null;
	/**
	 * Backing rows for the adapter; each map holds "name", "user_id" as a Long and
	 * RELEASE_TIME_KEY as display text. The adapter reads this list directly rather than its own
	 * copy.
	 */
	private ArrayList<HashMap<String, Object>> mItems = new ArrayList<HashMap<String, Object>>();
	
	private Handler mHandler  = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
					case MSG_DATA_LOADED:
						showProcessIndicator(false);
						// mItems changes only here, on the UI thread, so the list never lays out
						// rows that are gone.
						mItems.clear();
						mItems.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}
						break;
					case MSG_DATA_LOAD_FAILED: {
						showProcessIndicator(false);
						showDialog(DIALOG_NETWORK_ERROR);
						break;
					}
					case MSG_NO_MORE_DATA: {
						showProcessIndicator(false);
						break;
					}
					case MSG_USER_PHOTO_LOADED: {
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				WatchDog.saveExceptionWatchData(e);
			}
		}
	};

	/**
	 * Non-null while a load is running. It is volatile because the worker thread clears it and the
	 * UI thread reads it in refreshUserList.
	 */
	private volatile RefreshUserListThread mRefreshUserListThread = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView inflates the layout. The black-theme flag
        // takes priority over the skin name.
        if(PreferencesStore.currentThemeBlack){
        	setTheme(R.style.Theme_Black_Custom);	
        }else if (PreferencesStore.currentSkin.equals("pink")) {
			setTheme(R.style.Theme_Light_PINK);
		} else if (PreferencesStore.currentSkin.equals("black")) {
			setTheme(R.style.Theme_Light_BLACK);
		} else if (PreferencesStore.currentSkin.equals("red")) {
			setTheme(R.style.Theme_Light_RED);
		} else {
	        setTheme(R.style.Theme_Light_CustomeTitleBar);	        	
        }
        
        setContentView(R.layout.weibo);
        
        installBackButtonCallback();
        setTitle(getString(R.string.sina_weibo));

		mListView = (ListView) findViewById(R.id.headlines);
		mAdapter = new UserListAdapter(this, R.layout.weibo_muted_user_item, R.id.user, mItems);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the refresh row drawn by UserListAdapter, so it reloads instead of
				// indexing mItems.
				if (mItems != null && position == 0) {
					refreshUserList();
				} else {
					int p = position - 1;
					HashMap<String, Object> item = mItems.get(p);
					Intent intent = new Intent(getApplicationContext(), SinaWeiboUserActivity.class);
					intent.putExtra("name", (String) item.get("name"));
					startActivity(intent);
				}
			}
		});
		// Long-press a muted user to unmute.
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning false leaves the refresh row's long-press unhandled.
				if (position == 0) return false;
				MuteUserHelper.releaseUser(SinaWeiboMutedUsersActivity.this, (Long) mItems.get(position - 1).get("user_id"));
				MuteUserHelper.setIsMuteUserChanged(true);
				refreshUserList();
				return true;
			}
		});
		
		// This replaces the plain title set a few lines above.
		setTitle(getString(R.string.sina_weibo) + "-" + getString(R.string.weibo_mute_user_title));

		refreshUserList();
    }

	@Override
        protected void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
    }

    @Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP: 
			// When volume paging is off, the case falls through to the next one, whose check also
			// fails, so the key reaches super and changes the volume normally.
			if(PreferencesStore.volumePage){
		       prevPage();
		       return true;	
			}
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if(PreferencesStore.volumePage){
		       nextPage();
		       return true;	
			}			
		}
		return super.onKeyDown(keyCode, event);
	}
	
    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The key-up for a volume key is consumed too, so the system does not act on the release
		// of a key that was used for paging.
		if (PreferencesStore.volumePage) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
    }
	
	protected void nextPage() {
		// An empty list has nothing to scroll to.
		if( mListView.getCount() == 0){
			return ;
		}
		int lvp = mListView.getLastVisiblePosition(); //获取当前页面的最后一个视图Item在Adapter里面的位置
		// The last, possibly partly visible row becomes the top row, so one row stays on screen
		// across pages.
		mListView.setSelectionFromTop(lvp, 0); //设置指定的viewitem显示在位置0	
	}
	
	protected void prevPage() {
		if( mListView.getCount() == 0){
			return ;
		}
		int fvp = mListView.getFirstVisiblePosition(); // 获取当前页面的第一个视图Item在Adapter里面的位置
		int mListViewHeight = mListView.getHeight(); //获取当前View控件分配的高度
		int mListItemHeight = mListView.getChildAt(0).getHeight(); //获取View子视图的高度
		// For example, an 800 px list with 90 px rows and 10 px dividers gives 8 rows per page. If
		// the first visible position is 5, it goes back to -3, which is clamped to 0.
		int mListPageSize = mListViewHeight / (mListItemHeight + mListView.getDividerHeight()); //获取显示几个Item在当前页面
		fvp -= mListPageSize; //获得上一页的第一个Item在Adapter里面的位置
		if (fvp < 0) {
			fvp = 0;
		}
		mListView.setSelectionFromTop(fvp, 0);	
	}
    
	/**
	 * Called through showDialog when a load fails; the Activity keeps the built dialog for later
	 * showDialog calls.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_NETWORK_ERROR: {
			dialog = new AlertDialog.Builder(this).setTitle(R.string.no_connection_title).setMessage(R.string.no_connection_tip).setNegativeButton(R.string.alert_dialog_close,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								dismissDialog(DIALOG_NETWORK_ERROR);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).create();
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	private void refreshUserList() {
		// A refresh requested while a load is running is dropped, not queued. For example, a
		// long-press during a load still unmutes the user, but the list keeps the older rows until
		// the next refresh.
		if (mRefreshUserListThread != null) {
			return;
		}
		showProcessIndicator(true);
		mRefreshUserListThread = new RefreshUserListThread();
		mRefreshUserListThread.start();
	}
	
	class RefreshUserListThread extends Thread {
		@Override
		public void run() {
			try {
				Context context = SinaWeiboMutedUsersActivity.this;
				// The mute list is reloaded on every refresh, so an unmute made just before is
				// reflected in MuteUserHelper.muteUsers.
				MuteUserHelper.loadMuteUsers(context);
				
				ContentResolver resolver = context.getContentResolver();
				String[] projection = new String[] {"name"};
				HashMap<String, Object> row;
				Cursor cursor;
				
				ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
				
				String template = context.getString(R.string.weibo_mute_user_release_time_template);
				
				if (MuteUserHelper.muteUsers.size() > 0) {
					String where;
					long userId;
							
					for (MuteUserHelper.MuteUser user : MuteUserHelper.muteUsers) {
						userId = user.userId;
						where = "user_id=" + userId;
						// Only the name column is needed; the first matching row is used.
						cursor = resolver.query(Nanopage.WeiboUser.CONTENT_URI, projection, where, null, null);
						
						// Users with no cached WeiboUser row are skipped, so items can be shorter
						// than muteUsers.
						if (cursor != null && cursor.getCount() > 0) {
							cursor.moveToFirst();
							
							row = new HashMap<String, Object>();
							row.put("name", cursor.getString(cursor.getColumnIndexOrThrow("name")));
							row.put("user_id", userId);
							row.put(RELEASE_TIME_KEY, String.format(template,
									Utils.releaseTimeBeautifulDate(context, user.releaseTime - System.currentTimeMillis())));
							items.add(row);
						}
						
						if (cursor != null) {
							cursor.close();
						}
					}
				}
				// An empty mute list empties the list too, as the last unmuted user goes.
				mHandler.obtainMessage(MSG_DATA_LOADED, items).sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
				WatchDog.saveExceptionWatchData(e);
				// A failed load shows the network-error dialog through the handler and leaves the
				// current rows as they were.
				mHandler.sendEmptyMessage(MSG_DATA_LOAD_FAILED);
			}

			// The field is cleared on both the success and failure paths, after the message is
			// posted, so the next refreshUserList can start a new thread.
			mRefreshUserListThread = null;
		}
	}
	
	/**
	 * Adds a refresh row at position 0 ahead of the mItems rows.
	 */
	class UserListAdapter extends ArrayAdapter<HashMap<String, Object>> {
		private Context mContext;

		public UserListAdapter(Context context, int resource, int textViewResourceId, List<HashMap<String, Object>> objects) {
			super(context, resource, textViewResourceId, objects);

			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			// A recycled view may have been either the refresh row or a user row, so both branches
			// set the visibility of both layouts.
			if (rowView == null) {
				rowView = View.inflate(mContext, R.layout.weibo_muted_user_item, null);
			}

			if (position == 0) {
				rowView.findViewById(R.id.weibo_item_layout).setVisibility(View.GONE);
				rowView.findViewById(R.id.weibo_more_item_layout).setVisibility(View.VISIBLE);

				((TextView) rowView.findViewById(R.id.more)).setText(R.string.sina_weibo_refresh);
			} else {
				int p = position - 1;
				TextView titleView = null;

				rowView.findViewById(R.id.weibo_item_layout).setVisibility(View.VISIBLE);
				rowView.findViewById(R.id.weibo_more_item_layout).setVisibility(View.GONE);

				HashMap<String, Object> item = mItems.get(p);

				titleView = (TextView) rowView.findViewById(R.id.user);
				titleView.setText((String) item.get("name"));
		
				titleView = (TextView) rowView.findViewById(R.id.release_time);
				titleView.setText((String) item.get(RELEASE_TIME_KEY));
			}

			return rowView;
		}

		@Override
		public int getCount() {
			// One more than mItems, for the refresh row; an empty mute list still shows the
			// refresh row.
			return mItems.size() + 1;
		}
	}
}
