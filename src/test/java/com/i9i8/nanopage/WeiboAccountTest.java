/*
 * Covers binding a Weibo account from the site catalogue, removing it again, and logging out from
 * the account's tab screen. signIn fills in the bind form, retries with the right password after a
 * failed attempt, and waits for the tab activity to open. The tests then read "nanopage_config" to
 * confirm that the account id, name and token were stored or cleared. Once an account is bound,
 * the home grid's first block reads "Weibo". That block goes away after unbinding, either from the
 * grid's context menu or from the catalogue star. Logout must also empty the stored statuses and
 * end the process.
 */
package com.i9i8.nanopage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** Binding a Sina Weibo account, the Weibo tabs and logging out. */
@RunWith(RobolectricTestRunner.class)
public class WeiboAccountTest {
	private static SharedPreferences config() {
		// Opens the same private preferences file the app writes; a fresh read on each call sees
		// values the app has committed since.
		return RuntimeEnvironment.getApplication().getSharedPreferences("nanopage_config", Context.MODE_PRIVATE);
	}

	private static BindWeiboActivity signIn(String password) {
		// Precondition: the bind screen has just been started with the flag that leads on to the
		// Weibo tabs.
		BindWeiboActivity bind = TestSupport.next(BindWeiboActivity.class);
		assertTrue(bind.getIntent().getBooleanExtra(BindWeiboActivity.EXTRA_KEY_SHOULD_GOTO_SINA_WEIBO, false));
		((EditText) bind.findViewById(R.id.weibo_user_edit)).setText("demo");
		((EditText) bind.findViewById(R.id.weibo_pass_edit)).setText(password);
		bind.findViewById(R.id.ok_btn).performClick();
		// Any password other than "demo123" is expected to fail: the helper waits for the "Sign-in
		// failed" dialog, dismisses it, and retries with "demo123".
		if (!password.equals("demo123")) {
			TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& "Sign-in failed".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			((EditText) bind.findViewById(R.id.weibo_pass_edit)).setText("demo123");
			bind.findViewById(R.id.ok_btn).performClick();
		}
		// A successful sign-in opens the tab screen and finishes the bind screen; the bind
		// activity is returned so its result can be replayed.
		TestSupport.next(SinaWeiboTabActivity.class);
		assertTrue(bind.isFinishing());
		return bind;
	}

	/** The catalogue's "Sina Weibo" row: its star binds or unbinds. */
	private static void catalogueStar(NanopageMoreSitesActivity more) {
		ExpandableListView list = more.findViewById(R.id.default_links);
		// Child 1 of group 0 is the Weibo row; tapping its star binds the account when it is
		// unbound and unbinds it when it is bound.
		list.getExpandableListAdapter().getChildView(0, 1, false, null, list).findViewById(R.id.star_icon).performClick();
	}

	@Test
	public void bindFromCatalogueShowsGridBlockAndUnbindFromGridAndCatalogue() {
		Robolectric.buildActivity(NanopageMainActivity.class).setup();
		NanopageSitesActivity sites = TestSupport.next(NanopageSitesActivity.class);
		GridView grid = sites.findViewById(R.id.sites);
		// Waits for more than one grid cell to exist, because the last cell (position count - 1)
		// is the entry that opens the catalogue.
		TestSupport.waitFor(() -> grid.getChildCount() > 1);
		shadowOf(grid).performItemClick(grid.getAdapter().getCount() - 1);
		NanopageMoreSitesActivity more = TestSupport.next(NanopageMoreSitesActivity.class);
		catalogueStar(more);
		// The first attempt uses a wrong password, which exercises the failure dialog before the
		// real sign-in.
		signIn("wrong");
		// After sign-in, id 1000001, the name "demo" and a token are stored, while the password
		// key stays empty.
		assertEquals(1000001, config().getInt("weibo_user_id", -1));
		assertEquals("demo", config().getString("weibo_user_name", null));
		assertTrue(config().getString("weibo_access_token", null) != null);
		assertNull(config().getString("weibo_login_user_password", null));
		TestSupport.waitFor(() -> StartupTest.titles(grid).get(0).equals("Weibo"));

		// the grid's context menu: remove (action 3) on the block at position 0
		sites.onContextItemSelected(new RoboMenuItem(3));
		TestSupport.waitFor(() -> !StartupTest.titles(grid).get(0).equals("Weibo"));
		// Removing the block unbinds the account, so the id falls back to the -1 default.
		assertEquals(-1, config().getInt("weibo_user_id", -1));

		catalogueStar(more);
		// The second bind succeeds straight away.
		BindWeiboActivity bind = signIn("demo123");
		TestSupport.waitFor(() -> StartupTest.titles(grid).get(0).equals("Weibo"));
		// back on the catalogue, its row shows the account bound; unbinding there drops the grid's block
		shadowOf(more).receiveResult(bind.getIntent(), shadowOf(bind).getResultCode(), null);
		// Expands the special category so the Weibo row is laid out and its star can be read.
		TestSupport.tap(TestSupport.text(more.findViewById(R.id.default_links), more.getString(R.string.special_category_name)));
		View row = (View) TestSupport.text(more.findViewById(R.id.default_links), more.getString(R.string.custome_site_function_sina_weibo)).getParent();
		// The star changes to the collected drawable once the catalogue sees that the account is
		// bound.
		TestSupport.waitFor(() -> shadowOf(((ImageView) row.findViewById(R.id.star_icon)).getDrawable()).getCreatedFromResId() == R.drawable.collected);
		catalogueStar(more);
		assertEquals(-1, config().getInt("weibo_user_id", -1));
		// Unbinding from the catalogue clears the id and also sets weibo_hide_me.
		assertTrue(config().getBoolean("weibo_hide_me", false));
		TestSupport.waitFor(() -> !StartupTest.titles(grid).get(0).equals("Weibo"));
	}

	@Test
	public void tabsHoldTheScreensAndLogoutClearsTheAccount() {
		// Opens the tabs with an account already stored; each tab call taps a tab button and
		// starts the screen that tab holds.
		SinaWeiboTabActivity tabs = WeiboTimelineTest.openTabs();
		WeiboTimelineTest.tab(tabs, R.id.tab_radiogroup_btn_home, SinaWeiboActivity.class);
		// The mentions tab reuses SinaWeiboActivity with timeline extra 2, and the my-info tab
		// passes IsHost true.
		assertEquals(2, WeiboTimelineTest.tab(tabs, R.id.tab_radiogroup_btn_metions, SinaWeiboActivity.class).get()
				.getIntent().getIntExtra("timeline", 0));
		assertTrue(WeiboTimelineTest.tab(tabs, R.id.tab_radiogroup_btn_my_info, SinaWeiboUserActivity.class).get()
				.getIntent().getBooleanExtra("IsHost", false));
		WeiboTimelineTest.tab(tabs, R.id.tab_radisogroup_btn_write_weibo, WriteWeiboActivity.class);

		// The logout menu item asks for confirmation; the positive button carries out the logout.
		shadowOf(tabs).clickMenuItem(SinaWeiboTabActivity.MENU_LOGOUT);
		AlertDialog logout = ShadowAlertDialog.getLatestAlertDialog();
		logout.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits until the stored id has been reset to -1.
		TestSupport.waitFor(() -> config().getInt("weibo_user_id", 0) == -1);
		assertNull(config().getString("weibo_login_user_password", null));
		// stored(null) counts every row in the status table, and logout leaves none.
		assertEquals(0, WeiboTimelineTest.stored(null));
		// Logout ends the process, which is checked through Robolectric's record of killed pids.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
