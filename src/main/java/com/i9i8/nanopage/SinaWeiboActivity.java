/*
 * Shows a Weibo timeline (the friends timeline when mTimelineType is 1, mentions otherwise) as a
 * scrolling list backed by the Nanopage.WeiboStatus provider table. Statuses fetched through the
 * shared static mWeibo client are written to that table and their ids kept newest first in
 * scrollList. When a full fetched page does not reach the stored data, its oldest status is put in
 * gapStatus, so later paging knows to ask the network again there. Worker threads build list rows
 * as HashMaps into mItems, either from the table (getLocalStatus) or from fetched statuses
 * (statusListToHashMapList), then post a message to mHandler, which calls the adapter's
 * notifyDataSetChanged on the UI thread; that call is where the adapter's row count catches up
 * with mItems. User photos and picture thumbnails are downloaded by separate background threads,
 * which load the urls queued by the adapter and by the prefetch thread.
 */
package com.i9i8.nanopage;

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
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.i9i8.nanopage.weibo.WeiboUserPhoto;
import com.i9i8.nanopage.weibo.WeiboUserPhotoHashMap;
import com.i9i8.provider.Nanopage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import weibo4j.Status;
import weibo4j.User;
import weibo4j.Weibo;
import weibo4j.WeiboException;

public class SinaWeiboActivity extends CustomActivity {
	
	private ListView mListView = null;
	private WeiboListAdapter mAdapter = null;
	
	/**
	 * Ids of statuses after which older statuses may be missing from the table; getNextStatus goes
	 * to the network instead of the table when the list tail is one of them, and removes the id
	 * once that gap is filled.
	 */
	private final HashSet<Long> gapStatus = new HashSet<Long>();
	/**
	 * Ids of every stored status of this timeline, index 0 the newest; getPreStatus inserts at the
	 * front, getNextStatus inserts right after the tail or appends at the end, so the newest-first
	 * order holds.
	 */
	private final LinkedList<LinkListItem> scrollList = new LinkedList<LinkListItem>();
	/**
	 * Rows currently shown, newest first. The adapter reads this field directly in getView and
	 * notifyDataSetChanged, so replacing the list object, as loadingData does, is still seen by
	 * the list.
	 */
	private ArrayList<HashMap<String, Object>> mItems = new ArrayList<HashMap<String, Object>>();
	private final WeiboUserPhotoHashMap mUserPhotos = new WeiboUserPhotoHashMap();
	/**
	 * Thumbnail urls mapped to their bitmaps; a null value marks a url queued by
	 * preFetchPicUrlAction and not yet downloaded by LoadThumbnailThread.
	 */
	private final HashQueue<String, Bitmap> mWeiboPhotos = new HashQueue<String, Bitmap>(60);
	/**
	 * 1 selects the friends timeline, any other value the mentions; the same number is stored in,
	 * and filtered on, the table's "timeline" column.
	 */
	protected int mTimelineType = 1;
	private long lastRefreshTime = 0;
	/**
	 * Stays INIT_LOADING until the first load finishes; getView uses it to show "loading" rather
	 * than "no statuses" while the list is still empty.
	 */
	private int mLoadingType = INIT_LOADING;
	private boolean mStopLoadThumbnails = false;
	private Bitmap mLoadFailBitmap = null;
	private Bitmap mLoadFailUserPhoto = null;
	
