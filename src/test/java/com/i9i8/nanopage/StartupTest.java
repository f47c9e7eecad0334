/*
 * Starts the app from its launcher activity and follows the activity it starts next. With the stub
 * server up, the next activity is the home grid, whose tile labels are checked in order. With the
 * server switched off, it is the offline sites screen.
 */
package com.i9i8.nanopage;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.widget.GridView;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The start from the launcher: StartupActivity's client set-up, then the home grid or the offline sites. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	@Test
	public void launcherReachesFavouritesGrid() {
		Robolectric.buildActivity(NanopageMainActivity.class).setup();
		NanopageSitesActivity sites = TestSupport.next(NanopageSitesActivity.class);
		GridView grid = (GridView) sites.findViewById(R.id.sites);
		// Tiles appear only after the start-up work, so the test waits for more than one child.
		TestSupport.waitFor(() -> grid.getChildCount() > 1);
		assertEquals(Arrays.asList("Engadget", "World - Yahoo!", sites.getString(R.string.more_sites)), titles(grid));
	}

	@Test
	public void noServerGoesOffline() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A GET to /stub/down switches the stub server off. The finally block switches it back on
		// even if an assertion fails, so later tests find it running.
		new URL("http://localhost/stub/down").openStream().close();
		try {
			Robolectric.buildActivity(NanopageMainActivity.class).setup();
			NanopageOfflineSitesActivity offline = TestSupport.next(NanopageOfflineSitesActivity.class);
			// The offline screen has to know it was reached from the start.
			assertEquals(true, offline.getIntent().getBooleanExtra("is_from_start", false));
		} finally {
			new URL("http://localhost/stub/up").openStream().close();
		}
	}

	static List<String> titles(GridView grid) {
		List<String> ret = new ArrayList<String>();
		// Only children the grid has laid out are read, so tiles scrolled out of view are not
		// listed.
		for (int i = 0; i < grid.getChildCount(); i++) {
			ret.add(((TextView) grid.getChildAt(i).findViewById(R.id.site_name)).getText().toString());
		}
		return ret;
	}
}
