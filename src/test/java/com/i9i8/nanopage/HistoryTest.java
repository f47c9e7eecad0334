/*
 * Robolectric tests that read the first article, then check that the history list and the
 * favourite-article list each show it as their first row and reopen it on a tap. The favourites
 * test also enters edit mode, deletes the entry and confirms the provider table is empty, not just
 * the list.
 */
package com.i9i8.nanopage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.i9i8.provider.Nanopage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** History and favourite articles as the home grid's menu opens them, after reading Engadget's first article. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	/**
	 * populateItems makes the shadow lay out the adapter's rows, so getChildAt(i) returns a view.
	 * Without it the list has no children and findViewById fails on null.
	 */
	private static String row(ListView list, int i) {
		shadowOf(list).populateItems();
		return ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void historyListAndReopen() throws Exception {
		// The article is opened and finished first, so the history screen built next has exactly
		// that one visit to list.
		ArticleTest.open(0).finish();
		HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		ListView list = (ListView) h.findViewById(R.id.historyitems);

		assertEquals(1, list.getCount());
		assertEquals("Tablet review: thin, light & fast", row(list, 0));
		shadowOf(list).performItemClick(0);
		// TestSupport.next picks up the activity the item click started, and waitFor polls because
		// the article body arrives after the click returns.
		NanopageArticleActivity again = TestSupport.next(NanopageArticleActivity.class);
		TestSupport.waitFor(() -> ArticleTest.shown(again).contains("thinner than a pencil"));
	}

	@Test
	public void favouriteArticlesReopenAndDelete() throws Exception {
		// Selecting the article's menu item with id 9 must put the article into the favourites
		// table, which the list below reads.
		shadowOf(ArticleTest.open(0)).clickMenuItem(9);
		FavoriteArticleActivity f = Robolectric.buildActivity(FavoriteArticleActivity.class).setup().get();
		ListView list = (ListView) f.findViewById(R.id.article_items);

		assertEquals("Tablet review: thin, light & fast", row(list, 0));
		shadowOf(list).performItemClick(0);
		NanopageArticleActivity again = TestSupport.next(NanopageArticleActivity.class);
		TestSupport.waitFor(() -> ArticleTest.shown(again).contains("thinner than a pencil"));

		f.findViewById(R.id.font_button).performClick();
		// Rows are laid out again after the edit-mode press, so row 0's delete button is the one
		// the current adapter shows.
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.delete_button).performClick();
		assertEquals(0, list.getCount());
		// The empty cursor proves the delete reached the content provider, not only the list
		// adapter.
		Cursor c = f.getContentResolver().query(Nanopage.FavoriteArticleItemTable.CONTENT_URI, null, null, null, null);
		assertFalse(c.moveToFirst());
		c.close();
	}
}
