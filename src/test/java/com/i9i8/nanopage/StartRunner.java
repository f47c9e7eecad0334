package com.i9i8.nanopage;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Not a test: the README's start command. Starts the launcher activity against the stub server
 * (storage mounted, as on a phone), waits for the home grid and its first logo, prints the grid's
 * site titles and saves each screen it reached under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class StartRunner {
	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity main = Robolectric.buildActivity(NanopageMainActivity.class).setup().get();
		System.out.println("screen: " + TestSupport.saveScreen(main, "1-startup"));
		NanopageSitesActivity sites = TestSupport.next(NanopageSitesActivity.class);
		GridView grid = (GridView) sites.findViewById(R.id.sites);
		TestSupport.waitFor(() -> grid.getChildCount() > 1
				&& ((BitmapDrawable) ((ImageView) grid.getChildAt(0).findViewById(R.id.icon)).getDrawable()).getBitmap() != null);
		System.out.println("screen: " + TestSupport.saveScreen(sites, "2-home"));
		System.out.println("home grid: " + StartupTest.titles(grid));
	}
}
