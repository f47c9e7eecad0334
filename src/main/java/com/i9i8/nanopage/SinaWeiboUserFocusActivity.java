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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import weibo4j.Paging;
import weibo4j.User;

/**
 * The users a user follows, 20 a page, each with a follow/unfollow button for the signed-in
 * account. A row opens that user's page.
 */
public class SinaWeiboUserFocusActivity extends CustomActivity {
	private static final int MSG_DATA_LOADED = 0;
	private static final int MSG_DATA_LOAD_FAILED = 1;
	private static final int MSG_NO_MORE_DATA = 2;
	private static final int MSG_FRIENDSHIP_CHANGED = 3;
	private static final int DIALOG_NETWORK_ERROR = 4;

	private int mUserId = -1;
	private int mFriendsCount = 0;
	private int mPage = 0;
	private ListView mListView = null;
	private UserListAdapter mAdapter = null;
	private final ArrayList<HashMap<String, Object>> mItems = new ArrayList<HashMap<String, Object>>();
	private LoadPageThread mLoadPageThread = null;
	private ChangeFriendshipThread mChangeFriendshipThread = null;

	private final Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			try {
				showProcessIndicator(false);
				switch (msg.what) {
				case MSG_DATA_LOADED:
					mItems.addAll((List<HashMap<String, Object>>) msg.obj);
					mAdapter.notifyDataSetChanged();
					break;
				case MSG_NO_MORE_DATA:
					// The server has no more: drop the "more" row.
					mFriendsCount = mItems.size();
					mAdapter.notifyDataSetChanged();
					break;
				case MSG_FRIENDSHIP_CHANGED:
					HashMap<String, Object> item = (HashMap<String, Object>) msg.obj;
					item.put("following", !((Boolean) item.get("following")));
					mAdapter.notifyDataSetChanged();
					break;
				case MSG_DATA_LOAD_FAILED:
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
		setContentView(R.layout.weibo);
		installBackButtonCallback();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mUserId = extras.getInt("user_id", -1);
			mFriendsCount = extras.getInt(SinaWeiboUserActivity.FRIENDS_COUNT);
		}
		setTitle(Utils.simpleFormat(getString(R.string.sina_weibo_user_focus), new Object[] {mFriendsCount}));

		mListView = (ListView) findViewById(R.id.headlines);
		mAdapter = new UserListAdapter(this, R.layout.weibo_user_item, R.id.user, mItems);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == mItems.size()) {
					loadNextPage();
				} else {
					HashMap<String, Object> item = mItems.get(position);
					Intent i = new Intent(getApplicationContext(), SinaWeiboUserActivity.class);
					i.putExtra("name", (String) item.get("name"));
					i.putExtra("user_id", ((Integer) item.get("user_id")).intValue());
					i.putExtra("IsHost", false);
					startActivity(i);
				}
			}
		});
		loadNextPage();
	}

	private void loadNextPage() {
		if (mLoadPageThread == null) {
			showProcessIndicator(true);
			mLoadPageThread = new LoadPageThread();
			mLoadPageThread.start();
		}
	}

	class LoadPageThread extends Thread {
		@Override
		public void run() {
			try {
				if (SinaWeiboActivity.mWeibo == null) {
					SinaWeiboActivity.loadWeiboAccount(getApplicationContext());
				}
				List<User> users = SinaWeiboActivity.mWeibo.getFriendsStatuses(String.valueOf(mUserId), new Paging(mPage + 1, 20));
				ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
				for (User user : users) {
					HashMap<String, Object> row = new HashMap<String, Object>();
					row.put("user_id", user.getId());
					row.put("name", user.getName());
					row.put("verified", user.isVerified());
					row.put("following", user.isFollowing());
					rows.add(row);
				}
				if (rows.size() > 0) {
					mPage++;
					mHandler.sendMessage(mHandler.obtainMessage(MSG_DATA_LOADED, rows));
				} else {
					mHandler.sendEmptyMessage(MSG_NO_MORE_DATA);
				}
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(MSG_DATA_LOAD_FAILED);
			}
			mLoadPageThread = null;
		}
	}

	/**
	 * Unfollows a followed row's user, follows any other; a null answer counts as failure.
	 */
	class ChangeFriendshipThread extends Thread {
		private final HashMap<String, Object> mItem;

		ChangeFriendshipThread(HashMap<String, Object> item) {
			mItem = item;
		}

		@Override
		public void run() {
			try {
				if (SinaWeiboActivity.mWeibo == null) {
					SinaWeiboActivity.loadWeiboAccount(getApplicationContext());
				}
				String id = String.valueOf(mItem.get("user_id"));
				User user;
				if ((Boolean) mItem.get("following")) {
					user = SinaWeiboActivity.mWeibo.destroyFriendship(id);
				} else {
					user = SinaWeiboActivity.mWeibo.createFriendship(id);
				}
				if (user != null) {
					mHandler.sendMessage(mHandler.obtainMessage(MSG_FRIENDSHIP_CHANGED, mItem));
				} else {
					mHandler.sendEmptyMessage(MSG_DATA_LOAD_FAILED);
				}
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(MSG_DATA_LOAD_FAILED);
			}
			mChangeFriendshipThread = null;
		}
	}

	private void changeFriendship(HashMap<String, Object> item) {
		if (mChangeFriendshipThread == null) {
			showProcessIndicator(true);
			mChangeFriendshipThread = new ChangeFriendshipThread(item);
			mChangeFriendshipThread.start();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_NETWORK_ERROR) {
			return new AlertDialog.Builder(this).setTitle(R.string.no_connection_title).setMessage(R.string.no_connection_tip)
					.setNegativeButton(R.string.alert_dialog_close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * mItems plus a trailing "more" row while fewer than mFriendsCount are loaded. The signed-in
	 * account's own row has no follow button.
	 */
	class UserListAdapter extends ArrayAdapter<HashMap<String, Object>> {
		private final Context mContext;

		public UserListAdapter(Context context, int resource, int textViewResourceId, List<HashMap<String, Object>> objects) {
			super(context, resource, textViewResourceId, objects);
			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.weibo_user_item, null);
			}
			boolean isMore = position == mItems.size();
			convertView.findViewById(R.id.weibo_item_layout).setVisibility(isMore ? View.GONE : View.VISIBLE);
			convertView.findViewById(R.id.weibo_more_item_layout).setVisibility(isMore ? View.VISIBLE : View.GONE);
			if (isMore) {
				((TextView) convertView.findViewById(R.id.more)).setText(R.string.sina_weibo_more);
			} else {
				final HashMap<String, Object> item = mItems.get(position);
				((TextView) convertView.findViewById(R.id.user)).setText((String) item.get("name"));
				convertView.findViewById(R.id.is_vip).setVisibility((Boolean) item.get("verified") ? View.VISIBLE : View.GONE);
				Button button = (Button) convertView.findViewById(R.id.focus_btn);
				if (((Integer) item.get("user_id")) == SinaWeiboActivity.mWeiboUserId) {
					button.setVisibility(View.GONE);
				} else {
					button.setVisibility(View.VISIBLE);
					button.setText((Boolean) item.get("following") ? R.string.sina_weibo_unfollow : R.string.sina_weibo_follow);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							changeFriendship(item);
						}
					});
				}
			}
			return convertView;
		}

		@Override
		public int getCount() {
			int count = mItems.size();
			if (count > 0 && count < mFriendsCount) {
				count++;
			}
			return count;
		}
	}
}
