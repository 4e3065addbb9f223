/*
 * Sends one game's statistics to a stats server and keeps the server's reply in public fields.
 * send copies its arguments into string fields and starts a worker thread that runs
 * encodeAndConnect. encodeAndConnect builds a form-encoded POST, parses the JSON reply, and sets
 * either the result fields or connectionError. The listener must be set through setOnReadyListener
 * before send, because encodeAndConnect calls it on the worker thread when each run ends, and the
 * listener reads the results from that thread.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.content.pm.PackageManager;

import com.adwhirl.util.DeviceInfoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SendStat {
	String adwhirlId = "";
	String _code_version = "";
	String _deviceIDString = "";
	String  _prefix = "";
	String _stage = "";
	String _vegas = "";
	String _dealBy= "";
	String _moves= "";
	String _preset= "";
	String _store= "";
	String _playerID = "";
	String _playerAlias = "";
	String _ua = "";
	String _protocolVersion = "4";
	
	/**
	 * Game solution bytes, base64-encoded later on the worker thread.
	 */
	ByteBuffer _solution;
	
	Context context;
	private JSONObject jObject;
	/**
	 * minMoves, solved, attempts, solution and bestuxdate keep their previous value when a reply
	 * lacks the key, so "-1" is seen only until some reply first carries it.
	 */
	public String minMoves = "-1";
	public String solved = "-1";
	public String attempts = "-1";
	public String solution = "-1";
	public String bestuxdate = "-1";
	public String puzzle_rating;
	public String player_rating;
	public String player_rating_inc;
	public String puzzle_rating_inc;
	public String loseGameString;
	/**
	 * Empty after a run that got a JSON reply; otherwise holds a localized error text set by
	 * encodeAndConnect.
	 */
	public String connectionError = "";
	public boolean inProgress = false;
	protected SendStat.OnReadyListener mOnReadyListener;
	public String rank;
	public String relativeRank;

	/**
	 * Returns at once on the caller's thread; the network work runs on a new thread, so results
	 * can be read only once the listener fires.
	 */
	public void send (String ua, String prefix, String playerID, String playerAlias, long preset, String stage, boolean vegas, int dealBy, int moves, boolean store, ByteBuffer solution) {
		inProgress = true;
		_code_version = getVersion();
		_deviceIDString = null;

		/* Get the device ID to send with the statistics */
	    try {
			// An IOException here leaves the ID null, which the next check turns into "-".
			_deviceIDString = DeviceInfoUtils.getDeviceId(context);
		} catch (IOException e) {
			e.printStackTrace();
		}
	    if (_deviceIDString == null || _deviceIDString.equals("")) {
			_deviceIDString = "-";
		}
	    
		// A null ID or alias keeps the value from an earlier send, so the empty start values hold
		// until a non-null one arrives.
		if (playerID != null) _playerID = playerID;
		if (playerAlias != null) _playerAlias = playerAlias;
		_prefix = prefix;
		_stage = stage;
		// Numbers and flags become strings: vegas true and store false give "1" and "0", and ""+ua
		// turns a null user agent into "null".
		_dealBy = ""+dealBy;
		_vegas = (vegas? "1":"0");
		_moves = ""+moves;
		_solution = solution;
		_preset = ""+preset;
		_ua = ""+ua;
		_store = (store? "1":"0");
		try {
		Thread t =new Thread() {
			public void run() {
				encodeAndConnect();
			}
		};
		t.start();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads only fields set by send; the thread starts after send's last assignment, so every
	 * value is in place.
	 */
	private void encodeAndConnect() {
		inProgress = true;
		
		String solutionString = null;
		try {
			if (_solution != null) { 
				// array() returns the whole backing array regardless of position or limit; the
				// flags select a URL-safe alphabet over GZIP-compressed bytes. If encoding throws,
				// the solution field is simply left out.
				solutionString = Base64.encodeBytes(_solution.array(), Base64.URL_SAFE | Base64.GZIP);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		if (solutionString != null)
			nameValuePairs.add(new BasicNameValuePair("solution",solutionString));

		nameValuePairs.add(new BasicNameValuePair("game",_prefix));
		nameValuePairs.add(new BasicNameValuePair("code_version",_code_version));
		nameValuePairs.add(new BasicNameValuePair("stage",_stage));
		nameValuePairs.add(new BasicNameValuePair("version",_protocolVersion));
		nameValuePairs.add(new BasicNameValuePair("id",_deviceIDString));
		// Player IDs and aliases of two characters or fewer are not sent, and a moves value of "0"
		// is omitted below.
		if (_playerID.length()>2)nameValuePairs.add(new BasicNameValuePair("playerid",_playerID));
		if (_playerAlias.length()>2)nameValuePairs.add(new BasicNameValuePair("playeralias",_playerAlias));
		nameValuePairs.add(new BasicNameValuePair("vegas",_vegas));
		if (!_moves.equals("0"))nameValuePairs.add(new BasicNameValuePair("moves",_moves));
		nameValuePairs.add(new BasicNameValuePair("dealby",_dealBy));

		nameValuePairs.add(new BasicNameValuePair("preset",_preset));
		nameValuePairs.add(new BasicNameValuePair("store",_store));
		
		/* Begin creating content stream to push to the stat server */
		HttpClient httpclient = new DefaultHttpClient();
		try {
			connectionError = "";
			
			/* Setup HTTP connection to stat server. */
			HttpPost httppost = new HttpPost("http://stats.example/stat");
			httppost.setHeader("User-Agent", _ua);
			httppost.setHeader("Content-Type","application/x-www-form-urlencoded");
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		
			// Execute HTTP Post
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity  entity = response.getEntity ();
			int status = response.getStatusLine().getStatusCode();
			// An error status or empty body ends the run here. onReady fires once, the return
			// skips the call at the end, and finally still shuts the client down.
			if (entity==null||status!=200) {
				connectionError =  context.getString(R.string.httpConnError); 
				mOnReadyListener.onReady();
				return;
			}
	
			Header contentType = entity.getContentType();
			// Drops any parameters from the content type, so "application/json; charset=utf-8"
			// gives "application/json".
			String mimeType = contentType.getValue().split(";")[0].trim();
	
			/* check that content type is application/json... otherwise quit. */
			if (mimeType.equals("application/json")) {
				InputStream is = null;
				is = entity.getContent();
				String jString = CardGameActivity.convertStreamToString(is);
				is.close();
				
				jObject = new JSONObject(jString);
	
				if (jObject.has("min-moves"))
		        	minMoves = (jObject.getString("min-moves"));
				
		        if (jObject.has("solved"))
		        	solved = (jObject.getString("solved"));
	
		        if (jObject.has("attempted"))
		        	attempts = (jObject.getString("attempted"));
		        
		        if (jObject.has("solution"))
		        	solution = (jObject.getString("solution"));
	
		        if (jObject.has("bestuxdate")) 
		        	bestuxdate = (jObject.getString("bestuxdate"));
		        
		        // Unlike the fields above, the ratings, rank and game text fall back to defaults
		        // when absent; a reply without "puzzle_rating_inc" sets it to "0".
		        if (jObject.has("puzzle_rating"))
		        	puzzle_rating = jObject.getString("puzzle_rating");
		        else
		        	puzzle_rating = "-1";
		        
		        if (jObject.has("puzzle_rating_inc"))
		        	puzzle_rating_inc = jObject.getString("puzzle_rating_inc");
		        else
		        	puzzle_rating_inc = "0";
	
		        if (jObject.has("player_rating"))
		        	player_rating = jObject.getString("player_rating");
		        else
		        	player_rating  =  "-1";
		        
		        if (jObject.has("player_rating_inc"))
		        	player_rating_inc = jObject.getString("player_rating_inc");
		        else
		        	player_rating_inc =  "0";
	
		        if (jObject.has("game"))
		        	loseGameString = jObject.getString("game");
		        else
		        	loseGameString = "";
		        
		        if (jObject.has("rank"))
		        	rank = jObject.getString("rank");
		        else
		        	rank = "";
		        
		        if (jObject.has("relative-rank"))
		        	relativeRank = jObject.getString("relative-rank");
		        else
		        	relativeRank = "";
		        
			} else {
				// A non-JSON reply counts as a connection error, and the result fields keep their
				// old values.
				connectionError = context.getString(R.string.httpConnError);
			}
	
		} catch (UnknownHostException e) {
			connectionError  = context.getString(R.string.httpConnError); 
		} catch (Exception e) {
			// Any other failure, including a JSONException from a malformed body, appends the
			// exception message to the localized error prefix.
			connectionError = context.getString(R.string.httpError) + e.getLocalizedMessage(); 
		} catch (OutOfMemoryError e) { 
			connectionError = context.getString(R.string.httpLowMemError) +  e.toString(); 
		} finally {
			// Releases the client's connections on every path, including the early return.
			httpclient.getConnectionManager().shutdown();
		}
		// Reached after success and after each caught failure, so the listener hears about every
		// run that does not return early.
		mOnReadyListener.onReady();
	};
	
	public interface OnReadyListener {
		public void onReady();
	}
	
	/**
	 * Reads adwhirlId from the application config; the context is kept for the device ID, the
	 * package version and the error strings.
	 */
	public SendStat(Context ctx) {
		CardAppConfig cfg = CardGameApplication.getAppConfig();
		adwhirlId = cfg.getAdwhirlID();
		context = ctx;
	}
	
	public void setOnReadyListener(OnReadyListener r){
		mOnReadyListener = r;
	}
	
	/**
	 * Returns the app's version code as text, or "0" when the package lookup fails.
	 */
	public String getVersion() {

	    int    v = 0;
	    try {
	        v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
	    } catch (PackageManager.NameNotFoundException nnfe) {
	        // do nothing
	    }
	    return "" + v;
	}
}
