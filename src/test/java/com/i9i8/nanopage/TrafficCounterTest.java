/*
 * Drives the hidden traffic-counter screen under Robolectric. The home grid's menu item 6 stays
 * hidden until the seven key presses arrive, and then it opens the counter activity. The first
 * test starts counting and loads a site in the reader so requests get recorded. It then reads the
 * expandable list's group and child rows straight from the adapter, and finally stops and clears
 * the counts. The second test checks that a stored preference turns the counter on at launch.
 * start() resets the singleton counter and the config-loaded flag, because both are static and
 * survive between tests in the same process.
 */
package com.i9i8.nanopage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dorterix.nanopage.common.TrafficCounter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hidden traffic counter, opened from the home grid by typing N,E,T,W,O,R,K. */
@RunWith(RobolectricTestRunner.class)
public class TrafficCounterTest {
	private Application app;

	@Before
	public void start() {
		app = RuntimeEnvironment.getApplication();
		// Forces the preferences to be read again from SharedPreferences on the next launch, so a
		// value the test has just written (as in counterStaysOnAfterRestart) is seen.
		PreferencesStore.isConfigLoaded = false;
		// Turns off and empties the process-wide counter, so the enabled state and byte counts
		// from an earlier test do not carry into this one.
		TrafficCounter.getInstance().turnOff();
		TrafficCounter.getInstance().clear();
		// a new process: nothing cached in memory yet
		AppRuntime.getWebClient().enableCache(true);
	}

	/**
	 * Launches the main activity, which goes on to open the sites screen; the helper picks that
	 * screen up and returns it.
	 */
	private static NanopageSitesActivity home() {
		Robolectric.buildActivity(NanopageMainActivity.class).setup();
		return TestSupport.next(NanopageSitesActivity.class);
	}

	@Test
	public void countsTheAppsOwnRequests() {
		NanopageSitesActivity home = home();
		// Item 6 of the options menu is the counter entry, and it is hidden before the key
		// sequence is typed.
		assertFalse(menu(home).findItem(6).isVisible());
		for (int key : new int[] { KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_T, KeyEvent.KEYCODE_W,
				KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_K }) {
			// Each key is sent as a down event followed by an up event, the same pair a real
			// keyboard produces.
			home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
		assertTrue(menu(home).findItem(6).isVisible());
		// Opens the counter screen from the menu item that is now visible.
		shadowOf(home).clickMenuItem(6);
		NanopageTrafficCounterActivity counter = TestSupport.next(NanopageTrafficCounterActivity.class);
		// Stop starts out disabled because start() left counting off.
		assertFalse(counter.findViewById(R.id.stop).isEnabled());

		counter.findViewById(R.id.start).performClick();
		// Tapping Start stores the flag "enable_traffic_counter" in "nanopage_config", the same
		// key counterStaysOnAfterRestart seeds.
		assertTrue(app.getSharedPreferences("nanopage_config", 0).getBoolean("enable_traffic_counter", false));
		GridView grid = home.findViewById(R.id.sites);
		// Opening the first site in the grid makes the app fetch pages, which gives the counter
		// bytes to record.
		shadowOf(grid).performItemClick(0);
		TestSupport.next(NanopageReaderActivity.class);
		counter.findViewById(R.id.refresh).performClick();
		ExpandableListView list = counter.findViewById(R.id.traffic_counter);
		// Group 0 is the TOTAL row, group 1 is the reading category, and child 0 of group 1 is the
		// site just opened.
		assertEquals("TOTAL", row(list, 0, -1, R.id.name));
		assertEquals("阅读", row(list, 1, -1, R.id.name));
		// The download size must be a nonzero byte count or a KB value, for example "512 B" or
		// "1.2 KB"; "0 B" does not match.
		assertTrue(row(list, 1, -1, R.id.download).matches("[1-9][0-9]* B|.* KB"));
		assertEquals("Engadget", row(list, 1, 0, R.id.name));

		counter.findViewById(R.id.stop).performClick();
		assertTrue(counter.findViewById(R.id.start).isEnabled());
		// After Clear, both the total's download and group 4's upload read "0 B".
		counter.findViewById(R.id.clear).performClick();
		assertEquals("0 B", row(list, 0, -1, R.id.download));
		assertEquals("0 B", row(list, 4, -1, R.id.upload));
	}

	@Test
	public void counterStaysOnAfterRestart() {
		// commit writes synchronously, so the flag is already saved when the launch reads the
		// preferences.
		app.getSharedPreferences("nanopage_config", 0).edit().putBoolean("enable_traffic_counter", true).commit();
		home();
		assertTrue(TrafficCounter.getInstance().isEnabled());
	}

	/**
	 * Builds a new menu through a PopupMenu on each call and runs the activity's create and
	 * prepare callbacks, so item visibility reflects the current state.
	 */
	private static Menu menu(NanopageSitesActivity home) {
		Menu menu = new PopupMenu(home, home.findViewById(R.id.sites)).getMenu();
		home.onCreateOptionsMenu(menu);
		home.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** The text a group row (child -1) or child row of the counter list shows. */
	private static String row(ExpandableListView list, int group, int child, int view) {
		ExpandableListAdapter a = list.getExpandableListAdapter();
		// A negative child reads the group row; otherwise it reads that child. Passing a null
		// convertView makes the adapter build a new row, and view is the id of a TextView inside
		// that row.
		View v = child < 0 ? a.getGroupView(group, false, null, list) : a.getChildView(group, child, false, null, list);
		return ((TextView) v.findViewById(view)).getText().toString();
	}
}
