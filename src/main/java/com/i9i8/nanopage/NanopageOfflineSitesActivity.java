/*
 * Builds one list with two kinds of rows. First come the downloads still pending or receiving,
 * read from the downloading-site content provider, and then the offline copies the web client
 * reports. loadSites rebuilds mItems, the list the adapter shows, on every onStart, on each
 * download broadcast that is not a matched progress update, and after each deletion. The receiver
 * is registered only from onStart to onStop, so broadcasts sent while stopped are missed; the
 * reload in onStart makes up for them. Deletion goes from a long press or the menu into mToDelete,
 * then the confirmation dialog, then DeleteThread off the UI thread, and back through mHandler for
 * a toast and a reload.
 */
package com.i9i8.nanopage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorterix.nanopage.engine.Site;
import com.dorterix.nanopage.watch.WatchDog;
import com.i9i8.provider.Nanopage;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the sites being downloaded (with their progress) and the downloaded offline copies,
 * which open in the reader and can be deleted. Started with is_from_start=true in place of the
 * home screen when the client could not start online.
 */
public class NanopageOfflineSitesActivity extends CustomActivity {
	/**
	 * The only message mHandler handles: arg1 carries DeleteThread's result.
	 */
	private static final int MSG_FILES_DELETED = 0;
	/**
	 * Id passed to showDialog; onCreateDialog builds the confirmation for it.
	 */
	private static final int DIALOG_DELETE = 0;
	/**
	 * Item id of the single options menu entry.
	 */
	private static final int MENU_DELETE_ALL = 1;

	/**
	 * Read once in onCreate; back() uses it to decide whether leaving also records the close
	 * event.
	 */
	private boolean mIsFromStart = false;
	private OfflineSiteAdapter mAdapter = null;
	/**
	 * The adapter is built over this same list, so loadSites and the receiver change it in place
	 * and then call notifyDataSetChanged. They never hand the adapter a new list.
	 */
	private final ArrayList<OfflineItem> mItems = new ArrayList<OfflineItem>();
	/** What the delete dialog removes: one long-pressed site or all of them. */
	private final ArrayList<Site> mToDelete = new ArrayList<Site>();

	/**
	 * A row: a download in progress (site null) or an offline copy.
	 */
	static class OfflineItem {
		/**
		 * Matches DownloadService.SITE_ID in progress broadcasts.
		 */
		String siteId;
		String name;
		Site site;
		/**
		 * Taken as sent in the progress broadcast; the adapter only uses its ratio to size.
		 */
		long progress;
		/**
		 * 0 until a progress broadcast reports a size; the adapter shows the "downloading" text
		 * while it stays 0.
		 */
		long size;
	}

