/*
 * Covers the Weibo write paths: commenting and reposting from a status, publishing from the write
 * tab and from a share intent, and following from user pages. Most tests open the tab screen
 * through openTabs. They find a status in the home timeline with show, which pages in older rows
 * until the text appears. Each result is then verified twice: once through the toast or list in
 * the UI, and once by reading back the account's timeline or friendship with a new client from as.
 * Account 1000001 is the "demo" login these helpers store.
 */
package com.i9i8.nanopage;

import static com.i9i8.nanopage.WeiboTimelineTest.as;
import static com.i9i8.nanopage.WeiboTimelineTest.openTabs;
import static com.i9i8.nanopage.TestSupport.row;
import static com.i9i8.nanopage.WeiboTimelineTest.show;
import static com.i9i8.nanopage.WeiboTimelineTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import weibo4j.Paging;

/** Sina Weibo screens against the weibo4j stand-in: posting, comments, reposts, user pages. */
@RunWith(RobolectricTestRunner.class)
public class WeiboPostTest {
	private static SinaWeiboContentActivity openStatus(String text) {
		// Opens the home tab, pages until a status starting with text is listed, taps it, and
		// returns the status detail screen.
		SinaWeiboActivity home = tab(openTabs(), R.id.tab_radiogroup_btn_home, SinaWeiboActivity.class).get();
		ListView list = home.findViewById(R.id.headlines);
		shadowOf(list).performItemClick(show(list, text));
		return TestSupport.next(SinaWeiboContentActivity.class);
	}

	private static String latestOf(String login, String password, int id) throws Exception {
		// Asks for page 1 with one entry of the user's timeline, so the result is the newest
		// status's text; get(0) throws if the timeline is empty.
		return as(login, password).getUserTimeline(String.valueOf(id), new Paging(1, 1)).get(0).getText();
	}

