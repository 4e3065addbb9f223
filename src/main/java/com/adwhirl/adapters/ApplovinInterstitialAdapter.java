/*
 * Wraps an AppLovin interstitial dialog for InterstitialAdManager: it creates the SDK and dialog
 * once, loads ads on preload, shows them when ready, and reports display, click, close and
 * load-failure events back to the manager with this ration's type. Closing an ad or failing to
 * load schedules the manager's next preload after its 10 s delay. isShowing blocks new loads while
 * an ad is on screen.
 */
package com.adwhirl.adapters;

import android.app.Activity;

import com.adwhirl.InterstitialAdManager;
import com.adwhirl.obj.Ration;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

import java.lang.ref.WeakReference;

public final class ApplovinInterstitialAdapter extends InterstitialAdapter
{
	public static final String TAG = "ApplovinIntersitial";

	private AppLovinInterstitialAdDialog mInterstitialAd;
	private AppLovinAdLoadListener loadListener;
	/**
	 * True between adDisplayed and adHidden; preload refuses to load during that time.
	 */
	private boolean isShowing;
	private AppLovinSdk sdk = null;

	public WeakReference<Activity> _activity;
	private InterstitialAdManager _caller;
	private int _type;

	public ApplovinInterstitialAdapter( Activity activity, Ration ration, InterstitialAdManager caller )
	{
		_activity = new WeakReference<Activity>( activity );
		// initAd runs before _type and _caller are set; this works because its listeners read
		// those fields only when an event fires later.
		initAd( activity, ration.key );

		_type = ration.type;
		_caller = caller;
	}

	@Override
	public void initAd( Activity activity, String key )
	{
		AdapterLog.d( TAG, "initIAD" );

		_activity = new WeakReference<Activity>( activity );

		// The SDK, dialog and load listener are created only on the first call; later calls keep
		// them and only rebind the activity reference and the click and display listeners.
		if ( mInterstitialAd == null )
		{
			sdk = AppLovinSdk.getInstance( activity );
			AppLovinSdk.initializeSdk( activity );
			mInterstitialAd = AppLovinInterstitialAd.create( sdk, activity );

			loadListener = new AppLovinAdLoadListener()
			{
				@Override
				public void adReceived( AppLovinAd ad )
				{
					AdapterLog.d( TAG, "IAD loaded" );
				}

				@Override
				public void failedToReceiveAd( int errorCode )
				{
					AdapterLog.e( TAG, "IAD filed to load: " + errorCode );
					// A failed load is reported, and the manager schedules a new preload 10 s
					// later.
					_caller.reportFail( _type );
					_caller.preloadNextAD();
				}
			};
		}

		mInterstitialAd.setAdClickListener( new AppLovinAdClickListener()
		{
			@Override
			public void adClicked( AppLovinAd appLovinAd )
			{
				AdapterLog.d( TAG, "IAD clicked" );
				_caller.reportClick( _type );
			}
		} );

		mInterstitialAd.setAdDisplayListener( new AppLovinAdDisplayListener()
		{
			@Override
			public void adHidden( AppLovinAd ad )
			{
				AdapterLog.d( TAG, "IAD closed" );

				isShowing = false;

				// Closing counts as success for the placement's rollover and queues the next
				// preload after 10 s.
				_caller.reportSuccess();
				_caller.preloadNextAD();
			}

			@Override
			public void adDisplayed( AppLovinAd ad )
			{
				isShowing = true;

				_caller.reportShow( _type );
				AdapterLog.d( TAG, "IAD displayed" );
			}
		} );

		mInterstitialAd.setAdLoadListener( loadListener );
	}

	@Override
	public boolean show()
	{
		boolean result = false;

		if ( mInterstitialAd == null )
		{
			AdapterLog.e( TAG, "ApplovinIAD is null" );
		}
		else
		{
			// Returns true only if an ad was ready and show was called; otherwise the manager logs
			// the ad as not ready.
			if ( mInterstitialAd.isAdReadyToDisplay() )
			{
				mInterstitialAd.show();
				result = true;
			}
		}

		return result;
	}

	@Override
	public boolean isAdLoaded()
	{
		boolean result = false;

		if ( mInterstitialAd == null )
		{
			AdapterLog.e( TAG, "ApplovinIAD is null" );
		}
		else
		{
			result = mInterstitialAd.isAdReadyToDisplay();
		}

		return result;
	}

	@Override
	public boolean preload()
	{
		// Returns false when there is no dialog or an ad is on screen, and true when an ad is
		// already loaded or a load was just requested, so true does not mean the ad is ready yet.
		boolean result = false;

		AdapterLog.d( TAG, "preloadIAD" );

		if ( mInterstitialAd == null )
		{
			AdapterLog.e( TAG, "ApplovinIAD is null" );
		}
		else if ( isShowing )
		{
			AdapterLog.e( TAG, "ApplovinIAD isShowing" );
		}
		else if ( isAdLoaded() )
		{
			AdapterLog.e( TAG, "ApplovinIAD already loaded" );
			result = true;
		}
		else
		{
			sdk.getAdService().loadNextAd( AppLovinAdSize.INTERSTITIAL, loadListener );
			result = true;
		}

		return result;
	}

	@Override
	public void destroy()
	{
	}

	@Override
	public int getType()
	{
		return _type;
	}
}
