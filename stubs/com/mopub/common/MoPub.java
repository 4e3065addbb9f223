// Stand-in for the MoPub SDK: initialisation finishes at once.
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MoPub {
	private MoPub() {
	}

	public static void initializeSdk(Context context, SdkConfiguration configuration, SdkInitializationListener listener) {
		new Handler(Looper.getMainLooper()).post(listener::onInitializationFinished);
	}
}
