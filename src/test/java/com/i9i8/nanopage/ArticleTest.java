/*
 * Drives NanopageArticleActivity under Robolectric with the intent the headline list would send
 * it. fromReader clears the static init flags and the history and favourite lists, builds the
 * headline page of site 296, and registers site, page and headlines in AppRuntime. It then packs
 * the extras the article screen reads. Each test opens position 0 through open and acts on the
 * visible WebView inside the flipper with synthetic touch streams, menu item clicks or shadow
 * hooks. It then checks the loaded HTML, preferences, started intents, toasts, dialogs, the
 * clipboard, notifications or saved files.
 */
package com.i9i8.nanopage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dorterix.nanopage.engine.HtmlResource;
import com.dorterix.nanopage.engine.ImageSnippetListPage;
import com.dorterix.nanopage.engine.LinkSnippet;
import com.dorterix.nanopage.engine.LinkSnippetListPage;
import com.dorterix.nanopage.engine.Site;
import com.i9i8.provider.Nanopage;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The article screen as the headline list opens it: Engadget's articles from the stub backend. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {
	/**
	 * Title of the article at position 0 as it is stored in history, favourites and shared text.
	 * The shown HTML carries it escaped, with & as &amp;, so nextAndPreviousArticle applies
	 * replace before matching against it.
	 */
	private static final String TITLE = "Tablet review: thin, light & fast";

	/**
	 * A fresh start as StartupActivity gives it (SD card in), then what NanopageReaderActivity's
	 * openArticle and OpenArticleThread register and hand on for Engadget's headline position.
	 */
	static Intent fromReader(int position) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Marks external storage as mounted before any init runs, so the start sees the SD card
		// present.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Clears the one-time flags and the in-memory history and favourite lists that static
		// state would keep between tests in one JVM. articleShown relies on this when it reads
		// history item 0 as this article.
		Utils.isWebClientInited = false;
		PreferencesStore.isConfigLoaded = false;
		HistoryManager.getInstance().isInited = false;
		HistoryManager.getInstance().mHistoryItems.clear();
		FavoriteArticleManager.getInstance().isInited = false;
		FavoriteArticleManager.getInstance().mArticleItems.clear();
		// The web client is set up before makeSite below, which reaches it through
		// AppRuntime.getWebClient.
		Utils.initWebClientIfNecessary(app);
		Utils.initClient(app);

		Site site = AppRuntime.getWebClient().makeSite("296", "Engadget", "", "http://www.engadget.com/", null, null);
		LinkSnippetListPage page = site.getLinkSnippetListPage();
		ArrayList<NanopageReaderActivity.HeadlineItem> headlines = new ArrayList<NanopageReaderActivity.HeadlineItem>();
		// Wraps every snippet as a current-news headline keeping its page index, in page order. A
		// position therefore names the same snippet in the page, in the list and in the headline
		// JSON extra.
		for (int i = 0; i < page.getSnippetCount(); i++) {
			headlines.add(new NanopageReaderActivity.HeadlineItem(page.getSnippet(i), i,
					NanopageReaderActivity.HEADLINE_CURRENT_NEWS_ITEM_TYPE, false));
		}
		// Registers site, page and headlines under keys made of a kind prefix and the site id,
		// matching the site_id extra set below.
		AppRuntime.getInstance().register("snippet://296", site);
		AppRuntime.getInstance().register("page://296", page);
		AppRuntime.getInstance().register("hl://296", headlines);
		LinkSnippet snippet = page.getSnippet(position);
		Intent i = new Intent();
		i.putExtra("site_name", site.getSiteName());
		i.putExtra("site_id", "296");
		i.putExtra("snippet_url", snippet.getUrl());
		i.putExtra("position", position);
		i.putExtra("is_offline", false);
		i.putExtra("headline", NanopageReaderActivity.HeadlineItem.toJson(headlines).toString());
		// The snippet's target picks the screen. An image list page is serialised into listpage
		// for ViewImageActivity, and any other target passes its HTML as article for
		// NanopageArticleActivity.
		HtmlResource article = snippet.getTargetResource();
		if (article instanceof ImageSnippetListPage) {
			i.putExtra("listpage", Utils.serializeImageSnippetListPage((ImageSnippetListPage) article));
			i.setClass(app, ViewImageActivity.class);
		} else {
			i.putExtra("article", article.getHtmlContent());
			i.setClass(app, NanopageArticleActivity.class);
		}
		return i;
	}

	static NanopageArticleActivity open(int position) throws Exception {
		// setup runs create, start and resume, so the views exist and the first article load has
		// been started before the test reads them.
		return Robolectric.buildActivity(NanopageArticleActivity.class, fromReader(position)).setup().get();
	}

	/** The HTML the visible WebView was given last ("" before any). */
	static String shown(NanopageArticleActivity a) {
		// Before any loadDataWithBaseURL call the shadow returns null; mapping that to "" makes
		// contains checks fail instead of throwing while content is still pending.
		ShadowWebView.LoadDataWithBaseURL d = shadowOf(current(a)).getLastLoadDataWithBaseURL();
		return d == null ? "" : d.data;
	}

	private static WebView current(NanopageArticleActivity a) {
		// Looked up again on every call, because a swipe or link can change which flipper child is
		// current; the cast holds only while every flipper child is a WebView.
		return (WebView) ((ViewFlipper) a.findViewById(R.id.flipper)).getCurrentView();
	}

	private static void touch(View v, int action, long down, long at, float x) {
		// Builds one event with y fixed at 200 and meta state 0; down is the gesture's start time
		// and at is this event's time.
		v.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, 200, 0));
	}

	static void swipe(View v, float fromX, float toX) {
		// Sends down, a move to the midpoint 50 ms later and up at 100 ms. For example 300 to 20
		// moves through 160 and ends 280 pixels to the left, which the tests use for the next
		// article; 20 to 300 goes back.
		long t = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, t, t, fromX);
		touch(v, MotionEvent.ACTION_MOVE, t, t + 50, (fromX + toX) / 2);
		touch(v, MotionEvent.ACTION_UP, t, t + 100, toX);
	}

	static void doubleTap(View v) {
		// Two 20 ms taps at x 100 whose downs are 100 ms apart, inside the platform's double-tap
		// timeout, so the pair reads as a double tap rather than two single taps.
		long t = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, t, t, 100);
		touch(v, MotionEvent.ACTION_UP, t, t + 20, 100);
		touch(v, MotionEvent.ACTION_DOWN, t + 100, t + 100, 100);
		touch(v, MotionEvent.ACTION_UP, t + 100, t + 120, 100);
	}

	/** Holds a finger down on v until a long press, then picks item of the list dialog it opens. */
	static void longPressItem(View v, int item) {
		long t = SystemClock.uptimeMillis();
		// No up event is sent. Advancing the main looper one second lets the pending long-press
		// callback fire while the finger is still down, which opens the list dialog that the next
		// line clicks.
		touch(v, MotionEvent.ACTION_DOWN, t, t, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
	}

	private static void setPref(String key) {
		// Must run before open: fromReader clears PreferencesStore.isConfigLoaded, so the
		// activity's start reads the value written here.
		RuntimeEnvironment.getApplication().getSharedPreferences("nanopage_config", 0).edit().putBoolean(key, true).commit();
	}

	private static Intent chosen() {
		// Consumes one started intent per call, so a second call returns the next share. The
		// wrapped EXTRA_INTENT is what the user would pick from.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void articleShown() throws Exception {
		// Opening also adds the article to history, which is checked last.
		NanopageArticleActivity a = open(0);

		assertEquals("Engadget", ((TextView) a.findViewById(R.id.myTitle)).getText().toString());
		assertTrue(shown(a).contains("<div class=\"articletitle\">Tablet review: thin, light &amp; fast</div>"));
		assertTrue(shown(a).contains("thinner than a pencil"));
		assertEquals(TITLE, HistoryManager.getInstance().getHistoryItems().get(0).title);
	}

	@Test
	public void nextAndPreviousArticle() throws Exception {
		NanopageArticleActivity a = open(0);

		// A left swipe loads the next headline's article and a right swipe returns to the first;
		// waitFor polls because the content arrives after the gesture returns.
		swipe(current(a), 300, 20);
		TestSupport.waitFor(() -> shown(a).contains("New phone launches next week"));
		swipe(current(a), 20, 300);
		TestSupport.waitFor(() -> shown(a).contains(TITLE.replace("&", "&amp;")));
	}

	@Test
	public void fontSizePanel() throws Exception {
		NanopageArticleActivity a = open(0);

		a.findViewById(R.id.font_button).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.font_adjust_layout).getVisibility());
		// One click leads to a stored size of 3, so the size in force before the click was 2; the
		// WebView gets the Constants.webTextSizes entry at that same index.
		a.findViewById(R.id.font_larger_button).performClick();
		assertEquals(3, a.getSharedPreferences("nanopage_config", 0).getInt("web_font_size", 0));
		assertEquals(Constants.webTextSizes[3], current(a).getSettings().getTextSize());
	}

	@Test
	public void doubleTapFullScreen() throws Exception {
		// Double-tap full screen only works with this preference on, so it is written before the
		// screen starts.
		setPref("enable_dbclick_fullscreen");
		NanopageArticleActivity a = open(0);

		doubleTap(current(a));
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(a.getSharedPreferences("nanopage_config", 0).getBoolean("is_fullscreen", false));
	}

	@Test
	public void linkInArticleOpenedInPlace() throws Exception {
		NanopageArticleActivity a = open(0);
		WebView w = current(a);
		// A gateway link whose url parameter encodes another article of the site.
		String link = "http://gateway.service.example/rn.php?version=2_0&url=http%3A%2F%2Fwww.engadget.com%2F2012%2F03%2F02%2Fphone-launch.html";

		// true means the WebView client consumed the link. The article then loads into the same
		// WebView instead of leaving the screen, which the final assertEquals on the view checks.
		assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, link));
		TestSupport.waitFor(() -> shown(a).contains("New phone launches next week"));
		assertEquals(w, current(a));
	}

	@Test
	public void viewOriginal() throws Exception {
		NanopageArticleActivity a = open(0);

		// Menu item 1 opens the article's own page URL in a viewer.
		shadowOf(a).clickMenuItem(1);
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.engadget.com/2012/03/01/tablet-review.html", view.getDataString());
	}

	@Test
	public void shareLinkAndFullText() throws Exception {
		NanopageArticleActivity a = open(0);

		// Item 3 shares a link text starting with the title, a newline, the URL and another
		// newline. Item 6 shares the full article text with its paragraph tags removed.
		shadowOf(a).clickMenuItem(3);
		Intent link = chosen();
		assertEquals(Intent.ACTION_SEND, link.getAction());
		assertTrue(link.getStringExtra(Intent.EXTRA_TEXT).startsWith(
				TITLE + "\nhttp://www.engadget.com/2012/03/01/tablet-review.html\n"));
		shadowOf(a).clickMenuItem(6);
		String full = chosen().getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(full.contains("thinner than a pencil"));
		assertFalse(full.contains("<p>"));
	}

	@Test
	public void addToFavourites() throws Exception {
		NanopageArticleActivity a = open(0);

		// Item 9 confirms with a toast and writes a favourite row to the provider whose title
		// column holds TITLE.
		shadowOf(a).clickMenuItem(9);
		assertEquals(a.getString(R.string.msg_on_add_to_favorite), ShadowToast.getTextOfLatestToast());
		Cursor c = a.getContentResolver().query(Nanopage.FavoriteArticleItemTable.CONTENT_URI, new String[] { "title" }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(TITLE, c.getString(0));
		c.close();
	}

	@Test
	public void errorReport() throws Exception {
		NanopageArticleActivity a = open(0);
		// A device id is put on the telephony shadow before the report menu item is clicked.
		shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");

		shadowOf(a).clickMenuItem(2);
		// The mail goes to a chooser with type plain/text. Its body carries Title: and Site: lines
		// built from the article and the site name.
		Intent mail = chosen();
		assertEquals("plain/text", mail.getType());
		assertEquals("errors@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Title:" + TITLE + "\nSite:Engadget\n"));
	}

	@Test
	public void gesturesHelp() throws Exception {
		NanopageArticleActivity a = open(0);
		// The gestures help opens by itself on the first start. Closing it stores show_guestrues
		// as false, and menu item 4 brings it back.
		Dialog help = ShadowDialog.getLatestDialog();

		assertTrue(help.isShowing());
		assertTrue(((ImageView) help.findViewById(R.id.gestures)).getDrawable().getIntrinsicWidth() > 0);
		help.findViewById(R.id.close_button).performClick();
		assertFalse(help.isShowing());
		assertFalse(a.getSharedPreferences("nanopage_config", 0).getBoolean("show_guestrues", true));
		shadowOf(a).clickMenuItem(4);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void copyText() throws Exception {
		// With the long-press menu setting on and an UNKNOWN_TYPE hit result, a long press gives
		// the text menu, whose item 0 copies the title followed by the article text.
		setPref("long_press_menu");
		NanopageArticleActivity a = open(0);
		shadowOf(current(a)).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));

		longPressItem(current(a), 0);
		TestSupport.waitFor(() -> a.getString(R.string.web_content_copy_ok).equals(ShadowToast.getTextOfLatestToast()));
		ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		String text = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
		assertTrue(text.startsWith(TITLE));
		assertTrue(text.contains("thinner than a pencil"));
	}

	@Test
	public void saveImage() throws Exception {
		NanopageArticleActivity a = open(0);
		WebView w = current(a);
		// A gateway image URL; its full string is also the input for the saved file name below.
		String src = "http://gateway.service.example/img?u=http%3A%2F%2Fwww.engadget.com%2Fimg%2Ftablet.png";

		// An IMAGE_TYPE hit result makes the context menu the image menu, and its item 0 starts
		// the download.
		shadowOf(w).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, src));
		w.showContextMenu(); // what the WebView does on a long press of an image
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits until a notification with id 4 is posted, and checks that none with id 3 exists.
		TestSupport.waitFor(() -> shadowOf(nm).getNotification(4) != null);
		assertNull(shadowOf(nm).getNotification(3));
		// The file name is the part of Utils.md5(src) from index 22 on plus .png, under
		// dorterix/downloads on external storage.
		File saved = new File(Environment.getExternalStorageDirectory(), "dorterix/downloads/" + Utils.md5(src).substring(22) + ".png");
		assertTrue(saved.length() > 0);
	}
}
