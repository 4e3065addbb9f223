/*
 * Requests a MoPub banner for the AdWhirl layout, with size and ad unit chosen from
 * AdWhirlLayout.AD_size. handle() checks that the layout and activity still exist, picks the ad
 * unit ID from the ration's key or from a matching alternative, and reuses or creates one
 * MoPubView. It applies the background colour, installs a listener and loads a single ad with
 * autorefresh turned off. The listener turns a load into a size-specific success report, a click
 * into a click hint and a failure into a fail hint plus reportFailure. didRemoveView destroys the
 * view so that the next request builds a new one.
 */
package com.adwhirl.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.obj.Extra;
import com.adwhirl.obj.Ration;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import org.json.JSONException;
import org.json.JSONObject;

public final class MoPubAdapter extends AdWhirlAdapter {
    public static final String TAG = "MoPub";

    /**
     * The width and height tables are indexed by AD_size: 0 and 1 give 320 by 50, and 2 gives 728
     * by 90. Any other AD_size throws ArrayIndexOutOfBoundsException.
     */
    public static final int[] bannerWidth = {
        320,
        320,
        728
    };

    public static final int[] bannerHeight = {
        50,
        50,
        90
    };

    private MoPubView moPubView;

    public MoPubAdapter(AdWhirlLayout adWhirlLayout, Ration ration) {
        super(adWhirlLayout, ration);
    }

    @Override
    public void handle() {
        AdapterLog.d(TAG, String.format("new request, AD_Size = %d", AdWhirlLayout.AD_size));

        AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
        if (adWhirlLayout == null) {
            AdapterLog.e(TAG, "adWhirlLayout == null at handle()");
            return;
        }

        Activity activity = adWhirlLayout.activityReference.get();
        if (activity == null) {
            AdapterLog.e(TAG, "activity == null at handle()");
            return;
        }

        // The ration's key is the default ad unit, and a matching alternative can replace it.
        String pubId = ration.key;

        if (ration.alternatives != null && ration.alternatives.length() > 0) {
            // The first alternative whose width matches the current size wins. For example, with
            // AD_size 2 the width is 728, so an entry with width 728 supplies the key.
            int alternativesWidth = bannerWidth[AdWhirlLayout.AD_size];
            try {
                for (int index = 0; index < ration.alternatives.length(); ++index) {
                    JSONObject alternativeJSON = ration.alternatives.getJSONObject(index);
                    if (alternativeJSON != null && alternativeJSON.getInt("width") == alternativesWidth) {
                        pubId = alternativeJSON.getString("key");
                        break;
                    }
                }
            } catch (JSONException exception) {
                Log.e(TAG, "JSONException in parsing ration.alternatives JSON.", exception);
        	}
        }

        // A missing ad unit ID is reported as a failure before any view is touched.
        if (pubId == null) {
            AdapterLog.e(TAG, "Event key is null");
            reportFailure();
            return;
        }

        // The view persists across handle() calls until didRemoveView destroys it; only its ad
        // unit ID is set again each time.
        if (moPubView == null) {
            moPubView = new MoPubView(activity);
        }
        moPubView.setAdUnitId(pubId);


        Extra extra = adWhirlLayout.extra;
        int bgColor = Color.rgb(extra.bgRed, extra.bgGreen, extra.bgBlue);
        moPubView.setBackgroundColor(bgColor);

        // Setting a new listener replaces any listener left from an earlier request on the same
        // view.
        moPubView.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(MoPubView banner) {
                AdapterLog.d(TAG, "onAdLoaded success");
                AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
                if (adWhirlLayout == null) {
                    AdapterLog.e(TAG, "adWhirlLayout == null at onAdLoaded()");
                } else {
                    if (!(banner instanceof com.mopub.mobileads.MoPubView)) {
                        AdapterLog.e(TAG, "invalid AdView");
                    } else {
                        adWhirlLayout.hintReportLoaded(ration.type);
                        // The success report uses the width and height for the AD_size read at
                        // load time.
                        reportSuccess(new AdWhirlLayout.ViewAdRunnable(adWhirlLayout, banner, bannerWidth[AdWhirlLayout.AD_size], bannerHeight[AdWhirlLayout.AD_size]));
                    }
                }
            }

            @Override
            public void onBannerClicked(MoPubView banner) {
                AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
                if (adWhirlLayout == null) {
                    AdapterLog.e(TAG, "adWhirlLayout == null at onBannerClicked");
                } else {
                    adWhirlLayout.hintReportClick(ration.type);
                }
            }

            // Expansion and collapse are ignored; only load, click and failure reach the layout.
            @Override
            public void onBannerCollapsed(MoPubView banner) {
            }

            @Override
            public void onBannerExpanded(MoPubView banner) {
            }

            @Override
            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                AdapterLog.e(TAG,String.format("onError: %s", errorCode.toString()));

                // Clearing the listener stops further callbacks from this view from reporting
                // again after a failure.
                moPubView.setBannerAdListener(null);

                AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
                if (adWhirlLayout == null) {
                    AdapterLog.e(TAG, "adWhirlLayout == null at onBannerFailed()");
                } else {
                    adWhirlLayout.hintReportFail(ration.type);
                    reportFailure();
                }
            }
        });

        moPubView.loadAd();

        // Autorefresh is switched off once the load has started, so the view does not fetch more
        // ads on its own timer.
        moPubView.setAutorefreshEnabled(false);
    }

    @Override
    public void didRemoveView() {
        super.didRemoveView();

        if (moPubView != null) {
            moPubView.destroy();
            moPubView = null;

            AdapterLog.d(TAG, "adapter destroyed");
        }
    }

}
