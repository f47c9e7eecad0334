/*
 * Robolectric tests of the home grid's "more" screen. Each test starts at the home grid, taps the
 * more cell and works the catalogue tabs or the custom tab's functions, then goes back to the grid
 * to check which cells it now holds and what they open. Starring or unstarring toggles a site's
 * place on the grid, and results are read from toasts, dialogs, preferences and broadcasts. mHome
 * links each test's more screen back to the grid it came from.
 */
package com.i9i8.nanopage;

import static com.i9i8.nanopage.TestSupport.back;
import static com.i9i8.nanopage.TestSupport.next;
import static com.i9i8.nanopage.TestSupport.tap;
import static com.i9i8.nanopage.TestSupport.text;
import static com.i9i8.nanopage.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorterix.nanopage.engine.Site;
import com.i9i8.provider.Nanopage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The home grid's "more" cell: the site catalogue (categories and stars, search, language, refresh)
 * and its custom tab (feeds by address, Google Reader, stock news), with what they put on the grid.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreSitesTest {
	/**
	 * Set by more() and used by homeSites, home and back; it is null until more() has run.
	 */
	private NanopageSitesActivity mHome;

	/**
	 * As a new process, the feed list too; and after each test, since these change favourites,
	 * feeds and the stored Google account, the next test starts as a new process as well.
	 */
	@Before
	@After
	public void freshProcess() {
		// Clearing these three flags makes the web client, the config and the feed list load again
		// on the next start, so favourites, feeds or a stored account left by one test do not leak
		// into the next.
		Utils.isWebClientInited = false;
		PreferencesStore.isConfigLoaded = false;
		FeedSitesManager.getInstance().isInited = false;
	}

	/** The launcher's start to the home grid, then its "more" cell. */
	private NanopageMoreSitesActivity more() throws IOException {
		mHome = TestSupport.startWithCard();
		tap(text(mHome.findViewById(R.id.sites), mHome.getString(R.string.more_sites)));
		return next(NanopageMoreSitesActivity.class);
	}

	private static void star(View siteName) {
		// The star icon sits beside the name in the same row, so it is looked up through the
		// name's parent.
		tap(((View) siteName.getParent()).findViewById(R.id.star_icon));
	}

	/** The names of the home grid's cells (null for the "more" cell). */
	private List<String> homeSites() {
		GridView grid = mHome.findViewById(R.id.sites);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getCount(); i++) {
			// The grid's last cell has no site, so its item is null, and that null is kept in the
			// list to keep positions and size.
			Site s = (Site) grid.getItemAtPosition(i);
			names.add(s == null ? null : s.getSiteName());
		}
		return names;
	}

	/** The first row of the headline list that the app opened next. */
	private static String firstHeadline() {
		ListView list = next(NanopageReaderActivity.class).findViewById(R.id.headlines);
		waitFor(() -> list.getChildCount() > 0);
		return ((TextView) list.getChildAt(0).findViewById(R.id.link_name)).getText().toString();
	}

	@Test
	public void starsChangeTheHomeGridAndNamesOpenHeadlines() throws IOException {
		NanopageMoreSitesActivity more = more();
		View list = more.findViewById(R.id.default_links);
		// Opening "Tech" shows its feed, which is starred onto the grid. The second site in the
		// first category was already a favourite, so starring it removes it. The expected grid is
		// then the remaining site, the feed and the trailing null cell.
		tap(text(list, "Tech"));
		star(text(list, "Engadget Feed"));
		// the first category is open from the start
		star(text(list, "Engadget"));
		tap(text(list, "Engadget"));
		assertTrue(firstHeadline().startsWith("Tablet review"));

		back(more, mHome);
		assertEquals(Arrays.asList("World - Yahoo!", "Engadget Feed", null), homeSites());
	}

	@Test
	public void starsStopAtSixtyFavouritesButStillRemove() throws IOException {
		Context c = RuntimeEnvironment.getApplication();
		JSONArray ids = new JSONArray();
		// The 60 ids are site 296 followed by s1 to s59. Each gets a Site row so the grid can name
		// it, and the preferences mark the install as used with these 60 as favourites.
		ids.put("296");
		for (int i = 1; i < 60; i++) {
			ids.put("s" + i);
		}
		for (int i = 0; i < 60; i++) {
			ContentValues v = new ContentValues();
			v.put("site_id", ids.optString(i));
			v.put("site_name", "Site " + i);
			c.getContentResolver().insert(Nanopage.Site.CONTENT_URI, v);
		}
		c.getSharedPreferences("nanopage_fav", 0).edit().putBoolean("_is_fresh_install", false).putInt("fav_version", 2)
				.putString("headline", ids.toString()).commit();
		NanopageMoreSitesActivity more = more();
		View list = more.findViewById(R.id.default_links);
		tap(text(list, "World"));
		star(text(list, "World - Yahoo!"));
		// At 60 favourites, a 61st star is refused with a toast. Unstarring 296 frees a slot, so
		// the next star is accepted, and the grid ends with 60 sites plus the null cell: 61
		// entries.
		toast(more, R.string.no_more_fav_tip);
		star(text(list, "Engadget"));
		star(text(list, "World - Yahoo!"));
		back(more, mHome);
		List<String> sites = homeSites();
		assertEquals(61, sites.size());
		assertTrue(sites.contains("World - Yahoo!") && !sites.contains("Engadget"));
	}

	@Test
	public void searchesTheLoadedCatalogue() throws IOException {
		NanopageMoreSitesActivity more = more();
		// Finding "World" first makes the test wait for the catalogue to load, since the search
		// only covers what is loaded.
		text(more.findViewById(R.id.default_links), "World");
		tap(more.findViewById(R.id.search_tab));
		TextView query = more.findViewById(R.id.query_word);
		query.setText("Yahoo");
		tap(more.findViewById(R.id.search_btn));
		View results = more.findViewById(R.id.search_result);
		text(results, "World - Yahoo!");
		text(results, "Yahoo! World Feed");
		// Both matches appear, along with their count of 2.
		text(results, "(2)");
		query.setText("Reuters");
		tap(more.findViewById(R.id.search_btn));
		text(more.findViewById(R.id.search_con), more.getString(R.string.no_search_result_tip, "Reuters"));
	}

	@Test
	public void languageTabStoresTheChoiceAndReloads() throws IOException {
		NanopageMoreSitesActivity more = more();
		tap(more.findViewById(R.id.language_tab));
		tap(text(more.findViewById(R.id.locale_list_view), "中文(简体)"));
		// Choosing the locale must reload the catalogue in that language, which the new category
		// title shows, and store the choice as "zh-CN".
		text(more.findViewById(R.id.default_links), "新闻");
		assertEquals("zh-CN", more.getSharedPreferences("nanopage_config", 0).getString("prefer_locale", null));
	}

	@Test
	public void menuRefreshReloadsTheCatalogue() throws IOException {
		NanopageMoreSitesActivity more = more();
		text(more.findViewById(R.id.default_links), "World");
		// Menu item id 2 must end with the refresh_done toast.
		shadowOf(more).clickMenuItem(2);
		waitFor(() -> more.getString(R.string.refresh_done).equals(ShadowToast.getTextOfLatestToast()));
	}

	private static AlertDialog dialog() {
		// The looper is idled first so that a dialog shown through posted work exists before the
		// latest one is read.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private View home(String title) {
		return text(mHome.findViewById(R.id.sites), title);
	}

	private static void addFeed(NanopageMoreSitesActivity more, String url) {
		tap(text(more.findViewById(R.id.custome_site_function_view), more.getString(R.string.custome_site_function_add_feed)));
		AlertDialog d = dialog();
		((TextView) d.findViewById(R.id.feedurl)).setText(url);
		// The result of the add is reported only by a toast, which callers wait for.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static void toast(Context c, int msg) {
		waitFor(() -> c.getString(msg).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void addsFeedsByAddressAndTheGridOpensThem() throws IOException {
		NanopageMoreSitesActivity more = more();
		tap(more.findViewById(R.id.rss_tab));
		// A page address that is not a feed gives the error toast; the feed address succeeds, and
		// its title then appears as a grid cell that opens its headlines.
		addFeed(more, "http://www.engadget.com/");
		toast(more, R.string.af_error_not_a_feed_msg);
		addFeed(more, "http://feeds.example/rn.php?version=1_0&action=fakerss&rss=qiushibaike");
		toast(more, R.string.af_success_msg);

		back(more, mHome);
		tap(home("糗事百科"));
		assertTrue(firstHeadline().startsWith("今天的笑话"));
	}

	private static void signIn(AlertDialog d, String password) {
		((TextView) d.findViewById(R.id.gr_user_edit)).setText("reader@mail.example");
		((TextView) d.findViewById(R.id.gr_pass_edit)).setText(password);
		((CheckBox) d.findViewById(R.id.gr_save)).setChecked(true);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void googleReaderFeedsAreStarredThenReadAndMarkedOnTheGrid() throws IOException {
		NanopageMoreSitesActivity more = more();
		tap(more.findViewById(R.id.rss_tab));
		View functions = more.findViewById(R.id.custome_site_function_view);
		tap(text(functions, more.getString(R.string.custome_site_function_import_google_reader)));
		signIn(dialog(), "");
		// The empty password must end with the generic error toast.
		toast(more, R.string.gr_error_other_msg);
		// a stored key that has expired gives way to a fresh sign-in
		more.getSharedPreferences(Constants.CONFIG_ENGINE_NAME, 0).edit().putString("google_authkey", "expired").commit();
		tap(text(functions, more.getString(R.string.custome_site_function_import_google_reader)));
		signIn(dialog(), "secret");
		View tree = more.findViewById(R.id.expandable_view);
		tap(text(tree, "World"));
		text(tree, "Yahoo! World Feed");
		// Starring the "Tech" label of the imported tree puts that subscription on the grid.
		star(text(tree, "Tech"));
		tap(more.findViewById(R.id.rss_tab));
		text(functions, "reader@mail.example");
		// After the stored account is cleared, opening the starred cell asks for a sign-in again,
		// at 594.
		tap(text(functions, more.getString(R.string.gr_clear_account)));

		back(more, mHome);
		tap(home("Tech"));
		signIn(dialog(), "secret");
		assertTrue(firstHeadline().startsWith("New phone launches next week"));
		home("Tech").performLongClick();
		tap(text(dialog().getListView(), mHome.getString(R.string.menu_mark_all_as_read)));
		// Marking all as read must send a request carrying the read-state tag, as recorded under
		// "reader".
		waitFor(() -> TestSupport.stub("reader").contains("user/-/state/com.google/read"));
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void myStocksComeFromTheStockTableAndOpenStockNewsOnTheGrid() throws IOException {
		NanopageMoreSitesActivity more = more();
		tap(more.findViewById(R.id.rss_tab));
		tap(text(more.findViewById(R.id.custome_site_function_view), more.getString(R.string.custome_site_function_stock_news)));
		ChooseStocksActivity stocks = next(ChooseStocksActivity.class);
		// dialog() returns the latest dialog, so this waits until the screen's loading dialog has
		// been dismissed.
		waitFor(() -> !dialog().isShowing());
		TextView code = stocks.findViewById(R.id.stock_code_query);
		View list = stocks.findViewById(R.id.added_stocks);
		code.setText("600001");
		tap(stocks.findViewById(R.id.add_btn));
		// An unknown code gives the invalid_stock_code toast and adds nothing.
		toast(stocks, R.string.invalid_stock_code);
		code.setText("600036");
		tap(stocks.findViewById(R.id.add_btn));
		code.setText("600000");
		tap(stocks.findViewById(R.id.add_btn));
		tap(((View) text(list, "600036 招商银行").getParent()).findViewById(R.id.delete_icon));
		text(list, "600000 浦发银行");
		assertEquals(1, ((ListView) list).getCount());
		// There are three list-changed broadcasts: two adds and one delete. The rejected code
		// sends none.
		assertEquals(3, shadowOf(stocks.getApplication()).getBroadcastIntents().stream()
				.filter(i -> Constants.INTENT_ACTION_MY_STOCK_LIST_CHANGED.equals(i.getAction())).count());

		back(stocks, more);
		back(more, mHome);
		// The stock cell opens news for the one stock left, 600000.
		tap(home(mHome.getString(R.string.stock_default_name)));
		assertTrue(firstHeadline().startsWith("浦发银行发布年报"));
	}
}
