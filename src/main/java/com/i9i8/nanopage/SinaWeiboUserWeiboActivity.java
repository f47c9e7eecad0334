/*
 * Loads a user's statuses page by page off the UI thread and appends them to mItems through
 * mHandler. mPage counts the pages loaded, and mCount, the total the caller gave, decides whether
 * the adapter adds a trailing "more" row that loads the next page when tapped. Subclasses replace
 * readExtras for the title and count, loadPage or loadRows for the data, and rowLayout, bindRow
 * and openRow for the rows. At most one LoadPageThread runs at a time. Opening a status returns
 * its favourite flag, which onActivityResult writes back into the matching row.
 */
package com.i9i8.nanopage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import weibo4j.Paging;
import weibo4j.Status;
import weibo4j.User;
import weibo4j.WeiboException;

/**
 * A user's statuses, 20 a page, newest first. While fewer than the caller's count are loaded, a
 * "more" row at the end loads the next page. SinaWeiboUserFavActivity lists favourites with it,
 * SinaWeiboUserFocusActivity the users a user follows.
 */
public class SinaWeiboUserWeiboActivity extends CustomActivity {
	/**
	 * The what codes LoadPageThread sends to mHandler.
	 */
	private static final int MSG_DATA_LOADED = 0;
	private static final int MSG_DATA_LOAD_FAILED = 1;
	private static final int MSG_NO_MORE_DATA = 2;
	/**
	 * Protected so subclasses can show the same dialog after their own failures.
	 */
	protected static final int DIALOG_NETWORK_ERROR = 3;

	/**
	 * -1 when the caller passes no user_id.
	 */
	protected int mUserId = -1;
	/**
	 * Stays as the caller's count until an empty page sets it to the number of rows loaded.
	 */
	protected int mCount = 0;
	/**
	 * The number of pages appended so far; the next request asks for mPage + 1.
	 */
	private int mPage = 0;
	private ListView mListView = null;
	/**
	 * Protected so subclasses can refresh rows they change.
	 */
	protected WeiboListAdapter mAdapter = null;
	private final ArrayList<HashMap<String, Object>> mItems = new ArrayList<HashMap<String, Object>>();
	private LoadPageThread mLoadPageThread = null;

