/*
 * Hosts the Weibo client as four tabs: the home timeline, mentions, the user's own profile and a
 * compose screen, each an activity started from an Intent. A RadioGroup in the layout switches
 * tabs by tag; the TabHost's own indicators are not used for this. The options menu opens an about
 * dialog, a logout confirmation and the muted-users list. A confirmed logout deletes cached Weibo
 * statuses and users, blanks the stored login and token preferences, ends the shared
 * SinaWeiboActivity.mWeibo session and then kills the app's process.
 */
package com.i9i8.nanopage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.i9i8.provider.Nanopage;

import weibo4j.WeiboException;

public class SinaWeiboTabActivity extends TabActivity {
	protected static final int MENU_SETTING = Menu.FIRST;
	protected static final int MENU_ABOUT = Menu.FIRST + 1;
	protected static final int MENU_LOGOUT = Menu.FIRST + 2;
	protected static final int MENU_MUTED_USERS = Menu.FIRST + 3;
	private TabHost mTabHost;
	private RadioGroup mRadioGroup;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTheme(R.style.Theme_Light_CustomeTitleBar);
		setContentView(R.layout.weibo_maintabs);
		
		mTabHost = getTabHost();
		mTabHost.setBackgroundColor(getResources().getColor(R.color.white));
		
		// Both timeline tabs run SinaWeiboActivity and differ only in the "timeline" extra.
		Intent homeTimeLineIntent = new Intent(this, SinaWeiboActivity.class).putExtra("timeline", 1);
		Intent metionsTimeLineIntent = new Intent(this, SinaWeiboActivity.class).putExtra("timeline", 2);
		// The profile tab opens SinaWeiboUserActivity with the sina_weibo_spec_user name and
		// IsHost set to true.
		Intent myInfoIntent = new Intent(this, SinaWeiboUserActivity.class).putExtra("name", getString(R.string.sina_weibo_spec_user)).putExtra("IsHost", true);
		Intent writeWeiboIntent = new Intent(this, WriteWeiboActivity.class);
		mTabHost.addTab(mTabHost.newTabSpec("home").setIndicator("list").setContent(homeTimeLineIntent));
		mTabHost.addTab(mTabHost.newTabSpec("metions").setIndicator("list").setContent(metionsTimeLineIntent));
		mTabHost.addTab(mTabHost.newTabSpec("my_info").setIndicator("list").setContent(myInfoIntent));
		mTabHost.addTab(mTabHost.newTabSpec("write_weibo").setIndicator("list").setContent(writeWeiboIntent));

		mRadioGroup = (RadioGroup)findViewById(R.id.main_radio);
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The tags here must match those given to newTabSpec above, or setCurrentTabByTag
				// selects nothing.
				if(checkedId == R.id.tab_radiogroup_btn_home) {
					mTabHost.setCurrentTabByTag("home");
				} else if(checkedId == R.id.tab_radiogroup_btn_metions) {
					mTabHost.setCurrentTabByTag("metions");
				} else if(checkedId == R.id.tab_radiogroup_btn_my_info) {
					mTabHost.setCurrentTabByTag("my_info");
				} else if(checkedId == R.id.tab_radisogroup_btn_write_weibo) {
					mTabHost.setCurrentTabByTag("write_weibo");
				}
			}
		});
		// The radio group and the tab host are both set to home, so the checked button and the
		// visible tab agree at start.
		mRadioGroup.check(R.id.tab_radiogroup_btn_home);
		
		mTabHost.setCurrentTabByTag("home");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only three items are added, and each id routes to a branch in onOptionsItemSelected.
		menu.add(0, MENU_ABOUT, 0, R.string.weibo_menu_about).setIcon(R.drawable.menu_about);
		menu.add(0, MENU_LOGOUT, 0, R.string.weibo_menu_logout).setIcon(R.drawable.y_weibo_mute);
		menu.add(0, MENU_MUTED_USERS, 0, R.string.weibo_mute_user_title).setIcon(R.drawable.y_weibo_mute);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_MUTED_USERS:
			startActivity(new Intent(this, SinaWeiboMutedUsersActivity.class));
			break;
		case MENU_ABOUT: {
			new AlertDialog.Builder(this)
			    .setTitle(R.string.weibo_menu_about)
			    .setMessage(R.string.weibo_memu_about_msg)
			    .show();
			break;
		}
		case MENU_LOGOUT: {
			new AlertDialog.Builder(this)
				.setTitle(R.string.weibo_menu_logout)
				.setMessage(R.string.weibo_menu_logout_msg)
				.setPositiveButton(
						R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Provider deletion errors are only printed, so logout still
								// clears the stored credentials.
								try {
									ContentResolver resolver = getContentResolver();
									resolver.delete(Nanopage.WeiboStatus.CONTENT_URI, null, null);
									resolver.delete(Nanopage.WeiboUser.CONTENT_URI, null, null);
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								SharedPreferences settings = getSharedPreferences("nanopage_config", Activity.MODE_PRIVATE);
								SharedPreferences.Editor editor = settings.edit();
								// The login name, password, access token and token secret are set
								// to null, and the user id to -1.
								editor.putString("weibo_user_name", null);
								editor.putInt("weibo_user_id", -1);
								editor.putString("weibo_login_user_id", null);
								editor.putString("weibo_login_user_password", null);
								editor.putString("weibo_access_token", null);
								editor.putString("weibo_access_token_secret", null);
								// commit writes synchronously, so the cleared values reach storage
								// before the process is killed below.
								editor.commit();
								
								try {
									SinaWeiboActivity.mWeibo.endSession();
								} catch (WeiboException e) {
									e.printStackTrace();
								}
								// The shared session is dropped even if endSession threw.
								SinaWeiboActivity.mWeibo = null;
								
								int nPid = android.os.Process.myPid();
								// Killing the process discards all in-memory state left from the
								// logged-in session, including open activities.
								android.os.Process.killProcess(nPid);
							}
						})
				.setNegativeButton(
						R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
							}
						}).show();
			break;
		}
		}

		// Every item, including those handled above, is also passed to the superclass.
		return super.onOptionsItemSelected(item);
	}
		
	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
}