	/**
	 * Created with the activity on the UI thread, so handleMessage runs there even though
	 * DeleteThread sends from its own thread.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_FILES_DELETED) {
				// arg1 is 1 only if every file in the batch was deleted.
				Toast.makeText(getApplicationContext(), msg.arg1 == 1 ? R.string.offline_file_deleted_tip
						: R.string.offline_file_delete_fail_tip, Toast.LENGTH_SHORT).show();
				// Reloads even after a failure, because some files of the batch may already be
				// gone.
				loadSites();
			}
		}
	};

	/**
	 * DownloadService's site_download_* broadcasts: progress updates a row, the others change
	 * the list.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A progress broadcast changes only the matching download row and returns early, which
			// avoids requerying the provider on every progress tick.
			if (DownloadService.SITE_DOWNLOAD_PROGRESS.equals(intent.getAction())) {
				String siteId = intent.getStringExtra(DownloadService.SITE_ID);
				for (OfflineItem item : mItems) {
					// Offline copies have a non-null site, so a progress broadcast can never
					// update them even when the ids are equal.
					if (item.site == null && item.siteId.equals(siteId)) {
						item.progress = intent.getLongExtra(DownloadService.DOWNLOAD_PROGRESS, 0);
						item.size = intent.getLongExtra(DownloadService.FILE_SIZE, 0);
						mAdapter.notifyDataSetChanged();
						return;
					}
				}
			}
			// Reached by the added, finished and canceled actions, and also by progress for a site
			// that has no row yet, for example one added while the list was stale.
			loadSites();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme must be set before setContentView, or the layout inflates with the default
		// theme.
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
		setContentView(R.layout.nanopage_offlinesites);
		installBackButtonCallback();
		setTitle(getString(R.string.read_offline_issue));
		// True only when started in place of the home screen. It defaults to false for every other
		// caller.
		mIsFromStart = getIntent().getBooleanExtra("is_from_start", false);

		ListView listView = (ListView) findViewById(R.id.sites);
		mAdapter = new OfflineSiteAdapter(this, R.layout.offlinesite_item, R.id.site_name, mItems);
		listView.setAdapter(mAdapter);
		// The tip view shows when both queries in loadSites return nothing.
		listView.setEmptyView(findViewById(R.id.tip));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Site site = mItems.get(position).site;
				// Download rows are not openable yet, so taps on them are ignored.
				if (site != null) {
					openSite(site);
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Site site = mItems.get(position).site;
				// Not consuming the long press on a download row leaves it without a delete
				// option; only offline copies can be deleted.
				if (site == null) {
					return false;
				}
				// mToDelete is cleared first because it may still hold the batch from an earlier
				// "delete all".
				mToDelete.clear();
				mToDelete.add(site);
				showDialog(DIALOG_DELETE);
				return true;
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Must list the same four actions the receiver's branches expect.
		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadService.SITE_DOWNLOAD_ADDED);
		filter.addAction(DownloadService.SITE_DOWNLOAD_FINISHED);
		filter.addAction(DownloadService.SITE_DOWNLOAD_CANCELED);
		filter.addAction(DownloadService.SITE_DOWNLOAD_PROGRESS);
		registerReceiver(mReceiver, filter);
		// Reloads here rather than in onCreate, so the list is fresh every time the screen comes
		// back from the reader or from the background.
		loadSites();
	}

	@Override
	protected void onStop() {
		// Pairs with the registration in onStart. Unregistering a receiver that is not registered
		// throws, so the two must stay in these callbacks.
		unregisterReceiver(mReceiver);
		super.onStop();
	}

	/**
	 * Rebuilds the rows: pending and running downloads first, then the offline copies found in
	 * the offline download directory.
	 */
	private void loadSites() {
		// Rows are rebuilt from scratch, which drops progress values already shown until the next
		// progress broadcast.
		mItems.clear();
		// Only PENDING and RECEIVING rows are listed, so finished or canceled downloads drop out
		// of the list on the reload their broadcast triggers.
		Cursor c = getContentResolver().query(Nanopage.DownloadingSite.CONTENT_URI,
				new String[] {"site_id", "site_name"}, "status=? OR status=?",
				new String[] {String.valueOf(DownloadService.PENDING), String.valueOf(DownloadService.RECEIVING)}, null);
		if (c != null) {
			while (c.moveToNext()) {
				OfflineItem item = new OfflineItem();
				// Column indexes follow the projection order: 0 is site_id and 1 is site_name.
				item.siteId = c.getString(0);
				item.name = c.getString(1);
				mItems.add(item);
			}
			c.close();
		}
		// If the site list cannot be had, the download rows read above still show.
		try {
			List<Site> sites = AppRuntime.getWebClient().getSiteList(PreferencesStore.preferLocale, true);
			for (Site site : sites) {
				OfflineItem item = new OfflineItem();
				item.siteId = site.getSiteId();
				item.name = site.getSiteName();
				item.site = site;
				mItems.add(item);
			}
		} catch (Exception e) {
			// The failure is logged rather than shown, leaving the list without offline copies.
			e.printStackTrace();
			Utils.logException(e);
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Opens an offline copy in the reader, the way the home screen opens a site.
	 */
	private void openSite(Site site) {
		String siteId = site.getSiteId();
		AppRuntime.getInstance().register("snippet://" + siteId, site);
		Intent i = new Intent(getApplicationContext(), NanopageReaderActivity.class);
		i.putExtra("site_name", site.getSiteName());
		i.putExtra("site_id", siteId);
		// is_offline marks the reader's source as the downloaded copy.
		i.putExtra("is_offline", true);
		i.putExtra("is_from_history", false);
		startActivity(i);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_DELETE_ALL, 0, R.string.menu_delete_all_offline_file);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_DELETE_ALL) {
			mToDelete.clear();
			// Collects every offline copy currently listed; download rows are skipped.
			for (OfflineItem i : mItems) {
				if (i.site != null) {
					mToDelete.add(i.site);
				}
			}
			// With nothing to delete, no dialog is shown, but the item still counts as handled.
			if (mToDelete.size() > 0) {
				showDialog(DIALOG_DELETE);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_DELETE) {
			// showDialog builds this dialog once per id and reuses it. The OK listener therefore
			// reads mToDelete only when clicked, which is what lets one dialog serve both a single
			// site and "delete all".
			return new AlertDialog.Builder(this).setMessage(R.string.delete_offline_file_tip)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The thread gets a copy, so a later long press that clears mToDelete
							// cannot change a batch that is still being deleted.
							new DeleteThread(new ArrayList<Site>(mToDelete)).start();
						}
					})
					.setNegativeButton(R.string.alert_dialog_cancel, null).create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Deletes the offline files off the UI thread; arg1 of the reply is 1 when all went.
	 */
	class DeleteThread extends Thread {
		/**
		 * The copy made in the dialog's OK handler; it is owned by this thread only.
		 */
		private final List<Site> mSites;

