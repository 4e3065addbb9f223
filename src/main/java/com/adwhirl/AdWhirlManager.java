/*
 * Holds the app's config JSON in per-app SharedPreferences and refreshes it from the config
 * server. The constructor has to run first, since it sets the static prefs that getPrefs, the
 * fetch thread, adPlacementInfo and setSoundVolumeForAds read. start() fetches on a background
 * thread, only when online and D.GDPR_IGC_RESTRICTION is off. A changed config is stored and
 * announced with a local config-changed broadcast. adPlacementInfo parses the stored text again on
 * each call, so it works from whatever config was saved last.
 */
package com.adwhirl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;
import com.quameto.android.solitaires.D;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// Keeps the ad-mediation and application config of this app: the copy in its prefs ("config", "configversion")
// and its refresh from the config server.
public class AdWhirlManager
{
	private static final String TAG = "AdWhirlManager";

	// the config server: appid, configversion
	public static String configURL = "https://cardgames.example/adwhirl/getInfo.php?appid=%s&configversion=%d";

	/**
	 * Static and replaced by each constructor, so the prefs file of the manager built last is the
	 * one all static helpers use; null until a manager exists.
	 */
	private static SharedPreferences prefs;

	final String appId;
	private final Context context;

	public AdWhirlManager( Context context, String appId )
	{
		this.context = context;
		this.appId = appId;
		prefs = context.getSharedPreferences( "adwhirl_" + appId, Context.MODE_PRIVATE );
	}

	public static SharedPreferences getPrefs()
	{
		return prefs;
	}

	public static SharedPreferences.Editor getPrefsEditor()
	{
		// Null-safe form for callers that may run before any manager was built.
		return prefs == null ? null : prefs.edit();
	}

	// fetches the config in the background when online and the user agreed; a new config is stored and broadcast
	public void start()
	{
		if ( !D.GDPR_IGC_RESTRICTION && DeviceInfoUtils.isOnline() )
		{
			new Thread( fetchConfig ).start();
		}
	}

	private final Runnable fetchConfig = new Runnable()
	{
		public void run()
		{
			try
			{
				// The saved version goes into the request; it is 0 when no config was stored yet.
				int version = prefs.getInt( "configversion", 0 );
				// Locale.US keeps the %d numbers in ASCII digits whatever the device locale.
				URL url = new URL( String.format( Locale.US, configURL, appId, version ) );
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout( 15000 );
				connection.setReadTimeout( 15000 );
				String config;
				try
				{
					// Reads the whole body as UTF-8; disconnect runs even when reading throws.
					config = AdWhirlUtil.streamToString( connection.getInputStream() );
				}
				finally
				{
					connection.disconnect();
				}

				// Parsed before anything is stored, so a body that is not a JSON object throws
				// here and the saved config stays as it was.
				JSONObject json = new JSONObject( config );
				// Only a text that differs from the saved one is written and broadcast; an
				// identical answer leaves prefs and listeners untouched. The new version comes
				// from the body's "configversion", falling back to the version that was sent.
				if ( !config.equals( prefs.getString( "config", null ) ) )
				{
					// commit() writes synchronously on this background thread, so the new config
					// is stored before the broadcast goes out.
					prefs.edit().putString( "config", config ).putInt( "configversion", json.optInt( "configversion", version ) ).commit();
					LocalBroadcastManager.getInstance( context ).sendBroadcast( new Intent( "com.quameto.adwhirl.config.changed" ) );
				}
			}
			catch ( Throwable e )
			{
				// Network, parse and storage failures are all only reported; the thread ends and
				// no broadcast is sent.
				AdWhirlUtil.NonFatalError.collectReport( "AdWhirl config fetch failed", e );
			}
		}
	};

	public String getApplicationConfigJSON()
	{
		return prefs.getString( "config", null );
	}

	// the rations of the placement named in the config, e.g. "Interstitial": { "rations": [ { "type": 24, "key": ... } ] }
	public AdPlacementInfo adPlacementInfo( String name, int type )
	{
		// An empty info is returned rather than null when there is no config, no such placement or
		// no "rations" array; its getRation() then gives null.
		AdPlacementInfo info = new AdPlacementInfo();
		try
		{
			String config = getApplicationConfigJSON();
			JSONObject placement = config == null ? null : new JSONObject( config ).optJSONObject( name );
			JSONArray rations = placement == null ? null : placement.optJSONArray( "rations" );
			if ( rations != null )
			{
				info.parseRations( rations );
			}
		}
		catch ( Throwable e )
		{
			// Rations parsed before a failing entry stay in the returned info.
			AdWhirlUtil.NonFatalError.collectReport( "AdWhirl placement " + name + " not parsed", e );
		}
		return info;
	}

	// lowers the media volume for an ad, unless the user turned "volDown4AD" off
	public static void setSoundVolumeForAds( WeakReference<Activity> activityReference )
	{
		Activity activity = activityReference.get();
		if ( activity == null || prefs == null || !prefs.getBoolean( "volDown4AD", true ) )
		{
			return;
		}
		AudioManager audioManager = (AudioManager) activity.getSystemService( Context.AUDIO_SERVICE );
		// A quarter of the maximum, by integer division: a maximum of 15 gives 3.
		int low = audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC ) / 4;
		// Only lowers the volume; one already at or below that level is left alone, and flag 0
		// shows no volume UI.
		if ( audioManager.getStreamVolume( AudioManager.STREAM_MUSIC ) > low )
		{
			audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, low, 0 );
		}
	}
}
