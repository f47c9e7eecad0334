/*
 * Exercises the application's broadcast receivers by sending connectivity, battery, media-mount
 * and weibo broadcasts and idling the main looper. The results are read through shadows and
 * reflection: HttpAccess and weibo Configuration proxy fields, WatchData's network mode, the last
 * broadcast action, JobScheduler's running flag and last run time, the Registry cache managers and
 * toasts. Prefetch rounds are driven by rewinding JobScheduler's lastRunTimestamp and idling its
 * looper thread. drained then waits until JobQueue is empty and every TakeAndRun worker is blocked
 * in take. Tests that change process-wide proxies, preferences, the stub server or battery state
 * undo it in finally blocks.
 */
package com.i9i8.nanopage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.dorterix.nanopage.common.HttpAccess;
import com.dorterix.nanopage.common.Registry;
import com.dorterix.nanopage.engine.DataFetchProfile;
import com.dorterix.nanopage.engine.ImageSnippetListPage;
import com.dorterix.nanopage.engine.LinkSnippet;
import com.dorterix.nanopage.engine.LinkSnippetListPage;
import com.dorterix.nanopage.engine.Site;
import com.dorterix.nanopage.engine.cache.CacheEntry;
import com.dorterix.nanopage.engine.cache.CacheManager;
import com.dorterix.nanopage.engine.supercache.SuperCacheEntry;
import com.dorterix.nanopage.engine.supercache.SuperCacheManager;
import com.dorterix.nanopage.watch.WatchData;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.stream.IntStream;

import org.apache.http.HttpHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import weibo4j.Configuration;

