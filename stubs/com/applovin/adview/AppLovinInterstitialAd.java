// Stand-in for AppLovin interstitials: the dialog never has an ad ready, so it never shows.
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinSdk;

public final class AppLovinInterstitialAd {
	private AppLovinInterstitialAd() {
	}

	public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
		return new AppLovinInterstitialAdDialog() {
			@Override
			public void setAdClickListener(AppLovinAdClickListener listener) {
			}

			@Override
			public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
			}

			@Override
			public void setAdLoadListener(AppLovinAdLoadListener listener) {
			}

			// Always false in this stub, unlike AppLovin, where it turns true once an ad has
			// loaded.
			@Override
			public boolean isAdReadyToDisplay() {
				return false;
			}

			@Override
			public void show() {
			}
		};
	}
}
