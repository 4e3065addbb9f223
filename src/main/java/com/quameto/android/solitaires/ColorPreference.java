/*
 * A DialogPreference that stores a colour as an int; its XML default is a colour string, parsed
 * here and kept for the dialog to fall back on.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

// A colour setting (an int under its key); SettingsFragment shows ColorPreferenceDialogFragmentCompat for it.
public class ColorPreference extends DialogPreference {
	private int mDefaultColor;

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB" and throws
		// IllegalArgumentException for others; "#336699" gives 0xFF336699.
		mDefaultColor = Color.parseColor(a.getString(index));
		return mDefaultColor;
	}

	public int getDefaultValue() {
		// Stays 0 until onGetDefaultValue has run.
		return mDefaultColor;
	}
}
