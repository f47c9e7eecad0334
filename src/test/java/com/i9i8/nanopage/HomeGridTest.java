/*
 * Robolectric tests of the home grid. Each test starts the app as the launcher would through
 * startGrid, waits for the grid's cells, then drives taps, long presses, edit mode, the options
 * menu and the dialogs shown at startup. They check the activities and intents started, shared
 * preferences, the content provider and the requests recorded by TestSupport.stub. The helpers
 * poll with waitFor, since cells, dialogs and started activities appear after background work.
 */
package com.i9i8.nanopage;

import static com.i9i8.nanopage.TestSupport.next;
import static com.i9i8.nanopage.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.i9i8.provider.Nanopage;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** The home grid of favourite sites, against the stub backend (en_US: Engadget, World - Yahoo!). */
@RunWith(RobolectricTestRunner.class)
public class HomeGridTest {

	/** The launcher start of a new process (TestSupport.startWithCard); the stored feeds are read anew too. */
	static NanopageSitesActivity startGrid() throws Exception {
		// Clearing isInited makes the singleton read the stored feeds again; otherwise it keeps
		// the list from an earlier test, and a feed inserted just before the start would not show.
		FeedSitesManager.getInstance().isInited = false;
		return TestSupport.startWithCard();
	}

	static GridView grid(Activity a, int cells) {
		GridView g = a.findViewById(R.id.sites);
		// Waits for the exact count. In these tests, 3 is the two favourite sites plus the
		// trailing cell, and 4 adds the inserted feed.
		waitFor(() -> g.getChildCount() == cells);
		return g;
	}

	static String name(GridView g, int i) {
		return ((TextView) g.getChildAt(i).findViewById(R.id.site_name)).getText().toString();
	}

	/** Picks the options menu item the user sees under title. */
	static void menu(Activity a, int title) {
		RoboMenu m = new RoboMenu(a);
		// Create and then prepare run in that order so item visibility matches what the user would
		// see; items are matched by visible title, not by id, and the test fails if none matches.
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		for (int i = 0; i < m.size(); i++) {
			MenuItem item = m.getItem(i);
			if (item.isVisible() && item.getTitle().toString().equals(a.getString(title))) {
				a.onOptionsItemSelected(item);
				return;
			}
		}
		fail("no menu item " + a.getString(title));
	}

