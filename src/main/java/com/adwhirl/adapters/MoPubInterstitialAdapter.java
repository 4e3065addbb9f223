/*
 * Wraps a MoPub interstitial behind the InterstitialAdapter contract and turns MoPub's load, show,
 * click and dismiss callbacks into reports to the InterstitialAdManager. The SDK is initialized
 * through a flag shared by all instances: the first adapter creates its ad in the initialization
 * callback, and later ones create it at once. preload() asks MoPub to load and show() displays a
 * ready ad. The listener callbacks keep adLoaded and isShowing current, so preload() will not
 * reload while an ad is loaded or on screen.
 */
package com.adwhirl.adapters;

import android.app.Activity;
import android.os.Build;

import com.adwhirl.InterstitialAdManager;
import com.adwhirl.obj.Ration;
import com.adwhirl.util.AdWhirlUtil;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

public final class MoPubInterstitialAdapter extends InterstitialAdapter implements MoPubInterstitial.InterstitialAdListener {

	public final static String TAG = "MoPubIntersitial";
	/**
	 * Shared by every instance. It is set only after an SDK initialization finishes and is cleared
	 * by destroy(), so an adapter built after a destroy initializes the SDK again.
	 */
	private static boolean isInitialized = false;

	private final InterstitialAdManager _caller;
	private MoPubInterstitial interstitialAd;
	private boolean isShowing;
	boolean adLoaded;

	public MoPubInterstitialAdapter(Activity activity, Ration ration, InterstitialAdManager manager) {
		_caller = manager;
		String key = ration.key;
		// A non-null key from getSuitableKey replaces ration.key; otherwise the ration's own key
		// is used.
		String otherKey = super.getSuitableKey(activity, ration);
		if (otherKey != null) {
			key = otherKey;
		}
		_type = ration.type;
		adLoaded = false;
		if (!isInitialized) {
			SdkConfiguration.Builder builder = new SdkConfiguration.Builder(key);
			builder.withLogLevel(MoPubLog.LogLevel.INFO);
			MoPub.initializeSdk(activity, builder.build(), initSdkListener(activity, key));
		} else {
			initAd(activity, key);
		}
	}

	private SdkInitializationListener initSdkListener(Activity activity, String key) {
		return new SdkInitializationListener() {
			@Override
			public void onInitializationFinished() {
				initAd(activity, key);
				// Set only after initAd, so an adapter built before this callback fires also takes
				// the initializeSdk path.
				isInitialized = true;
			}
		};
	}

	@Override
	public void initAd(Activity activity, String key) {
		AdapterLog.d(TAG, "initIAD");
		
		// With no key the ad object stays null, so show(), preload() and isAdLoaded() all return
		// false.
		if (key == null) {
			AdapterLog.e(TAG, "Key is missing");
			return;
		}
		// The MoPub object is created once per adapter; a repeat call only registers this adapter
		// as its listener again.
		if (interstitialAd == null) {
			interstitialAd = new MoPubInterstitial(activity, key);
		}
		interstitialAd.setInterstitialAdListener(this);
	}

	@Override
	public boolean show() {
		if (interstitialAd == null) {
			AdapterLog.e(TAG, "IAD is null");
			return false;
		}
		if (interstitialAd.isReady()) {
			try{
				interstitialAd.show();
			} catch (Throwable e) {
				AdWhirlUtil.NonFatalError.collectReport("Mopub Ad show() failed", e);
				adLoaded = false;
				reportError(_caller, _type);
				return false;
			}
			// A shown ad is spent, so adLoaded is cleared to let the next preload() request a new
			// one.
			adLoaded = false;
			return true;
		} else {
			AdapterLog.e(TAG, "IAD not ready");
		}
		return false;
	}

	@Override
	public boolean isAdLoaded() {
		if (interstitialAd == null) {
			AdapterLog.e(TAG, "IAD is null");
			return false;
		}
		return interstitialAd.isReady();
	}

	@Override
	public boolean preload() {
		AdapterLog.d(TAG, "preloadIAD");
		if (interstitialAd == null) {
			AdapterLog.e(TAG, "IAD is null");
			return false;
		}
		// Loading is refused below Jelly Bean, while an ad is on screen, and while a loaded ad has
		// not yet been shown.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			AdapterLog.e(TAG, "OS version too old");
			return false;
		}
		if (isShowing) {
			AdapterLog.e(TAG, "IAD is showing");
			return false;
		}
		if (adLoaded) {
			AdapterLog.e(TAG, "IAD already loaded");
			return false;
		}
		try{
			interstitialAd.load();
		} catch (Throwable e) {
			AdWhirlUtil.NonFatalError.collectReport("Ad load() failed", e);
			reportError(_caller, _type);
			return false;
		}
		return true;
	}

	@Override
	public void onInterstitialLoaded(MoPubInterstitial interstitial) {
		AdapterLog.d(TAG, "IAD loaded");
		adLoaded = true;
	}

	@Override
	public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
		AdapterLog.e(TAG, String.format("IAD onError: %s", errorCode.toString()));
		adLoaded = false;
		reportError(_caller, _type);
	}

	@Override
	public void onInterstitialShown(MoPubInterstitial interstitial) {
		isShowing = true;
		_caller.reportShow(_type);
		AdapterLog.d(TAG, "IAD displayed");
	}

	@Override
	public void onInterstitialClicked(MoPubInterstitial interstitial) {
		_caller.reportClick(_type);
		AdapterLog.d(TAG, "IAD clicked");
	}

	@Override
	public void onInterstitialDismissed(MoPubInterstitial interstitial) {
		AdapterLog.d(TAG, "IAD closed");
		isShowing = false;
		reportSuccess(_caller);
	}

	@Override
	public void destroy() {
		if (interstitialAd != null) interstitialAd.destroy();
		interstitialAd = null;
		// Clears the shared flag for all instances, not just this one.
		isInitialized = false;
	}

}
