/*
 * Drives the app's preference screens by tapping their list rows and dialogs, then checks what was
 * stored in nanopage_config and the effects of each change. Those effects are the theme of the
 * restarted home grid, the widget service and its alarms, the daily download alarm, a broadcast,
 * the thumbnail flag in the Registry profile, and the skin files. start() gives each test a fresh
 * home screen. settings() opens a preference screen from a menu item, and click(), choose() and
 * ok() act on it. Each of these helpers idles the main looper, so listeners and posted work have
 * run before the assertions.
 */
package com.i9i8.nanopage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TimePicker;

import com.dorterix.nanopage.common.Registry;
import com.dorterix.nanopage.engine.DataFetchProfile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings (all three screens), their side effects, and the skins. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Application app;
	private SharedPreferences config;
	/**
	 * Replaced by the activity that backHome() builds whenever a test leaves settings.
	 */
	private NanopageSitesActivity home;

	@Before
	public void start() {
		app = RuntimeEnvironment.getApplication();
		config = app.getSharedPreferences("nanopage_config", 0);
		// Clearing this flag makes the app read its settings again on start instead of keeping
		// values from an earlier test.
		PreferencesStore.isConfigLoaded = false;
		Robolectric.buildActivity(NanopageMainActivity.class).setup();
		home = TestSupport.next(NanopageSitesActivity.class);
	}

	@Test
	public void skinAndNightThemeAreStoredAndAppliedBackHome() {
		PreferenceActivity a = settings(home, 1);
		click(a, "skins");
		choose("Pink");
		assertEquals("pink", config.getString("skins", null));
		home = backHome(a);
		// Passing 0 reads the theme that home actually got; matching the colour resolved from the
		// PINK style shows the skin was applied when home restarted.
		assertEquals(titleColour(app, R.style.Theme_Light_PINK), titleColour(home, 0));

		a = settings(home, 1);
		click(a, "black_theme");
		assertTrue(config.getBoolean("black_theme", false));
		assertEquals(titleColour(app, R.style.Theme_Black_Custom), titleColour(backHome(a), 0));
	}

	@Test
	public void widgetSettingsReachServiceAlarmsAndBackend() throws Exception {
		PreferenceActivity a = settings(home, 1);
		click(a, "widget_site");
		choose("World - Yahoo!");
		// The chosen label is stored as its site id, not as the text shown in the list.
		assertEquals("869", config.getString("widget_site", null));
		// The backend is told asynchronously, so the stub's bk record is polled until the JSON
		// with the chosen id appears.
		TestSupport.waitFor(() -> TestSupport.stub("bk").contains("{\"widget\":[\"869\"]}"));
		// Robolectric only queues started services; getNextStartedService removes the intent from
		// that queue, so the call further down sees the next one.
		Intent changed = shadowOf(app).getNextStartedService();
		assertEquals(AppWidgetService.WIDGET_SITE_CHANGED, changed.getAction());
		// The service is built and given the queued intent by hand; running its command stores the
		// site name in nanopage_cache.
		Robolectric.buildService(AppWidgetService.class, changed).create().startCommand(0, 1);
		TestSupport.waitFor(() -> "World - Yahoo!".equals(app.getSharedPreferences("nanopage_cache", 0).getString("widget_site_name", null)));

		click(a, "widget_update_period");
		choose("4 hours");
		TestSupport.waitFor(() -> alarm(AppWidgetService.NEWS_UPDATE) != null);
		// "4 hours" must become a repeating interval of 4 × 3,600,000 = 14,400,000 ms.
		assertEquals(4 * AlarmManager.INTERVAL_HOUR, alarm(AppWidgetService.NEWS_UPDATE).interval);

		click(a, "widget_auto_rotate");
		choose("10 seconds");
		TestSupport.waitFor(() -> alarm(AppWidgetService.AUTO_ROTATE) != null);
		assertEquals(10000, alarm(AppWidgetService.AUTO_ROTATE).interval);
		assertEquals("Rotate: 10 seconds", find(a, "widget_auto_rotate").getSummary());

		click(a, "widget_alpha");
		// The alpha preference opens a dialog holding a SeekBar under android.R.id.progress; the
		// value is stored only when OK is pressed.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((SeekBar) d.findViewById(android.R.id.progress)).setProgress(128);
		ok(d);
		assertEquals(128, config.getInt("widget_alpha", 0));
		assertEquals(AppWidgetService.WIDGET_SKIN_CHANGED, shadowOf(app).getNextStartedService().getAction());
	}

	@Test
	public void downloadTimerSetsDailyAlarm() {
		PreferenceActivity a = settings(home, 1);
		// The first tap turns the timer on, so the time picked next sets an alarm.
		click(a, "download_on_timer");
		assertTrue(config.getBoolean("download_on_timer", false));
		click(a, "download_timer");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		TimePicker picker = d.findViewById(R.id.time_picker);
		picker.setCurrentHour(6);
		picker.setCurrentMinute(5);
		ok(d);

		// The time is stored unpadded ("6:5"), while the summary pads it to 06:05.
		assertEquals("6:5", config.getString("download_timer", null));
		assertEquals("Daily at 06:05", find(a, "download_timer").getSummary());
		ShadowAlarmManager.ScheduledAlarm alarm = alarm("com.i9i8.nanopage.DOWNLOAD_FAVORIATE_SITES");
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		// The first trigger lies after the current time, so a time already passed today is not
		// fired at once.
		assertTrue(alarm.triggerAtTime > System.currentTimeMillis());

		// A second tap turns the timer off, which cancels the alarm.
		click(a, "download_on_timer");
		assertEquals(null, alarm("com.i9i8.nanopage.DOWNLOAD_FAVORIATE_SITES"));
		// a time picked while the timer is off sets no alarm; switched on, the timer shows it as HH:MM
		click(a, "download_timer");
		ok((AlertDialog) ShadowDialog.getLatestDialog());
		assertEquals(null, alarm("com.i9i8.nanopage.DOWNLOAD_FAVORIATE_SITES"));
		click(a, "download_on_timer");
		assertEquals("Daily at 06:05", find(a, "download_timer").getSummary());
		click(a, "download_by_mobile");
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the latest broadcast is checked, because the list holds every intent sent so far.
		assertEquals("com.i9i8.nanopage.RESET_SUSPEND_SATE", sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void headlinesAndArticleScreens() {
		shadowOf((GridView) home.findViewById(R.id.sites)).performItemClick(0);
		NanopageReaderActivity reader = TestSupport.next(NanopageReaderActivity.class);
		// From the reader, menu item 4 opens settings with which=1; the article screen below uses
		// Menu.FIRST + 6 and which=2. Each value shows a different set of rows: support_zoom is
		// missing here, prefetch_count is missing there.
		PreferenceActivity a = settings(reader, 4);
		assertEquals(1, a.getIntent().getIntExtra("which", 0));
		click(a, "show_thumbnails");
		assertEquals(app.getString(R.string.msg_on_change_show_thumbnail), ShadowToast.getTextOfLatestToast());
		// The shared DataFetchProfile in the Registry follows the switch at once, without a
		// restart.
		assertTrue(((DataFetchProfile) Registry.get("DataFetchProfile")).isNeedThumbnail());
		click(a, "show_thumbnails");
		assertFalse(((DataFetchProfile) Registry.get("DataFetchProfile")).isNeedThumbnail());
		assertEquals(null, find(a, "support_zoom"));
		click(a, "prefetch_count");
		choose("20");
		assertEquals("20", config.getString("prefetch_count", null));
		assertEquals("20 articles", find(a, "prefetch_count").getSummary());

		ListView headlines = reader.findViewById(R.id.headlines);
		TestSupport.waitFor(() -> headlines.getAdapter().getCount() > 0);
		shadowOf(headlines).performItemClick(0);
		a = settings(TestSupport.next(NanopageArticleActivity.class), Menu.FIRST + 6);
		assertEquals(2, a.getIntent().getIntExtra("which", 0));
		assertEquals(null, find(a, "prefetch_count"));
		click(a, "support_zoom");
		assertTrue(config.getBoolean("support_zoom", false));
		assertTrue(PreferencesStore.supportZoom);
	}

	@Test
	public void skinsAreFetchedOnceThenNotModified() throws Exception {
		File night = new File(app.getFilesDir(), Constants.THEME_BLACK_CSS_FILE);
		// The night CSS is written by a background fetch at start, so the test waits until the
		// file exists and its text equals PreferencesStore.themeNightCSS; read() returns null
		// while the file is unreadable.
		TestSupport.waitFor(() -> night.exists() && PreferencesStore.themeNightCSS.equals(read(night)));
		String version = config.getString("skins_version", null);
		assertNotNull(version);

		night.delete();
		// start() then join() runs one refresh to its end on this thread's watch.
		Thread again = new RefreshSkinsThread(app);
		again.start();
		again.join();
		// With the stored version already in place, the refresh writes no file and keeps the
		// version.
		assertFalse(night.exists());
		assertEquals(version, config.getString("skins_version", null));
	}

	/** Opens the settings from a screen's options menu item. */
	private static PreferenceActivity settings(Activity from, int menuItem) {
		shadowOf(from).clickMenuItem(menuItem);
		return TestSupport.next(NanopagePreferenceActivity.class);
	}

	/** Leaves settings by the title bar's back button; the home grid it starts. */
	private NanopageSitesActivity backHome(PreferenceActivity a) {
		a.findViewById(R.id.back_button).performClick();
		// The back button finishes settings and starts home itself; that started intent is read
		// next.
		assertTrue(a.isFinishing());
		Intent home = shadowOf(app).getNextStartedActivity();
		// The flag is tested with a bit mask: a non-zero result means FLAG_ACTIVITY_CLEAR_TOP is
		// set.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// Robolectric does not launch started activities, so home is built from that intent.
		return Robolectric.buildActivity(NanopageSitesActivity.class, home).setup().get();
	}

	/** The title bar colour of a context's theme, or of a theme style. */
	private static int titleColour(Context c, int style) {
		TypedValue v = new TypedValue();
		(style == 0 ? c : new ContextThemeWrapper(c, style)).getTheme().resolveAttribute(R.attr.windowTitleBackground, v, true);
		return v.data;
	}

	private static Preference find(PreferenceActivity a, String key) {
		return a.findPreference(key);
	}

	/** Taps the row of the preference with this key, as the user does. */
	private static void click(PreferenceActivity a, String key) {
		ListView list = a.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are matched by preference key, not by title, so labels can change without
			// breaking the tests.
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				shadowOf(list).performItemClick(i);
				// Idling runs the click handler and any dialog it posts before the caller inspects
				// them.
				shadowOf(android.os.Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	/** Picks the entry with this label in the open list dialog. */
	private static void choose(String label) {
		ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		CharSequence[] items = d.getItems();
		for (int i = 0; i < items.length; i++) {
			// contentEquals compares the String with a CharSequence by its characters, whatever
			// the item's class.
			if (label.contentEquals(items[i])) {
				d.clickOnItem(i);
				shadowOf(android.os.Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no entry " + label);
	}

	private static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		// Alarms are matched by the action of each PendingIntent's saved intent; the first match
		// is returned, or null when none is set.
		for (ShadowAlarmManager.ScheduledAlarm s : shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			if (action.equals(shadowOf(s.operation).getSavedIntent().getAction())) {
				return s;
			}
		}
		return null;
	}

	private static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Any failure, such as a missing file, returns null, so a waitFor check on it stays
			// false.
			return null;
		}
	}
}
