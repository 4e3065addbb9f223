// Stand-in for the AppLovin interstitial dialog.
package com.applovin.adview;

import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;

public interface AppLovinInterstitialAdDialog {
	void setAdClickListener(AppLovinAdClickListener listener);

	void setAdDisplayListener(AppLovinAdDisplayListener listener);

	void setAdLoadListener(AppLovinAdLoadListener listener);

	boolean isAdReadyToDisplay();

	void show();
}
