/*
 * Loads an AppLovin banner for an AdWhirlLayout and hands the rendered view back through
 * reportSuccess, or calls reportFailure when loading fails. handle() builds an AppLovinAdView
 * sized by AdWhirlLayout.AD_size, wires a click listener, and requests the next ad asynchronously.
 * The load callbacks render the ad and report load or failure hints to the layout with this
 * ration's type.
 */
package com.adwhirl.adapters;

import android.app.Activity;
import android.graphics.Color;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.obj.Extra;
import com.adwhirl.obj.Ration;
import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

public final class ApplovinAdapter extends AdWhirlAdapter
{
	public static final String TAG = "Applovin";
	/**
	 * AD_size indexes these three parallel tables, so it must be 0, 1 or 2; sizes 0 and 1 both map
	 * to a 320x50 banner and 2 maps to a 728x90 leader.
	 */
	public static final AppLovinAdSize applovinBannerType[] =
		{
			AppLovinAdSize.BANNER, // 0
			AppLovinAdSize.BANNER, // 1
			AppLovinAdSize.LEADER, // 2
		};

	public static final int bannerWidth[] =
		{
			320, 320, 728
		};

	public static final int bannerHeight[] =
		{
			50, 50, 90
		};

	private AppLovinAdView applovinView;

	public ApplovinAdapter( AdWhirlLayout adWhirlLayout, Ration ration )
	{
		super( adWhirlLayout, ration );
	}

	@Override
	public void handle()
	{
		AdapterLog.d( TAG, String.format( "new request, AD_Size = %d", AdWhirlLayout.AD_size ) );

		// The layout is held weakly; if it is gone, nothing is requested and no failure is
		// reported.
		final AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
		if ( adWhirlLayout == null )
		{
			AdapterLog.e( TAG, "adWhirlLayout == null at handle()" );
			return;
		}

		Activity activity = adWhirlLayout.activityReference.get();
		if ( activity == null )
		{
			AdapterLog.e( TAG, "activity == null at handle()" );
			return;
		}

		AppLovinSdk sdk = AppLovinSdk.getInstance( activity );

		applovinView = new AppLovinAdView( sdk, applovinBannerType[AdWhirlLayout.AD_size], activity );

		Extra extra = adWhirlLayout.extra;
		// The background colour is built from the RGB components in the layout's Extra.
		int bgColor = Color.rgb( extra.bgRed, extra.bgGreen, extra.bgBlue );
		applovinView.setBackgroundColor( bgColor );

		applovinView.setAdClickListener( new AppLovinAdClickListener()
		{
			@Override
			public void adClicked( AppLovinAd ad )
			{
				// Uses the layout captured in handle, while the load callbacks re-read the weak
				// reference.
				adWhirlLayout.hintReportClick( ration.type );
			}
		} );

		// The load is asynchronous: the ad is requested from the SDK's ad service and rendered
		// into applovinView only once it arrives.
		sdk.getAdService().loadNextAd( applovinBannerType[AdWhirlLayout.AD_size], new AppLovinAdLoadListener()
		{
			@Override
			public void adReceived( AppLovinAd ad )
			{
				AdapterLog.d( TAG, "adReceived success" );
				AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
				if ( adWhirlLayout == null )
				{
					AdapterLog.e( TAG, "adWhirlLayout == null at adReceived" );
					return;
				}

				// instanceof is false here only for a null ad, so this check guards against a null
				// delivery.
				if ( !( ad instanceof AppLovinAd ) )
				{
					AdapterLog.e( TAG, "invalid AdView" );
					return;
				}

				applovinView.renderAd( ad );

				// The load hint is reported before reportSuccess hands the view to the layout with
				// the table width and height for AD_size.
				adWhirlLayout.hintReportLoaded( ration.type );
				reportSuccess( new AdWhirlLayout.ViewAdRunnable( adWhirlLayout, applovinView, bannerWidth[AdWhirlLayout.AD_size], bannerHeight[AdWhirlLayout.AD_size] ) );
			}

			@Override
			public void failedToReceiveAd( int errorCode )
			{
				AdapterLog.e( TAG, String.format( "failure: %d", errorCode ) );

				AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
				if ( adWhirlLayout == null )
				{
					AdapterLog.e( TAG, "adWhirlLayout == null at failedToReceiveAd" );
					return;
				}

				adWhirlLayout.hintReportFail( ration.type );

				// Clears the view's load listener before reporting failure; the fail hint is sent
				// only if the layout is still alive.
				applovinView.setAdLoadListener( null );
				reportFailure();
			}
		} );
	}
}
