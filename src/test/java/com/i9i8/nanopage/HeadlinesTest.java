/*
 * Checks the headline list screen, opened from the home grid through the HomeGridTest and
 * TestSupport helpers. Tests wait until the list holds an expected number of rows, then read rows
 * by child index, tap them and use the screen's dialogs and menu items. They check the rows' text,
 * colours and images, the intents started and the stored preferences and broadcasts. Tests that
 * change shared state, such as the stub server or the static sort method, restore it. Others
 * remove an AppRuntime registration to force the screen to rebuild it.
 */
package com.i9i8.nanopage;

import static com.i9i8.nanopage.HomeGridTest.click;
import static com.i9i8.nanopage.HomeGridTest.dialog;
import static com.i9i8.nanopage.HomeGridTest.grid;
import static com.i9i8.nanopage.HomeGridTest.menu;
import static com.i9i8.nanopage.HomeGridTest.nextIntent;
import static com.i9i8.nanopage.HomeGridTest.startGrid;
import static com.i9i8.nanopage.TestSupport.stub;
import static com.i9i8.nanopage.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorterix.nanopage.engine.LinkSnippet;
import com.dorterix.nanopage.engine.Site;
import com.i9i8.provider.Nanopage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** A site's headline list (NanopageReaderActivity) as the home grid opens it. */
@RunWith(RobolectricTestRunner.class)
public class HeadlinesTest {

	/** Opens the grid cell and waits for rows headlines. */
	private static NanopageReaderActivity open(GridView g, int cell, int rows) {
		// openSite returns the list, and its context is the reader activity, which is cast back
		// for the tests.
		ListView list = TestSupport.openSite((NanopageSitesActivity) g.getContext(), cell);
		waitFor(() -> list.getCount() == rows);
		return (NanopageReaderActivity) list.getContext();
	}

	private static NanopageReaderActivity engadget() throws Exception {
		// Cell 0 of the grid built with the helper's argument 3 is the site with id 296, whose
		// list has three rows.
		return open(grid(startGrid(), 3), 0, 3);
	}

	private static ListView list(NanopageReaderActivity r) {
		return r.findViewById(R.id.headlines);
	}

	private static String text(NanopageReaderActivity r, int row, int id) {
		// getChildAt counts visible children, so row equals the list position only while the list
		// is scrolled to the top.
		return ((TextView) list(r).getChildAt(row).findViewById(id)).getText().toString();
	}

	private static void tap(NanopageReaderActivity r, int row) {
		ListView l = list(r);
		// Passes the row's view, position and item id, as a real click would.
		l.performItemClick(l.getChildAt(row), row, l.getItemIdAtPosition(row));
	}

	@Test
	public void thumbnailsAndSummariesWhenTheSettingIsOn() throws Exception {
		// Written before the screen starts so it reads the setting on.
		RuntimeEnvironment.getApplication().getSharedPreferences("nanopage_config", 0).edit().putBoolean("show_thumbnails", true).commit();
		NanopageReaderActivity r = engadget();
		assertEquals("The new tablet is thinner than a pencil and weighs less than a book.", text(r, 0, R.id.summary));
		NanopageReaderActivity.HeadlineItem tablet = (NanopageReaderActivity.HeadlineItem) list(r).getItemAtPosition(0);
		// The thumbnail loads after the row is shown, so this waits until the item holds a bitmap
		// and row 0's ImageView displays that same bitmap.
		waitFor(() -> tablet.thumbnail != null
				&& ((BitmapDrawable) ((ImageView) list(r).getChildAt(0).findViewById(R.id.thumbnail)).getDrawable()).getBitmap() == tablet.thumbnail);
		assertEquals(120, tablet.thumbnail.getWidth());
		assertEquals(View.GONE, list(r).getChildAt(1).findViewById(R.id.thumbnail).getVisibility());
	}

	@Test
	public void earlierUnreadItemsShowUnderEarlyNews() throws Exception {
		GridView g = grid(startGrid(), 3);
		// an article of World - Yahoo! kept unread from an earlier visit, as the prefetch keeps them
		((Site) g.getAdapter().getItem(1)).addCachedItem(new LinkSnippet("http://news.yahoo.com/world/older.html", "Earlier storm report"));
		// Removing the page registration and stopping the stub means the reader has no live page,
		// so only the cached unread item can appear, as one row under the early news heading.
		AppRuntime.getInstance().remove("page://869");
		stub("down");
		try {
			NanopageReaderActivity r = open(g, 1, 1);
			assertEquals(r.getString(R.string.early_news), text(r, 0, R.id.link_item_group_title));
			assertEquals("Earlier storm report", text(r, 0, R.id.link_name));
		} finally {
			stub("up");
		}
	}

	@Test
	public void tapOpensTheArticle() throws Exception {
		NanopageReaderActivity r = engadget();
		tap(r, 0);
		// The extras carry the article HTML, site id, position and the whole headline list as
		// JSON, including the neighbouring phone article.
		Intent i = nextIntent();
		assertEquals(NanopageArticleActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getStringExtra("article").contains("thinner than a pencil"));
		assertEquals("296", i.getStringExtra("site_id"));
		assertEquals(0, i.getIntExtra("position", -1));
		assertTrue(i.getStringExtra("headline").contains("phone-launch"));
	}

