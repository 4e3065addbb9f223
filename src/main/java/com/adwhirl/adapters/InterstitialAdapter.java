package com.adwhirl.adapters;

import android.app.Activity;

import com.adwhirl.InterstitialAdManager;
import com.adwhirl.obj.Ration;

import org.json.JSONObject;

// Base of the interstitial adapters; itself the adapter for a ration type without one: it never has an ad.
public class InterstitialAdapter
{
	protected int _type;

	public InterstitialAdapter()
	{
	}

	public InterstitialAdapter( Activity activity, Ration ration, InterstitialAdManager manager )
	{
		_type = ration.type;
	}

	public void initAd( Activity activity, String key )
	{
	}

	public boolean show()
	{
		return false;
	}

	public boolean isAdLoaded()
	{
		return false;
	}

	public boolean preload()
	{
		return false;
	}

	public void destroy()
	{
	}

	public int getType()
	{
		return _type;
	}

	// the key of the widest alternative that fits the screen, null if none
	protected String getSuitableKey( Activity activity, Ration ration )
	{
		String key = null;
		if ( ration.alternatives != null )
		{
			int screenWidth = activity.getResources().getConfiguration().screenWidthDp;
			int bestWidth = 0;
			for ( int i = 0; i < ration.alternatives.length(); i++ )
			{
				JSONObject alternative = ration.alternatives.optJSONObject( i );
				int width = alternative == null ? 0 : alternative.optInt( "width" );
				if ( width > bestWidth && width <= screenWidth && alternative.has( "key" ) )
				{
					bestWidth = width;
					key = alternative.optString( "key" );
				}
			}
		}
		return key;
	}

	protected void reportError( InterstitialAdManager manager, int type )
	{
		manager.reportFail( type );
		manager.preloadNextAD();
	}

	protected void reportSuccess( InterstitialAdManager manager )
	{
		manager.reportSuccess();
		manager.preloadNextAD();
	}
}
