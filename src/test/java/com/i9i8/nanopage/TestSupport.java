package com.i9i8.nanopage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Test support: the app's start as the launcher gives it, and waiting for its worker threads. */
final class TestSupport {
	private TestSupport() {
	}

	/** Runs the main looper until cond holds; fails after 20 s. */
	static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until a shown TextView under root reads text, and returns it. */
	static View text(View root, String text) {
		final View[] found = new View[1];
		waitFor(() -> (found[0] = find(root, text)) != null);
		return found[0];
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View r = find(((ViewGroup) v).getChildAt(i), text);
			if (r != null) {
				return r;
			}
		}
		return null;
	}

	/** Taps v as the user does: the nearest click listener, else the list row it sits in. */
	static void tap(View v) {
		while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		if (v.hasOnClickListeners()) {
			v.performClick();
		} else {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			int pos = list.getPositionForView(v);
			list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses back on top, which is to finish, and brings the activity under it to the front again. */
	static void back(Activity top, Activity under) {
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(top.isFinishing());
		Instrumentation in = new Instrumentation();
		in.callActivityOnRestart(under);
		in.callActivityOnStart(under);
		in.callActivityOnResume(under);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the next activity that the app starts, checks its class, and starts it. */
	static <T extends Activity> T next(Class<T> cls) {
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertNotNull(started[0].getComponent());
		assertEquals(cls.getName(), started[0].getComponent().getClassName());
		return Robolectric.buildActivity(cls, started[0]).setup().get();
	}

	/**
	 * Starts from the launcher as a new process with a new card in (the web client, the settings
	 * and the app's folder outlive the test's application); returns the home grid.
	 */
	static NanopageSitesActivity startWithCard() throws IOException {
		Path dir = Paths.get((String) ReflectionHelpers.getStaticField(Utils.class, "APP_DIR"));
		if (Files.exists(dir)) {
			try (Stream<Path> files = Files.walk(dir)) {
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Utils.isWebClientInited = false;
		PreferencesStore.isConfigLoaded = false;
		Robolectric.buildActivity(NanopageMainActivity.class).setup();
		return next(NanopageSitesActivity.class);
	}

	/** Opens the home grid's block at position; returns the headline list once it has rows. */
	static ListView openSite(NanopageSitesActivity home, int position) {
		GridView grid = (GridView) home.findViewById(R.id.sites);
		waitFor(() -> grid.getChildCount() > position);
		grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
		ListView list = (ListView) next(NanopageReaderActivity.class).findViewById(R.id.headlines);
		waitFor(() -> list.getCount() > 0);
		return list;
	}

	/** GET http://localhost/stub/{down,up,stats,bk}: the stub server's control and records. */
	static String stub(String what) {
		try (InputStream in = new URL("http://localhost/stub/" + what).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The row view the list's adapter makes for position. */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** Draws the activity's window into target/screens/<name>.png (needs @GraphicsMode(NATIVE)). */
	static File saveScreen(Activity activity, String name) throws IOException {
		View v = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bitmap));
		File file = new File("target/screens", name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
