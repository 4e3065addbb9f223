/*
 * Runs a solitaire game's settings screen: it renames preference keys to a per-game prefix, routes
 * clicks to other screens, changes card size, takes a numbered-game entry, and backs up or
 * restores preferences in a file on external storage. onCreate loads the layout named by the
 * intent and then adjusts or removes entries by screen density, bundled assets and power-save
 * state. It does this while keys still have their generic form, and only then calls
 * processParentPreference to make them game-specific. Card-size changes and successful restores
 * both go through download(), which saves the correction and starts a generator or downloader
 * activity. On newer platforms, backup and restore first pass a runtime storage permission check
 * and resume in onRequestPermissionsResult.
 */
package com.quameto.android.solitaires;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Map;

public class ThemedPreferencesExecutor extends PreferenceActivity {
	int SCREEN_WIDTH;
	int SCREEN_HEIGHT;
	/**
	 * Game-specific key prefix taken from the PREFIX extra, or EMPTY when the extra is missing;
	 * _fullPrefix is the same text with a leading underscore, the form game-only keys take in the
	 * layout.
	 */
	String _prefix;
	String _fullPrefix;
	boolean _isFreeCellCardset;
	private long _seed;

	SharedPreferences prefs;
	SharedPreferences.Editor editor;

	CardsParameters cp;

	/**
	 * Keys in the layout that start with this text are shared by every game and get the current
	 * prefix in its place when processParentPreference runs.
	 */
	static final String PREFIX_ALL = "__all";

	private static final int NUMBERED_GAME_DIALOG   = 7;
	private static final int DIALOG_DOWNLOAD   = 8;
    private static final int REQUEST_PERMISSION_DIALOG = 9;
	private static final int REQUEST_DOWNLOAD = 15085;
	private static final int REQUEST_SVG_DECODE = 15086;
	private static final int WRITE_STORAGE = 15087;
	private static final int READ_STORAGE = 15088;
	/**
	 * Pending card-size correction as text, one of the list entry values from -2 to 1; the list
	 * listener or a restore sets it before download() parses it.
	 */
	String _newValue = "0";
	boolean downloadOnly;
	Handler mHandler = new Handler();
	private final Runnable _showDownloadToast = new Runnable() {
        public void run() {
        	Toast.makeText(ThemedPreferencesExecutor.this, R.string.downloading, Toast.LENGTH_LONG).show();
        }
    };
	/**
	 * Walks one preference group, and recursively any nested groups, deciding for each preference
	 * whether to keep it, rename it to the game prefix or drop it.
	 */
	void processParentPreference(PreferenceGroup rootPreference) {
        for (int i = 0; i < rootPreference.getPreferenceCount(); i++) {
            Preference p = rootPreference.getPreference(i);
            String key = p.getKey();
            if (key == null) {
            	key = "";
            }
    		String newKey = null;
            // Example with prefix klondike: __allgameLevel becomes klondikegameLevel, _klondikeX
            // becomes klondikeX, and _spiderX starts with neither form, so it is dropped; keys
            // without a leading underscore are kept as they are.
            if (key.startsWith("_")) {
                if (key.startsWith(PREFIX_ALL)) {
                    // String.replace swaps every occurrence, not just the leading one, so a shared
                    // or full prefix must not appear again inside the rest of the key.
                    newKey = key.replace(PREFIX_ALL, _prefix);
                } else if (key.startsWith(_fullPrefix)) {
                    newKey = key.replace(_fullPrefix, _prefix);
                } else {
                	key = null;
                }
            } else if ("cardsBack".equals(key)) {
            	// The card back entry is shown only when the caller passed BACKS_PRESENT as true;
            	// otherwise it is dropped like a foreign key.
            	if (! getIntent().getBooleanExtra("BACKS_PRESENT", false)) {
            		key = null;
            	}
            }
            if (key == null || newKey != null) {
                rootPreference.removePreference(p);
                // a renamed preference is re-added below, only a dropped one frees its slot
                if (key == null) {
                    // Stepping back keeps the loop from skipping the preference that moved into
                    // index i after the removal.
                    i--;
                }
            }
            
            if (key != null) {
                String d = p.getDependency();
                if (d != null) {
                	// A dependency naming a shared key is pointed at its renamed form, so enabling
                	// still follows the checkbox it depended on.
                	if (d.startsWith(PREFIX_ALL)) {
                		p.setDependency(d.replace(PREFIX_ALL, _prefix));
                	}
                }
                
                if (newKey != null) {
                    p.setKey(newKey);
                    rootPreference.addPreference(p);
                }
                // Nested groups and screens are walked only for preferences that were kept, so a
                // dropped group takes all of its children with it.
                if (p instanceof PreferenceGroup) {
                    processParentPreference((PreferenceGroup) p);
                }
            }
        }
    }   
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The window feature must be requested before any content is set, which is why this comes
    	// ahead of super.onCreate and setContentView.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	super.onCreate(savedInstanceState);
    	
