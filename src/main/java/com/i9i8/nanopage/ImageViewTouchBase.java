package com.i9i8.nanopage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that fits its bitmap into the view (the base matrix) and lets the user zoom and
 * pan on top of that (the supplementary matrix). Scale 1 is the fitted size.
 */
abstract class ImageViewTouchBase extends ImageView {

	/** Told about a bitmap the view has stopped showing. */
	interface Recycler {
		void recycle(Bitmap b);
	}

	private static final float ZOOM_STEP = 1.25f;

	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mValues = new float[9];

	private RotateBitmap mBitmapDisplayed = new RotateBitmap(null, 0);
	private Recycler mRecycler;

	/** Largest zoom allowed for the current bitmap. */
	float mMaxZoom = 1f;

	public ImageViewTouchBase(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public void setRecycler(Recycler recycler) {
		mRecycler = recycler;
	}

	/**
	 * Shows the bitmap fitted into the view; resetSupp also drops the user's zoom and pan. Before
	 * the first layout the fit is computed in onLayout.
	 */
	public void setImageRotateBitmapResetBase(RotateBitmap bitmap, boolean resetSupp) {
		Bitmap old = mBitmapDisplayed.getBitmap();
		mBitmapDisplayed = bitmap;
		super.setImageBitmap(bitmap.getBitmap());
		if (old != null && old != bitmap.getBitmap() && mRecycler != null) {
			mRecycler.recycle(old);
		}
		if (resetSupp) {
			mSuppMatrix.reset();
		}
		resetBase();
	}

	/** Drops the bitmap. */
	public void clear() {
		setImageRotateBitmapResetBase(new RotateBitmap(null, 0), true);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			resetBase();
		}
	}

	private void resetBase() {
		mBaseMatrix.reset();
		mMaxZoom = 1f;
		float w = getWidth();
		float h = getHeight();
		if (mBitmapDisplayed.getBitmap() != null && w > 0 && h > 0) {
			float bw = mBitmapDisplayed.getWidth();
			float bh = mBitmapDisplayed.getHeight();
			float scale = Math.min(w / bw, h / bh);
			mBaseMatrix.set(mBitmapDisplayed.getRotateMatrix());
			mBaseMatrix.postScale(scale, scale);
			mBaseMatrix.postTranslate((w - bw * scale) / 2, (h - bh * scale) / 2);
			// at least 3x (the double-tap zoom), or twice the bitmap's own pixel size
			mMaxZoom = Math.max(3f, 2f / scale);
		}
		setImageMatrix(getImageViewMatrix());
	}

	private Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	/** The user's zoom; 1 is the fitted size. */
	public float getScale() {
		mSuppMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	/**
	 * Moves the image back into view along the given axes: centred when smaller than the view,
	 * otherwise with no gap at its edges.
	 */
	public void center(boolean horizontal, boolean vertical) {
		Bitmap bitmap = mBitmapDisplayed.getBitmap();
		if (bitmap == null) {
			return;
		}
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		getImageViewMatrix().mapRect(rect);
		float dx = horizontal ? shift(rect.left, rect.right, getWidth()) : 0;
		float dy = vertical ? shift(rect.top, rect.bottom, getHeight()) : 0;
		postTranslate(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}

	private static float shift(float start, float end, int size) {
		if (end - start < size) {
			return (size - (end - start)) / 2 - start;
		} else if (start > 0) {
			return -start;
		} else if (end < size) {
			return size - end;
		}
		return 0;
	}

	/** Moves the image without redrawing; callers then call center or panBy. */
	protected void postTranslate(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
	}

	public void panBy(float dx, float dy) {
		postTranslate(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}

	/** Zooms about the view's centre, at most to mMaxZoom. */
	public void zoomTo(float scale) {
		zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
	}

	private void zoomTo(float scale, float centerX, float centerY) {
		scale = Math.min(scale, mMaxZoom);
		float delta = scale / getScale();
		mSuppMatrix.postScale(delta, delta, centerX, centerY);
		setImageMatrix(getImageViewMatrix());
		center(true, true);
	}

	/** Brings the point x, y to the centre and zooms there. */
	public void zoomToPoint(float scale, float x, float y) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		panBy(cx - x, cy - y);
		zoomTo(scale, cx, cy);
	}

	public void zoomIn() {
		zoomTo(getScale() * ZOOM_STEP);
	}

	/** Zooms out, not below the fitted size. */
	public void zoomOut() {
		zoomTo(Math.max(1f, getScale() / ZOOM_STEP));
	}
}