	/**
	 * A click more than 5000 ms after the last accepted one resets the adapter, which scrolls the
	 * list back to the top, and fetches newer statuses on RefreshWeiboThread. A quicker click, say
	 * at 12000 ms after one at 9000 ms (3000 apart), only replays MSG_DATA_REFRESHED, which hides
	 * the progress indicator again without any fetch.
	 */
	protected void installRefreshButtonCallback() {
		ImageButton btn = (ImageButton) findViewById(R.id.refresh_button);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long currentTime = System.currentTimeMillis();
				if(currentTime - lastRefreshTime > 5000){
					lastRefreshTime = currentTime;
					showProcessIndicator(true);	
					mListView.setAdapter(mAdapter);
					new RefreshWeiboThread().start();
				}else{
					showProcessIndicator(true);;
					mHandler.sendEmptyMessage(MSG_DATA_REFRESHED);
				}
			}
		});
	}
	
	/**
	 * Starts a fetch of newer statuses only when no newer or older fetch is running, so the two
	 * never edit mItems and scrollList at once; the running flags are set inside the threads' run
	 * methods.
	 */
	protected void getPre() {

		if (!isGetPreStatusThreadRunning && !isGetNextStatusThreadRunning) {
			getPreThread = new GetPreStatusThread();
			getPreThread.setPriority(Thread.MIN_PRIORITY);
			getPreThread.start();
		}
	}
	
	/**
	 * Same guard as getPre, for older statuses; called from the footer row click, the scroll
	 * listener and loadingData.
	 */
	protected void getNext() {
		
		if (!isGetNextStatusThreadRunning && !isGetPreStatusThreadRunning){
			
			getNextThread = new GetNextStatusThread();
			getNextThread.setPriority(Thread.MIN_PRIORITY);
			getNextThread.start();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTheme(R.style.Theme_Light_CustomeTitleBar);
		
		setContentView(R.layout.main_weibo);
		
		installRefreshButtonCallback();
		
		Intent intent = getIntent();
		if(intent != null && intent.getExtras() != null) {
			// getInt gives 0 when the extra is missing, which falls back to the friends timeline
			// (1).
			int t = intent.getExtras().getInt("timeline");
			if(t == 0) {
				t = 1;
			}
			mTimelineType = t;
		}
		
		mContentResolver = getContentResolver();
		
		setTitle(getString(R.string.sina_weibo));
		
		mListView = (ListView)findViewById(R.id.headlines);
		
		mAdapter = new WeiboListAdapter(SinaWeiboActivity.this,
				R.layout.weibo_item, R.id.user, mItems);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
				
				// The adapter shows one extra footer row after the last status, at index
				// mItems.size().
				int morePos = mItems.size();
				// the "more" row at the end of the list
				if(position == morePos && morePos > 0){
					if (!isGetNextStatusThreadRunning && mItems != null) {
						showProcessIndicator(true);
						mAdapter.notifyDataSetChanged();
						getNext();
					}
				}else if(position >= 0 && position < morePos){
					//content
					HashMap<String, Object> item = mItems.get(position);
					
					Intent i = new Intent(getApplicationContext(), SinaWeiboContentActivity.class);
					// Each row carries status_id as a Long and user_id as an Integer whether it
					// was built from the table or from the network, so these casts hold for both.
					// The result comes back to onActivityResult under request code 1.
					long statusId = (Long) item.get("status_id");
					i.putExtra("status_id", statusId);
					i.putExtra("name", (String)item.get("name"));
					i.putExtra("profile_image_url", (String)item.get("profile_image_url"));
					i.putExtra("verified", (Boolean)item.get("verified"));
					i.putExtra("following", (Boolean)item.get("following"));
					i.putExtra("follower_count", (Integer)item.get("follower_count"));
					i.putExtra(REF_WEIBO, (String)item.get(REF_WEIBO));
					i.putExtra("user_id", (Integer)(item.get("user_id")));
					i.putExtra("created_at", (Long) item.get("created_at"));
					i.putExtra("text", (String)item.get("text"));
					i.putExtra("middle_pic_url", (String)item.get("middle_pic_url"));
					i.putExtra("original_pic_url", (String)item.get("original_pic_url"));
					i.putExtra("rt_middle_pic_url", (String)item.get("rt_middle_pic_url"));
					i.putExtra("rt_original_pic_url", (String)item.get("rt_original_pic_url"));
					i.putExtra("rt_status_id", (Long)item.get("rt_status_id"));
					i.putExtra("is_favorited", (Boolean)item.get("is_favorited"));
										
					startActivityForResult(i, 1);
				}
			}
			
		});
		
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			// First visible positions on this call and on the last call; comparing them tells the
			// direction, which is stored in the static scrollState for the prefetch and thumbnail
			// threads.
			int currentDis = 0;
			int formerDis = 0;
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				currentDis = firstVisibleItem;
				// 2: scrolling down, 1: scrolling up
				if(currentDis > formerDis){
					scrollState = 2;
					int distToButtom = totalItemCount - currentDis;
					// Only while moving down, and only when exactly 15, 10 or 5 rows remain below
					// the first visible one. For example, 41 rows (40 statuses plus the footer)
					// with row 26 at the top gives 15, and an older page is requested; the three
					// values give up to three chances during one scroll.
					if (distToButtom == 15 || distToButtom == 10 || distToButtom == 5) {
						if (!isGetPreStatusThreadRunning && !isGetNextStatusThreadRunning){
							showProcessIndicator(true);
							getNext();
						}
					}
				}else if(formerDis > currentDis){
					scrollState = 1;
				}
				
				formerDis = currentDis;
			}
			  
		});
		
		// Long-press a status to mute its author.
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The footer row has no status behind it, so the long press is left to the list.
				if (position >= mItems.size()) return false;
				HashMap<String, Object> item = mItems.get(position);
				MuteUserHelper.createMuteDialog(SinaWeiboActivity.this, mWeibo, (Integer) item.get("user_id"), (String) item.get("name"),
						new MuteUserHelper.OnMuteActionListener() {
							public void onMuteStateChanged(long userId, boolean infinite) {
								reloadMuteUsers();
							}
						}).show();
				return true;
			}
		});
		// Loads the mute list before the first load, because getLocalStatus and
		// statusListToHashMapList skip muted users while building rows.
		MuteUserHelper.loadMuteUsers(this);
		
		boolean isAlreadyBindWeibo = false;
		isAlreadyBindWeibo = loadWeiboAccount(this);
		if(isAlreadyBindWeibo){
			// The first load reads the table and may use the network, so it runs off the UI
			// thread; mLoadingType is cleared again after it returns, in case no handler message
			// came first.
			Thread loadingDataThread = new Thread(){

				@Override
				public void run() {
					loadingData();
					mLoadingType = NO_LOADING;
				}
				
			};
			loadingDataThread.setPriority(Thread.MIN_PRIORITY);
			loadingDataThread.start();
		}else{
			// Without stored credentials, the binding screen opens after 500 ms; its result comes
			// back to onActivityResult under REQUEST_CODE_BIND_RESULT.
			mListView.postDelayed(new Runnable(){
				@Override
				public void run() {
					Intent i = new Intent(SinaWeiboActivity.this, BindWeiboActivity.class);
					startActivityForResult(i, REQUEST_CODE_BIND_RESULT);
				}
				
			}, 500);
		}
		
		// The thumbnail thread starts now and sleeps until preFetchPicUrlAction queues urls and
		// notifies it.
		loadThumbnail(Thread.MIN_PRIORITY);
		
	}

	@Override
	protected void onDestroy() {
		
		// Setting the stop flag before the notify lets a waiting thumbnail thread wake, see the
		// flag and leave its loop.
		mStopLoadThumbnails = true;
		mWeibo = null;
		if (mLoadThumbnailThread != null) {
			synchronized (mLoadThumbnailThread) {
				mLoadThumbnailThread.notify();
			}
		}
		
		Thread clearThumbnailThread = new Thread(){
			
			@Override
			public void run() {
				Utils.clearWeiboPics();
			}
			
		};
		clearThumbnailThread.setPriority(Thread.MIN_PRIORITY);
		clearThumbnailThread.start();
		
		// Only when more than 300 statuses are known; clearWeiboInDB then trims the table to the
		// newest ones on a background thread.
		if(scrollList.size() > 300){
			Thread clearWeiboThread = new Thread(){
				
				@Override
				public void run() {
					clearWeiboInDB();
				}
				
			};
			clearWeiboThread.setPriority(Thread.MIN_PRIORITY);
			clearWeiboThread.start();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The mute list can be changed from other screens; its changed flag makes the rows be
		// rebuilt without the muted users.
		if (MuteUserHelper.isMuteUserChanged()) reloadMuteUsers();
	}

	/** Shows the stored timeline again without the statuses of the users muted now. */
	private void reloadMuteUsers() {
		// The flag is cleared before reloading, so a later onResume does not reload again.
		// loadingData runs on the calling thread here, and it may read the table and the network.
		MuteUserHelper.setIsMuteUserChanged(false);
		MuteUserHelper.loadMuteUsers(this);
		loadingData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A failed or cancelled binding, or credentials still missing after binding, closes this
		// screen, since nothing can be fetched.
		if(requestCode == REQUEST_CODE_BIND_RESULT){
			if(resultCode == RESULT_OK){
				boolean isAlreadyBindWeibo = false;
				isAlreadyBindWeibo = loadWeiboAccount(this);
				if(isAlreadyBindWeibo){
					Thread loadingDataThread = new Thread(){
	
						@Override
						public void run() {
							loadingData();
						}
						
					};
					loadingDataThread.setPriority(Thread.MIN_PRIORITY);
					loadingDataThread.start();
				}else{
					finish();
				}
			}else{
				finish();
			}
		}else if(requestCode == 1){
			// Copies the favourite state set on the detail screen back into the matching row; the
			// search stops at the first row whose status_id is equal.
			if(data != null && data.getExtras() != null && mItems != null){
				Long statusId = (Long) data.getExtras().getLong("status_id");
				Boolean isFav = (Boolean) data.getExtras().getBoolean("is_favorited");
				for(int i=0;i<mItems.size();i++){
					HashMap<String, Object> item = mItems.get(i);
					if (((Long) item.get("status_id")).equals(statusId)) {
						item.put("is_favorited", isFav);
						break;
					}
				}
				
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Returns rows for statuses newer than id_head, from the table when it already holds newer
	 * ones, otherwise from the first page of the network timeline. localMax is the newest stored
	 * id, or 0 when nothing is stored, which is how loadingData's call with 1 always goes to the
	 * network.
	 */
	protected ArrayList<HashMap<String, Object>> getPreStatus(long id_head) {

		long localMax = 0; 
		if (scrollList != null && scrollList.size() > 0) {
			localMax = scrollList.get(0).getId_status();
		}

		if(id_head < localMax){
		
			// position ends as id_head's index in scrollList, and startPoint as max(0, position -
			// 20). For example, with id_head at index 25, startPoint becomes 5, and getLocalStatus
			// reads the 20 statuses at indexes 5 to 24, the ones just above id_head.
			int startPoint = 0;
			int position = 0;
			Iterator<LinkListItem> iterator = scrollList.iterator();
			while (iterator.hasNext()) {
				if(iterator.next().getId_status() == id_head)break;
				else{
					position++;
					if(position > 20)startPoint++;
				}
			}
			
			// Adding 1 to the id makes the status at startPoint itself pass getLocalStatus's "less
			// than" condition.
			return getLocalStatus(scrollList.get(startPoint).getId_status() + 1, position - startPoint);
		}
		
		List<Status> moreList = null;
		try {
			if (mTimelineType == 1) moreList = mWeibo.getFriendsTimeline();
			else moreList = mWeibo.getMentions();
		} catch (WeiboException e) {
			Utils.logException(e);
			e.printStackTrace();
			// A failed request leaves moreList null, so after the error message the method returns
			// null.
			mHandler.sendEmptyMessage(MSG_DATA_LOAD_FAILED);
		}
		if (moreList == null || moreList.size() == 0) return null;

		// num counts the leading, newest statuses of the page that are newer than anything stored;
		// inserting them one by one at index i keeps scrollList newest first.
		int num = getDifferentStatusNum(moreList, localMax);

		if (num != 0){

			for (int i = 0; i < num; i++) {
				Status status = moreList.get(i);
				if(status == null)continue;
				scrollList.add(i, new LinkListItem(status.getId(), status.getUser().getId()));
			}
			// A whole page of new statuses may not reach the stored ones: its oldest is a gap, as
			// writeStatusToDB marks it.
			if (num == moreList.size())
				gapStatus.add(new Long(moreList.get(num - 1).getId()));
			// Only the new statuses are stored and returned; writeStatusToDB and
			// statusListToHashMapList apply the same rule that marks the last of a full page as a
			// gap.
			writeStatusToDB(moreList, num);
			return statusListToHashMapList(moreList, num);
		}

		return null;
	}

	/**
	 * Returns rows for statuses older than id_tail. Counting the loop leaves position at id_tail's
	 * index and the iterator just past it, so iterator.hasNext() later tells whether stored
	 * statuses follow the tail.
	 */
	protected ArrayList<HashMap<String, Object>> getNextStatus(long id_tail) {
		
		Iterator<LinkListItem> iterator = scrollList.iterator();
		int position = 0;
		while (iterator.hasNext()) {
			if (iterator.next().getId_status() == id_tail)
				break;
			else
				position++;
		}

		// At a gap, the table cannot be trusted to continue, so a page of 20 is requested from the
		// network, starting from id_tail - 1.
		if (gapStatus.contains(new Long(id_tail))) {
			
			List<Status> moreList = null;
			try {
				if (mTimelineType == 1)
					moreList = mWeibo.getFriendsTimelineBefore(id_tail - 1, 20);
				else
					moreList = mWeibo.getMentionsBefore(id_tail - 1, 20);
			} catch (WeiboException e) {
				e.printStackTrace();
			}

			// request failed: fall back to local data
			if (moreList == null || moreList.size() == 0) {
				// If the network gives nothing, the stored statuses after the gap are used when
				// there are any.
				if (iterator.hasNext()) {
					return getLocalStatus(id_tail, 20);
				} else {
					return null;
				}
			}
			
			int moreListSize = moreList.size();
			// The gap is cleared both in memory and in its table row before the fetched page is
			// stored, so a reload through loadingData does not bring it back.
			gapStatus.remove(new Long(id_tail));
			ContentValues values = new ContentValues();
			values.put("has_gap", 0);
			mContentResolver.update(
					Nanopage.WeiboStatus.CONTENT_URI, 
					values, 
					"status_id=" + id_tail, 
					null
					);

			// Nothing is stored after the tail, so the whole page is appended and its oldest
			// status becomes the new gap, as with any page that has not yet reached stored data.
			if (!iterator.hasNext()) {
				gapStatus.add(new Long(moreList.get(moreListSize - 1).getId()));
				writeStatusToDB(moreList, moreListSize);
				
				for (int i = 0; i < moreListSize; i++) {
					LinkListItem llItem = new LinkListItem(moreList.get(i).getId(), moreList.get(i).getUser().getId());
					scrollList.addLast(llItem);
				}
				
				return statusListToHashMapList(moreList, moreListSize);
			}

			// num counts the fetched statuses newer than the next stored one, which are the ones
			// missing between the tail and the stored data. If all of them are new, the page still
			// has not reached the stored data, so its oldest status becomes a gap.
			int num = getDifferentStatusNum(moreList, iterator.next()
					.getId_status());

			if (num != 0) {
				if (num == moreListSize) {
					gapStatus.add(new Long(moreList.get(num - 1).getId()));
					writeStatusToDB(moreList, num);
					for (int i = 0; i < num; i++) {
						LinkListItem llItem = new LinkListItem(moreList.get(i).getId(), moreList.get(i).getUser().getId());
						// Inserting at position + 1 + i keeps the new statuses in their page order
						// directly after the tail in scrollList.
						scrollList.add(position + 1 + i, llItem);
					}
				} else {
					writeStatusToDB(moreList, num);
					for (int i = 0; i < num; i++) {
						LinkListItem llItem = new LinkListItem(moreList.get(i).getId(), moreList.get(i).getUser().getId());
						scrollList.add(position + 1 + i, llItem);
					}
				}
			}
			
			// The rows returned cover the whole fetched page, while only the first num statuses
			// are stored and linked.
			return statusListToHashMapList(moreList, moreListSize);
		}

		// database has next element
		else if (iterator.hasNext()) {
			// No gap and more stored statuses follow, so the next 20 come from the table;
			// getLocalStatus stops earlier at a gap row.
			return getLocalStatus(id_tail, 20);
		} else {
			
			try {
				List<Status> moreList = null;
				if (mTimelineType == 1)
					moreList = mWeibo.getFriendsTimelineBefore(id_tail - 1, 20);
				else
					moreList = mWeibo.getMentionsBefore(id_tail - 1, 20);

				// The end of the known timeline: each fetched status is appended and the oldest
				// one marked as a gap, so the next page is again taken from the network.
				int moreListSize = moreList.size();
				if (moreListSize > 0)
					gapStatus.add(new Long(moreList.get(moreListSize - 1).getId()));
				writeStatusToDB(moreList, moreListSize);
				for (int i = 0; i < moreListSize; i++) {
					LinkListItem llItem = new LinkListItem(moreList.get(i).getId(), moreList.get(i).getUser().getId());
					scrollList.addLast(llItem);
				}
				
				return statusListToHashMapList(moreList, moreListSize);
				
			} catch (WeiboException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(MSG_DATA_LOAD_FAILED);
			}
		}
		
		return null;
	}

	/**
	 * Counts how many leading statuses of a newest-first list have ids greater than
	 * formerNextStatusId: 0 for an empty list or when even the first is not newer, and the whole
	 * size when even the last is newer. Otherwise it walks back from the end. For example, ids
	 * [50, 40, 30, 20] with 35 step back past 20 and 30 and return 2. The walk always stops,
	 * because list[0] is known to be newer.
	 */
	protected int getDifferentStatusNum(List<Status> list,
			long formerNextStatusId) {
		
		int size = 0;
		
		if (list == null || list.isEmpty())
			return size;
		else {

			size = list.size();

			// count the leading statuses newer than formerNextStatusId
			if (list.get(0).getId() > formerNextStatusId) {
				if (list.get(size - 1).getId() <= formerNextStatusId) {
					size = size - 1;
					while(list.get(size).getId() <= formerNextStatusId){
						size--;
					}
					size = size +1;
					return size;
				}
			} else {
				size = 0;
			}
		}

		return size;
	}

	/**
	 * Reads up to n rows of this timeline with status_id below start_status_id, newest first. It
	 * stops right after a row flagged has_gap, since stored data may be missing beyond it. Muted
	 * users' rows are skipped and do not count toward n, and a muted gap row ends the list without
	 * being added. It returns null when the query fails or matches nothing, and may return an
	 * empty list when all matches are muted.
	 */
	protected ArrayList<HashMap<String, Object>> getLocalStatus(long start_status_id, int n) {
		
		long t1 = System.currentTimeMillis();
		
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		
		final String cols[] = { "name",
			"profile_image_url",
			"verified",
			"follower_count",
			"following",
			"status_id", 
			"user_id", 
			"text", 
			"created_at", 
			"is_favorited", 
			"has_gap", 
			"thumbnail_pic_url",
			"middle_pic_url",
			"original_pic_url",
			"rt_status_id", 
			"rt_user_name", 
			"rt_text", 
			"rt_thumbnail_pic_url",
			"rt_middle_pic_url",
			"rt_original_pic_url"
		};
		
		// The filter is built by string concatenation from a long and an int, so no selection
		// arguments are needed.
		String selectionArgs = "status_id" + " < " + start_status_id 
								+ " AND " 
								+ "timeline" + "=" + mTimelineType;
		Cursor cursor = mContentResolver.query(
				Nanopage.WeiboStatus.CONTENT_URI, 
				cols,
				selectionArgs,
				null,
				"status_id"+" DESC"
			);
		
		if(cursor == null)return null;
		else if (cursor.getCount() > 0) {

			String userName;
			String imageUrl;
			String text;
			String thumbnailUrl;
			String middlePicUrl;
			String orignalPIcUrl;
			String rtUserName;
			String rtText;
			String rtThumbnailUrl;
			String rtMiddlePicUrl;
			String rtOriginalPicUrl;
			long createAt;
			int userId;
			long statusId;
			long rtStatusId;
			boolean isFavorited;
			boolean hasGap;
			boolean isVip;
			boolean isFollowing;
			int followerCount;
			HashMap<String, Object> row;
			StringBuilder sb;
			int i = 0;
			
			while(cursor.moveToNext() && i < n) {
				userName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
				imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("profile_image_url"));
				text = cursor.getString(cursor.getColumnIndexOrThrow("text"));
				thumbnailUrl = cursor.getString(cursor.getColumnIndexOrThrow("thumbnail_pic_url"));
				middlePicUrl = cursor.getString(cursor.getColumnIndexOrThrow("middle_pic_url"));
				orignalPIcUrl = cursor.getString(cursor.getColumnIndexOrThrow("original_pic_url"));
				isFavorited = (cursor.getInt(cursor.getColumnIndexOrThrow("is_favorited")) ==1 ) ? true : false;
				isFollowing = (cursor.getInt(cursor.getColumnIndexOrThrow("following")) ==1 ) ? true : false;
				followerCount = cursor.getInt(cursor.getColumnIndexOrThrow("follower_count"));
				hasGap = (cursor.getInt(cursor.getColumnIndexOrThrow("has_gap")) == 1) ? true : false;
				rtStatusId = cursor.getLong(cursor.getColumnIndexOrThrow("rt_status_id"));
				rtUserName = cursor.getString(cursor.getColumnIndexOrThrow("rt_user_name"));
				rtText = cursor.getString(cursor.getColumnIndexOrThrow("rt_text"));
				rtThumbnailUrl = cursor.getString(cursor.getColumnIndexOrThrow("rt_thumbnail_pic_url"));
				rtMiddlePicUrl = cursor.getString(cursor.getColumnIndexOrThrow("rt_middle_pic_url"));
				rtOriginalPicUrl = cursor.getString(cursor.getColumnIndexOrThrow("rt_original_pic_url"));
				createAt = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"));
				userId = cursor.getInt(cursor.getColumnIndexOrThrow("user_id"));
				statusId = cursor.getLong(cursor.getColumnIndexOrThrow("status_id"));
				isVip = (cursor.getInt(cursor.getColumnIndexOrThrow("verified")) == 1) ? true : false;
				// The gap check comes before continue, so skipping a muted row never reads past a
				// gap.
				if (MuteUserHelper.shouldFilter(userId)) {
					if (hasGap) break;
					continue;
				}
				
				// Remembers the photo url of each user seen for the first time; LoadPhotosThread
				// later fills in the bitmap.
				if(!mUserPhotos.containsKey(userId)){
					WeiboUserPhoto user = new WeiboUserPhoto();
					user.mUrl = imageUrl;
					mUserPhotos.put(userId, user);
				}
				
				row = new HashMap<String, Object>();
				// The signed-in user's own statuses show a fixed label instead of the stored name.
				if(mWeiboUserId == userId){
					row.put("name", 
							getString(R.string.sina_weibo_spec_user));
				}else{
					row.put("name", 
							userName);
				}
				row.put("profile_image_url", 
						imageUrl);
				row.put("verified", isVip);
				row.put("follower_count", followerCount);
				row.put("following", isFollowing);
				row.put("user_id", userId);
				row.put("status_id", statusId);
				row.put("text", text);
				row.put("created_at", createAt);
				row.put("is_favorited", isFavorited);
				row.put("has_gap", hasGap);
				row.put("thumbnail_pic_url", thumbnailUrl);
				row.put("middle_pic_url", middlePicUrl);
				row.put("original_pic_url", orignalPIcUrl);
				row.put("rt_thumbnail_pic_url", rtThumbnailUrl);
				row.put("rt_middle_pic_url", rtMiddlePicUrl);
				row.put("rt_original_pic_url", rtOriginalPicUrl);
				row.put(TIME,Utils.weiboBeautifulDate(this, createAt));
				
				//Forwarding weibo
				if (rtUserName != null && rtText != null) {
					sb = new StringBuilder();
					sb.append("@");
					if(rtUserName.equals(mWeiboUserName)){
						sb.append(getString(R.string.sina_weibo_spec_user));
					}else{
						sb.append(rtUserName);
					}
					sb.append(": ").append(rtText);
					row.put("rt_status_id", rtStatusId);
					row.put("rt_text", rtText);
					row.put("rt_user_name", rtUserName);
					row.put(REF_WEIBO, sb.toString());
				} else {
					row.put("rt_status_id", null);
					row.put("rt_text", null);
					row.put("rt_user_name", null);
					row.put(REF_WEIBO, null);
				}
				
				list.add(row);
				i++;
				
				if(hasGap)break;
			}

			cursor.close();
			
			long t2 = System.currentTimeMillis();
			
			return list;
					
		}else{
			cursor.close();
			return null;
		}
	}
	
	/**
	 * Converts the first num statuses, capped at the list size, to rows in the same layout
	 * getLocalStatus produces, skipping muted users. It returns null for a null or empty list.
	 */
	protected ArrayList<HashMap<String, Object>> statusListToHashMapList(List<Status> statusList, int num) {

		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		
		if(statusList == null || statusList.size() == 0)return null;

		int num_new = num;
		if(num > statusList.size()){
			num_new = statusList.size();
		}

		for(int i=0; i < num_new; ++i){
			
			Status status = statusList.get(i);
			User user = status.getUser();
			
			int userId = user.getId();
			String userName = user.getName();
			String url = user.getProfileImageURL().toString();
			boolean isVerified = user.isVerified();
			long statusId = status.getId();
			long time = status.getCreatedAt().getTime(); 
			String text = status.getText();
			String thumbnailUrl = status.getThumbnail_pic();
			if (MuteUserHelper.shouldFilter(userId)) continue;
			
			// remember the user's photo url for later loading
			if(!mUserPhotos.containsKey(userId)){
				WeiboUserPhoto user1 = new WeiboUserPhoto();
				user1.mUrl = url;
                mUserPhotos.put(userId, user1);				         					
			}
            
			HashMap<String, Object> row = new HashMap<String, Object>();
			if(mWeiboUserId == userId){
				row.put("name", 
						getString(R.string.sina_weibo_spec_user));
			}else{
				row.put("name", 
						userName);
			}
			// Statuses from the friends timeline come from followed users, so "following" is true
			// there and false for mentions.
			if(mTimelineType == 1){
				row.put("following", true);
			}else{
				row.put("following", false);
			}
			row.put("profile_image_url", 
			user.getProfileImageURL().toString());
			row.put("follower_count", user.getFollowersCount());
			row.put("verified", isVerified);
			row.put("user_id", userId);
			row.put("status_id", statusId);
			row.put("text", text);
			row.put("created_at", time);
			row.put("thumbnail_pic_url", thumbnailUrl);
			row.put("middle_pic_url", status.getBmiddle_pic());
			row.put("original_pic_url", status.getOriginal_pic());
			row.put("is_favorited", status.isFavorited());
			// Only the last converted row of a completely converted list gets has_gap 1. For
			// example, with 20 statuses and num 20, row 19 is flagged; with num 12, no row is,
			// because the 13th status shows the stored data was reached. writeStatusToDB uses the
			// same rule.
			if (i < num_new - 1 || (i == num_new - 1 && num_new < statusList.size())) {
				row.put("has_gap", 0);
			} else {
				row.put("has_gap", 1);
			}
	
			row.put(TIME,
					Utils.weiboBeautifulDate(this, time));
			Status rtStatus = status.getRetweetStatus();
			if (rtStatus != null) {
				String rtText = rtStatus.getText();
				String rtThumbnailUrl = rtStatus.getThumbnail_pic();
				String rtUserName = rtStatus.getUser().getName();
				StringBuilder sb = new StringBuilder();
				sb.append("@");
				if(rtUserName.equals(mWeiboUserName)){
					sb.append(getString(R.string.sina_weibo_spec_user));
				}else{
					sb.append(rtUserName);
				}
				sb.append(": ").append(rtText);
				row.put("rt_status_id", rtStatus.getId());
				row.put("rt_text", rtText);
				row.put("rt_user_name", rtUserName);
				row.put("rt_thumbnail_pic_url", rtThumbnailUrl);
				row.put("rt_middle_pic_url", rtStatus.getBmiddle_pic());
				row.put("rt_original_pic_url", rtStatus.getOriginal_pic());
				row.put(REF_WEIBO, sb.toString());
			} else {
				row.put("rt_status_id", null);
				row.put("rt_text", null);
				row.put("rt_user_name", null);
				row.put("rt_thumbnail_pic_url", null);
				row.put(REF_WEIBO, null);
			}
			list.add(row);
		}
		
		return list;
	}

	/**
	 * Rebuilds scrollList and gapStatus from the ids stored for this timeline, newest first, then
	 * shows the first 20 rows and starts loading pictures, photos and the next page. When nothing
	 * is stored, the first network page is shown instead.
	 */
	protected void loadingData(){
		
		final String cols[] = {
				"status_id", 
				"user_id", 
				"has_gap",
			};

			String selectionArgs = "timeline" + "=" + mTimelineType;
			Cursor cursor = mContentResolver.query(
					Nanopage.WeiboStatus.CONTENT_URI, 
					cols,
					selectionArgs,
					null,
					"status_id"+" DESC"
				);
			
			if(cursor == null || cursor.getCount() == 0){
				if(cursor != null)cursor.close();
				// getPreStatus(1) with an empty scrollList has localMax 0, so it always fetches
				// the first network page; a null result becomes an empty list, so the adapter
				// never sees null.
				mItems = getPreStatus(1);
				if(mItems == null)mItems = new ArrayList<HashMap<String,Object>>();
				mHandler.sendEmptyMessage(MSG_DATA_LOADED);
				return;
			}
			
			scrollList.clear();
			
			while (cursor.moveToNext()) {
				Long statusId = cursor.getLong(cursor.getColumnIndexOrThrow("status_id"));
				Integer userId = cursor.getInt(cursor.getColumnIndexOrThrow("user_id"));
				Integer hasGap = cursor.getInt(cursor.getColumnIndexOrThrow("has_gap"));
				if (hasGap == 1) {
					gapStatus.add(statusId);
				}
				LinkListItem item = new LinkListItem(statusId, userId);
				scrollList.add(item);
			}
			
			cursor.close();
			
			mItems.clear();
			// The newest id plus 1 makes getLocalStatus include the newest status itself.
			mItems = getLocalStatus(scrollList.get(0).getId_status()+1, 20);
			preFetchPicUrl(0, 1);
			mHandler.sendEmptyMessage(MSG_DATA_LOADED);
			
			loadPhotos();
			
			// Fetches the page after these 20 right away; getNext does nothing if another fetch is
			// still running.
			getNext();
  	}
  
	/**
	 * Created on the UI thread with the activity, so every worker thread's result is applied here,
	 * where notifying the adapter and showing dialogs is allowed; any exception is printed rather
	 * than thrown.
	 */
	private final Handler mHandler = new Handler() {
		 
		private int invokeCount = 0;
	    public void handleMessage(Message msg) {
	    	
	    	try{
		    	
	    		switch (msg.what) {
		    	
	    			case MSG_DATA_REFRESHED:
					showProcessIndicator(false);
					mLoadingType = NO_LOADING;
	    			
	    			mAdapter.notifyDataSetChanged();
	    			break;
	    		
	    			case MSG_DATA_LOADED:
	    			showProcessIndicator(false);
	    			mLoadingType = NO_LOADING;
	    			if(mAdapter != null)
	    				mAdapter.notifyDataSetChanged();
	    			
	    			// Counts loaded messages; nothing in the code reads it.
	    			invokeCount++;
	    			
	    			break;
	    			
	    			case MSG_NO_MORE_DATA:
	    			showProcessIndicator(false);
	    			mLoadingType = NO_LOADING;
	    			if(mAdapter != null)mAdapter.notifyDataSetChanged();
	    			
	    			break;
	    			
	    			case MSG_DATA_LOAD_FAILED:
	    			showProcessIndicator(false);
	    			mLoadingType = NO_LOADING;
	    			if(mAdapter != null)mAdapter.notifyDataSetChanged();
	    			
	    		    // Returns instead of breaking, after the list is redrawn and the network error
	    		    // dialog is shown.
	    		    showDialog(DIALOG_NETWORK_ERROR);
	    			return;
	    			
	    			case MSG_USER_PHOTO_LOADED:
	    				
	    			if(mAdapter != null)
		    			mAdapter.notifyDataSetChanged();
	    			
	    			break;
		    		}

	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
  
	    }
	};
	
	private boolean isRefreshWeiboThreadRunning = false;
	private class RefreshWeiboThread extends Thread{

		@Override
		public void run() {
			
			// If any fetch is busy, the refresh is skipped, but MSG_DATA_REFRESHED still hides the
			// indicator shown by the button.
			if(isRefreshWeiboThreadRunning || isGetPreStatusThreadRunning || isGetNextStatusThreadRunning){
				mHandler.sendEmptyMessage(MSG_DATA_REFRESHED);
				return;
			}
			
			isRefreshWeiboThreadRunning = true;
			
			try{
				
				if (mItems.size() != 0) {
					long id_head = (Long) mItems.get(0).get("status_id");
					ArrayList<HashMap<String, Object>> preList = getPreStatus(id_head);
			    	if (preList != null && preList.size() > 0) {
			    		
			    		// Keeps the list at 20 rows after a refresh by dropping the oldest rows
			    		// first. For example, 20 rows and 5 new ones give clearNum 5, leaving 15
			    		// old rows plus 5 new.
			    		int clearNum = preList.size() + mItems.size() - 20;
			    		if(clearNum > 0 ){
			    			while(clearNum > 0){
			    				mItems.remove(mItems.size() - 1);
			    				clearNum--;
			    			}
			    		}
			    		
			    		mItems.addAll(0, preList);
			    		mHandler.sendEmptyMessage(MSG_DATA_REFRESHED);
			    	}else{
			    		mHandler.sendEmptyMessage(MSG_NO_MORE_DATA);
			    	}
				}else{
					mHandler.sendEmptyMessage(MSG_NO_MORE_DATA);
				}
			}finally{
				isRefreshWeiboThreadRunning = false;
			}
		}
	}
	
	/**
	 * Set by the fetch threads for the length of their run, and read by getPre, getNext, the
	 * adapter's footer text and the scroll and click handlers.
	 */
	boolean isGetPreStatusThreadRunning = false;
	boolean isGetNextStatusThreadRunning = false;
	
	private GetPreStatusThread getPreThread = null;
	/**
	 * Unlike RefreshWeiboThread, prepends the newer rows without trimming the list. An empty
	 * mItems throws on get(0), which is caught and logged, and the flags are still reset
	 * afterwards.
	 */
	class GetPreStatusThread extends Thread{

		@Override
		public void run() {
			if (!isGetPreStatusThreadRunning) {

				try{
					
					isGetPreStatusThreadRunning = true;
					
					long id_head = (Long) mItems.get(0).get("status_id");
					ArrayList<HashMap<String, Object>> preList = getPreStatus(id_head);
			    	if (preList != null && preList.size() > 0) {
			    		mItems.addAll(0, preList);
			    		mHandler.sendEmptyMessage(MSG_DATA_LOADED);
			    	}else{
			    		mHandler.sendEmptyMessage(MSG_NO_MORE_DATA);
			    	}
			    	
				}catch(Exception e){
					Utils.logException(e);
					e.printStackTrace();
				}
			}
			getPreThread = null;
			isGetPreStatusThreadRunning = false;
		}
	}
	private GetNextStatusThread getNextThread = null;
	/**
	 * Appends older rows after the current last one; with an empty mItems the index -1 throws,
	 * which is caught and logged, and the flags are still reset.
	 */
	class GetNextStatusThread extends Thread{

		@Override
		public void run() {
				
			if (!isGetNextStatusThreadRunning) {
				try{
					isGetNextStatusThreadRunning = true;
				
					long id_tail = (Long) mItems.get(mItems.size() - 1).get("status_id");
					ArrayList<HashMap<String, Object>> nextList = getNextStatus(id_tail);
			    	if (nextList != null && nextList.size() > 0) {
			    		mItems.addAll(nextList);
			    		mHandler.sendEmptyMessage(MSG_DATA_LOADED);
			    	}else{
			    		mHandler.sendEmptyMessage(MSG_NO_MORE_DATA);
			    	}

			    	
				}catch(Exception e){
					Utils.logException(e);
					e.printStackTrace();
				}
			}
			getNextThread = null;
			isGetNextStatusThreadRunning = false;
		}
	}
	
	/**
	 * Static account state shared by every instance: the signed-in user's name and id (-1 when
	 * unknown) are used for the own-user label, and mWeibo is the client every fetch uses, created
	 * by loadWeiboAccount and cleared in onDestroy.
	 */
	static String mWeiboUserName = null;
	static int mWeiboUserId = -1;
	static Weibo mWeibo = null;
	/**
	 * Builds the network error dialog for showDialog; its close button dismisses it, and any
	 * exception from the dismiss is printed.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case DIALOG_NETWORK_ERROR:
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.no_connection_title)
				.setMessage(R.string.no_connection_tip)
				.setNegativeButton(R.string.alert_dialog_close,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try{
								dismissDialog(DIALOG_NETWORK_ERROR);
							}catch(Exception e){
								e.printStackTrace();
							}
						}
				}).create();
				return dialog;
			default:
				return super.onCreateDialog(id);
		}
	}
	
	/**
	 * Creates a new client each call and configures it from the "nanopage_config" preferences. A
	 * stored OAuth token pair wins over a stored user id and password, and the method returns true
	 * when either complete pair is found. It also reloads the user's id and name used for the
	 * own-user label.
	 */
	static boolean loadWeiboAccount(Context context){
		
		boolean isAlreadyBindWeibo = false;
		
		mWeibo = new Weibo();
		mWeibo.setOAuthConsumer(
				"YOUR_WEIBO_CONSUMER_KEY", 
				"YOUR_WEIBO_CONSUMER_SECRET"
				);
		
		SharedPreferences settings = context.getSharedPreferences(
				"nanopage_config", 
				Context.MODE_PRIVATE
				);

		String accessToken = 
			settings.getString("weibo_access_token", null);
		String accessTokenSecret = 
			settings.getString("weibo_access_token_secret", null
					);
		
		String loginUserid = 
			settings.getString("weibo_login_user_id", null);
		String loginPasword = 
			settings.getString("weibo_login_user_password", null);
		
		mWeiboUserId = settings.getInt("weibo_user_id", -1);
		mWeiboUserName = settings.getString("weibo_user_name", null);
	
		
		if (accessToken != null && accessTokenSecret != null) {
			mWeibo.setOAuthAccessToken(accessToken, accessTokenSecret);
			isAlreadyBindWeibo = true;
		}else if(loginUserid != null && loginPasword != null){
			mWeibo.setUserId(loginUserid);
			mWeibo.setPassword(loginPasword);
			isAlreadyBindWeibo = true;
		}
		
		return isAlreadyBindWeibo;
	}
	
	private LoadPhotosThread mLoadPhotosThread = null;
	private boolean mIsLoadPhotoThreadRunning = false;
	/**
	 * Starts at most one photo thread at a time; the flag is set here on the caller's thread, so
	 * repeated calls from getView while the thread is starting do not start another.
	 */
	private void loadPhotos() {
		
	    if(!mIsLoadPhotoThreadRunning){	    	
	    	mIsLoadPhotoThreadRunning = true;
	    	mLoadPhotosThread = new LoadPhotosThread();
	    	mLoadPhotosThread.setPriority(Thread.MIN_PRIORITY);
	    	mLoadPhotosThread.start();
	    }
	}
	
	/**
	 * Decoded on first use and then reused for every thumbnail that fails to download.
	 */
	private Bitmap getLoadFailBitmap(){
		if(mLoadFailBitmap == null){
			mLoadFailBitmap = BitmapFactory.decodeResource(getResources(), 
					R.drawable.y_loading_failed);
		}
		return mLoadFailBitmap;
	}
	
	/**
	 * Decoded on first use and then reused for every user photo that fails to download.
	 */
	private Bitmap getLoadFailUserPhoto(){
		if (mLoadFailUserPhoto == null) {
			mLoadFailUserPhoto = BitmapFactory.decodeResource(getResources(), 
					R.drawable.y_portrait);
		}
		return mLoadFailUserPhoto;
	}
	
	private LoadThumbnailThread mLoadThumbnailThread = null;
	private boolean mIsLoadThumbnailThreadRunning = false;
	/**
	 * Creates the single thumbnail thread once; later wake-ups go through notify on
	 * mLoadThumbnailThread, not through this method.
	 */
	private void loadThumbnail(int priority) {
		
		if(!mIsLoadThumbnailThreadRunning){
			mIsLoadThumbnailThreadRunning = true;
	    	mLoadThumbnailThread = new LoadThumbnailThread();
	    	mLoadThumbnailThread.setPriority(priority);
	    	mLoadThumbnailThread.start();
		}
	}
	
	LoadWeiboPhotosTask mLoadWeiboPhotosTask = null;
	/**
	 * Loads one large picture for the image dialog; a request made while a task is still pending
	 * does nothing.
	 */
	void loadWeiboPhoto(String url, ImageView imageView) {
		if (mLoadWeiboPhotosTask == null) {
			mLoadWeiboPhotosTask = new LoadWeiboPhotosTask();
			mLoadWeiboPhotosTask.execute(url, imageView);
		}
	}
	
	private class LoadPhotosThread extends Thread {

		@Override
		public void run() {
			try {
				
				if(mUserPhotos != null) {
				
					// Asks the map for one user still without a photo at a time, and loops until
					// it returns null.
					Integer userId = mUserPhotos.getUserIdWithoutPhoto();
					while(userId != null) {
						
						WeiboUserPhoto user = mUserPhotos.get(userId);
						
						if(user != null) {
							user.mPhoto = Utils.getBitmapByUrl(
												Utils.Weibo_UserIcon_Path, user.mUrl,true);
							if (user.mPhoto != null) {
								mHandler.sendEmptyMessage(MSG_USER_PHOTO_LOADED);
							}else{
								// A failed download still gives the user a bitmap, the default
								// portrait, and no redraw message is sent for it.
								user.mPhoto = getLoadFailUserPhoto();
							}
							mUserPhotos.getPhotoForUser(userId);
						}

						userId = mUserPhotos.getUserIdWithoutPhoto();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			mLoadPhotosThread = null;
			mIsLoadPhotoThreadRunning = false;
		}
	}
	
	/**
	 * Repeatedly picks the centre visible row and asks mWeiboPhotos for the next queued url with
	 * no bitmap yet, in the current scroll direction. For example, rows 10 to 16 visible give p =
	 * 13.
	 */
	private class LoadThumbnailThread extends Thread{
		
		@Override
		public void run() {
			
			while(!mStopLoadThumbnails){

				int p = (mListView.getFirstVisiblePosition()
						+ mListView.getLastVisiblePosition()) / 2;
				String url = mWeiboPhotos.getNextNullValueKey(p, scrollState);
				while(url != null 
						&& !mStopLoadThumbnails
				){

					Bitmap bm = null;
					
					try{
						bm = Utils.getBitmapByUrl(Utils.Weibo_Thumbnail_Path, url,true);
					}catch(Exception e){
						e.printStackTrace();
					}
					
					// Storing a bitmap, or the failure bitmap, makes the url no longer null, so it
					// is not handed out again.
					if (bm != null) {
						mWeiboPhotos.update(url, bm);
						mHandler.sendEmptyMessage(MSG_USER_PHOTO_LOADED);
					} else{
						mWeiboPhotos.update(url, getLoadFailBitmap());
					}
					// The centre is recomputed after every download, so loading follows the list
					// while the user scrolls.
					p = (mListView.getFirstVisiblePosition()
							+ mListView.getLastVisiblePosition()) / 2;
					
					url = mWeiboPhotos.getNextNullValueKey(p, scrollState);
				}
				// Sleeps until preFetchPicUrlAction queues more urls. onDestroy sets
				// mStopLoadThumbnails and wakes it.
				synchronized (this) {
					try {
						if (!mStopLoadThumbnails) wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Downloads the middle-size picture off the UI thread; onPostExecute runs on the UI thread,
	 * where the image view may be set.
	 */
	class LoadWeiboPhotosTask extends AsyncTask<Object, Object, Bitmap>{

		ImageView imageView = null;
		@Override
		protected Bitmap doInBackground(Object... params) {
			
			Bitmap bm = null;
			try{
				String url = (String) params[0];
				imageView = (ImageView) params[1];
				bm = Utils.getBitmapByUrl(Utils.Weibo_Photo_SD_Path, url,false);
			}catch(Exception e){
				e.printStackTrace();
			}
			
			return bm;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			if (result == null) {
				// Clearing the field on both paths lets the next click start a new task.
				mLoadWeiboPhotosTask = null;
				return;
			}
			imageView.setImageBitmap(result);
			mLoadWeiboPhotosTask = null;
		}
		
	}
	
	/**
	 * Inserts one table row for each of the first num statuses, and also writes each author
	 * through UserInfo marked as followed. When num is larger than the list size, nothing is
	 * written.
	 */
	public void writeStatusToDB(List<Status> statusList, int num) {
		
		ContentValues values = new ContentValues();
		
		if (num > statusList.size()) {
			return;
		}
		
		for(int i=0; i<num; ++i){
			
			Status status = statusList.get(i);
			User user = status.getUser();
			UserInfo userInfo = new UserInfo(user);
			userInfo.setIsFollowed(1);
			userInfo.writeUserInfoToDB(mContentResolver);
			
			values.put("timeline", mTimelineType);
			values.put("status_id", status.getId());
			values.put("user_id", user.getId());
			values.put("created_at", status.getCreatedAt().getTime());
			values.put("text", status.getText());
			values.put("thumbnail_pic_url", status.getThumbnail_pic());
			values.put("middle_pic_url", status.getBmiddle_pic());
			values.put("original_pic_url", status.getOriginal_pic());
			values.put("is_favorited", status.isFavorited()? 1 : 0);
			// Same rule as in statusListToHashMapList: only the last status written from a
			// complete list gets has_gap 1.
			if (i < num -1) {
				values.put("has_gap", 0);
			} else if (num == statusList.size()) {
				values.put("has_gap", 1);
			} else {
				values.put("has_gap", 0);
			}
			
			Status rtStatus = status.getRetweetStatus();
			if (rtStatus != null) {
				values.put("rt_status_id", rtStatus.getId());
				values.put("rt_text", rtStatus.getText());
				values.put("rt_user_name", rtStatus.getUser().getName());
				values.put("rt_thumbnail_pic_url", rtStatus.getThumbnail_pic());
				values.put("rt_middle_pic_url", rtStatus.getBmiddle_pic());
				values.put("rt_original_pic_url", rtStatus.getOriginal_pic());
			}
			
			mContentResolver.insert(Nanopage.WeiboStatus.CONTENT_URI, values);	
			// Clearing the values after each insert keeps the repost columns of one status from
			// being carried into the next status, which may have no repost.
			values.clear();
		}
	}
	
	private PrefetchPicUrlThread prefetchPicUrlThread = null;
	private boolean prefetchPicUrlThreadRunning = false;
	/**
	 * Hands the new position to a running prefetch thread and wakes it, or starts a new thread
	 * when none is running.
	 */
	public void preFetchPicUrl(int position, int priority){
	
		if(prefetchPicUrlThreadRunning && prefetchPicUrlThread != null){
			prefetchPicUrlThread.setNextPosition(position);
			synchronized (prefetchPicUrlThread) {
				prefetchPicUrlThread.notify();
			}
		}else{
			prefetchPicUrlThread = new PrefetchPicUrlThread();
			prefetchPicUrlThread.setNextPosition(position);
			prefetchPicUrlThread.start();
		}
		
	}
	
	/**
	 * Prefetches around nextPosition, sets it to -1, then waits up to 30000 ms. If a new position
	 * arrives with a notify, the loop runs again; if none arrives in time, nextPosition is still
	 * -1, so the thread ends and clears its running flag.
	 */
	class PrefetchPicUrlThread extends Thread{
		public int nextPosition = 0;
		
		public void setNextPosition(int nextPosition) {
			this.nextPosition = nextPosition;
		}

		@Override
		public void run() {
			prefetchPicUrlThreadRunning = true;
			while(nextPosition != -1){
				
				preFetchPicUrlAction(nextPosition,1);
				
				nextPosition = -1;
			
				synchronized (this) {
					try {
						wait(30000);	
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			prefetchPicUrlThreadRunning = false;
		}
	}
	
	/**
	 * Queues the thumbnail urls of up to 50 rows from position onwards in the scroll direction,
	 * with null bitmaps, until mWeiboPhotos reports full. When it is already full, 15 entries are
	 * first dropped from the end away from the direction of travel. For example, scrolling down
	 * from row 10 of 25 covers rows 10 to 24. The thumbnail thread is woken only if a url was
	 * added.
	 */
	public void preFetchPicUrlAction(int position, int priority) {

		boolean isStartLoadThumbnail = false;

		int startPosition = position;
		int mItemSize = mItems.size();
		// scrolling down
		if(scrollState == 2){

			if(mWeiboPhotos.isFull){
				mWeiboPhotos.removeFromHead(15);
			}
			
			for (int i = 0, m = 50; 
				!mWeiboPhotos.isFull
				&& startPosition < mItemSize 
				&& i < m; 
				i++, startPosition++) {
				
				HashMap<String, Object> item = mItems.get(startPosition);
				String thumbnailUrl = (String) item.get("thumbnail_pic_url");
				String rtThumbnailUrl = (String) item.get("rt_thumbnail_pic_url");
				
				if (thumbnailUrl != null
						&& !thumbnailUrl.equals("")
						&& !mWeiboPhotos.containsKey(thumbnailUrl)
				){
					// Down-scrolling appends at the tail, the status's own picture before its
					// repost picture.
					mWeiboPhotos.putAtTail(thumbnailUrl,startPosition, null);
					isStartLoadThumbnail = true;
					if(mWeiboPhotos.isFull)break;
				}

				if (rtThumbnailUrl != null
						&& !rtThumbnailUrl.equals("")
						&& !mWeiboPhotos.containsKey(rtThumbnailUrl)
				){
					mWeiboPhotos.putAtTail(rtThumbnailUrl, startPosition, null);
					isStartLoadThumbnail = true;
					if(mWeiboPhotos.isFull)break;
				}
			}

		}else{
			
			if(mWeiboPhotos.isFull){
				mWeiboPhotos.removeFromTail(15);
			}

			for (int i = 0, m = 50; 
				!mWeiboPhotos.isFull
				&& startPosition >= 0 
				&& i < m; 
				i++, startPosition--) {
				
				HashMap<String, Object> item = mItems.get(startPosition);
				String thumbnailUrl = (String) item.get("thumbnail_pic_url");
				String rtThumbnailUrl = (String) item.get("rt_thumbnail_pic_url");

				
				if (rtThumbnailUrl != null
						&& !rtThumbnailUrl.equals("")
						&& !mWeiboPhotos.containsKey(rtThumbnailUrl)
				){
					// Up-scrolling prepends at the head, repost first and then the own picture, so
					// the own picture still comes before the repost picture in queue order, as
					// when scrolling down.
					mWeiboPhotos.putAtHead(rtThumbnailUrl, startPosition, null);
					isStartLoadThumbnail = true;
					if(mWeiboPhotos.isFull)break;
				}

				if (thumbnailUrl != null
						&& !thumbnailUrl.equals("")
						&& !mWeiboPhotos.containsKey(thumbnailUrl)
				){
					mWeiboPhotos.putAtHead(thumbnailUrl, startPosition, null);
					isStartLoadThumbnail = true;
					if(mWeiboPhotos.isFull)break;
				}
			}

		}
		
		if (isStartLoadThumbnail) {
			
			synchronized (mLoadThumbnailThread) {
				mLoadThumbnailThread.notify();
			}		
		}
		
	}
	
	/**
	 * One scrollList entry, holding a status id and its author's id.
	 */
	class LinkListItem {

		private long id_status =  0;
		private int id_user = 0;

		public LinkListItem(long id_status, int id_user) {
			this.id_status = id_status;
			this.id_user = id_user;
		}
		public long getId_status() {
			return id_status;
		}
		public int getId_user() {
			return id_user;
		}
	}
	/**
	 * Static so that the static getWeiboEntry can query the table; it is set in onCreate.
	 */
	public static ContentResolver mContentResolver;
	/**
	 * Incremented each time a thumbnail view is made visible.
	 */
	static int alreadyShowedThumbnailInListView = 0;
    
    static final String REF_WEIBO = "ref_weibo";
	static final String TIME = "time";
	
	private static final int DIALOG_NETWORK_ERROR = 3;
	
	/**
	 * mLoadingType values that getView checks to choose between loading and empty text.
	 */
	private static final int INIT_LOADING = 3;
	private static final int NO_LOADING = 0;
	
	private static final int MSG_DATA_LOADED = 0;
	private static final int MSG_DATA_LOAD_FAILED = 1;
	private static final int MSG_NO_MORE_DATA = 2;
	private static final int MSG_DATA_REFRESHED = 3;
	private static final int MSG_USER_PHOTO_LOADED = 4;
	
	private static final int REQUEST_CODE_BIND_RESULT = 0;
	
	/**
	 * 2 while scrolling down, 1 while scrolling up; it starts at 2, so the first prefetch works
	 * forward from the top.
	 */
	private static int scrollState = 2;
	
	/**
	 * The stored statuses that carry a picture, newest first, for the background prefetch.
	 */
	public static ArrayList<SinaWeiboEntry> getWeiboEntry() {
		// No timeline filter is applied, so pictures from every stored timeline are returned.
		// mContentResolver must have been set by an onCreate before this is called.
		Cursor cursor = mContentResolver.query(
				Nanopage.WeiboStatus.CONTENT_URI,
				new String[] { "text", "thumbnail_pic_url" },
				"thumbnail_pic_url IS NOT NULL",
				null,
				"status_id"+" DESC"
			);
		if (cursor == null) return null;
		ArrayList<SinaWeiboEntry> entries = new ArrayList<SinaWeiboEntry>();
		while (cursor.moveToNext()) {
			SinaWeiboEntry entry = new SinaWeiboEntry();
			entry.text = cursor.getString(0);
			entry.imageUrl = cursor.getString(1);
			entries.add(entry);
		}
		cursor.close();
		return entries;
	}
	

	/**
	 * Draws rows from the outer mItems rather than its own list, and adds one footer row at the
	 * end.
	 */
	class WeiboListAdapter extends ArrayAdapter<HashMap<String, Object>> {
		
		private final Context mContext;
		
		public WeiboListAdapter(Context context, int resource,
				int textViewResourceId, List<HashMap<String, Object>> objects) {
			super(context, resource, textViewResourceId, objects);
			mContext = context;
		}

		/** mItems.size() + 1 as of the last notify: worker threads change mItems, the list sees it when told. */
		private int mCount = 1;

		@Override
		public void notifyDataSetChanged() {
			mCount = mItems.size() + 1;
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mCount;
		}
		
		/**
		 * isShown tells whether the image view was made visible; needLoad tells whether its url
		 * still has to be queued for download.
		 */
		private class ShowResult {
			public boolean isShown;
			public boolean needLoad;
		}
		
		/**
		 * A thumbnail is shown only for a non-empty url with text shorter than 50 characters. A
		 * cached bitmap is shown directly. A url already queued shows the loading image without
		 * asking again, because the thumbnail thread will fill it. An unknown url shows the
		 * loading image and reports needLoad. A click opens a dialog that loads the middle-size
		 * picture and closes on tap.
		 */
		private ShowResult showThumbnailImage(String imgUrl, ImageView view, String middleImgUrl, String weiboText) {
			
			ShowResult result = new ShowResult();
			
			if (imgUrl != null
					&& !imgUrl.equals("")
					&& weiboText != null
					&& weiboText.length() < 50
			) {
				result.isShown = true;
				view.setVisibility(View.VISIBLE);
				alreadyShowedThumbnailInListView++;
				
				if(mWeiboPhotos.containsKey(imgUrl)){
					Bitmap bm = mWeiboPhotos.getValue(imgUrl);
					if (bm != null) {
						view.setImageBitmap(bm);
						result.needLoad = false;
					}else{
						view.setImageResource(R.drawable.y_loading);
						result.needLoad = false;
					}
				}else{
					view.setImageResource(R.drawable.y_loading);
					result.needLoad = true;
				}
		
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
						View imageDialogView = inflater.inflate(R.layout.weibo_content_image, null);
						ImageView dialogImageView = (ImageView) imageDialogView
												.findViewById(R.id.imageViewInAlertDialog);
						loadWeiboPhoto(middleImgUrl, dialogImageView);
		
						final Dialog imageDialog = new AlertDialog.Builder(SinaWeiboActivity.this)
														.setView(imageDialogView)
														.show();
		
						dialogImageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								imageDialog.dismiss();
							}
						});
					}
				});
			}else{
				view.setVisibility(View.GONE);
				result.isShown = false;
				result.needLoad = false;
			}
			
			return result;
		}
		
		/**
		 * Picks one of three layouts: a placeholder at position 0 while there are no rows, the
		 * "more/loading" footer at the end, and a status row otherwise. Placeholder and footer are
		 * inflated fresh each time, and a recycled view is reused only when it is a status row, so
		 * a footer is never filled as a status.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			int morePos = mItems.size();
			if(position == 0 && mItems.size() == 0){
			
				RelativeLayout rl = (RelativeLayout) View.inflate(mContext, R.layout.weibo_item_refresh, null);
				convertView = rl;
				rl.setVisibility(View.VISIBLE);
				TextView textView = (TextView) convertView.findViewById(R.id.title);

				if(mLoadingType == NO_LOADING){
					// Only timeline type 2 gets the "no mentions" text; every other type shows "no
					// following".
					if(mTimelineType == 2){
						textView.setText(getString(R.string.weibo_no_mentions));
					}else{
						textView.setText(getString(R.string.weibo_no_following));
					}
				}else{
					textView.setText(getString(R.string.sina_weibo_loading));
				}
				
			}else if(position >= morePos){
				
				RelativeLayout rl = (RelativeLayout) View.inflate(mContext, R.layout.weibo_item_refresh, null);
				convertView = rl;
				TextView textView = (TextView) convertView.findViewById(R.id.title);
				
				if (!isGetNextStatusThreadRunning) {
					textView.setText(getString(R.string.sina_weibo_more));
				}else{
					textView.setText(getString(R.string.sina_weibo_loading));
				}
				
			}else{
				
				if(convertView == null || convertView.getId() != R.id.weibo_item_layout){
					convertView = View.inflate(mContext, R.layout.weibo_item, null);
				}
				
				HashMap<String, Object> item = mItems.get(position);

				int userId =  (Integer) item.get("user_id");
				String userName = (String) item.get("name");
				String weiboText = (String) item.get("text");
				
				TextView textView = (TextView) convertView.findViewById(R.id.user);
				textView.setText(userName);
				
				textView = (TextView)convertView.findViewById(R.id.time);
				textView.setText((String)item.get(TIME));
				
				textView = (TextView)convertView.findViewById(R.id.content);
				textView.setText(weiboText);
				
				ImageView imageView = (ImageView)convertView.findViewById(R.id.photo);
				// A known user without a photo yet gets the default portrait and starts the photo
				// thread; LoadPhotosThread's redraw message later shows the real photo.
				WeiboUserPhoto userPhoto = mUserPhotos.get(userId);
				if (userPhoto != null) {
					if (userPhoto.mPhoto != null) {
						imageView.setImageBitmap(userPhoto.mPhoto);
					} else {
						imageView.setImageResource(R.drawable.y_portrait);
						loadPhotos();
					}
				} else {
					imageView.setImageResource(R.drawable.y_portrait);
				}

				boolean isVip = (Boolean) item.get("verified");
				imageView = (ImageView)convertView.findViewById(R.id.is_vip);
				if (isVip) {
					imageView.setVisibility(View.VISIBLE);
				} else {
					imageView.setVisibility(View.GONE);
				}
				
				String refWeiboText = (String) item.get(REF_WEIBO);
				textView = (TextView) convertView.findViewById(R.id.ref_weibo);
				if (refWeiboText != null) {
					textView.setVisibility(View.VISIBLE);
					textView.setText(refWeiboText);
				} else {
					textView.setVisibility(View.GONE);
				}
				
				String thumbnailUrl = (String) item.get("thumbnail_pic_url");
				String rtThumbnailUrl = (String) item.get("rt_thumbnail_pic_url");
				ImageView content_thumbnail_imageView = (ImageView)convertView.findViewById(R.id.weibo_thumbnail_imageView);
				ImageView rtWeibo_thumbnail_iamgeView = (ImageView)convertView.findViewById(R.id.rtWeibo_thumnail_imageView);
				String middlePicUrl = (String) item.get("middle_pic_url");
				String rtMiddlePicUrl = (String) item.get("rt_middle_pic_url");
				
				imageView = (ImageView)convertView.findViewById(R.id.thumbnail);
				
				// When the row has picture urls but neither thumbnail is shown, for example
				// because both texts are 50 characters or longer, the separate R.id.thumbnail view
				// is shown instead as a marker.
				if ((thumbnailUrl != null
						&& !thumbnailUrl.equals(""))
						|| (rtThumbnailUrl != null
						&& !rtThumbnailUrl.equals(""))
				){

					ShowResult result1 = showThumbnailImage(
							thumbnailUrl, 
							content_thumbnail_imageView,
							middlePicUrl, 
							weiboText);
					
					ShowResult result2 = showThumbnailImage(
							rtThumbnailUrl,
							rtWeibo_thumbnail_iamgeView,
							rtMiddlePicUrl, 
							refWeiboText);
					
					if(result1.isShown || result2.isShown){
						imageView.setVisibility(View.GONE);
						// Queues pictures starting from this row, on the prefetch thread, only
						// when a url is not yet known to the thumbnail queue.
						if(result1.needLoad || result2.needLoad){
							preFetchPicUrl(position, 1);
						}
					}else{
						imageView.setVisibility(View.VISIBLE);
					}
					
				}else{
					imageView.setVisibility(View.GONE);
					content_thumbnail_imageView.setVisibility(View.GONE);
					rtWeibo_thumbnail_iamgeView.setVisibility(View.GONE);
				}
			}

			return convertView;
		}
	}

	/**
	 * Keeps the newest 301 rows of this timeline: row 300 of the newest-first cursor is the 301st
	 * status, and every row with a smaller status_id is deleted. For example, 350 stored rows lose
	 * their oldest 49; with 300 rows or fewer nothing is deleted.
	 */
	public void clearWeiboInDB(){
		final String cols[] = {
				"status_id"
			};
		
		String timeline = "timeline" + "=" + mTimelineType;

			Cursor cursor = mContentResolver.query(
					Nanopage.WeiboStatus.CONTENT_URI, 
					cols, 
					timeline, 
					null,
					"status_id"+" DESC"
					);

			if(cursor == null || cursor.getCount() == 0){
				if(cursor != null)cursor.close();
				return;
			}
			
			if(cursor.getCount() > 300){
			
			cursor.moveToPosition(300);
				Long statusId = cursor.getLong(cursor.getColumnIndexOrThrow("status_id"));
				
			cursor.close();
	
			mContentResolver.delete(
					Nanopage.WeiboStatus.CONTENT_URI, 
					"(" 
					+ "status_id" + "<" + statusId 
					+ ") AND(" 
					+ timeline 
					+ ")", 
					null);
			}else{
				cursor.close();
			}
	}
	
	/**
	 * The volume keys page through the list only when the volumePage preference is on; back is
	 * always handled by back() and consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (PreferencesStore.volumePage) {
					nextPage();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (PreferencesStore.volumePage) {
					prevPage();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_BACK:
				back();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Moves the last visible row to the top. When only one row is visible, for example a very tall
	 * row, it moves to the next row instead, if there is one.
	 */
	protected void nextPage() {
		if (mListView.getCount() == 0) return;
		
		int lvp = mListView.getLastVisiblePosition();
		int fvp = mListView.getFirstVisiblePosition();
		if (fvp != lvp) { 
			mListView.setSelectionFromTop(lvp, 0);
		} else if ((lvp + 1) < mListView.getCount()) {
			mListView.setSelectionFromTop(lvp + 1, 0);
		}
	}
	
	/**
	 * Moves up by a single row, by putting the row above the first visible one at the top; at the
	 * top nothing happens.
	 */
	protected void prevPage() {
		if (mListView.getCount() == 0) return;
		
		int fvp = mListView.getFirstVisiblePosition();
		if (fvp != 0) {
			mListView.setSelectionFromTop(fvp - 1, 0);
		}
	}
}