        Intent curIntent = getIntent(); 
        // The preference layout resource comes from the Layout extra, with 0 when the caller
        // omitted it.
        addPreferencesFromResource(curIntent.getIntExtra("Layout", 0));
        setContentView(R.layout.list);
        TextView title = (TextView)findViewById(R.id.title);
        title.setText(getTitle());

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.editor = prefs.edit();
    	
        _prefix = getIntent().getStringExtra("PREFIX");
        if (_prefix == null) {
        	_prefix = "EMPTY";
        }
        _fullPrefix = "_" + _prefix;

        // The helper exists only above API 22, and every use below first tests SDK < M, which
        // short-circuits on older versions, so the null field is never reached there.
        if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.LOLLIPOP_MR1) {
            checkPermission = new CheckPermission();
        }

        PreferenceScreen mPS = (PreferenceScreen)findPreference("ps_opt");
        AssetManager mg = getResources().getAssets();
        if (mPS != null) {
	        // The game level list stays if either the -1-0 or the -1-1 zip exists under STAT for
	        // this prefix; it is removed only when both opens throw.
	        try {
		        mg.open("STAT/" + _prefix + "-1-0.zip").close();
	        }catch (IOException io){
		        try {
			        mg.open("STAT/" + _prefix + "-1-1.zip").close();
		        }catch (IOException io1){
			        // Lookups use the __all form because processParentPreference has not yet
			        // renamed keys at this point.
			        ListPreference gameLevelList = (ListPreference)findPreference(PREFIX_ALL + "gameLevel");
			        if (gameLevelList != null) {
				        mPS.removePreference(gameLevelList);
			        }

		        }
	        }
        }
        
        mPS = (PreferenceScreen)findPreference("ps_app");
        if (mPS != null) {
        	// On screens with density below 1.0 the orientation choice is removed.
        	if (metrics.density < 1.0f) {
        		ThemedListPreference orientationPref = (ThemedListPreference)findPreference(PREFIX_ALL + "screenOrientation");
        		mPS.removePreference(orientationPref);
        	}
        	// With power save on, background, animation, super-moves and status line settings are
        	// shown but disabled.
        	boolean powSave = prefs.getBoolean("powSave", false);

		    PreferenceScreen ps = (PreferenceScreen)findPreference("backgrSet");
        	if (ps != null) {
        		ps.setEnabled(! powSave);
        	}
        	
        	ThemedListPreference lp = (ThemedListPreference)findPreference("newAnimationPref");
        	if (lp != null) {
        		lp.setEnabled(! powSave);
        	}

        	CheckBoxPreference cp = (CheckBoxPreference)findPreference("_freecellsuperMoves");
        	if (cp != null) {
        		cp.setEnabled(! powSave);
        	}
        	
        	cp = (CheckBoxPreference)findPreference("statusLine");
        	if (cp != null) {
        		cp.setEnabled(! powSave);
        	}
        }
        
        
        // Fall back to 480 by 320 when the caller passes no size, which counts as landscape in
        // every width-versus-height test below.
        SCREEN_WIDTH = curIntent.getIntExtra("SCREEN_WIDTH", 480);
        SCREEN_HEIGHT = curIntent.getIntExtra("SCREEN_HEIGHT", 320);

        _isFreeCellCardset = curIntent.getBooleanExtra("IS_FREECELL", false);

        cp = new CardsParameters(SCREEN_WIDTH, SCREEN_HEIGHT, _isFreeCellCardset);
        
        // The backup directory is created when storage is mounted, and restore is enabled here
        // only when this game's .prf file already exists; otherwise it keeps the state set in the
        // layout.
        String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Quameto_Backups/";
        
        String extState = Environment.getExternalStorageState();
        if (extState.equals(Environment.MEDIA_MOUNTED)) {
            if (! new File(sdPath).exists()) {
                new File(sdPath).mkdirs();
            }
            
            if (new File(sdPath + "/" + _prefix + ".prf").exists()) {
                Preference restore = findPreference("restore");
                if(restore != null) {
                    restore.setEnabled(true);
                }
            }
        }

        Preference backup = findPreference("backup");
        if (backup != null) {
            backup.setEnabled(true);
        }
        
        ListPreference mListBoxPref = (ListPreference)findPreference("cardsCorrection");
        if (mListBoxPref != null) {
            // Size choices depend on the resolution index: below 2 gives normal/larger (0, 1), 2
            // to 3 gives smaller/normal/larger (-1, 0, 1), and above 15 gives
            // smallest/smaller/normal (-2, -1, 0).
            if (cp.getResolutionIndex() < 2) {
    		    mListBoxPref.setEntries(new String[]{
    				    getString(R.string.pref_CardsetSizeNormal),
    				    getString(R.string.pref_CardsetSizeLarger)});
    		    mListBoxPref.setEntryValues(new String[] {"0", "1"});
        	} else {
		        if (cp.getResolutionIndex() < 4) {
             		mListBoxPref.setEntries(new String[]{
                   				getString(R.string.pref_CardsetSizeSmaller),
	                    		getString(R.string.pref_CardsetSizeNormal),
            	        		getString(R.string.pref_CardsetSizeLarger)});
	            	mListBoxPref.setEntryValues(new String[] {"-1", "0", "1"});
	        	} else {
                	// Indexes 4 to 15 match no branch, so the list keeps the entries from the
                	// layout.
                	if (cp.getResolutionIndex() > 15) {
                   		mListBoxPref.setEntries(new String[]{
				   				     getString(R.string.pref_CardsetSizeSmallest),
	                       				getString(R.string.pref_CardsetSizeSmaller),
	                       				getString(R.string.pref_CardsetSizeNormal)});
		            	mListBoxPref.setEntryValues(new String[]{"-2", "-1", "0"});
            		}
			    }
       	    }

            // Landscape and portrait keep separate corrections; with width 480 and height 320 the
            // list reads and writes cardsCorrection, while 320 by 480 uses cardsVCorrection.
            mListBoxPref.setKey(SCREEN_WIDTH > SCREEN_HEIGHT ? "cardsCorrection" : "cardsVCorrection");
    	    mListBoxPref.setValue(prefs.getString(SCREEN_WIDTH > SCREEN_HEIGHT ? "cardsCorrection" : "cardsVCorrection", "0"));

    	    mListBoxPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
    	        public boolean onPreferenceChange(Preference preference, Object newValue) {
    	    		// The new value is kept in _newValue because download() takes its input from
    	    		// that field, not from a parameter.
    	    		_newValue = (String)newValue;
	    
    	            download();
	    
    	            // Returning true also lets the list persist the value, on top of the write
    	            // that download() makes.
    	            return true;
    	        }
    	    });
        }
        
        // Renaming runs last, so the findPreference lookups above still match the generic keys in
        // the layout.
        processParentPreference(this.getPreferenceScreen());
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Any click on a keyed preference counts as handled unless it reaches the final else;
        // clicks on preferences without keys return false.
        boolean result = false;
        String str = preference.getKey();
        if (str != null) {
            result = true;
            if (str.equals("cardsBack")) {
	            // Appearance-related screens first notify the game's receiver, when one is
	            // registered, and then start the matching activity with the same prefix and screen
	            // extras.
	            if (CardGameActivity.IADreceiver != null) {
		            CardGameActivity.IADreceiver.onChangedAppearance();
	            }
                Intent i = new Intent(this, CustomBacks.class);
                i.addFlags(
                      Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                );
                i.putExtra("PREFIX", _prefix);
                i.putExtra("IS_FREECELL", _isFreeCellCardset);
                i.putExtra("SCREEN_WIDTH", SCREEN_WIDTH);
                i.putExtra("SCREEN_HEIGHT", SCREEN_HEIGHT);
                startActivity(i);
            } else if (str.equals("cardset")){
	            if (CardGameActivity.IADreceiver != null) {
		            CardGameActivity.IADreceiver.onChangedAppearance();
	            }
                Intent i = new Intent(this, CardsetGrid.class);
                i.addFlags(
                      Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                );
                i.putExtra("IS_FREECELL", _isFreeCellCardset);
                i.putExtra("SCREEN_WIDTH", SCREEN_WIDTH);
                i.putExtra("SCREEN_HEIGHT", SCREEN_HEIGHT);
                i.putExtra("PREFIX", _prefix);
                startActivity(i);
            } else if (str.equals("dressMode")){
            	finish();
            	Toast.makeText(this, R.string.dressMode, Toast.LENGTH_SHORT).show();
            } else if (str.equals(_prefix + "incSeed")){
                if (prefs.getBoolean(_prefix + "incSeed", false)) {
            	    showDialog(NUMBERED_GAME_DIALOG);
                }
            } else if (str.equals("hiscore")){
                Intent i = new Intent(this, HighScoreTable.class);
                i.addFlags(
                      Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                );
                i.putExtra("CGARun", getIntent().getBooleanExtra("CGARun", false));
                i.putExtra("PREFIX", _prefix);
            	startActivity(i);
            } else if (str.equals("backgrSet")){
	            if (CardGameActivity.IADreceiver != null) {
		            CardGameActivity.IADreceiver.onChangedAppearance();
	            }
                Intent i = new Intent(this, BackgroundSettings.class);
                i.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                );
                i.putExtra("PREFIX", _prefix);
                startActivity(i);
            } else if (str.equals("statusLineColor")){
	            if (CardGameActivity.IADreceiver != null) {
		            CardGameActivity.IADreceiver.onChangedAppearance();
	            }
                Intent intent = new Intent(this, ColorPickerActivity.class);
                intent.addFlags(
                      Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                );
	            intent.putExtra("prefId", _prefix + "statusLineColor");
	            // The default colour is passed as an ARGB int, and the picker stores its result
	            // under the prefixed key given in prefId.
	            intent.putExtra("defColor", 0xFFFFF000);
                startActivity(intent);
            } else if (str.equals("borderColor")){
	            if (CardGameActivity.IADreceiver != null) {
		            CardGameActivity.IADreceiver.onChangedAppearance();
	            }
                Intent intent = new Intent(this, ColorPickerActivity.class);
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                );
	            intent.putExtra("prefId", _prefix + "borderColor" );
	            intent.putExtra("defColor", 0xFFA0E00B);
                startActivity(intent);
            } else if (str.equals("backupmenu")){
	            // If storage is not mounted, the backup menu only shows the SD error toast.
	            String extState = Environment.getExternalStorageState();
		        if (! extState.equals(Environment.MEDIA_MOUNTED)) {
			        showSDError();
			        result = true;
			        
			        return result;
		        }
            } else if (str.equals("backup")){
                // Below API 23 no runtime check is needed; otherwise a missing permission triggers
                // a request whose code selects the action resumed in onRequestPermissionsResult.
                if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.M || checkPermission.check()) {
                    proceedBackupPrefs();
                } else {
                    checkPermission.request(WRITE_STORAGE);
                }
	        } else if (str.equals("restore")) {
                if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.M || checkPermission.check()) {
                    proceedRestorePrefs();
                } else {
                    checkPermission.request(READ_STORAGE);
	            }
	        } else if (str.equals("shop")){
	            Intent i = new Intent(this, ShopActivity.class);
	            i.putExtra("PREFIX", _prefix);
		        i.addFlags(
				        Intent.FLAG_ACTIVITY_CLEAR_TOP
						        | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
						        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
		        );
	            startActivity(i);
            } else {
            	result = false;
            }
        }

        return result;
    }

	private void showSDError() {
		Toast.makeText(this, R.string.SDError, Toast.LENGTH_LONG).show();
	}

    /**
     * Restores this game's .prf file, then re-applies the restored card-size correction for the
     * current orientation through download(), so the cardset matches the restored setting.
     */
    private void proceedRestorePrefs() {
	    boolean res = false;
	    String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Quameto_Backups/" + _prefix + ".prf";
	    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
		    res = loadSharedPreferencesFromFile(new File(sdPath));
	    }
	
	    if(res) {
		    Toast.makeText(this, R.string.RestoredOK, Toast.LENGTH_LONG).show();
		    _newValue = prefs.getString(SCREEN_WIDTH > SCREEN_HEIGHT ? "cardsCorrection" : "cardsVCorrection", "0");
		    download();
	    } else {
		    Toast.makeText(this, R.string.RestoreError, Toast.LENGTH_LONG).show();
	    }
    }

	/**
	 * Backup and restore both use this same write-storage check and request; only the request code
	 * passed to request differs between them.
	 */
	class CheckPermission {
        public boolean check() {
            int permissionCheck = ContextCompat.checkSelfPermission(ThemedPreferencesExecutor.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            return (permissionCheck == PackageManager.PERMISSION_GRANTED);
        }

        public void request(int request) {
            ActivityCompat.requestPermissions(ThemedPreferencesExecutor.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    request);
        }
    }

    private CheckPermission checkPermission;

    /**
     * Writes every preference to this game's .prf file, overwriting any earlier backup, and
     * enables restore when the write succeeds.
     */
    private void proceedBackupPrefs() {
        boolean res = false;
        String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Quameto_Backups/" + _prefix + ".prf";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            res = saveSharedPreferencesToFile(new File(sdPath));
        }

        if(res) {
            Toast.makeText(this, R.string.BackedUpOK, Toast.LENGTH_LONG).show();
            Preference restore = findPreference("restore");
            if(restore != null) {
                restore.setEnabled(true);
            }
        } else {
            Toast.makeText(this, R.string.BackUpError, Toast.LENGTH_LONG).show();
        }
    }

	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id)
        {
        case NUMBERED_GAME_DIALOG:
    		View titleView = LayoutInflater.from(this).inflate(R.layout.title, null);
   		    TextView titleText = (TextView)titleView.findViewById(R.id.title);
        	// The stored seed is the game number minus one, which is why the field is shown plus
        	// one and saved minus one.
        	_seed = prefs.getLong(_prefix + "seed", 1); 

        	MyAlertDialogBuilder resultAlert = new MyAlertDialogBuilder(this,
			        new ContextThemeWrapper(this, R.style.GreenHolo), null);
        	
        	titleText.setText(getTitle());
        	resultAlert.setCustomTitle(titleView);
        	resultAlert.setMessage(getString(R.string.incPres));
        	final EditText string_number = resultAlert.getEditTextView();
        	// Example: a stored seed of 41 shows 42, a seed of 199999 shows 200000, and a seed of
        	// 200000 wraps to 1; negative seeds use their absolute value.
        	string_number.setText(Integer.toString((int)(Math.abs(_seed) % 200000) + 1));
        	
        	resultAlert.setNeutralButton(getString(R.string.set), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	int	tempSeed = 1;
                	String testString = string_number.getText().toString();

                	try {
                		// Text that is empty, non-numeric or beyond int range falls back to game
                		// 1, which is stored as seed 0.
                		tempSeed = Integer.parseInt(testString);
                	} catch (Exception eee) {
                		tempSeed = 1;
                	}
                	_seed = tempSeed;
                	editor.putLong(_prefix + "seed", _seed - 1);
                	editor.commit();
                	removeDialog(NUMBERED_GAME_DIALOG);
                }
            });

        	resultAlert.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
		        	removeDialog(NUMBERED_GAME_DIALOG);
                }
            });
            resultAlert.create();
            AlertDialog dialog2 = resultAlert.show();
        	// The platform title divider is looked up by name and hidden only when the lookup
        	// finds a view.
        	int dividerId = getResources().getIdentifier("titleDivider", "id", "android"); 
        	View divider = dialog2.findViewById(dividerId);
        	if(divider != null) {
        	  divider.setVisibility(View.INVISIBLE); 
        	}
        	dialog = dialog2;
        	break;
        case DIALOG_DOWNLOAD:
        	// Indeterminate progress dialog that the user cannot cancel.
        	ProgressDialog pDialog = new ProgressDialog(this);
        	pDialog.setMessage(getString(R.string.downloading));
        	pDialog.setCancelable(false);
        	pDialog.setIndeterminate(true);
        	dialog = pDialog;
        	break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

	/**
	 * Returns false at once when showAd is false; otherwise it reads the hosts file line by line
	 * and returns true on the first line containing a fixed substring. A read error ends the scan,
	 * the error is swallowed, and the result reached so far is returned.
	 */
	public static boolean isAdBlockerPresent(boolean showAd) {
		boolean result = false;
		
		if (showAd) {
			BufferedReader in = null;
			try {
				in = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")));
				String line;
				while ((line = in.readLine()) != null) {
					if (line.contains("admob")) {
						result = true;
						break;
					}	
				}
			} catch (Exception e) {
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ioe) {
					}
				}
			}
		}
		
		return result;
	}
   
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
    protected void finalize() {
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Replaces the transition animation with a fade when the screen leaves the foreground.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Parses _newValue as an int, saves it under the orientation key, and asks CardsParameters for
	 * the cardset file name and corrected size index. A non-numeric _newValue throws
	 * NumberFormatException before anything is saved.
	 */
	public void download() {
		int	cardsSizeCorrection = Integer.parseInt(_newValue);
		
		editor.putString(SCREEN_WIDTH > SCREEN_HEIGHT ? "cardsCorrection" : "cardsVCorrection", _newValue);
		editor.commit();

		String cardSetName = cp.getCardsetFileName(cardsSizeCorrection);
		int	cardSizeIndex = cp.getCorrectedIndex(cardsSizeCorrection);
			
		int	type = prefs.getInt("cardset", 0);
		
		// Above API 9 with cardset type 0, the cards are produced locally by CardsetGenerator; any
		// other case downloads the file named for this size and type from the URL that
		// CardsParameters gives.
		if ((Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.GINGERBREAD) && (type == 0))
		{
			Intent i = new Intent(this, CardsetGenerator.class);
			i.putExtra("CARDS_SIZE", cardSizeIndex);
		    i.putExtra("PREFIX", _prefix);
			startActivityForResult(i, REQUEST_SVG_DECODE);
		}
		else
		{
			String	url = cp.getCardsetFileURL(cardsSizeCorrection, type);
			Intent i = new Intent(this, DownloadFile.class);
	        i.addFlags(
	                  Intent.FLAG_ACTIVITY_CLEAR_TOP
	                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
	                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
	            );
	        i.putExtra("CARDSET_NAME", cardSetName);
	        i.putExtra("URL", url);
			i.putExtra("CARDS_SIZE", cardSizeIndex);
		    i.putExtra("PREFIX", _prefix);
			startActivityForResult(i, REQUEST_DOWNLOAD);
		}
	}
    
    /**
     * Serializes the whole map from getAll into one object stream; the result is true once
     * writeObject returns, and an error while flushing or closing is only logged.
     */
    private boolean saveSharedPreferencesToFile(File dst) {
        boolean res = false;
        ObjectOutputStream output = null;
        try {
            output = new ObjectOutputStream(new FileOutputStream(dst));
            output.writeObject(this.prefs.getAll());
            res = true;
        } catch (FileNotFoundException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        } finally {
            if (output != null) {
                try {
						output.flush();
                    output.close();
                } catch (IOException ex) {
                	ex.printStackTrace();
                }
            }
        }

        return res;
    }

    /**
     * Reads the map written by saveSharedPreferencesToFile and replaces every stored preference
     * with its entries; returns false on any I/O, class-resolution or missing-file error.
     */
    private boolean loadSharedPreferencesFromFile(File src) {
        boolean res = false;
        ObjectInputStream input = null;
        try {
            input = new ObjectInputStream(new FileInputStream(src)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Each class descriptor in the stream, superclasses included, is checked by
                    // exact name; any other class stops the read with InvalidClassException, which
                    // the IOException handler catches.
                    if (!isPreferenceBackupClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in preferences backup");
                    }
                    return super.resolveClass(desc);
                }
            };
            @SuppressWarnings("unchecked")
            Map<String, ?> entries = (Map<String, ?>) input.readObject();
            // clear() is applied before the puts when commit runs, so keys absent from the backup,
            // or skipped below, end up removed instead of kept.
            this.editor.clear();
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                Object v = entry.getValue();
            	String key = entry.getKey();

                if (v instanceof Boolean) {
                	// LCards is never restored; because of the clear above, a restore leaves it
                	// unset whatever its value was before.
                	if (!key.equals("LCards")) {
                		this.editor.putBoolean(key, ((Boolean) v).booleanValue());
                	}
                } else if (v instanceof Float) {
                	this.editor.putFloat(key, ((Float) v).floatValue());
                } else if (v instanceof Integer) {
                	this.editor.putInt(key, ((Integer) v).intValue());
                } else if (v instanceof Long) {
                	this.editor.putLong(key, ((Long) v).longValue());
                } else if (v instanceof String) {
                	// Only boolean, float, int, long and string values are written back; any other
                	// value type in the map is dropped.
                	this.editor.putString(key, ((String) v));
                }
            }
            this.editor.commit();
            res = true;
        } catch (FileNotFoundException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        } catch (ClassNotFoundException e) {
        	e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                	ex.printStackTrace();
                }
            }
        }

        return res;
    }

    /**
     * Number is listed because resolving Integer, Long or Float also resolves their superclass
     * descriptor.
     */
    private static boolean isPreferenceBackupClass(String name) {
        return "java.util.HashMap".equals(name)
                || "java.util.HashSet".equals(name)
                || "java.lang.String".equals(name)
                || "java.lang.Boolean".equals(name)
                || "java.lang.Integer".equals(name)
                || "java.lang.Long".equals(name)
                || "java.lang.Float".equals(name)
                || "java.lang.Number".equals(name);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Empty results, such as a cancelled request, count as denial and show the SD error;
        // request codes other than the two storage codes are ignored.
        switch (requestCode) {
            case WRITE_STORAGE:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    proceedBackupPrefs();
                } else {
                    showSDError();
                }
                break;
            case READ_STORAGE:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    proceedRestorePrefs();
                } else {
                    showSDError();
                }
        }
    }
}
