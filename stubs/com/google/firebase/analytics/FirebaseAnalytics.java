// Stand-in for Firebase Analytics: nothing is sent; while collection is on, events and user properties go to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
	private static FirebaseAnalytics instance;
	private boolean collectionEnabled = true;

	private FirebaseAnalytics() {
	}

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new FirebaseAnalytics();
		}
		return instance;
	}

	public void setAnalyticsCollectionEnabled(boolean enabled) {
		collectionEnabled = enabled;
	}

	public void setUserProperty(String name, String value) {
		if (collectionEnabled) {
			Log.i("FirebaseAnalytics", "user property " + name + "=" + value);
		}
	}

	public void logEvent(String name, Bundle params) {
		if (collectionEnabled) {
			Log.i("FirebaseAnalytics", "event " + name + " " + params);
		}
	}
}
