/*
 * Requests a Greystripe leaderboard ad sized 728 by 90 for the AdWhirl layout and reports the
 * outcome back to it. handle() checks that the layout and activity still exist, builds a
 * leaderboard view from the ration's key, sets its background from the layout's colours, registers
 * a listener and calls refresh() to fetch. A failed fetch detaches the listener and reports
 * failure, a fetched ad is checked and passed to reportSuccess, and a clickthrough becomes a click
 * hint on the layout. The banner field is shared by handle() and the failure callback.
 */
package com.adwhirl.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.obj.Extra;
import com.adwhirl.obj.Ration;
import com.greystripe.sdk.GSAd;
import com.greystripe.sdk.GSAdErrorCode;
import com.greystripe.sdk.GSAdListener;
import com.greystripe.sdk.GSLeaderboardAdView;

public final class GreystripeLBAdapter extends AdWhirlAdapter {
    public static final String TAG = "GS_LB";

    public static final int bannerWidth = 728;
    public static final int bannerHeight = 90;

    private GSLeaderboardAdView banner;

    public GreystripeLBAdapter(AdWhirlLayout adWhirlLayout, Ration ration) {
        super(adWhirlLayout, ration);
    }

    @Override
    public void handle() {
        // AD_size is logged only; the leaderboard size never depends on it.
        AdapterLog.d(TAG, String.format("new request, AD_Size = %d", AdWhirlLayout.AD_size));

        AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
        // A vanished layout or activity ends the request without any failure report.
        if (adWhirlLayout == null) {
            AdapterLog.e(TAG, "adWhirlLayout == null at handle()");
            return;
        }

        Activity activity = adWhirlLayout.activityReference.get();
        if (activity == null) {
            AdapterLog.e(TAG, "activity == null at handle()");
            return;
        }

        String gs_id=ration.key;

        // A null key fails the request straight away, so no view is built.
        if (gs_id == null) {
            Log.e("AdWhirl SDK", "Event key is null");
            reportFailure();
            return;
        }

        // A fresh leaderboard view replaces the field on every call.
        banner = new GSLeaderboardAdView(activity, gs_id);
        AdapterLog.d(TAG, String.format(": key:%s",ration.key));



        Extra extra = adWhirlLayout.extra;
        // The layout's Extra supplies the red, green and blue parts of an opaque background
        // colour.
        int bgColor = Color.rgb(extra.bgRed, extra.bgGreen, extra.bgBlue);
        banner.setBackgroundColor(bgColor);

        banner.addListener(new GSAdListener() {

            @Override
            public void onFailedToFetchAd(GSAd ad, GSAdErrorCode errorCode) {
                AdapterLog.e(TAG, String.format("onFailedToFetchAd failure: %s", errorCode));
                // Removing this listener first means no further callbacks from this view reach the
                // adapter after a failure.
                banner.removeListener(this);

                AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
                // The fail hint and reportFailure are sent together, and only while the layout
                // still exists.
                if (adWhirlLayout == null) {
                    AdapterLog.e(TAG, "adWhirlLayout == null at onFailedToFetchAd()");
                } else {
                    adWhirlLayout.hintReportFail(ration.type);
                    reportFailure();
                }
            }


			@Override
			public void onAdResize(GSAd ad, int width, int height, int offsetX, int offsetY) {
		 		AdapterLog.d(TAG, "onAdResize");
			}
			@Override
			public void onAdExpansion(GSAd ad) {
				AdapterLog.d(TAG, "onAdExpansion");
			}
			@Override
			public void onAdDismissal(GSAd ad) {
				AdapterLog.d(TAG, "onAdDismissal");
			}
			@Override
			public void onAdCollapse(GSAd ad) {
		 		AdapterLog.d(TAG, "onAdCollapse");
			}


			@Override
			public void onAdClickthrough(GSAd ad) {
				AdapterLog.d(TAG, "onAdClickthrough");
            	// A click is passed on as a hint only while the layout is still reachable.
            	AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
            	if (adWhirlLayout == null) {
            		AdapterLog.e(TAG, "adWhirlLayout == null at onAdClickthrough()");
                } else {
                	adWhirlLayout.hintReportClick(ration.type);
                }
	        }

			@Override
            public void onFetchedAd(GSAd ad) {
                AdapterLog.d(TAG, "onFetchedAd success");
                AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
                if (adWhirlLayout == null) {
                    AdapterLog.e(TAG, "adWhirlLayout == null at onAdLoaded()");
                } else {
	                // Here the loaded hint is sent only after the type check passes, together with
	                // reportSuccess.
	                if (!(ad instanceof GSAd)) {
	                    AdapterLog.e(TAG, "invalid AdView");
	                } else {
	                	adWhirlLayout.hintReportLoaded(ration.type);
	                    // The layout receives the ad view with the fixed 728 by 90 leaderboard
	                    // size.
	                    reportSuccess(new AdWhirlLayout.ViewAdRunnable(adWhirlLayout, (GSLeaderboardAdView) ad, bannerWidth, bannerHeight));
	                }
                }
            }
        });

        // refresh() issues the fetch, and its result comes back through the listener.
        banner.refresh();
    }

    private String getGSID() {
        return "YOUR_GREYSTRIPE_APP_ID";
    }
}
