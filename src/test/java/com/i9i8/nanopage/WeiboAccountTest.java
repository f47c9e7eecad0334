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
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** Binding a Sina Weibo account, the Weibo tabs and logging out. */
@RunWith(RobolectricTestRunner.class)
public class WeiboAccountTest {
	private static SharedPreferences config() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("nanopage_config", Context.MODE_PRIVATE);
	}

	@Test
	public void bindShowsErrorForWrongPasswordThenStoresAccount() {
		Utils.initWebClientIfNecessary(RuntimeEnvironment.getApplication());
		BindWeiboActivity bind = Robolectric.buildActivity(BindWeiboActivity.class,
				new Intent().putExtra(BindWeiboActivity.EXTRA_KEY_SHOULD_GOTO_SINA_WEIBO, true)).setup().get();
		((EditText) bind.findViewById(R.id.weibo_user_edit)).setText("demo");
		((EditText) bind.findViewById(R.id.weibo_pass_edit)).setText("wrong");
		bind.findViewById(R.id.ok_btn).performClick();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Sign-in failed".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		assertEquals(-1, config().getInt("weibo_user_id", -1));

		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		((EditText) bind.findViewById(R.id.weibo_pass_edit)).setText("demo123");
		bind.findViewById(R.id.ok_btn).performClick();
		TestSupport.next(SinaWeiboTabActivity.class);
		assertTrue(bind.isFinishing());
		assertEquals(1000001, config().getInt("weibo_user_id", -1));
		assertEquals("demo", config().getString("weibo_user_name", null));
		assertTrue(config().getString("weibo_access_token", null) != null);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "com.i9i8.nanopage.weibo_account.changed".equals(i.getAction())));
	}

	@Test
	public void tabsHoldTheScreensAndLogoutClearsTheAccount() {
		SinaWeiboTabActivity tabs = WeiboTimelineTest.openTabs();
		WeiboTimelineTest.tab(tabs, R.id.tab_radiogroup_btn_home, SinaWeiboActivity.class);
		assertEquals(2, WeiboTimelineTest.tab(tabs, R.id.tab_radiogroup_btn_metions, SinaWeiboActivity.class).get()
				.getIntent().getIntExtra("timeline", 0));
		assertTrue(WeiboTimelineTest.tab(tabs, R.id.tab_radiogroup_btn_my_info, SinaWeiboUserActivity.class).get()
				.getIntent().getBooleanExtra("IsHost", false));
		WeiboTimelineTest.tab(tabs, R.id.tab_radisogroup_btn_write_weibo, WriteWeiboActivity.class);

		shadowOf(tabs).clickMenuItem(SinaWeiboTabActivity.MENU_LOGOUT);
		AlertDialog logout = ShadowAlertDialog.getLatestAlertDialog();
		logout.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> config().getInt("weibo_user_id", 0) == -1);
		assertNull(config().getString("weibo_login_user_password", null));
		assertEquals(0, WeiboTimelineTest.stored(null));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