	/**
	 * Created with the activity on the UI thread, so the rows are appended there even though
	 * LoadPageThread sends from its own thread.
	 */
	private final Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			try {
				// Hides the indicator turned on in loadNextPage, whatever the outcome.
				showProcessIndicator(false);
				switch (msg.what) {
				case MSG_DATA_LOADED:
					// The new rows are appended after those already shown.
					mItems.addAll((List<HashMap<String, Object>>) msg.obj);
					mAdapter.notifyDataSetChanged();
					break;
				case MSG_NO_MORE_DATA:
					// The server has no more: drop the "more" row.
					mCount = mItems.size();
					mAdapter.notifyDataSetChanged();
					break;
				case MSG_DATA_LOAD_FAILED:
					// mPage was not advanced, so tapping "more" again retries the same page.
					showDialog(DIALOG_NETWORK_ERROR);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
		// This layout must contain the headlines list.
		setContentView(R.layout.weibo);
		installBackButtonCallback();

		Bundle extras = getIntent().getExtras();
		// An empty Bundle stands in for missing extras, so readExtras gets its defaults: user_id
		// -1 and a count of 0.
		setTitle(readExtras(extras != null ? extras : new Bundle()));

		mListView = (ListView) findViewById(R.id.headlines);
		// rowLayout() is called on the subclass here, so overrides choose the inflated row.
		mAdapter = new WeiboListAdapter(this, rowLayout(), R.id.user, mItems);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position one past the last item can only be the "more" row, which exists
				// only while the adapter adds it.
				if (position == mItems.size()) {
					loadNextPage();
				} else {
					openRow(mItems.get(position));
				}
			}
		});
		// Requests page 1 as soon as the screen is created.
		loadNextPage();
	}

	/**
	 * Reads the caller's extras (user_id, weibo_count) and returns the title.
	 */
	protected String readExtras(Bundle extras) {
		mUserId = extras.getInt("user_id", -1);
		mCount = extras.getInt(SinaWeiboUserActivity.WEIBO_COUNT);
		return Utils.simpleFormat(getString(R.string.sina_weibo_user_weibo), new Object[] {mCount});
	}

	/**
	 * Fetches page (from 1) of the statuses this screen lists.
	 */
	protected List<Status> loadPage(int page) throws WeiboException {
		// Pages of 20 statuses, numbered from 1.
		return SinaWeiboActivity.mWeibo.getUserTimeline(String.valueOf(mUserId), new Paging(page, 20));
	}

	/**
	 * The rows of page (from 1), built off the UI thread.
	 */
	protected List<HashMap<String, Object>> loadRows(int page) throws WeiboException {
		ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		// statusToItem builds the row's status keys; the user keys added below are the ones
		// openRow passes on.
		for (Status s : loadPage(page)) {
			HashMap<String, Object> item = SinaWeiboUserActivity.statusToItem(this, s);
			User user = s.getUser();
			item.put("name", user.getName());
			item.put("profile_image_url", user.getProfileImageURL().toString());
			item.put("verified", user.isVerified());
			item.put("following", user.isFollowing());
			item.put("follower_count", user.getFollowersCount());
			rows.add(item);
		}
		return rows;
	}

	private void loadNextPage() {
		// Calls made while a load is running are ignored, so repeated taps on "more" cannot
		// request the same page twice.
		if (mLoadPageThread == null) {
			showProcessIndicator(true);
			mLoadPageThread = new LoadPageThread();
			mLoadPageThread.start();
		}
	}

	/**
	 * Builds the rows of the next page off the UI thread; mHandler appends them.
	 */
	class LoadPageThread extends Thread {
		@Override
		public void run() {
			try {
				// Loads the account when the shared client is not set up yet, before any request
				// is made.
				if (SinaWeiboActivity.mWeibo == null) {
					SinaWeiboActivity.loadWeiboAccount(getApplicationContext());
				}
				// mPage advances only when a page brings rows, so a failed or empty request leaves
				// it unchanged.
				List<HashMap<String, Object>> rows = loadRows(mPage + 1);
				if (rows.size() > 0) {
					mPage++;
					mHandler.sendMessage(mHandler.obtainMessage(MSG_DATA_LOADED, rows));
				} else {
					// An empty page means the list has ended; the handler then drops the "more"
					// row.
					mHandler.sendEmptyMessage(MSG_NO_MORE_DATA);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including one from loading the account, ends as the network error
				// dialog.
				mHandler.sendEmptyMessage(MSG_DATA_LOAD_FAILED);
			}
			// Cleared on every path, allowing the next loadNextPage.
			mLoadPageThread = null;
		}
	}

	/**
	 * Opens a row: the status with the extras SinaWeiboUserActivity passes; the result brings back
	 * its favourite flag.
	 */
	protected void openRow(HashMap<String, Object> item) {
		Intent i = new Intent(getApplicationContext(), SinaWeiboContentActivity.class);
		i.putExtra("status_id", (Long) item.get("status_id"));
		i.putExtra("name", (String) item.get("name"));
		i.putExtra("profile_image_url", (String) item.get("profile_image_url"));
		i.putExtra("verified", (Boolean) item.get("verified"));
		i.putExtra("following", (Boolean) item.get("following"));
		i.putExtra("follower_count", (Integer) item.get("follower_count"));
		i.putExtra("ref_weibo", (String) item.get("ref_weibo"));
		i.putExtra("user_id", (Integer) item.get("user_id"));
		i.putExtra("created_at", (Long) item.get("created_at"));
		i.putExtra("text", (String) item.get("text"));
		// The detail screen gets the row's thumbnail urls under its middle_pic extra names.
		i.putExtra("middle_pic_url", (String) item.get("thumbnail_pic_url"));
		i.putExtra("rt_middle_pic_url", (String) item.get("rt_thumbnail_pic_url"));
		i.putExtra("rt_status_id", (Long) item.get("rt_status_id"));
		i.putExtra("is_favorited", (Boolean) item.get("is_favorited"));
		// Request code 1 is the one onActivityResult checks.
		startActivityForResult(i, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results without extras are ignored, for example when the detail screen was left without
		// setting a result.
		if (requestCode == 1 && data != null && data.getExtras() != null) {
			long statusId = data.getExtras().getLong("status_id");
			for (HashMap<String, Object> item : mItems) {
				// Only the first row with the returned status_id is updated.
				if (((Long) item.get("status_id")) == statusId) {
					item.put("is_favorited", data.getExtras().getBoolean("is_favorited"));
					mAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}

	/**
	 * Subclasses return a layout that also holds weibo_item_layout and weibo_more_item_layout,
	 * which getView toggles.
	 */
	protected int rowLayout() {
		return R.layout.weibo_comment_item;
	}

	/**
	 * Overridden by subclasses whose row maps hold other keys.
	 */
	protected void bindRow(View row, HashMap<String, Object> item) {
		((TextView) row.findViewById(R.id.user)).setText((String) item.get("name"));
		((TextView) row.findViewById(R.id.time)).setText((String) item.get("time"));
		((TextView) row.findViewById(R.id.content)).setText((String) item.get("text"));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_NETWORK_ERROR) {
			return new AlertDialog.Builder(this).setTitle(R.string.no_connection_title).setMessage(R.string.no_connection_tip)
					.setNegativeButton(R.string.alert_dialog_close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Only closes; retrying is left to the "more" row or the next screen.
							dialog.dismiss();
						}
					}).create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * mItems plus a trailing "more" row while fewer than mCount are loaded.
	 */
	class WeiboListAdapter extends ArrayAdapter<HashMap<String, Object>> {
		private final Context mContext;

		public WeiboListAdapter(Context context, int resource, int textViewResourceId, List<HashMap<String, Object>> objects) {
			super(context, resource, textViewResourceId, objects);
			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Views are inflated directly, not through the base ArrayAdapter, so rowLayout()
				// decides the layout.
				convertView = View.inflate(mContext, rowLayout(), null);
			}
			// A recycled view may have shown either kind of row, so both layouts have their
			// visibility set every time.
			boolean isMore = position == mItems.size();
			convertView.findViewById(R.id.weibo_item_layout).setVisibility(isMore ? View.GONE : View.VISIBLE);
			convertView.findViewById(R.id.weibo_more_item_layout).setVisibility(isMore ? View.VISIBLE : View.GONE);
			if (isMore) {
				((TextView) convertView.findViewById(R.id.more)).setText(R.string.sina_weibo_more);
			} else {
				// bindRow fills normal rows; subclasses change what it shows.
				bindRow(convertView, mItems.get(position));
			}
			return convertView;
		}

		@Override
		public int getCount() {
			int count = mItems.size();
			// The extra "more" row is added only after at least one row has loaded and while fewer
			// than mCount are loaded. For example, 20 of 45 gives a count of 21, 45 of 45 gives
			// 45, and 0 gives 0.
			if (count > 0 && count < mCount) {
				count++;
			}
			return count;
		}
	}
}
