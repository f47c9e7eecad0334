/*
 * Turns the parent's status list into a list of followed users. It replaces the row source, row
 * layout, binding and row opening, and keeps the paging, "more" row and error dialog. Each row map
 * carries user_id, name, verified and following, which bindRow, openRow and ChangeFriendshipThread
 * read back. A follow button runs ChangeFriendshipThread, which calls the API off the UI thread
 * and then flips the row's following flag on it. mChangeFriendshipThread allows one change at a
 * time.
 */
package com.i9i8.nanopage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import weibo4j.Paging;
import weibo4j.User;
import weibo4j.WeiboException;

/**
 * The users a user follows, 20 a page, each with a follow/unfollow button for the signed-in
 * account. A row opens that user's page.
 */
public class SinaWeiboUserFocusActivity extends SinaWeiboUserWeiboActivity {
	/**
	 * Non-null while a follow or unfollow request is running; changeFriendship ignores taps until
	 * run() clears it.
	 */
	private ChangeFriendshipThread mChangeFriendshipThread = null;

	@Override
	protected String readExtras(Bundle extras) {
		// The title count comes from FRIENDS_COUNT, and that count also decides when the parent's
		// "more" row disappears.
		mUserId = extras.getInt("user_id", -1);
		mCount = extras.getInt(SinaWeiboUserActivity.FRIENDS_COUNT);
		return Utils.simpleFormat(getString(R.string.sina_weibo_user_focus), new Object[] {mCount});
	}

	@Override
	protected List<HashMap<String, Object>> loadRows(int page) throws WeiboException {
		// Pages are 20 users each, numbered from 1 by the parent's LoadPageThread.
		List<User> users = SinaWeiboActivity.mWeibo.getFriendsStatuses(String.valueOf(mUserId), new Paging(page, 20));
		ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		for (User user : users) {
			HashMap<String, Object> row = new HashMap<String, Object>();
			// Read back as an Integer by bindRow and openRow.
			row.put("user_id", user.getId());
			row.put("name", user.getName());
			row.put("verified", user.isVerified());
			row.put("following", user.isFollowing());
			rows.add(row);
		}
		return rows;
	}

	@Override
	protected void openRow(HashMap<String, Object> item) {
		Intent i = new Intent(getApplicationContext(), SinaWeiboUserActivity.class);
		i.putExtra("name", (String) item.get("name"));
		i.putExtra("user_id", ((Integer) item.get("user_id")).intValue());
		// The user page opens as someone else's profile, not the host account's.
		i.putExtra("IsHost", false);
		startActivity(i);
	}

	@Override
	protected int rowLayout() {
		// The parent's adapter inflates this layout for both normal and "more" rows, so it must
		// also hold weibo_item_layout and weibo_more_item_layout.
		return R.layout.weibo_user_item;
	}

	/**
	 * The signed-in account's own row has no follow button.
	 */
	@Override
	protected void bindRow(View row, final HashMap<String, Object> item) {
		((TextView) row.findViewById(R.id.user)).setText((String) item.get("name"));
		// Recycled views are reused for other users, so visibility is set in both cases.
		row.findViewById(R.id.is_vip).setVisibility((Boolean) item.get("verified") ? View.VISIBLE : View.GONE);
		Button button = (Button) row.findViewById(R.id.focus_btn);
		// The Integer is unboxed for the comparison with the signed-in account's id.
		if (((Integer) item.get("user_id")) == SinaWeiboActivity.mWeiboUserId) {
			button.setVisibility(View.GONE);
		} else {
			button.setVisibility(View.VISIBLE);
			// The label follows the row's current following flag, which ChangeFriendshipThread
			// flips after a success.
			button.setText((Boolean) item.get("following") ? R.string.sina_weibo_unfollow : R.string.sina_weibo_follow);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changeFriendship(item);
				}
			});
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
			User user = null;
			try {
				if (SinaWeiboActivity.mWeibo == null) {
					SinaWeiboActivity.loadWeiboAccount(getApplicationContext());
				}
				String id = String.valueOf(mItem.get("user_id"));
				// The current flag picks the call: followed users are unfollowed, the rest
				// followed.
				if ((Boolean) mItem.get("following")) {
					user = SinaWeiboActivity.mWeibo.destroyFriendship(id);
				} else {
					user = SinaWeiboActivity.mWeibo.createFriendship(id);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Both an exception and a null user end as a failure.
			final boolean changed = user != null;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showProcessIndicator(false);
					if (changed) {
						// The flag is flipped on the UI thread, and the adapter refresh then
						// relabels the button.
						mItem.put("following", !((Boolean) mItem.get("following")));
						mAdapter.notifyDataSetChanged();
					} else {
						// Any failure shows the parent's network error dialog.
						showDialog(DIALOG_NETWORK_ERROR);
					}
				}
			});
			// Cleared after the UI work is posted, so a new change can start.
			mChangeFriendshipThread = null;
		}
	}

	private void changeFriendship(HashMap<String, Object> item) {
		if (mChangeFriendshipThread == null) {
			// The indicator is turned off by the runnable that the thread posts.
			showProcessIndicator(true);
			mChangeFriendshipThread = new ChangeFriendshipThread(item);
			mChangeFriendshipThread.start();
		}
	}
}
