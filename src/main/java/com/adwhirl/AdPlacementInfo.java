package com.adwhirl;

import com.adwhirl.obj.Ration;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The rations of one placement in priority order. Each getRation() rolls over to the next one
// (after a failure the next network is tried); a success starts again from the first.
public class AdPlacementInfo
{
	private final ArrayList<Ration> rations = new ArrayList<Ration>();
	private int rollover = 0;
	private int hint = -1;

	void parseRations( JSONArray json ) throws JSONException
	{
		for ( int i = 0; i < json.length(); i++ )
		{
			JSONObject r = json.getJSONObject( i );
			Ration ration = new Ration();
			ration.type = r.getInt( "type" );
			ration.key = r.optString( "key", null );
			ration.alternatives = r.optJSONArray( "alternatives" );
			rations.add( ration );
		}
	}

	// the optimizer's answer may name the provider type to use next
	public void parseHint( JSONObject response )
	{
		hint = response.optInt( "hint", -1 );
	}

	public int getHint()
	{
		return hint;
	}

	public void clearHint()
	{
		hint = -1;
	}

	public void resetRollover()
	{
		rollover = 0;
	}

	public Ration getRation( int hint )
	{
		for ( Ration ration : rations )
		{
			if ( ration.type == hint )
			{
				return ration;
			}
		}
		return getRation();
	}

	public Ration getRation()
	{
		if ( rations.isEmpty() )
		{
			return null;
		}
		return rations.get( rollover++ % rations.size() );
	}
}
