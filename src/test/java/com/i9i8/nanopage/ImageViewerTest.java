/*
 * Robolectric tests, run with native graphics, that open the image viewer from the reader's intent
 * and wait until the first gallery image is decoded and shown. They then swipe, double tap and
 * long press to check paging, zoom, saving to storage and opening the original. Shown images are
 * compared pixel by pixel, and the saved file byte by byte, with the files under IMG.
 */
package com.i9i8.nanopage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The image viewer as the headline list opens Engadget's gallery (two photos) from the stub backend. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerTest {
	/**
	 * The path is relative to the working directory; the expected bitmaps and the saved copy are
	 * both compared against files here.
	 */
	private static final String IMG = "stubs/web/www.engadget.com/img/";

	private static ViewImageActivity open() throws Exception {
		ViewImageActivity v = Robolectric.buildActivity(ViewImageActivity.class, ArticleTest.fromReader(2)).setup().get();
		TestSupport.waitFor(() -> shows(v, "floor1.jpg"));
		return v;
	}

	private static boolean shows(ViewImageActivity v, String file) {
		Drawable d = ((ImageViewTouch) v.findViewById(R.id.image)).getDrawable();
		// Bitmap.sameAs compares size, configuration and pixels. Native graphics mode is what
		// gives the decoded bitmaps real pixel data to compare.
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().sameAs(BitmapFactory.decodeFile(IMG + file));
	}

	@Test
	public void galleryImagesShown() throws Exception {
		ViewImageActivity v = open();

		assertEquals(2, v.mImageSnippets.size());
		assertEquals(View.VISIBLE, v.findViewById(R.id.image).getVisibility());
	}

	@Test
	public void nextAndPreviousImage() throws Exception {
		ViewImageActivity v = open();
		View root = v.findViewById(R.id.rootLayout);

		// A swipe from x 300 to x 20 moves right to left and must show the second image; the
		// reverse swipe must bring back the first.
		ArticleTest.swipe(root, 300, 20);
		TestSupport.waitFor(() -> shows(v, "floor2.jpg"));
		ArticleTest.swipe(root, 20, 300);
		TestSupport.waitFor(() -> shows(v, "floor1.jpg"));
	}

	@Test
	public void doubleTapZooms() throws Exception {
		ViewImageActivity v = open();

		ArticleTest.doubleTap(v.findViewById(R.id.rootLayout));
		assertEquals(3f, ((ImageViewTouch) v.findViewById(R.id.image)).getScale(), 0.01f);
	}

	@Test
	public void saveImage() throws Exception {
		ViewImageActivity v = open();

		ArticleTest.longPressItem(v.findViewById(R.id.rootLayout), 0);
		// Removing "%s" leaves the tip's fixed text, and the rest of the toast is taken as the
		// saved path. This holds only while %s ends the string.
		String saved = v.getString(R.string.slide_saved_tip).replace("%s", "");
		TestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(saved));
		String path = ShadowToast.getTextOfLatestToast().substring(saved.length());
		assertTrue(path.contains("/samplevendor/images/"));
		// Files.mismatch returns -1 when the two files are byte-for-byte equal, so a negative
		// result means the saved copy matches the source.
		assertTrue(Files.mismatch(Paths.get(path), Paths.get(IMG + "floor1.jpg")) < 0);
	}

	@Test
	public void viewOriginal() throws Exception {
		ViewImageActivity v = open();

		ArticleTest.longPressItem(v.findViewById(R.id.rootLayout), 1);
		// The intent is read once, without polling, so the long-press item must start the activity
		// before the call returns.
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.engadget.com/img/floor1.jpg", view.getDataString());
	}
}
