// Stand-in for the AppLovin ad service: loads the next ad.
package com.applovin.sdk;

public interface AppLovinAdService {
	void loadNextAd(AppLovinAdSize adSize, AppLovinAdLoadListener callback);
}
