/*
 * Keeps one process-wide interstitial ad manager that picks an ad network per ration, builds and
 * caches one adapter per network type, preloads its ad and shows it on request. Placement info
 * comes from AdWhirlManager and is reloaded on a local config-change broadcast, and the
 * Optimizer's reply can set a hint that steers the next pick. A preload runnable posted on
 * mHandler runs calculateNextAdapter, which sets currentAdapter, and then asks that adapter to
 * preload. Adapters call back reportShow, reportFail, reportClick, reportSuccess and preloadNextAD
 * to feed the Optimizer and schedule the next round. An activity must be given through setActivity
 * before any adapter can be built.
 */
package com.adwhirl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.adwhirl.adapters.AdapterLog;
import com.adwhirl.adapters.InterstitialAdapter;
import com.adwhirl.obj.Ration;
import com.adwhirl.util.MyHandler;
import com.quameto.android.solitaires.D;
import com.talsaVik.UserPurchasesState;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.json.JSONObject;

public class InterstitialAdManager
{
	private final String TAG = "IADManager";
	/**
	 * The single shared instance, created by the first getInstance call and kept for the life of
	 * the process.
	 */
	private static InterstitialAdManager instance;

	public AdWhirlManager adWhirlManager;
	public int mutePeriod;
	private AdPlacementInfo adPlacementInfo;
	/**
	 * Zero until the first successful show, so before then getSecFromLastAdShown measures from the
	 * epoch.
	 */
	private long lastShowTime = 0;
	private long muteEndsTime = 0;
	private boolean restricted;

	/**
	 * Adapter that the next preload and show act on; it can still point at an earlier adapter when
	 * a new pick fails.
	 */
	InterstitialAdapter currentAdapter;
	WeakReference<Activity> _activity;
	/**
	 * Cache holding at most one adapter per ration type, because selectAdapterForRation adds only
	 * after finding no match.
	 */
	ArrayList<InterstitialAdapter> adaptersList = new ArrayList<InterstitialAdapter>();
	private Optimizer optimizer;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	MyHandler mHandler = new MyHandler();
	/**
	 * Event codes that the report methods pass to Optimizer.send together with the provider type.
	 */
	private final int FAILURE = 0;
	private final int SHOW = 1;
	private final int CLICK = 3;
	Context applicationContext;
	private String name;
	/**
	 * Screen width in pixels, read once from system resources at construction and not refreshed.
	 */
	public int displayWidth;

