/*
 * Tests the Weibo timeline screens: loading, storing and paging the home timeline, status details,
 * user pages, picture prefetch and muting. Its package-level helpers are shared with the other
 * Weibo tests. openTabs seeds a signed-in account and opens the tab screen from the home grid, tab
 * starts the screen a tab holds, and as builds a client for a login. find and show locate a status
 * by the start of its text, and show also pages in more rows until the status appears. stored
 * counts rows in the app's status table through its content provider. HeldProvider lets a test
 * pause the provider's user query on a reading thread to force a particular interleaving.
 */
package com.i9i8.nanopage;

import static com.i9i8.nanopage.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorterix.nanopage.common.Registry;
import com.dorterix.nanopage.engine.supercache.SuperCacheManager;
import com.i9i8.provider.Nanopage;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import weibo4j.Weibo;

/** Sina Weibo screens against the weibo4j stand-in: timeline, a status, muting. */
@RunWith(RobolectricTestRunner.class)
public class WeiboTimelineTest {
	/** The app's provider, holding its reads of Weibo users until the test lets them go. */
	public static class HeldProvider extends NanopageProvider {
		/**
		 * Counted down when a user query starts, so the test knows the reading thread is inside
		 * the query; later countdowns do nothing.
		 */
		final CountDownLatch entered = new CountDownLatch(1);
		/**
		 * The held query waits on this latch until the test releases it. Once it is released,
		 * every later query passes straight through.
		 */
		final CountDownLatch go = new CountDownLatch(1);

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only queries for the Weibo user URI are held; any other URI goes straight to the
			// app's provider.
			if (uri.equals(Nanopage.WeiboUser.CONTENT_URI)) {
				entered.countDown();
				try {
					go.await();
				} catch (InterruptedException e) {
					// query cannot throw checked exceptions, so an interrupt is rethrown as an
					// unchecked one.
					throw new IllegalStateException(e);
				}
			}
			return super.query(uri, projection, selection, args, order);
		}
	}

	/** The account BindWeiboActivity stores for demo/demo123; the launcher, then the grid's Weibo block. */
	static SinaWeiboTabActivity openTabs() {
		// Writes the account as a sign-in would, before the launch, so the grid builds the Weibo
		// block at position 0.
		RuntimeEnvironment.getApplication().getSharedPreferences("nanopage_config", 0).edit().putInt("weibo_user_id", 1000001)
				.putString("weibo_user_name", "demo").putString("weibo_login_user_id", "demo").putString("weibo_login_user_password", "demo123").commit();
		Robolectric.buildActivity(NanopageMainActivity.class).setup();
		GridView grid = TestSupport.next(NanopageSitesActivity.class).findViewById(R.id.sites);
		// Waits for more than one cell to be laid out before it reads the titles.
		TestSupport.waitFor(() -> grid.getChildCount() > 1);
		assertEquals("Weibo", StartupTest.titles(grid).get(0));
		shadowOf(grid).performItemClick(0);
		return TestSupport.next(SinaWeiboTabActivity.class);
	}

	/** Picks a tab by its button and starts the screen the tab holds. */
	static <T extends Activity> ActivityController<T> tab(SinaWeiboTabActivity tabs, int button, Class<T> cls) {
		// Tapping the button switches the TabHost; the current tab spec's content intent names the
		// screen that tab holds.
		tabs.findViewById(button).performClick();
		Intent i = shadowOf(shadowOf(tabs.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		// Fails early if the tab holds a different screen; otherwise builds that screen from the
		// same intent and returns its controller.
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup();
	}

	static Weibo as(String user, String password) {
		// Each call makes a new client for the given login, so nothing is shared between calls.
		Weibo w = new Weibo();
		w.setUserId(user);
		w.setPassword(password);
		return w;
	}

	static String text(ListView list, int position) {
		TextView v = row(list, position).findViewById(R.id.content);
		// Rows without a content view, such as the trailing "more" row, yield "" and never match a
		// prefix.
		return v == null ? "" : v.getText().toString();
	}

	/** The row whose status text starts with s, or -1 ("more" rows have no text). */
	static int find(ListView list, String s) {
		// Returns the first row whose text starts with s.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text(list, i).startsWith(s)) return i;
		return -1;
	}

	/** Waits for the row whose text starts with s, tapping "more" while it is not shown; its position. */
	static int show(ListView list, String s) {
		// On each poll, if the text is still absent and the list has more than one row, taps the
		// last row (the "more" row) to load older statuses. A one-row list is not tapped.
		TestSupport.waitFor(() -> {
			if (find(list, s) >= 0) return true;
			if (list.getAdapter().getCount() > 1) shadowOf(list).performItemClick(list.getAdapter().getCount() - 1);
			return false;
		});
		// Runs find again after the wait to return the row's position.
		return find(list, s);
	}

	static int stored(String where) {
		// where is passed as the selection with no arguments, so null counts every stored status;
		// the cursor is closed before returning.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Nanopage.WeiboStatus.CONTENT_URI, null, where, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void homeTimelineStoredRefreshedPagedWithPictures() throws Exception {
		Weibo bob = as("bob", "bob123");
		// Twenty-one new statuses, one more than a page.
		for (int i = 0; i < 21; i++) bob.updateStatus("Note " + i);
		SinaWeiboActivity home = tab(openTabs(), R.id.tab_radiogroup_btn_home, SinaWeiboActivity.class).get();
		ListView list = home.findViewById(R.id.headlines);
		// 21 rows means one page of 20 statuses plus the "more" row. The newest status, "Note 20",
		// comes first, and exactly 20 are stored under timeline 1.
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 21);
		assertEquals("Note 20", text(list, 0));
		assertEquals(20, stored("timeline=1"));

		// the "more" row brings the older pages
		int p = show(list, "Harbour at dusk.");
		// The older page lies beyond position 20 and also adds to the stored rows.
		assertTrue(p > 20 && stored("timeline=1") > 20);

		// the picture: thumbnail in the row, the middle size in a dialog on a tap
		TestSupport.waitFor(() -> picture(row(list, p).findViewById(R.id.weibo_thumbnail_imageView)).contains("thumbnails"));
		row(list, p).findViewById(R.id.weibo_thumbnail_imageView).performClick();
		ImageView big = ShadowDialog.getLatestDialog().findViewById(R.id.imageViewInAlertDialog);
		TestSupport.waitFor(() -> picture(big).contains("photos"));

		bob.updateStatus("Fresh news");
		home.findViewById(R.id.refresh_button).performClick();
		// A status posted after the load moves to the top once Refresh is tapped.
		TestSupport.waitFor(() -> text(list, 0).equals("Fresh news"));
	}

	@Test
	public void moreFetchesTheGapAfterAFullRefreshThenReadsStoredRowsInTurn() throws Exception {
		SinaWeiboTabActivity tabs = openTabs();
		SinaWeiboActivity home = tab(tabs, R.id.tab_radiogroup_btn_home, SinaWeiboActivity.class).get();
		ListView list = home.findViewById(R.id.headlines);
		TestSupport.waitFor(() -> list.getAdapter().getCount() > 1);
		Weibo bob = as("bob", "bob123");
		for (int i = 0; i < 25; i++) bob.updateStatus("Gap " + i);
		home.findViewById(R.id.refresh_button).performClick();
		// "Gap 24" at the top shows that the refresh has finished, which means only the 20 newest
		// arrived.
		TestSupport.waitFor(() -> text(list, 0).equals("Gap 24"));
		// the refresh brought the newest 20; "more" fetches the 5 it left out
		show(list, "Gap 4");
		// a new screen reads its first 20 from storage; "more" reads on from the next stored one
		ListView again = tab(tabs, R.id.tab_radiogroup_btn_home, SinaWeiboActivity.class).get().findViewById(R.id.headlines);
		// A second screen from the same tab shows "Gap 24" first, read from storage.
		TestSupport.waitFor(() -> text(again, 0).equals("Gap 24"));
		show(again, "Gap 4");
	}

	/** Waits for the status whose text starts with s in list and opens it. */
	private static SinaWeiboContentActivity open(ListView list, String s) {
		shadowOf(list).performItemClick(show(list, s));
		return TestSupport.next(SinaWeiboContentActivity.class);
	}

	private static boolean opensWith(ListView list, String s, int view) {
		// Opens the status and reports whether view is VISIBLE on its detail screen.
		return open(list, s).findViewById(view).getVisibility() == View.VISIBLE;
	}

	@Test
	public void userPagesOpenStatusesWithPictureAndBadgeAndKeepTheFollowingCount() {
		ListView list = tab(openTabs(), R.id.tab_radiogroup_btn_home, SinaWeiboActivity.class).get().findViewById(R.id.headlines);
		shadowOf(list).performItemClick(show(list, "Harbour at dusk."));
		// Tapping the title area of a status opens its author's user page.
		TestSupport.next(SinaWeiboContentActivity.class).findViewById(R.id.title_layout).performClick();
		SinaWeiboUserActivity alice = TestSupport.next(SinaWeiboUserActivity.class);
		TextView following = alice.findViewById(R.id.focus_cell_text);
		// The page's following count reads "Following (2)" once it has loaded.
		TestSupport.waitFor(() -> following.getText().toString().equals("Following (2)"));
		SinaWeiboContentActivity fromPage = open(alice.findViewById(R.id.weibo_list), "Harbour at dusk.");
		assertEquals(View.VISIBLE, fromPage.findViewById(R.id.thumbnail).getVisibility());
		// A status opened from a user page carries that user's id, 1000002.
		assertEquals(1000002, fromPage.getIntent().getIntExtra("user_id", 0));
		alice.findViewById(R.id.weibo_cell_image).performClick();
		assertTrue(opensWith(TestSupport.next(SinaWeiboUserWeiboActivity.class).findViewById(R.id.headlines), "Harbour at dusk.", R.id.thumbnail));
		// A second instance of the same user page, built from the same intent, must show the same
		// count again.
		TextView again = Robolectric.buildActivity(SinaWeiboUserActivity.class, alice.getIntent()).setup().get().findViewById(R.id.focus_cell_text);
		TestSupport.waitFor(() -> again.getText().toString().equals("Following (2)"));

		alice.findViewById(R.id.focus_cell_image).performClick();
		ListView focus = TestSupport.next(SinaWeiboUserFocusActivity.class).findViewById(R.id.headlines);
		TestSupport.waitFor(() -> focus.getAdapter().getCount() >= 2);
		// Picks whichever of the first two followed users is "NewsDesk".
		int p = ((TextView) row(focus, 0).findViewById(R.id.user)).getText().toString().equals("NewsDesk") ? 0 : 1;
		shadowOf(focus).performItemClick(p);
		ListView news = TestSupport.next(SinaWeiboUserActivity.class).findViewById(R.id.weibo_list);
		TestSupport.waitFor(() -> news.getAdapter() != null);
		// That user's status shows the is_vip badge on its detail screen.
		assertTrue(opensWith(news, "Morning headlines", R.id.is_vip));
	}

	@Test
	public void prefetchFetchesTheStoredWeiboPictures() {
		// Marks external storage as mounted before the prefetch runs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		tab(openTabs(), R.id.tab_radiogroup_btn_home, SinaWeiboActivity.class);
		// Waits until statuses with thumbnail URLs are stored, since the prefetch reads the stored
		// rows.
		TestSupport.waitFor(() -> stored("thumbnail_pic_url IS NOT NULL") > 0);
		// Sets up the device state with BackgroundWorkTest helpers: discharging, on Wi-Fi, and
		// with the last run four hours ago.
		BackgroundWorkTest.battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
		BackgroundWorkTest.wifi();
		BackgroundWorkTest.ranAgo(4 * BackgroundWorkTest.HOUR);
		try {
			// Switching to charging and then draining the pending work should leave the
			// thumbnail's key in the cache.
			BackgroundWorkTest.battery(BatteryManager.BATTERY_STATUS_CHARGING);
			BackgroundWorkTest.drained();
			SuperCacheManager scm = (SuperCacheManager) Registry.get("SuperCacheManager");
			assertTrue(scm.isCached(BackgroundWorkTest.key("http://img.weibo.example/thumbnail/harbour.png")));
		} finally {
			// Restores the discharging state even if the assertion fails, so later tests do not
			// start out charging.
			BackgroundWorkTest.battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
		}
	}

	/** The file an ImageView's bitmap was decoded from, or "". */
	static String picture(View v) {
		Object d = ((ImageView) v).getDrawable();
		// The bitmap shadow records the file a bitmap was decoded from; any drawable that is not a
		// BitmapDrawable, or a bitmap with no path, gives "".
		String path = d instanceof BitmapDrawable ? shadowOf(((BitmapDrawable) d).getBitmap()).getCreatedFromPath() : null;
		return path == null ? "" : path;
	}

	@Test
	public void statusWithRetweetCountsFavouriteLinkPreviewAndAuthor() throws Exception {
		SinaWeiboActivity home = tab(openTabs(), R.id.tab_radiogroup_btn_home, SinaWeiboActivity.class).get();
		ListView list = home.findViewById(R.id.headlines);
		shadowOf(list).performItemClick(show(list, "Lovely."));
		SinaWeiboContentActivity c = TestSupport.next(SinaWeiboContentActivity.class);
		// The retweet is shown as "@author: text".
		assertEquals("@Alice: Harbour at dusk.", ((TextView) c.findViewById(R.id.ref_weibo)).getText().toString());
		// stored for the next start with the retweet's thumbnail, not its middle size
		assertTrue(stored("rt_thumbnail_pic_url LIKE '%/thumbnail/%'") > 0);
		// The detail screen loads the retweet's larger picture, whose path contains "photos".
		TestSupport.waitFor(() -> picture(c.findViewById(R.id.rt_thumbnail)).contains("photos"));
		// The comment count has loaded once it reads "Comments (0)".
		TestSupport.waitFor(() -> ((TextView) c.findViewById(R.id.comment)).getText().toString().equals("Comments (0)"));

		c.findViewById(R.id.weibo_fav).performClick();
		TestSupport.waitFor(() -> "Added to favourites".equals(ShadowToast.getTextOfLatestToast()));
		// The favourite flag is returned in the screen's result intent.
		assertTrue(shadowOf(c).getResultIntent().getBooleanExtra("is_favorited", false));

		c.findViewById(R.id.weibo_comment).performClick();
		// Comment opens the comment screen with Type 1, and repost opens it with the repost extra
		// set to true.
		assertEquals(1, TestSupport.next(SinaWeiboCommentActivity.class).getIntent().getIntExtra("Type", 0));
		c.findViewById(R.id.weibo_repost).performClick();
		assertTrue(TestSupport.next(SinaWeiboCommentActivity.class).getIntent().getBooleanExtra("repost", false));
		c.findViewById(R.id.weibo_more).performClick();
		// More opens a chooser whose inner intent's text contains the retweet.
		Intent share = shadowOf(c).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("@Alice: Harbour at dusk."));
		c.findViewById(R.id.title_layout).performClick();
		SinaWeiboUserActivity bob = TestSupport.next(SinaWeiboUserActivity.class);
		TestSupport.waitFor(() -> ((TextView) bob.findViewById(R.id.user)).getText().toString().equals("Bob"));

		// a status with a short link shows the linked page through the transcoding gateway
		shadowOf(list).performItemClick(show(list, "Storm warning"));
		SinaWeiboContentActivity storm = TestSupport.next(SinaWeiboContentActivity.class);
		// Waits until the WebView has been given data through loadDataWithBaseURL, then checks the
		// gateway base URL and the linked page's headline.
		TestSupport.waitFor(() -> shadowOf((android.webkit.WebView) storm.findViewById(R.id.link_content)).getLastLoadDataWithBaseURL() != null);
		org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL page =
				shadowOf((android.webkit.WebView) storm.findViewById(R.id.link_content)).getLastLoadDataWithBaseURL();
		assertTrue(page.baseUrl.startsWith(LinkContentFetchUtil.sBaiduGateUrlPrefix));
		assertTrue(page.data.contains("Storm hits the coast"));
	}

	@Test
	public void mutedUserLeavesTimelineAndReturnsWhenUnmuted() throws Exception {
		SinaWeiboTabActivity tabs = openTabs();
		ActivityController<SinaWeiboActivity> home = tab(tabs, R.id.tab_radiogroup_btn_home, SinaWeiboActivity.class);
		ListView list = home.get().findViewById(R.id.headlines);
		int p = show(list, "Harbour at dusk.");
		// Calls the long-click listener directly; the positive button on the dialog it opens mutes
		// the status's author.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, p), p, p);
		AlertDialog mute = ShadowAlertDialog.getLatestAlertDialog();
		mute.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> find(list, "Harbour at dusk.") < 0);
		// Paging down to the demo account's own status shows that the muted author does not come
		// back on older pages either.
		show(list, "Hello from the demo");
		assertTrue(find(list, "Harbour at dusk.") < 0);

		shadowOf(tabs).clickMenuItem(SinaWeiboTabActivity.MENU_MUTED_USERS);
		SinaWeiboMutedUsersActivity muted = TestSupport.next(SinaWeiboMutedUsersActivity.class);
		ListView users = muted.findViewById(R.id.headlines);
		// The muted list has two rows, and the newly muted author is at row 1.
		TestSupport.waitFor(() -> users.getAdapter().getCount() == 2);
		assertEquals("Alice", ((TextView) row(users, 1).findViewById(R.id.user)).getText().toString());

		// a layout that a notify asked for lands while a Refresh tap's thread is still reading
		HeldProvider held = Robolectric.buildContentProvider(HeldProvider.class).create(Nanopage.AUTHORITY).get();
		((BaseAdapter) users.getAdapter()).notifyDataSetChanged();
		// Tapping row 0 starts a refresh whose reading thread blocks in HeldProvider's query.
		shadowOf(users).performItemClick(0);
		assertTrue(held.entered.await(20, TimeUnit.SECONDS));
		// Runs the main looper for 100 ms, so the layout requested by the notify happens while the
		// read is still held.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		held.go.countDown();
		// The refresh finishes once the progress indicator hides.
		TestSupport.waitFor(() -> muted.findViewById(R.id.titleProcessIndictor).getVisibility() != View.VISIBLE);
		// Long-pressing row 1 unmutes the author, and the list shrinks to one row.
		users.getOnItemLongClickListener().onItemLongClick(users, row(users, 1), 1, 1);
		TestSupport.waitFor(() -> users.getAdapter().getCount() == 1);

		// Pausing and resuming the home screen brings the unmuted author's status back into the
		// timeline.
		home.pause().resume();
		show(list, "Harbour at dusk.");
	}
}