	/** The next intent the app started (not started here). */
	static Intent nextIntent() {
		Intent[] i = new Intent[1];
		// The one-element array lets the lambda store the result. getNextStartedActivity removes
		// the intent it returns, so each poll looks at the next intent started.
		waitFor(() -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return i[0];
	}

	/** The newest alert dialog on screen. */
	static AlertDialog dialog() {
		AlertDialog[] d = new AlertDialog[1];
		waitFor(() -> {
			for (Dialog shown : ShadowDialog.getShownDialogs()) {
				// Each poll rescans every dialog shown and keeps the last one still showing;
				// dismissed dialogs are skipped, and d[0] stays null until one shows.
				d[0] = shown.isShowing() && shown instanceof AlertDialog ? (AlertDialog) shown : d[0];
			}
			return d[0] != null;
		});
		return d[0];
	}

	/** Clicks v and runs what the click posted (dialog buttons post theirs). */
	static void click(View v) {
		assertTrue(v.performClick());
		// Dialog buttons post their handlers, so the main looper is idled to run that posted work
		// before the caller checks its effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void longPress(GridView g, int cell, int item) {
		// The long press shows the context menu as an alert dialog with a list. Items are matched
		// by the resource's text, and the test fails if none matches.
		g.getChildAt(cell).performLongClick();
		ListView items = dialog().getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItemAtPosition(i).toString().equals(g.getContext().getString(item))) {
				shadowOf(items).performItemClick(i);
				return;
			}
		}
		fail("no context menu item");
	}

	@Test
	public void tapOnSiteOpensItsHeadlines() throws Exception {
		GridView g = grid(startGrid(), 3);
		assertEquals("Engadget", name(g, 0));
		assertEquals("World - Yahoo!", name(g, 1));
		g.performItemClick(g.getChildAt(0), 0, 0);
		NanopageReaderActivity r = next(NanopageReaderActivity.class);
		// The extras show how the reader is told which site to load and that the cell was opened
		// from the grid.
		assertEquals("296", r.getIntent().getStringExtra("site_id"));
		assertEquals("Engadget", r.getIntent().getStringExtra("site_name"));
		assertTrue(r.getIntent().getBooleanExtra("has_read", false));
		assertEquals("Engadget", ((TextView) r.findViewById(R.id.myTitle)).getText().toString());
		ListView list = r.findViewById(R.id.headlines);
		waitFor(() -> list.getChildCount() == 3);
		assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.link_name)).getText().toString()
				.startsWith("Tablet review: thin, light & fast"));
	}

	@Test
	public void editModeRemovesASite() throws Exception {
		NanopageSitesActivity a = startGrid();
		GridView g = grid(a, 3);
		// The first press turns on edit mode, which the visible delete button confirms. The second
		// press, at 195, ends it, and the stored favourites are checked after that.
		a.findViewById(R.id.font_button).performClick();
		waitFor(() -> g.getChildAt(0).findViewById(R.id.delete_button).getVisibility() == View.VISIBLE);
		g.getChildAt(0).findViewById(R.id.delete_button).performClick();
		// Waiting for two cells confirms the removal reached the grid before its first cell is
		// read.
		grid(a, 2);
		assertEquals("World - Yahoo!", name(g, 0));
		a.findViewById(R.id.font_button).performClick();
		// The favourites are stored as a JSON array of site ids, so removing the first site leaves
		// only the second site's id.
		assertEquals("[\"869\"]", a.getSharedPreferences("nanopage_fav", 0).getString("headline", null));
		// The next start hands the change to the backend.
		startGrid();
		// needUpload turns false once the new start has sent the favourites, and the body recorded
		// under "bk" must hold the reduced list.
		waitFor(() -> !FavoriteManager.getInstance().needUpload);
		assertTrue(TestSupport.stub("bk").contains("{\"headline\":[\"869\"]}"));
	}

	@Test
	public void longPressMarksAFeedReadAndRemovesIt() throws Exception {
		// The feed row is inserted before the start, so the grid reads it in: 4 cells, with the
		// feed at index 2, and the manager's first site carrying the stored visit count of 5.
		ContentValues feed = new ContentValues();
		feed.put("site_id", "http://www.engadget.com/rss.xml");
		feed.put("site_name", "Engadget Feed");
		feed.put("original_url", "http://www.engadget.com/rss.xml");
		feed.put("visit_count", 5);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Nanopage.FeedSite.CONTENT_URI, feed);
		NanopageSitesActivity a = startGrid();
		GridView g = grid(a, 4);
		assertEquals("Engadget Feed", name(g, 2));
		assertEquals(5, FeedSitesManager.getInstance().getSite(0).getVisitCount());
		longPress(g, 2, R.string.menu_mark_all_as_read);
		// Both of the feed's article addresses must be recorded as visited, and the marking
		// happens in the background, hence the poll.
		waitFor(() -> VisitRecordManager.getInstance().isVisited("http://www.engadget.com/2012/03/02/phone-launch.html")
				&& VisitRecordManager.getInstance().isVisited("http://www.engadget.com/2012/03/01/tablet-review.html"));
		longPress(g, 2, R.string.home_menu_remove);
		grid(a, 3);
		// An empty table shows that removal deletes the stored feed row, not only the cell.
		try (Cursor c = a.getContentResolver().query(Nanopage.FeedSite.CONTENT_URI, null, null, null, null)) {
			assertEquals(0, c.getCount());
		}
	}

	@Test
	public void menuOpensAboutHistoryAndFavouriteArticles() throws Exception {
		NanopageSitesActivity a = startGrid();
		menu(a, R.string.menu_about);
		assertTrue(((TextView) dialog().findViewById(R.id.version)).getText().toString().contains("2.0"));
		menu(a, R.string.menu_view_history);
		next(HistoryActivity.class);
		// The favourite-articles screen is reached through the menu_add_to_fav title.
		menu(a, R.string.menu_add_to_fav);
		next(FavoriteArticleActivity.class);
	}

	@Test
	public void versionCheckOffersTheNewBuild() throws Exception {
		// earlier tests' update checks finish before the new build is out
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs tasks in order, so once this task counts down, every task
		// queued before it, including update checks left by earlier tests, has finished. Only then
		// does the stub switch to the new version.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		TestSupport.stub("latest?v=2.1");
		try {
			// Both timestamps are zeroed before the start that this test expects to show the
			// update dialog.
			PreferencesStore.versionCheckTimestamp = PreferencesStore.versionUpdateTimestamp = 0;
			NanopageSitesActivity a = startGrid();
			AlertDialog d = dialog();
			assertEquals(a.getString(R.string.new_version_title), shadowOf(d).getTitle().toString());
			assertEquals("Version 2.1 is available.", shadowOf(d).getMessage().toString());
			// click idles the looper, so the positive button's posted handler starts the view
			// intent that nextIntent then takes.
			click(d.getButton(AlertDialog.BUTTON_POSITIVE));
			Intent view = nextIntent();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals("http://gateway.service.example/download/nanopage-2.1.apk", view.getDataString());
		} finally {
			TestSupport.stub("latest?v=2.0");
			AppRuntime.getInstance().remove("download://apk");
		}
	}

	@Test
	public void changeLogShowsAfterAnUpdate() throws Exception {
		// Storing an older last_version before the start is what brings up the change log. commit
		// writes synchronously, so the values are in place before startGrid.
		RuntimeEnvironment.getApplication().getSharedPreferences("nanopage_config", 0).edit()
				.putString("last_version", "1.9").putBoolean("install_shortcut", false).commit();
		NanopageSitesActivity a = startGrid();
		AlertDialog d = dialog();
		assertTrue(((TextView) d.findViewById(R.id.version)).getText().toString().contains("2.0"));
		// Ticking the box and then pressing the negative button must turn the log off and store
		// the current version as the last one seen.
		d.findViewById(R.id.checkbox).performClick();
		click(d.getButton(AlertDialog.BUTTON_NEGATIVE));
		assertFalse(a.getSharedPreferences("nanopage_config", 0).getBoolean("should_show_change_log", true));
		assertEquals("2.0", a.getSharedPreferences("nanopage_config", 0).getString("last_version", null));
	}
}