		DeleteThread(List<Site> sites) {
			mSites = sites;
		}

		@Override
		public void run() {
			boolean deleted = true;
			for (Site site : mSites) {
				// &= does not short-circuit, so every site is still tried after a failure. For
				// example, with three sites where the second fails, deleted ends false and arg1 is
				// 0.
				deleted &= site.deleteOfflineFile();
			}
			mHandler.obtainMessage(MSG_FILES_DELETED, deleted ? 1 : 0, 0).sendToTarget();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Routes the hardware back key through back(), so it acts the same as the title bar's back
		// button installed in onCreate.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Started in place of the home screen, this is the app's last screen: leaving it closes the
	 * app, as the home screen's back does.
	 */
	@Override
	protected void back() {
		if (mIsFromStart) {
			// The close event is recorded only when this screen stands in for the home screen.
			WatchDog.saveEventWatchData("close", "close");
		}
		finish();
	}

	/**
	 * Shows the progress line on download rows: percent of the size once it is known.
	 */
	class OfflineSiteAdapter extends ArrayAdapter<OfflineItem> {
		public OfflineSiteAdapter(Context context, int resource, int textViewResourceId, List<OfflineItem> objects) {
			// textViewResourceId site_name is where ArrayAdapter puts each item's toString();
			// getView overwrites it with the name.
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The base adapter inflates or reuses offlinesite_item; only the text and progress
			// views are rebound below.
			View row = super.getView(position, convertView, parent);
			OfflineItem item = getItem(position);
			((TextView) row.findViewById(R.id.site_name)).setText(item.name);
			// Set on every bind, because a recycled row may have belonged to the other kind.
			row.findViewById(R.id.progress_line).setVisibility(item.site == null ? View.VISIBLE : View.GONE);
			if (item.site == null) {
				// Uses long arithmetic before the division. For example, progress 512000 of size
				// 2048000 gives 51200000 / 2048000 = 25. A size of 0 is guarded, which avoids
				// dividing by zero.
				int percent = item.size > 0 ? (int) (item.progress * 100 / item.size) : 0;
				((ProgressBar) row.findViewById(R.id.progress_bar)).setProgress(percent);
				((TextView) row.findViewById(R.id.percent)).setText(item.size > 0 ? percent + "%"
						: getString(R.string.is_downloading));
			}
			// Offline-copy rows keep only their name, with the progress line hidden.
			return row;
		}
	}
}