	/**
	 * Reloads the placement info whenever the local broadcast registered in the constructor
	 * arrives.
	 */
	private BroadcastReceiver configChangeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			updateConfiguration();
		}
	};

	/**
	 * Later calls return the existing instance and ignore their arguments, so the manager, name
	 * and context from the first call stay in force.
	 */
	public static InterstitialAdManager getInstance( AdWhirlManager am, String n, Context context )
	{
		if ( instance == null )
		{
			instance = new InterstitialAdManager( am, n, context );
		}
		return instance;
	}

	private InterstitialAdManager( AdWhirlManager am, String n, Context context )
	{
		_activity = new WeakReference<Activity>( null );
		adWhirlManager = am;

		name = n;
		applicationContext = context;

		prefs = adWhirlManager.getPrefs();
		editor = prefs.edit();

		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		displayWidth = displayMetrics.widthPixels;

		LocalBroadcastManager.getInstance( context ).registerReceiver( configChangeReceiver, new IntentFilter( "com.quameto.adwhirl.config.changed" ) );

		// Must run before the Optimizer is set up, since its onReady callback writes a hint into
		// adPlacementInfo.
		updateConfiguration();

		optimizer = new Optimizer( applicationContext, "Interstitial", 2, adWhirlManager );
		optimizer.setOnReadyListener( new Optimizer.OnReadyListener()
		{
			@Override
			public void onReady( JSONObject response )
			{
				if ( response != null )
				{
					// A non-null reply is parsed into a hint that calculateNextAdapter uses on its
					// next run; a null reply leaves the selection unchanged.
					adPlacementInfo.parseHint( response );
				}
			}
		} );

		// Posts a first preload at once; with no activity yet it finds no cached adapter, cannot
		// build one, and only logs.
		mHandler.postDelayed( preload, 0 );
	}

	// frees the loaded ads; full also forgets the activity. The manager stays usable (setActivity).
	public void destroy( boolean full )
	{
		AdapterLog.d( TAG, "destroy()" );
		for ( int i = 0; i < adaptersList.size(); i++ )
		{
			InterstitialAdapter adapter = adaptersList.get( i );
			adapter.destroy();
		}

		adaptersList.clear();
		currentAdapter = null;

		removeCallbacks();

		if ( full )
		{
			_activity = new WeakReference<Activity>( null );
		}
	}

	public void setActivity( Activity activity )
	{
		// Passing the same activity again does nothing; a different one, or null, replaces the
		// weak reference and schedules an immediate preload.
		if ( _activity.get() != activity )
		{
			_activity = new WeakReference<Activity>( activity );
			preloadAdWithNextAdapter( false );
		}
	}

	// no event reports to the optimizer while restricted
	public void setRestrictions( boolean restricted )
	{
		this.restricted = restricted;
	}

	public void updateConfiguration()
	{
		// Replaces the whole placement info object, using the same 2 that is passed to the
		// Optimizer.
		adPlacementInfo = adWhirlManager.adPlacementInfo( name, 2 );
		AdapterLog.d( TAG, "Configuration Updated" );
	}

	public void reportClick( int provider_type )
	{
		if ( optimizer != null && !restricted )
		{
			optimizer.send( CLICK, provider_type );
		}
	}

	public void reportFail( int provider_type )
	{
		if ( optimizer != null && !restricted )
		{
			optimizer.send( FAILURE, provider_type );
		}
	}

	public void reportShow( int provider_type )
	{
		if ( optimizer != null && !restricted )
		{
			optimizer.send( SHOW, provider_type );
		}
	}

	public void reportSuccess()
	{
		// ApplovinInterstitialAdapter calls this when its ad is hidden, resetting the placement's
		// rollover state.
		adPlacementInfo.resetRollover();
	}

	private InterstitialAdapter getNetworkAdapter( String networkAdapter, Activity _activity, Ration ration )
	{
		InterstitialAdapter adapter = null;
		try
		{
			@SuppressWarnings( "unchecked" )
			Class<? extends InterstitialAdapter> rc = (Class<? extends InterstitialAdapter>) Class.forName( networkAdapter );

			// The adapter class must declare a constructor taking exactly (Activity, Ration,
			// InterstitialAdManager), because getDeclaredConstructor looks up that exact
			// signature.
			Class<?>[] constructorParameterTypes = new Class[] { Activity.class, Ration.class, InterstitialAdManager.class };
			Constructor<? extends InterstitialAdapter> constructor = rc.getDeclaredConstructor( constructorParameterTypes );

			Object[] constructorParameters = new Object[] { _activity, ration, this };
			adapter = constructor.newInstance( constructorParameters );
		}
		catch ( ClassNotFoundException e )
		{
			e.printStackTrace();
			AdapterLog.d( TAG, String.format( "Returning fake adapter. ClassNotFoundException, Ration.type = %d", ration.type ) );
		}
		catch ( IllegalAccessException e )
		{
			e.printStackTrace();
			AdapterLog.d( TAG, String.format( "Returning fake adapter. IllegalAccessException, Ration.type = %d", ration.type ) );
		}
		catch ( InstantiationException e )
		{
			e.printStackTrace();
			AdapterLog.d( TAG, String.format( "Returning fake adapter. InstantiationException, Ration.type = %d", ration.type ) );
		}
		catch ( NoSuchMethodException e )
		{
			e.printStackTrace();
			AdapterLog.d( TAG, String.format( "Returning fake adapter. NoSuchMethodException, Ration.type = %d", ration.type ) );
		}
		catch ( InvocationTargetException e )
		{
			e.printStackTrace();
			AdapterLog.d( TAG, String.format( "Returning fake adapter. InvocationTargetException, Ration.type = %d", ration.type ) );
		}

		// Any caught reflection failure leaves adapter null, and selectAdapterForRation then keeps
		// currentAdapter as it was.
		return adapter;
	}

	public InterstitialAdapter getAdapter( Activity activity, Ration ration )
	{
		String adapter;
		// Maps the numeric ration type to an adapter class name; for example type 22 loads
		// FBInterstitialAdapter, while an unlisted type such as 5 falls back to the base
		// InterstitialAdapter name with an error log.
		switch ( ration.type )
		{
			case 1:
				adapter = "com.adwhirl.adapters.AdMobInterstitialAdapter";
				break;

			case 21:
				adapter = "com.adwhirl.adapters.ApplovinInterstitialAdapter";
				break;

			case 22:
				adapter = "com.adwhirl.adapters.FBInterstitialAdapter";
				break;

			case 24:
				adapter = "com.adwhirl.adapters.MoPubInterstitialAdapter";
				break;

			default:
				AdapterLog.e( TAG, "InterstitialAdapter: Warning! Using default adapter for ration.type = " + ration.type );
				adapter = "com.adwhirl.adapters.InterstitialAdapter";
				break;
		}

		return getNetworkAdapter( adapter, activity, ration );
	}

	private void removeCallbacks()
	{
		mHandler.removeCallbacks( preload );
	}

	public void preloadNextAD()
	{
		// Refuses to schedule anything while no adapter has been chosen; preloadAdWithNextAdapter
		// has no such check.
		if ( currentAdapter == null )
		{
			AdapterLog.e( TAG, "preloadNextAd cannot preload since currentAdapter is null" );
			return;
		}

		removeCallbacks();
		// Drops any preload already waiting on mHandler, then waits 10000 ms (10 s) before the
		// next one.
		mHandler.postDelayed( preload, 10000 );
	}

	public void preloadAdWithNextAdapter( boolean delayed )
	{
		removeCallbacks();
		// With delayed true the preload waits 10 s, with false it runs at once; both first drop
		// any pending preload.
		mHandler.postDelayed( preload, delayed ? 10000 : 0 );
	}

	public final Runnable preload = new Runnable()
	{
		public void run()
		{
			// If no new adapter can be chosen, currentAdapter keeps its previous value and is
			// still preloaded below when set.
			calculateNextAdapter();

			if ( currentAdapter == null )
			{
				AdapterLog.d( TAG, "preload. Current adapter is null" );
				return;
			}
			else if ( currentAdapter.isAdLoaded() == false )
			{
				// Only an adapter without a loaded ad is asked to load, so repeated runs don't
				// request a second load.
				currentAdapter.preload();
			}
			else
			{
				AdapterLog.d( TAG, "AD is already preloaded" );
			}
		}
	};

	private void calculateNextAdapter()
	{
		if ( adPlacementInfo == null )
		{
			AdapterLog.d( TAG, "calculateNextAdapter(). adPlacementInfo is null" );
			return;
		}
		else
		{
			Ration ration;

			int hint = adPlacementInfo.getHint();
			// A non-negative hint from the Optimizer picks that specific ration and clearHint is
			// called; otherwise the placement's own getRation choice applies.
			if ( hint >= 0 )
			{
				AdapterLog.d( TAG, "Getting ration by hint = " + hint );
				ration = adPlacementInfo.getRation( hint );
				adPlacementInfo.clearHint();
			}
			else
			{
				ration = adPlacementInfo.getRation();
			}

			selectAdapterForRation( ration );
		}
	}

	private void selectAdapterForRation( Ration ration )
	{
		if ( ration == null )
		{
			return;
		}
		else
		{
			for ( int i = 0; i < adaptersList.size(); i++ )
			{
				InterstitialAdapter adapter = adaptersList.get( i );
				// Matching is by ration type only, so a different ration of the same type reuses
				// the adapter built for the first one.
				if ( adaptersList.get( i ).getType() == ration.type )
				{
					currentAdapter = adapter;
					return;
				}
			}

			Activity a = _activity.get();
			// Without a live activity no adapter can be built, because the reflected constructor
			// requires one.
			if ( a == null )
			{
				AdapterLog.e( TAG, "selectAdapterForRation. Activity is null" );
				return;
			}
			else
			{
				InterstitialAdapter adapter = getAdapter( a, ration );
				// A null result from reflection leaves both currentAdapter and the cache
				// unchanged.
				if ( adapter != null )
				{
					currentAdapter = adapter;
					adaptersList.add( currentAdapter );
				}
			}
		}
	}

	public boolean showInterstitialAd()
	{
		// no ads once they are bought off
		if ( D.GOOGLE_IAP && ( UserPurchasesState.getInstance().isForeverPurchased() || UserPurchasesState.getInstance().isYearlySubscribed() ) )
		{
			AdapterLog.d( TAG, "Ads removed by purchase" );
			return false;
		}

		// show() is called only when an adapter exists, and lastShowTime is stamped only when it
		// returns true.
		if ( currentAdapter != null && currentAdapter.show() == true )
		{
			lastShowTime = System.currentTimeMillis();
			AdapterLog.d( TAG, "AD ready" );
			// Adjusts sound for the ad through the weak activity reference, then swaps in a fade
			// transition if the activity is still alive.
			AdWhirlManager.setSoundVolumeForAds( _activity );
			Activity a = _activity.get();
			if ( a != null )
			{
				a.overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out );
			}
			return true;
		}

		AdapterLog.e( TAG, "AD not ready" );
		return false;
	}

	// mutePeriod is in minutes
	public void renewMutePeriod()
	{
		// Example: mutePeriod 5 gives 5 * 60 * 1000 = 300000 ms after the current time.
		muteEndsTime = System.currentTimeMillis() + mutePeriod * 60 * 1000L;
	}

	public long getMuteEndsTime()
	{
		return muteEndsTime;
	}

	public long getSecFromLastAdShown()
	{
		// Integer division truncates: a show at 1000000 ms read at 1045900 ms gives 45.
		return ( System.currentTimeMillis() - lastShowTime ) / 1000;
	}

	public void pause()
	{
		mHandler.pause();
		AdapterLog.d( TAG, "pause()" );
	}

	public void resume()
	{
		mHandler.resume();
		AdapterLog.d( TAG, "resume()" );
	}
}
