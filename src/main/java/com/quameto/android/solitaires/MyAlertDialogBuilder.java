/*
 * Builds alert dialogs that cannot be cancelled, using either an error style or a normal style. On
 * small screens with a large font scale it switches to a wide version of that style. A second
 * constructor can add a "don't show" button that saves a true flag under the given preferences
 * key.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.content.res.Resources;

import androidx.appcompat.app.AlertDialog;

import com.quameto.android.russiancell.R;

class MyAlertDialogBuilder extends AlertDialog.Builder {
	
	MyAlertDialogBuilder(Context context, boolean error) {
		super(context,
				resolveDialogTheme(
						context,
						error ? R.style.SolitaireErrorAlert : R.style.SolitaireDialogTheme));
		setCancelable(false);
	}
	
	MyAlertDialogBuilder(Context context, String prefsKey) {
		super(context, resolveDialogTheme(context, R.style.SolitaireDialogTheme));
		setCancelable(false);
		if(prefsKey != null)
			setNeutralButton(R.string.dont_show,
					(dialog, which) -> CardGameApplication.getAppPrefsEditor().putBoolean(prefsKey, true).apply());
	}
	
	/**
	 * Returns the style unchanged unless the font scale is at least 1.3 and the screen is below
	 * the size limit. Only the two known styles have wide versions.
	 */
	static int resolveDialogTheme(Context context, int theme) {
		Resources r = context.getResources();
		if(r.getConfiguration().fontScale < 1.3f)
			return theme; // do not adjust size for normal and lower text scales

		final int w = r.getDisplayMetrics().widthPixels;
		final int h = r.getDisplayMetrics().heightPixels;
		final float density = r.getDisplayMetrics().densityDpi;
		// squared screen diagonal in inches
		final float screenSize = (float)(w * w) / density / density + (float)(h * h) / density / density;
		if(screenSize >= 47.88)
			return theme; // do not adjust size for larger displays

		if(theme == R.style.SolitaireDialogTheme)
			return R.style.SolitaireDialogThemeWide;
		if(theme == R.style.SolitaireErrorAlert)
			return R.style.SolitaireErrorAlertWide;

		return theme;
	}

}
