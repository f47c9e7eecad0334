/*
 * Robolectric tests of offline reading started from the home grid. setUp mounts storage, reports
 * Wi-Fi, starts the app at the grid and empties the offline directory. Each test then asks for a
 * download from the grid, its menu or the reader menu, and runs DownloadService by hand until it
 * stops itself. The tests check the unpacked files, the broadcasts and the notification, the
 * offline sites screen, and reading the stored copy while the backend is down.
 */
package com.i9i8.nanopage;

import static com.i9i8.nanopage.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dorterix.nanopage.common.Utils;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Offline reading from the home grid: downloads through DownloadService, the offline sites screen, reading from storage. */
@RunWith(RobolectricTestRunner.class)
public class OfflineReadingTest {
	/**
	 * These fields are set anew for each test by setUp.
	 */
	private Application app;
	private NanopageSitesActivity home;
	private File offlineDir;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// a mounted card and Wi-Fi, announced as the system does (the client may outlive earlier tests)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The mount is announced by broadcast as well as set, so receivers that were registered
		// earlier, by a client kept from previous tests, learn the new state.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
		network("WIFI", ConnectivityManager.TYPE_WIFI);
		Robolectric.buildActivity(NanopageMainActivity.class).setup();
		home = TestSupport.next(NanopageSitesActivity.class);
		GridView grid = home.findViewById(R.id.sites);
		// More than one child shows that at least one site cell has loaded, not only the trailing
		// cell.
		TestSupport.waitFor(() -> grid.getChildCount() > 1);
		offlineDir = new File(AppRuntime.getWebClient().getDataFetchProfile().getOfflineFileDownloadPath());
		// The offline directory is wiped so that files from an earlier test cannot satisfy this
		// test's file checks.
		Utils.deleteDirectory(offlineDir);
		offlineDir.mkdirs();
	}

	@Test
	public void gridLongPressDownloadsSiteToStorage() {
		GridView grid = home.findViewById(R.id.sites);
		grid.showContextMenuForChild(grid.getChildAt(0));
		// The first context-menu item of the first cell starts the site's download.
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
		runService();

		assertTrue(new File(offlineDir, "296/meta").isFile());
		assertTrue(new File(offlineDir, "296/index.html").isFile());
		// The site's files must be unpacked under its id, and the zip must be gone afterwards.
		assertFalse(new File(offlineDir, "296.zip").exists());
		// The broadcasts must come in exactly this order: one ADDED, two PROGRESS and one
		// FINISHED. Only actions with the download prefix are counted.
		assertEquals(List.of(DownloadService.SITE_DOWNLOAD_ADDED, DownloadService.SITE_DOWNLOAD_PROGRESS,
				DownloadService.SITE_DOWNLOAD_PROGRESS, DownloadService.SITE_DOWNLOAD_FINISHED), downloadBroadcasts());
		Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
		Intent viewer = shadowOf(done.contentIntent).getSavedIntent();
		// The pending intent of notification 2 must resolve to the offline sites screen.
		assertEquals(NanopageOfflineSitesActivity.class.getName(), app.getPackageManager().resolveActivity(viewer, 0).activityInfo.name);
	}

	@Test
	public void gridMenuDownloadsAllFavourites() {
		// Menu item id 3 must download both favourites, 296 and 869.
		home.onOptionsItemSelected(new RoboMenuItem(3));
		runService();

		assertTrue(new File(offlineDir, "296/meta").isFile());
		assertTrue(new File(offlineDir, "869/meta").isFile());
	}

	@Test
	public void downloadWaitsOffWifiAndShowsProgress() {
		openSite(0).onOptionsItemSelected(new RoboMenuItem(1));
		// The network switches to mobile before the service runs, so the download waits, and the
		// offline screen shows the row as downloading.
		network("MOBILE", ConnectivityManager.TYPE_MOBILE);
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		home.onOptionsItemSelected(new RoboMenuItem(4));
		NanopageOfflineSitesActivity offline = TestSupport.next(NanopageOfflineSitesActivity.class);
		ListView list = offline.findViewById(R.id.sites);
		assertEquals(app.getString(R.string.is_downloading), ((TextView) row(list, 0).findViewById(R.id.percent)).getText().toString());

		// Going back to Wi-Fi must let the waiting download finish: the files are written, one row
		// remains, and its progress line is hidden.
		network("WIFI", ConnectivityManager.TYPE_WIFI);
		TestSupport.waitFor(() -> new File(offlineDir, "296/meta").isFile() && list.getAdapter().getCount() == 1
				&& row(list, 0).findViewById(R.id.progress_line).getVisibility() == View.GONE);
	}

	@Test
	public void offlineScreenDeletesCopy() {
		download(0);
		home.onOptionsItemSelected(new RoboMenuItem(4));
		NanopageOfflineSitesActivity offline = TestSupport.next(NanopageOfflineSitesActivity.class);
		ListView list = offline.findViewById(R.id.sites);
		assertEquals("Engadget", ((TextView) row(list, 0).findViewById(R.id.site_name)).getText().toString());
		// The long-click listener is called directly on row 0, and the confirm dialog's positive
		// button deletes the copy.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		TestSupport.waitFor(() -> list.getAdapter().getCount() == 0);
		assertFalse(new File(offlineDir, "296").exists());
		assertEquals(app.getString(R.string.offline_file_deleted_tip), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void readsOfflineCopyWithoutServerAndReopensFromHistory() throws Exception {
		download(0);
		// With the backend switched to "down", the headlines, the thumbnail and the article must
		// all come from storage. The finally block switches it back "up" for later tests.
		TestSupport.stub("down");
		try {
			home.onOptionsItemSelected(new RoboMenuItem(4));
			NanopageOfflineSitesActivity offline = TestSupport.next(NanopageOfflineSitesActivity.class);
			shadowOf((ListView) offline.findViewById(R.id.sites)).performItemClick(0);
			NanopageReaderActivity reader = TestSupport.next(NanopageReaderActivity.class);
			ListView headlines = reader.findViewById(R.id.headlines);
			TestSupport.waitFor(() -> headlines.getAdapter().getCount() == 3);
			assertNotNull(row(headlines, 0).findViewById(R.id.thumbnail));
			shadowOf(headlines).performItemClick(0);
			assertTrue(article(TestSupport.next(NanopageArticleActivity.class)).contains("Tablet review"));

			// Menu item id 5 opens history, and its first entry must reopen the same article from
			// storage.
			home.onOptionsItemSelected(new RoboMenuItem(5));
			HistoryActivity history = TestSupport.next(HistoryActivity.class);
			shadowOf((ListView) history.findViewById(R.id.historyitems)).performItemClick(0);
			assertTrue(article(TestSupport.next(NanopageArticleActivity.class)).contains("Tablet review"));
		} finally {
			TestSupport.stub("up");
		}
	}

	/** Taps the home grid cell; the reader it opens. */
	private NanopageReaderActivity openSite(int position) {
		GridView grid = home.findViewById(R.id.sites);
		shadowOf(grid).performItemClick(position);
		return TestSupport.next(NanopageReaderActivity.class);
	}

	/** The headlines menu's download, run to its end. */
	private void download(int position) {
		NanopageReaderActivity reader = openSite(position);
		reader.onOptionsItemSelected(new RoboMenuItem(1));
		runService();
		reader.finish();
	}

	/** Runs the service the app started, as the system does, until it stops itself. */
	private void runService() {
		Intent started = shadowOf(app).getNextStartedService();
		// getNextStartedService removes the intent it returns, and the check fails if the app
		// started some other service or none.
		assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
		// The service is created and given one start command, with flags 0 and start id 1, as the
		// system would send. The looper is then idled for a second, and the test polls until the
		// service calls stopSelf.
		DownloadService service = Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1).get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
	}

	/** The system's connectivity broadcast for a connected network of this type. */
	private void network(String typeName, int type) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		// ShadowNetworkInfo.newInstance takes no type name, so "WIFI" or "MOBILE" is written into
		// the field by reflection.
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		// The connectivity broadcast carries the same info as the active network. Idling the
		// looper delivers it before the caller goes on.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> downloadBroadcasts() {
		List<String> actions = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (i.getAction().startsWith("com.i9i8.nanopage.site_download_")) {
				actions.add(i.getAction());
			}
		}
		return actions;
	}

	private static String article(Activity article) {
		WebView web = (WebView) ((ViewFlipper) article.findViewById(R.id.flipper)).getCurrentView();
		// The article's current flipper page is polled until data is loaded with a base URL. A
		// file: base URL shows the page was read from storage.
		TestSupport.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().baseUrl.startsWith("file:"));
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}
}
