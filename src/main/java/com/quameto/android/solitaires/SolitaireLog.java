/*
 * Passes debug and error messages to Android's Log under the given tag.
 */
package com.quameto.android.solitaires;

import android.util.Log;

class SolitaireLog {
	static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
