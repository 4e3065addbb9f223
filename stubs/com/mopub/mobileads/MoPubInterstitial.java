// Stand-in for a MoPub interstitial: no network and no ad content here. A load fills at once (reports loaded);
// show reports shown and then dismissed, as if the user closed the ad.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private InterstitialAdListener listener;
	private boolean ready;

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
			ready = true;
			if (listener != null) {
				listener.onInterstitialLoaded(this);
			}
		});
	}

	public boolean isReady() {
		return ready;
	}

	public boolean show() {
		if (!ready) {
			return false;
		}
		ready = false;
		handler.post(() -> {
			if (listener != null) {
				listener.onInterstitialShown(this);
			}
		});
		handler.post(() -> {
			if (listener != null) {
				listener.onInterstitialDismissed(this);
			}
		});
		return true;
	}

	public void destroy() {
		handler.removeCallbacksAndMessages(null);
		listener = null;
		ready = false;
	}
}
