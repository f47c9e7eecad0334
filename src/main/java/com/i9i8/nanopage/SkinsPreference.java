package com.i9i8.nanopage;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * The list of skins ("default", "pink", "black", "red") under the key "skins".
 */
public class SkinsPreference extends ListPreference {
	public SkinsPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
