package com.i9i8.nanopage;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the last decoded images of an article by position; the least recently used one goes
 * beyond the capacity.
 */
class BitmapCache implements ImageViewTouchBase.Recycler {
	private final LinkedHashMap<Integer, Bitmap> mBitmaps;

	public BitmapCache(final int capacity) {
		mBitmaps = new LinkedHashMap<Integer, Bitmap>(capacity + 1, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<Integer, Bitmap> eldest) {
				return size() > capacity;
			}
		};
	}

	public synchronized Bitmap getBitmap(int position) {
		return mBitmaps.get(position);
	}

	public synchronized void put(int position, Bitmap bitmap) {
		mBitmaps.put(position, bitmap);
	}

	/**
	 * Drops the entries without recycling them: one may still be on screen.
	 */
	public synchronized void clear() {
		mBitmaps.clear();
	}

	/**
	 * Called for a bitmap the view no longer shows; one still cached is kept.
	 */
	@Override
	public synchronized void recycle(Bitmap bitmap) {
		if (!mBitmaps.containsValue(bitmap)) {
			bitmap.recycle();
		}
	}
}
