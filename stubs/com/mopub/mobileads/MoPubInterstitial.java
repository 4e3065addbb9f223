// Stand-in for a MoPub interstitial: no ads here, every load fails with NO_FILL and it is never ready.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private InterstitialAdListener listener;

	public interface InterstitialAdListener {
		void onInterstitialLoaded(MoPubInterstitial interstitial);

		void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

		void onInterstitialShown(MoPubInterstitial interstitial);

		void onInterstitialClicked(MoPubInterstitial interstitial);

		void onInterstitialDismissed(MoPubInterstitial interstitial);
	}

	public MoPubInterstitial(Activity activity, String adUnitId) {
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void load() {
		handler.post(() -> {
			if (listener != null) {
				listener.onInterstitialFailed(this, MoPubErrorCode.NO_FILL);
			}
		});
	}

	public boolean isReady() {
		return false;
	}

	public boolean show() {
		return false;
	}

	public void destroy() {
		handler.removeCallbacksAndMessages(null);
		listener = null;
	}
}
