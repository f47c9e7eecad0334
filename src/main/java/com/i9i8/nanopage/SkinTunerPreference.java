/*
 * A dialog preference for an alpha value from 0 to 255. The seek bar starts at mValue, and each
 * move updates the preview's alpha live. When the dialog closes with the positive button, the
 * change listener is asked, and only if it accepts is the value kept and persisted. The default
 * comes from the XML attribute, falling back to 255.
 */
package com.i9i8.nanopage;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

/**
 * The widget's opacity, 0 (clear) to 255 (opaque), picked on a seek bar over a preview and
 * persisted as an int. The change listener gets an Integer.
 */
public class SkinTunerPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Both the seek bar's maximum and the default value, so the range is 0 to 255.
	 */
	private static final int MAX_ALPHA = 255;

	/**
	 * The last value accepted or restored; each new dialog opens on it.
	 */
	private int mValue = MAX_ALPHA;
	private SeekBar mSeekBar;
	private ImageView mPreview;

	public SkinTunerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.skintuner_dialog, null);
		mPreview = (ImageView) view.findViewById(R.id.preview);
		// The seek bar must carry the platform id android.R.id.progress in skintuner_dialog.
		mSeekBar = (SeekBar) view.findViewById(android.R.id.progress);
		mSeekBar.setMax(MAX_ALPHA);
		// The preview starts at the current value so it matches the bar before any move.
		mSeekBar.setProgress(mValue);
		mPreview.setImageAlpha(mValue);
		mSeekBar.setOnSeekBarChangeListener(this);
		return view;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only the preview changes while dragging; nothing is stored until the dialog closes.
		mPreview.setImageAlpha(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// A cancelled dialog keeps mValue, so the next dialog reopens on the old value.
		if (positiveResult) {
			int value = mSeekBar.getProgress();
			// The value is stored only if the change listener accepts it.
			if (callChangeListener(Integer.valueOf(value))) {
				mValue = value;
				persistInt(value);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Used when the XML default is given; 255 if the attribute is not an int.
		return a.getInt(index, MAX_ALPHA);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			// The persisted int wins, and mValue is the fallback when nothing is stored yet.
			mValue = getPersistedInt(mValue);
		} else {
			mValue = (Integer) defaultValue;
			// The default is written at once, so later reads find it stored.
			persistInt(mValue);
		}
	}
}