/** NanopageApplication's receivers and the background work they start and stop. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest {
	/**
	 * Milliseconds in an hour; 4 * HOUR is 14,400,000, the scheduler's guard interval used
	 * throughout.
	 */
	static final long HOUR = 3600 * 1000L;
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void networkChangesSwitchProxiesAndDownloads() {
		try {
			// Each step broadcasts a network and checks the outcome. Each of the two wap APNs
			// gives its own port-80 proxy and suspends downloads. Wifi clears the proxy and
			// resumes them. A loss reports NoNetwork and suspends again.
			network(ConnectivityManager.TYPE_MOBILE, "MOBILE", "cmwap", false);
			assertProxy("10.0.0.172");
			assertEquals("MOBILE-cmwap", WatchData.sNetworkMode);
			assertEquals(DownloadService.SUSPEND_DOWNLOAD, lastBroadcast());
			network(ConnectivityManager.TYPE_MOBILE, "MOBILE", "ctwap", false);
			assertProxy("10.0.0.200");
			network(ConnectivityManager.TYPE_WIFI, "WIFI", "\"home\"", false);
			assertProxy(null);
			assertEquals(DownloadService.RESUME_DOWNLOAD, lastBroadcast());
			network(ConnectivityManager.TYPE_WIFI, "WIFI", null, true);
			assertEquals("NoNetwork", WatchData.sNetworkMode);
			assertEquals(DownloadService.SUSPEND_DOWNLOAD, lastBroadcast());
		} finally {
			// Both proxy holders are static, so they are reset here for later tests to make direct
			// requests.
			AppRuntime.getWebClient().switchProxy(null, null);
			Configuration.setProxy("", "");
		}
	}

	@Test
	public void prefetchRunsOnlyOnWifiWhileChargingWithTheSetting() {
		ranAgo(0); // a start within 4 hours of the last run runs no pickers
		// Each condition alone, whether charging, the setting or mobile data, leaves the prefetch
		// stopped. It runs only with wifi, a charging or full battery and the setting together,
		// and losing any one of them stops it.
		battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
		prefetchSetting(false);
		wifi();
		battery(BatteryManager.BATTERY_STATUS_CHARGING);
		assertFalse(running());
		// Changing the setting sends no broadcast, so it takes effect at the next battery or
		// network event.
		prefetchSetting(true);
		battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertFalse(running());
		network(ConnectivityManager.TYPE_MOBILE, "MOBILE", "internet", false);
		battery(BatteryManager.BATTERY_STATUS_FULL);
		assertFalse(running());
		// FULL, received while on mobile, is kept and counts as charging once wifi returns.
		wifi();
		assertTrue(running());
		network(ConnectivityManager.TYPE_MOBILE, "MOBILE", "internet", false);
		assertFalse(running());
		wifi();
		assertTrue(running());
		battery(BatteryManager.BATTERY_STATUS_NOT_CHARGING);
		assertFalse(running());
	}

	@Test
	public void prefetchedSiteOpensWithTheServerStopped() throws Exception {
		NanopageSitesActivity home = TestSupport.startWithCard();
		// Starts discharging on wifi with the last run four hours back, so the charging broadcast
		// below starts a round that runs the pickers.
		battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
		wifi();
		ranAgo(4 * HOUR);
		try {
			battery(BatteryManager.BATTERY_STATUS_CHARGING);
			drained();
			SuperCacheManager scm = (SuperCacheManager) Registry.get("SuperCacheManager");
			// All favourites are unvisited: only the first one is fetched.
			Site site = FavoriteManager.getInstance().getSite(0);
			// Cache keys come from the common getCacheKey of the URL, not the raw URL.
			assertTrue(scm.isCached(key(site.getLinkSnippetListPageUrl())));
			battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
			battery(BatteryManager.BATTERY_STATUS_CHARGING); // stopped and started again within 4 hours
			drained();
			// The next round fetches the target of every headline on the page that the first round
			// cached.
			fourHoursPass();
			LinkSnippetListPage page = site.getLinkSnippetListPage();
			for (int i = 0; i < page.getSnippetCount(); i++) {
				assertTrue(scm.isCached(key(page.getSnippet(i).getTargetUrl())));
			}
			LinkSnippet gallery = page.getSnippet(page.getSnippetCount() - 1);
			assertEquals(2, gallery.getType()); // the front page's photo gallery
			// The cached link list has one entry fewer than the page: the gallery is left out of
			// it.
			assertEquals(page.getSnippetCount() - 1, site.getCachedLinkSnippetList().getSnippetCount());
			fourHoursPass();
			// A further round fetches the gallery's first image.
			assertTrue(scm.isCached(key(((ImageSnippetListPage) gallery.getTargetResource()).getSnippet(0).getUrl())));

			// With the stub down and both the memory cache and the page registration cleared, the
			// list can come only from the prefetched data.
			TestSupport.stub("down");
			Utils.clearMemoryCache();
			AppRuntime.getInstance().remove("page://" + site.getSiteId());
			ListView list = TestSupport.openSite(home, 0);
			// The page's headlines, not only the fetched articles (the early news): the gallery too.
			TestSupport.waitFor(() -> IntStream.range(0, list.getCount()).anyMatch(i -> ((TextView) list.getAdapter()
					.getView(i, null, list).findViewById(R.id.link_name)).getText().toString().startsWith(gallery.getTitle())));
		} finally {
			TestSupport.stub("up");
			// Leaves the battery discharging so the scheduler does not keep running into other
			// tests.
			battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
		}
	}

	@Test
	public void readingAnArticleFetchesTheNextOnesAhead() throws Exception {
		ListView list = TestSupport.openSite(TestSupport.startWithCard(), 0);
		// Taps the first headline so the article screen opens.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		TestSupport.next(NanopageArticleActivity.class);
		// The next article is prepared by the screen itself; the ones after it by the prefetcher.
		LinkSnippetListPage page = (LinkSnippetListPage) AppRuntime.getInstance().get("page://296");
		// The last headline is the one furthest ahead, so finding it cached shows the read-ahead
		// reached the end of the page.
		String last = page.getSnippet(page.getSnippetCount() - 1).getTargetUrl();
		CacheManager cm = (CacheManager) Registry.get("CacheManager");
		TestSupport.waitFor(() -> cm.isCached(last));
	}

	@Test
	public void quittingClearsTheCaches() throws Exception {
		// Written before start so the config loaded at start has it; the finally clears the loaded
		// flag so later tests read their own preferences.
		app.getSharedPreferences("nanopage_config", 0).edit().putBoolean("clear_cache", true).commit();
		try {
			NanopageSitesActivity home = TestSupport.startWithCard();
			SuperCacheManager scm = (SuperCacheManager) Registry.get("SuperCacheManager");
			SuperCacheEntry entry = new SuperCacheEntry();
			entry.data = new byte[] { 1 };
			// Sets up one super-cache entry expired a second ago, one valid for an hour, a plain
			// cache entry and a junk file. Quitting must remove all of them except the fresh
			// entry.
			scm.saveCache("expired", entry, System.currentTimeMillis() - 1000, 1);
			scm.saveCache("fresh", entry, System.currentTimeMillis() + HOUR, 1);
			CacheManager cm = (CacheManager) Registry.get("CacheManager");
			cm.save("page", new CacheEntry("page", "x", 1));
			File junk = new File(app.getCacheDir(), "junk");
			assertTrue(junk.createNewFile());

			// Back on the home screen finishes it, and that is what starts the cleanup polled for
			// below.
			home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue(home.isFinishing());
			TestSupport.waitFor(() -> scm.getCacheMeta("expired") == null && !junk.exists() && !cm.isCached("page"));
			assertNotNull(scm.getCacheMeta("fresh"));
		} finally {
			PreferencesStore.isConfigLoaded = false;
		}
	}

	@Test
	public void mountedCardGivesNewDownloadFolders() {
		// With the card removed, init still succeeds but the profile has no image download path.
		// The mount broadcast then gives a profile whose image and offline paths are existing
		// directories.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Utils.isWebClientInited = false;
		assertTrue(Utils.initWebClientIfNecessary(app));
		assertNull(AppRuntime.getWebClient().getDataFetchProfile().getImageDownloadPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
		shadowOf(Looper.getMainLooper()).idle();
		DataFetchProfile profile = AppRuntime.getWebClient().getDataFetchProfile();
		assertTrue(new File(profile.getImageDownloadPath()).isDirectory());
		assertTrue(new File(profile.getOfflineFileDownloadPath()).isDirectory());
	}

	@Test
	public void weiboResultsShowToasts() {
		// actions and texts are paired by index: each weibo result action must raise the toast at
		// the same position.
		String[] actions = { "publish.success", "publish.fail", "comment.success", "comment.fail" };
		int[] texts = { R.string.weibo_share_publish_done, R.string.weibo_share_publish_fail, R.string.weibo_comment_done,
				R.string.weibo_comment_failed };
		for (int i = 0; i < actions.length; i++) {
			app.sendBroadcast(new Intent("com.i9i8.nanopage.weibo." + actions[i]));
			// The receiver runs only when the main looper is idled, so the toast exists after this
			// line.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(app.getString(texts[i]), ShadowToast.getTextOfLatestToast());
		}
	}

	/** A connectivity change as the system broadcasts it. */
	private static void network(int type, String typeName, String apn, boolean lost) {
		Application app = RuntimeEnvironment.getApplication();
		// Available and connected are the opposite of lost. WatchData joins the type name and the
		// extra info, so MOBILE with cmwap gives MOBILE-cmwap, which is why mTypeName is set by
		// reflection.
		NetworkInfo info = ShadowNetworkInfo.newInstance(lost ? NetworkInfo.DetailedState.DISCONNECTED
				: NetworkInfo.DetailedState.CONNECTED, type, 0, !lost, !lost);
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		shadowOf(info).setExtraInfo(apn);
		// On a loss the active network is null, matching the EXTRA_NO_CONNECTIVITY flag sent with
		// the broadcast.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(lost ? null : info);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, lost));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The setting as the next start reads it. */
	private void prefetchSetting(boolean on) {
		app.getSharedPreferences("nanopage_config", 0).edit().putBoolean("enable_super_prefetch", on).commit();
		// Clears the loaded flag and reloads, so PreferencesStore holds the new value at once.
		PreferencesStore.isConfigLoaded = false;
		PreferencesStore.loadPreferences(app);
	}

	static void wifi() {
		network(ConnectivityManager.TYPE_WIFI, "WIFI", "\"home\"", false);
	}

	static void battery(int status) {
		// Sends only the status extra, then idles so receivers act before the caller's next
		// assertion.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String lastBroadcast() {
		// The test's own connectivity broadcast is in this list too; the download action is last
		// because the receiver sends it after handling that broadcast.
		java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1).getAction();
	}

	private static void assertProxy(String host) {
		HttpHost proxy = ReflectionHelpers.getStaticField(HttpAccess.class, "sProxy");
		assertEquals(host, proxy == null ? null : proxy.getHostName());
		// With no proxy, Configuration holds an empty host string rather than null, while
		// HttpAccess.sProxy is null.
		assertEquals(host == null ? "" : host, ReflectionHelpers.getStaticField(Configuration.class, "sProxyHost"));
		if (host != null) {
			// The port is 80 in both holders: an int in HttpHost and a String in Configuration.
			assertEquals(80, proxy.getPort());
			assertEquals("80", ReflectionHelpers.getStaticField(Configuration.class, "sProxyPort"));
		}
	}

	private static boolean running() {
		return ReflectionHelpers.getField(JobScheduler.getInstance(), "mIsRunning");
	}

	/** The scheduler's 4-hour guard reads the wall clock, which a test cannot move: the last run is moved. */
	static void ranAgo(long ms) {
		// ranAgo(0) puts the last run at now, so any round inside the guard is skipped; ranAgo(4 *
		// HOUR) lets the next round run.
		ReflectionHelpers.setField(JobScheduler.getInstance(), "lastRunTimestamp", System.currentTimeMillis() - ms);
	}

	/** The scheduler's next round, 4 hours on. */
	private static void fourHoursPass() {
		ranAgo(4 * HOUR);
		// Advancing the main looper by four hours fires posts delayed by up to that time before
		// waiting for the round to finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(4));
		drained();
	}

	/** Waits until the scheduler has handed out its jobs and the queue's worker has done them. */
	static void drained() {
		// Idles the looper whose thread is the JobScheduler itself, so its queued round runs now;
		// Optional.get throws if that thread has no looper yet.
		shadowOf(ShadowLooper.getAllLoopers().stream().filter(l -> l.getThread() == JobScheduler.getInstance())
				.findFirst().get()).idle();
		// A worker whose stack shows take is waiting for a job rather than running one, so
		// together with an empty queue no job is in progress.
		TestSupport.waitFor(() -> JobQueue.getInstance().size() == 0 && Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t instanceof JobQueue.TakeAndRun)
				.allMatch(t -> Arrays.stream(t.getStackTrace()).anyMatch(e -> e.getMethodName().equals("take"))));
	}

	static String key(String url) {
		// Uses the common Utils, not this package's class of the same simple name.
		return com.dorterix.nanopage.common.Utils.getCacheKey(url);
	}
}
