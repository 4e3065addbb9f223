// Stand-in for Firebase Crashlytics: nothing is sent; while collection is on, logs and exceptions go to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
	private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
	private boolean collectionEnabled = true;

	private FirebaseCrashlytics() {
	}

	public static FirebaseCrashlytics getInstance() {
		return instance;
	}

	public void setUserId(String identifier) {
	}

	public void setCrashlyticsCollectionEnabled(boolean enabled) {
		collectionEnabled = enabled;
	}

	public void sendUnsentReports() {
	}

	public void log(String message) {
		if (collectionEnabled) {
			Log.i("FirebaseCrashlytics", message);
		}
	}

	public void recordException(Throwable throwable) {
		if (collectionEnabled) {
			Log.i("FirebaseCrashlytics", "non-fatal", throwable);
		}
	}
}
