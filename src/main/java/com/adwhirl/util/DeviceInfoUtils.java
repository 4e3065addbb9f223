/*
 * Device-level helpers: an installation id kept in its own prefs file, an online check, and ways
 * to check for or reach the main thread.
 */
package com.adwhirl.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.quameto.android.solitaires.CardGameApplication;

import java.util.UUID;

public class DeviceInfoUtils {
	private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";

	// an id made once for this installation
	public static synchronized String getDeviceId(Context context) {
		// Synchronized, so two threads can't each create and store a different id; an empty string
		// means no id has been made yet.
		SharedPreferences prefs = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
		String id = prefs.getString(PREF_UNIQUE_ID, "");
		if (id.isEmpty()) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(PREF_UNIQUE_ID, id).apply();
		}
		return id;
	}

	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) CardGameApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// False when there is no connectivity service, no active network, or that network is not
		// connected.
		return info != null && info.isConnected();
	}

	public static void assertUIThread() {
		// Reports instead of throwing, so code running off the main thread carries on.
		AdWhirlUtil.NonFatalError.checkAndReportIf(Looper.myLooper() != Looper.getMainLooper(), "not on the UI thread");
	}

	public static void executeOnMainLoop(Runnable runnable) {
		// On the main thread the runnable runs at once, before this returns; from any other thread
		// it is queued and runs later.
		if (Looper.myLooper() == Looper.getMainLooper())
			runnable.run();
		else
			new Handler(Looper.getMainLooper()).post(runnable);
	}
}
