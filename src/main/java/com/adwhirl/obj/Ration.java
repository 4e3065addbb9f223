package com.adwhirl.obj;

import org.json.JSONArray;

// One ad network of a placement: its type (1 AdMob, 21 Applovin, 22 Facebook, 24 MoPub), key, and keys for other sizes.
public class Ration
{
	public int type;
	public String key;
	// entries { "width": dp, "key": ... }
	public JSONArray alternatives;
}
