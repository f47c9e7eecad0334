package com.i9i8.nanopage;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A bitmap shown turned by a multiple of 90 degrees.
 */
class RotateBitmap {
	private final Bitmap mBitmap;
	private final int mRotation;

	public RotateBitmap(Bitmap bitmap, int rotation) {
		mBitmap = bitmap;
		mRotation = rotation % 360;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	private boolean isQuarterTurned() {
		return mRotation / 90 % 2 != 0;
	}

	/** Width as shown, after the rotation. */
	public int getWidth() {
		return isQuarterTurned() ? mBitmap.getHeight() : mBitmap.getWidth();
	}

	/** Height as shown, after the rotation. */
	public int getHeight() {
		return isQuarterTurned() ? mBitmap.getWidth() : mBitmap.getHeight();
	}

	/**
	 * Turns the bitmap about its centre and puts the turned image's top left corner at 0,0.
	 */
	public Matrix getRotateMatrix() {
		Matrix m = new Matrix();
		if (mRotation != 0) {
			m.postTranslate(-mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f);
			m.postRotate(mRotation);
			m.postTranslate(getWidth() / 2f, getHeight() / 2f);
		}
		return m;
	}
}