	@Test
	public void tapOnAnImageHeadlineOpensTheViewer() throws Exception {
		NanopageReaderActivity r = engadget();
		// Row 2 targets an image list, so the viewer starts with the serialised list page instead
		// of the article screen.
		tap(r, 2);
		Intent i = nextIntent();
		assertEquals(ViewImageActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getStringExtra("listpage").contains("floor2.jpg"));
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void apkHeadlineOffersTheDownload() throws Exception {
		// zh_CN: the weibo cell, 新浪新闻, 糗事百科, more
		GridView g = grid(startGrid(), 4);
		// Row 1 of this list is an apk download. Tapping it asks first, and the positive button
		// opens the apk URL in a viewer.
		NanopageReaderActivity r = open(g, 1, 2);
		assertEquals("新浪新闻客户端下载", text(r, 1, R.id.link_name));
		tap(r, 1);
		AlertDialog d = dialog();
		assertEquals(r.getString(R.string.download_apk_title), shadowOf(d).getTitle().toString());
		click(d.getButton(AlertDialog.BUTTON_POSITIVE));
		Intent view = nextIntent();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.sina.com.cn/download/sinanews.apk", view.getDataString());
	}

	@Test
	public void sortByUpdateTimeIsStoredAndBroadcast() throws Exception {
		NanopageReaderActivity r = engadget();
		// On this screen font_button opens the sort dialog.
		click(r.findViewById(R.id.font_button));
		AlertDialog d = dialog();
		shadowOf(d.getListView()).performItemClick(1);
		// a choice cancelled leaves the order as it was, also after a refresh
		click(d.getButton(AlertDialog.BUTTON_NEGATIVE));
		menu(r, R.string.menu_refresh);
		waitFor(() -> r.getString(R.string.refresh_done).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(text(r, 2, R.id.link_name).startsWith("Photos from the show floor"));
		click(r.findViewById(R.id.font_button));
		shadowOf(d.getListView()).performItemClick(1);
		// Picked and confirmed: rows reorder by update time, the choice is stored and the change
		// is broadcast.
		click(d.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(text(r, 0, R.id.link_name).startsWith("New phone launches next week"));
		assertTrue(text(r, 1, R.id.link_name).startsWith("Photos from the show floor"));
		assertEquals("SORT_UPDATE_TIME", r.getSharedPreferences("nanopage_config", 0).getString("headline_sort_method", null));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "com.i9i8.nanopage.HEADLINE_SORT_METHOD_CHANGED".equals(i.getAction())));
		// The static value outlives the test, so it is set back to index order.
		PreferencesStore.headlineSortMethod = "SORT_INDEX";
	}

	@Test
	public void reopenedInANewProcessReadsTheSiteFromItsRow() throws Exception {
		NanopageReaderActivity r = engadget();
		ContentValues visits = new ContentValues();
		visits.put("visit_count", 5);
		// Raises the visit count in the provider row and drops the in-memory site. A reader
		// started from the same intent must then rebuild the Site from that row, which shows as 5
		// visits.
		r.getContentResolver().update(Nanopage.Site.CONTENT_URI, visits, "site_id=?", new String[] { "296" });
		AppRuntime.getInstance().remove("snippet://296");
		NanopageReaderActivity again = Robolectric.buildActivity(NanopageReaderActivity.class, r.getIntent()).setup().get();
		waitFor(() -> list(again).getCount() == 3);
		assertEquals(5, ((Site) AppRuntime.getInstance().get("snippet://296")).getVisitCount());
	}

	@Test
	public void refreshReloadsTheList() throws Exception {
		NanopageReaderActivity r = engadget();
		menu(r, R.string.menu_refresh);
		waitFor(() -> r.getString(R.string.refresh_done).equals(ShadowToast.getTextOfLatestToast()));
		// After the refresh the list again holds the same three rows.
		assertEquals(3, list(r).getCount());
	}

	@Test
	public void markAllReadGreysEveryRow() throws Exception {
		// Cell 1 of this grid has two rows, and row 1 starts unread in a colour other than gray.
		NanopageReaderActivity r = open(grid(startGrid(), 3), 1, 2);
		int gray = r.getResources().getColor(R.color.gray);
		TextView storm = list(r).getChildAt(1).findViewById(R.id.link_name);
		assertTrue(storm.getText().toString().startsWith("Storm hits the coast"));
		assertNotEquals(gray, storm.getCurrentTextColor());
		menu(r, R.string.menu_mark_all_as_read);
		// Idles so the list redraws before every row's colour is read.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 2; i++) {
			assertEquals(gray, ((TextView) list(r).getChildAt(i).findViewById(R.id.link_name)).getCurrentTextColor());
		}
	}

	@Test
	@Config(qualifiers = "w320dp-h150dp")
	public void volumeKeysPageTheList() throws Exception {
		NanopageReaderActivity r = engadget();
		r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		waitFor(() -> list(r).getFirstVisiblePosition() > 0);
		r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		waitFor(() -> list(r).getFirstVisiblePosition() == 0);
	}
}
