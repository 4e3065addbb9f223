/*
 * Top settings screen that logs a screen view to analytics, shows the preference list from a
 * resource under its own title view, and opens each sub-screen as a separate activity. A click on
 * a known preference key starts ThemedPreferencesExecutor with a layout resource, or the
 * high-score or shop activity. Every such intent gets the same extras and flags from
 * putOtherExtras, copied from the intent that opened this screen. The shop entry is removed when
 * the app config has G+ features disabled.
 */
package com.quameto.android.solitaires;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ThemedPreferences_ad extends PreferenceActivity  {
	
	/**
	 * Prefix received from the caller, or "EMPTY" when the intent has none; it is passed on to
	 * every screen opened from here.
	 */
	String _prefix;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes first; the list
        // layout supplies its own title text view instead.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
     	super.onCreate(savedInstanceState);
     	
		CardGameApplication app = (CardGameApplication) getApplication();
		Tracker t = app.getDefaultTracker();
		t.setScreenName("Preferences_ad");
		t.send(new HitBuilders.ScreenViewBuilder().build());
     	
     	_prefix = getIntent().getStringExtra("PREFIX");
     	if (_prefix == null) _prefix = "EMPTY";
     	addPreferencesFromResource(R.xml.themedprefs_ad);
     	setContentView(R.layout.list);	
     	TextView title = (TextView) findViewById(R.id.title);
     	title.setText(getTitle());
     	DisplayMetrics metrics = new DisplayMetrics();
     	getWindowManager().getDefaultDisplay().getMetrics(metrics);
     		
    	
  	
    	CardAppConfig config = CardGameApplication.appConfig;
    	CardAppConfig.FeaturesConfig featuresConfig = config.getFeaturesConfig();
    	// With gPlusEnabled false the shop entry is removed from the main screen, so the shop
    	// branch in onPreferenceTreeClick cannot be reached by a click.
    	if (!featuresConfig.gPlusEnabled) {
    		PreferenceScreen mPS = (PreferenceScreen)findPreference("ps_main");    		
    		Preference shop = findPreference("shop");
    		mPS.removePreference(shop);
    	}
    	
     	    	
     }
	
	/**
	 * Copies the prefix plus five extras, using the defaults false, 480 and 320 when this
	 * activity's intent lacks them. CLEAR_TOP reuses an instance of the target already in the task
	 * instead of stacking another on top.
	 */
	private void putOtherExtras(Intent i) {
		Intent iThis = getIntent();
		i.putExtra("PREFIX", _prefix);
     	i.putExtra("CGARun",iThis.getBooleanExtra("CGARun", false));
     	i.putExtra("SCREEN_WIDTH",iThis.getIntExtra("SCREEN_WIDTH", 480));
     	i.putExtra("SCREEN_HEIGHT",iThis.getIntExtra("SCREEN_HEIGHT", 320));
     	i.putExtra("IS_FREECELL",iThis.getBooleanExtra("IS_FREECELL", false));
     	i.putExtra("BACKS_PRESENT",iThis.getBooleanExtra("BACKS_PRESENT", false));
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        		
	}
	
	/**
	 * Returns true only for the keys handled here, so the framework skips its default handling for
	 * them; a null or unknown key returns false. The four settings keys open the same executor and
	 * differ only in the Layout extra.
	 */
	public boolean onPreferenceTreeClick (PreferenceScreen preferenceScreen, Preference preference) {
		boolean rval = false;
		String key = preference.getKey();
		if (key == null) return rval;
		if (key.equals("ps_opt")) {
			Intent i = new Intent (this, ThemedPreferencesExecutor.class);
        	i.putExtra("Layout", R.xml.pref_opts);
        	putOtherExtras(i);
        	startActivity(i);
        	rval = true; 			
		} else if (key.equals("ps_app")) {
			Intent i = new Intent (this, ThemedPreferencesExecutor.class);
        	i.putExtra("Layout", R.xml.pref_app);
        	putOtherExtras(i);
        	startActivity(i);
        	rval = true; 			
			
		} else if (key.equals("ps_other")) {
			Intent i = new Intent (this, ThemedPreferencesExecutor.class);
        	i.putExtra("Layout", R.xml.pref_other);
        	putOtherExtras(i);
        	startActivity(i);
        	rval = true; 			
			
		} else if (key.equals("backupmenu")) {
			Intent i = new Intent (this, ThemedPreferencesExecutor.class);
			i.putExtra("Layout", R.xml.pref_backup);
        	putOtherExtras(i);
        	startActivity(i);
        	rval = true; 
			
		} else if (key.equals("hiscore")) {
			// The high-score table receives the same extras but no Layout.
			Intent i = new Intent(this, HighScoreTable.class);
			putOtherExtras(i);
			startActivity(i);
			
			rval = true; 			
			
		} else if (key.equals("shop")) {
			
			Intent i = new Intent(this, ShopActivity.class);
			putOtherExtras(i);
			startActivity(i);
			
			rval = true; 			
			
		} else
			rval = false;
			

		return rval;
	}


    /**
     * Fade animation is applied both on pause and on resume, so leaving and returning to this
     * screen both cross-fade.
     */
    protected void onPause() {
      super.onPause();
      overridePendingTransition (android.R.anim.fade_in, android.R.anim.fade_out);
     }

    protected void onStop() {
      	super.onStop();
    }
    
    protected void finalize() {
    }
    
    protected void onResume() {
        super.onResume();
        overridePendingTransition (android.R.anim.fade_in, android.R.anim.fade_out);
    }
        
}
