/*
 * Edits one ColorPreference value in a dialog. newInstance puts the preference key and default
 * colour into the arguments. onCreateDialogView loads the stored colour and builds a sample swatch
 * and three sliders that change mColor in place. onDialogClosed writes mColor back only after a
 * positive answer.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragment;

// The colour dialog of a ColorPreference: a sample and red, green and blue sliders; OK stores the colour.
public class ColorPreferenceDialogFragmentCompat extends PreferenceDialogFragment {
	private int mColor;
	private View mSample;

	public static ColorPreferenceDialogFragmentCompat newInstance(String key, int defaultColor) {
		ColorPreferenceDialogFragmentCompat fragment = new ColorPreferenceDialogFragmentCompat();
		Bundle b = new Bundle(2);
		b.putString(ARG_KEY, key);
		b.putInt("defaultColor", defaultColor);
		// ARG_KEY is the key PreferenceDialogFragment uses to find its preference, which is what
		// lets getPreference() work in the later callbacks.
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	protected View onCreateDialogView(Context context) {
		DialogPreference pref = getPreference();
		// Uses the default from the arguments when nothing is stored under the key.
		mColor = pref.getSharedPreferences().getInt(pref.getKey(), getArguments().getInt("defaultColor"));

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		mSample = new View(context);
		mSample.setBackgroundColor(mColor);
		// 48 dp turned into pixels, e.g. 144 px at density 3.0.
		layout.addView(mSample, LinearLayout.LayoutParams.MATCH_PARENT, (int) (48 * context.getResources().getDisplayMetrics().density));
		// Shifts 16, 8 and 0 make the red, green and blue sliders in that order; the alpha bits
		// 24–31 are never edited.
		for (int shift = 16; shift >= 0; shift -= 8) {
			final int channel = shift;
			SeekBar bar = new SeekBar(context);
			bar.setMax(255);
			// For 0xFF3366CC the green slider (shift 8) starts at 0x66, which is 102.
			bar.setProgress((mColor >> channel) & 0xFF);
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Clears this channel's byte and puts the new value in: green moved to 0x80
					// turns 0xFF3366CC into 0xFF3380CC, leaving alpha, red and blue as they were.
					mColor = (mColor & ~(0xFF << channel)) | (progress << channel);
					mSample.setBackgroundColor(mColor);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			layout.addView(bar);
		}
		return layout;
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		DialogPreference pref = getPreference();
		// A change listener that returns false blocks the write; apply() stores the value
		// asynchronously.
		if (positiveResult && pref.callChangeListener(mColor))
			pref.getSharedPreferences().edit().putInt(pref.getKey(), mColor).apply();
	}
}
