/*
 * Requests a single Facebook banner for an AdWhirlLayout, but only when the package
 * com.facebook.katana is installed; otherwise, or when the ration has no key, it reports failure
 * at once. One static AdView is shared by all instances: handle() destroys and detaches any
 * previous one before building a new view from the ration key and AD_size, and didRemoveView
 * destroys it. Load, error and click callbacks forward hints to the layout, then either hand the
 * view over through reportSuccess or call reportFailure.
 */
package com.adwhirl.adapters;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.ViewGroup;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.obj.Extra;
import com.adwhirl.obj.Ration;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public final class FaceBookAdapter extends AdWhirlAdapter
{
	public static final String TAG = "FB";

	/**
	 * Indexed by AdWhirlLayout.AD_size like the width and height tables, so AD_size must be 0 to
	 * 2; index 1 uses a 50-high ad but reports width 468.
	 */
	public static final AdSize FBBannerType[] =
		{
			AdSize.BANNER_HEIGHT_50, AdSize.BANNER_HEIGHT_50, AdSize.BANNER_HEIGHT_90
		};

	public static final int bannerWidth[] =
		{
			320, 468, 728
		};

	public static final int bannerHeight[] =
		{
			50, 50, 90
		};

	/**
	 * Static, so a later handle() call from any instance destroys the view built by an earlier
	 * one.
	 */
	public static AdView fbAdView;

	public FaceBookAdapter( AdWhirlLayout adWhirlLayout, Ration ration )
	{
		super( adWhirlLayout, ration );
	}

	private boolean isFBpresent( Activity act )
	{
		boolean present;
		try
		{
			// getApplicationInfo throws NameNotFoundException when the package is absent, and that
			// exception is how absence is detected.
			act.getPackageManager().getApplicationInfo( "com.facebook.katana", 0 );
			present = true;
		}
		catch ( PackageManager.NameNotFoundException e )
		{
			present = false;
		}
		return present;
	}

	@Override
	public void handle()
	{
		AdapterLog.d( TAG, String.format( "new request, AD_Size = %d", AdWhirlLayout.AD_size ) );

		AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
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

		if ( !isFBpresent( activity ) )
		{
			AdapterLog.e( TAG, " Facebook application is not installed, ads disabled. Continue to the next provider" );
			reportFailure();
			return;
		}

		// Frees the previous banner and removes it from this layout before a new one replaces it.
		if ( fbAdView != null )
		{
			fbAdView.destroy();
			adWhirlLayout.removeView( fbAdView );
			fbAdView = null;
		}

		// The ration key is used as the placement id for the AdView; without it no request is
		// made.
		String event = ration.key;
		if ( event == null )
		{
			AdapterLog.e( TAG, "Event key is null" );
			reportFailure();
			return;
		}

		// Set up the banner
		fbAdView = new AdView( activity, event, FBBannerType[AdWhirlLayout.AD_size] );

		Extra extra = adWhirlLayout.extra;
		int bgColor = Color.rgb( extra.bgRed, extra.bgGreen, extra.bgBlue );
		fbAdView.setBackgroundColor( bgColor );

		fbAdView.setAdListener( new AdListener()
		{
			@Override
			public void onAdLoaded( Ad ad )
			{
				AdapterLog.d( TAG, "onAdLoaded success" );

				AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
				if ( adWhirlLayout == null )
				{
					AdapterLog.e( TAG, "adWhirlLayout == null at onAdLoaded()" );
					return;
				}

				// Only an AdView can be cast to ViewGroup for ViewAdRunnable below; any other Ad
				// is dropped without reporting success or failure.
				if ( !( ad instanceof AdView ) )
				{
					AdapterLog.e( TAG, "invalid AdView" );
					return;
				}

				adWhirlLayout.hintReportLoaded( ration.type );
				reportSuccess( new AdWhirlLayout.ViewAdRunnable( adWhirlLayout, (ViewGroup) ad, bannerWidth[AdWhirlLayout.AD_size], bannerHeight[AdWhirlLayout.AD_size] ) );
			}

			@Override
			public void onError( Ad ad, AdError error )
			{
				AdapterLog.e( TAG, String.format( "onError: %s", error.getErrorMessage() ) );

				// The listener is cleared before the layout check, so it is detached even when the
				// layout is gone.
				fbAdView.setAdListener( null );

				AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
				if ( adWhirlLayout == null )
				{
					AdapterLog.e( TAG, "adWhirlLayout == null at onError()" );
					return;
				}

				adWhirlLayout.hintReportFail( ration.type );
				reportFailure();
			}

			@Override
			public void onAdClicked( Ad ad )
			{
				AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
				if ( adWhirlLayout == null )
				{
					AdapterLog.e( TAG, "adWhirlLayout == null at onAdClicked()" );
					return;
				}

				adWhirlLayout.hintReportClick( ration.type );
			}
		} );

		// Load the ad
		fbAdView.loadAd();
		// Auto refresh is turned off right after loadAd, so new banners come only from later
		// handle() calls.
		fbAdView.disableAutoRefresh();
	}

	@Override
	public void didRemoveView()
	{
		// The base cleanup runs first, then the shared static view is destroyed and set to null so
		// the next handle() starts from scratch.
		super.didRemoveView();
		if ( fbAdView != null )
		{
			fbAdView.destroy();
			fbAdView = null;
			AdapterLog.d( TAG, "FBadapter destroyed" );
		}
	}
}