	/** Taps button on the status, types text on the comment screen, sends it and waits for the toast. */
	private static void send(SinaWeiboContentActivity c, int button, String text, String toast) {
		c.findViewById(button).performClick();
		// The same comment screen handles both comments and reposts, depending on which button
		// opened it, and it finishes itself after sending.
		SinaWeiboCommentActivity screen = TestSupport.next(SinaWeiboCommentActivity.class);
		((EditText) screen.findViewById(R.id.status_text)).setText(text);
		screen.findViewById(R.id.comment_btn).performClick();
		// Waits until the latest toast equals the expected text, so an earlier toast with
		// different text does not count.
		TestSupport.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void commentIsPostedToastedAndListed() throws Exception {
		SinaWeiboContentActivity c = openStatus("Good tip.");
		send(c, R.id.weibo_comment, "Agreed", "Comment sent");

		// the comment count opens the status's comments, newest first
		c.findViewById(R.id.comment).performClick();
		ListView comments = TestSupport.next(SinaWeiboCommentActivity.class).findViewById(R.id.comment_list);
		TestSupport.waitFor(() -> comments.getAdapter().getCount() > 0);
		// Row 0 holds the newest comment, which is the one just sent.
		assertEquals("Agreed", ((TextView) row(comments, 0).findViewById(R.id.content)).getText().toString());
	}

	@Test
	public void repostIsPostedAndToasted() throws Exception {
		send(openStatus("Harbour at dusk."), R.id.weibo_repost, "Look at this", "Published");
		// The repost is now the newest status of 1000001, and its retweeted status is the
		// original.
		weibo4j.Status latest = as("demo", "demo123").getUserTimeline("1000001", new Paging(1, 1)).get(0);
		assertEquals("Look at this", latest.getText());
		assertEquals("Harbour at dusk.", latest.getRetweetStatus().getText());
	}

	@Test
	public void writeTabAndArticleSharePublish() throws Exception {
		WriteWeiboActivity write = tab(openTabs(), R.id.tab_radisogroup_btn_write_weibo, WriteWeiboActivity.class).get();
		// longer than 140: published whole once confirmed
		String written = "Written in the tab" + " and on".repeat(40);
		((EditText) write.findViewById(R.id.status_text)).setText(written);
		// The text is 18 characters plus 40 × 7 = 298, over the 140 limit, so publishing first
		// shows the confirmation dialog checked below.
		write.findViewById(R.id.publish_btn).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(write.getString(R.string.weibo_share_exceed_word_count_confirm_msg), shadowOf(confirm).getMessage().toString());
		// Confirming publishes the full text without shortening it, as the readback from the
		// timeline shows.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> "Published".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(written, latestOf("demo", "demo123", 1000001));

		// NanopageArticleActivity.shareByWeibo: subject and text of the article
		Intent share = new Intent(Intent.ACTION_SEND).setClass(write, WriteWeiboActivity.class).setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, "Storm hits the coast").putExtra(Intent.EXTRA_TEXT, "http://news.yahoo.com/world/storm.html\n");
		// Building the screen with an ACTION_SEND intent prefills the text as the subject, a
		// newline, and then the extra text.
		WriteWeiboActivity shared = Robolectric.buildActivity(WriteWeiboActivity.class, share).setup().get();
		EditText text = shared.findViewById(R.id.status_text);
		assertEquals("Storm hits the coast\nhttp://news.yahoo.com/world/storm.html\n", text.getText().toString());
		// Clears earlier toasts, because the first publish left the same "Published" text that the
		// wait below looks for.
		ShadowToast.reset();
		shared.findViewById(R.id.publish_btn).performClick();
		TestSupport.waitFor(() -> "Published".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(text.getText().toString(), latestOf("demo", "demo123", 1000001));
	}

	@Test
	public void myProfileListsFollowAndUnfollow() throws Exception {
		SinaWeiboTabActivity tabs = openTabs();
		ListView home = tab(tabs, R.id.tab_radiogroup_btn_home, SinaWeiboActivity.class).get().findViewById(R.id.headlines);
		// Waits for the home timeline to load before switching to the profile tab.
		TestSupport.waitFor(() -> home.getAdapter().getCount() > 1);
		SinaWeiboUserActivity me = tab(tabs, R.id.tab_radiogroup_btn_my_info, SinaWeiboUserActivity.class).get();
		// The profile name fills in asynchronously, so the test waits for it to read "demo".
		TestSupport.waitFor(() -> ((TextView) me.findViewById(R.id.user)).getText().toString().equals("demo"));

		me.findViewById(R.id.weibo_cell_image).performClick();
		// The posts cell opens the user's own statuses, which must include the demo account's
		// greeting.
		ListView posts = TestSupport.next(SinaWeiboUserWeiboActivity.class).findViewById(R.id.headlines);
		TestSupport.waitFor(() -> show(posts, "Hello from the demo account.") >= 0);
		me.findViewById(R.id.fav_cell_image).performClick();
		SinaWeiboUserFavActivity favs = TestSupport.next(SinaWeiboUserFavActivity.class);
		// The favourites screen's title repeats the text of the profile's favourites cell.
		assertEquals(((TextView) me.findViewById(R.id.fav_cell_text)).getText(), ((TextView) favs.findViewById(R.id.myTitle)).getText());

		me.findViewById(R.id.focus_cell_image).performClick();
		ListView focus = TestSupport.next(SinaWeiboUserFocusActivity.class).findViewById(R.id.headlines);
		// At least two followed users must be listed before one is picked by name.
		TestSupport.waitFor(() -> focus.getAdapter().getCount() >= 2);
		int alice = name(focus, "Alice");
		shadowOf(focus).performItemClick(alice);
		SinaWeiboUserActivity page = TestSupport.next(SinaWeiboUserActivity.class);
		TextView follow = page.findViewById(R.id.follow_btn);
		// A followed user's page shows "Unfollow". Each tap toggles the state, and each state is
		// checked against the server through existsFriendship between 1000001 and 1000002.
		TestSupport.waitFor(() -> follow.getText().toString().equals("Unfollow"));
		follow.performClick();
		TestSupport.waitFor(() -> follow.getText().toString().equals("Follow"));
		assertFalse(as("demo", "demo123").existsFriendship("1000001", "1000002"));
		follow.performClick();
		TestSupport.waitFor(() -> follow.getText().toString().equals("Unfollow"));
		assertTrue(as("demo", "demo123").existsFriendship("1000001", "1000002"));
	}

	private static int name(ListView list, String name) {
		// Linear search for the first row whose user TextView text equals name exactly; returns -1
		// when no row matches.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((TextView) row(list, i).findViewById(R.id.user)).getText().toString().equals(name)) return i;
		return -1;
	}
}
