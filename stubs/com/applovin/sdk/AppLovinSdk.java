// Stand-in for the AppLovin SDK: no ads here, every ad load fails with NO_FILL (204).
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class AppLovinSdk {
	private static AppLovinSdk instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final AppLovinAdService adService = (size, listener) -> handler.post(() -> listener.failedToReceiveAd(204));

	private AppLovinSdk() {
	}

	public static synchronized AppLovinSdk getInstance(Context context) {
		if (instance == null) {
			instance = new AppLovinSdk();
		}
		return instance;
	}

	public static void initializeSdk(Context context) {
	}

	public AppLovinAdService getAdService() {
		return adService;
	}
}
