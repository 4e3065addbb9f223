/*
 * Sends one ad event per send() call to the optimizer server on a new thread. The parsed JSON
 * answer goes to the listener on the main thread, through a Handler on the main looper. Calls
 * don't wait for each other, so answers may arrive in any order. The listener is read only when
 * the answer is delivered, so one set after send() still gets the result.
 */
package com.adwhirl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.adwhirl.util.AdWhirlUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

// Reports ad events of a placement to the optimizer server; its answer (a hint) goes to the listener, null when it failed.
public class Optimizer
{
	// the optimizer server: appid, placement name, placement type, event (0 fail, 1 show, 3 click), provider type
	public static String optimizerURL = "https://cardgames.example/adwhirl/optimizer.php?appid=%s&name=%s&type=%d&event=%d&provider=%d";

	public interface OnReadyListener
	{
		void onReady( JSONObject response );
	}

	private final String name;
	private final int type;
	private final AdWhirlManager adWhirlManager;
	/**
	 * Bound to the main looper, so onReady runs on the UI thread whatever thread send() was called
	 * on.
	 */
	private final Handler handler = new Handler( Looper.getMainLooper() );
	private OnReadyListener listener;

	public Optimizer( Context context, String name, int type, AdWhirlManager adWhirlManager )
	{
		this.name = name;
		this.type = type;
		this.adWhirlManager = adWhirlManager;
	}

	public void setOnReadyListener( OnReadyListener listener )
	{
		this.listener = listener;
	}

	public void send( final int event, final int providerType )
	{
		new Thread( new Runnable()
		{
			public void run()
			{
				JSONObject response = null;
				try
				{
					// Locale.US keeps the %d values in ASCII digits.
					URL url = new URL( String.format( Locale.US, optimizerURL, adWhirlManager.appId, name, type, event, providerType ) );
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setConnectTimeout( 15000 );
					connection.setReadTimeout( 15000 );
					try
					{
						// The whole body must be one JSON object; anything else throws and
						// response stays null.
						response = new JSONObject( AdWhirlUtil.streamToString( connection.getInputStream() ) );
					}
					finally
					{
						connection.disconnect();
					}
				}
				catch ( Throwable e )
				{
					// Failures are reported but not rethrown, so the listener is still called,
					// with null.
					AdWhirlUtil.NonFatalError.collectReport( "AdWhirl optimizer failed", e );
				}

				// An effectively final copy, needed for use inside the anonymous Runnable.
				final JSONObject result = response;
				handler.post( new Runnable()
				{
					public void run()
					{
						// Checked on the main thread at delivery time, so a listener cleared in
						// the meantime gets nothing.
						if ( listener != null )
						{
							listener.onReady( result );
						}
					}
				} );
			}
		} ).start();
	}
}
