/*
 * Activity that shows one game's locally saved best scores and its won/played statistics as a
 * table, along with a global-scores button and a reset button. Scores are read from default
 * SharedPreferences under keys built from the intent extra "PREFIX", a score-type name and an
 * optional "Timed" suffix. The activity metadata "HiScoreMetod" chooses which score groups
 * getScoresForGame collects. initTable is called from the two sign-in callbacks and again after a
 * reset. The reset button stores its prefix and opens the managed confirm dialog, whose OK path
 * runs clearStats and rebuilds the table. After a successful sign-in, SaveGame callbacks are
 * chained to delete the snapshot, sync high scores and then finish.
 */
package com.quameto.android.solitaires;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameActivity;

import java.util.Vector;

public class HighScoreTable extends BaseGameActivity {
	public static int xmltype = 0;
	/**
	 * Static prefix passed to SaveGame.init and compared with "arena"; key lookups in initTable
	 * use the separate "PREFIX" intent extra instead.
	 */
	public static String PREFIX = "russiancell";

	/**
	 * Prefix value for which clearStats also asks whether to reset the Vegas bank scores.
	 */
	final static String KLONDIKE = "klondike"; 
	
	/**
	 * Set only by the sign-in callbacks; gates the global-scores button, the leaderboard intent
	 * and clearSnapshot.
	 */
	boolean mSignedIn = false;
	
	SaveGame saveGame;
	Context ctx;
	
    TableLayout _content;
	
	ViewGroup.LayoutParams _col1Layout;
	ViewGroup.LayoutParams _col2Layout;
	ViewGroup.LayoutParams _col3Layout;
	
	/**
	 * Pixel text size of the most recently created TextView; createTableRow uses three times this
	 * as the fixed button height.
	 */
	float textHeight = 0;
	
	/**
	 * Pairs of {score text, row label} filled by getScoresForGame; initTable empties it after the
	 * rows are built.
	 */
	Vector<String[]> _scoresVector;
	SharedPreferences _prefs;
	
	boolean ARENA;

	private final int CLEAR_STATE_DIALOG = 1;
	/**
	 * The 320 default is replaced in onCreate with the display height in pixels.
	 */
	private int SCREEN_HEIGHT = 320;
	
	/**
	 * Integer.MIN_VALUE marks a missing key, so only stored scores add a row. Example: prefs
	 * "klondike", HiScore "HiScoreVegasBy2", suffix "Timed" reads "klondikeHiScoreVegasBy2Timed";
	 * a stored 150 becomes "$150" because the type contains "Vegas".
	 */
	void addScoresToVector (String prefs, String HiScore, String scoreName, String optionsSuffix, String optionsName) {
		int hiScore;
		hiScore = _prefs.getInt(prefs+HiScore+optionsSuffix, Integer.MIN_VALUE);
		if (hiScore != Integer.MIN_VALUE)
			if (HiScore.contains("Vegas")) {
				_scoresVector.add(new String[] {"$"+Integer.toString(hiScore), scoreName+optionsName});
			} else {
			_scoresVector.add(new String[] {Integer.toString(hiScore), scoreName+optionsName});
			}
	}

	/**
	 * The timed variant is added first, so its row comes before the untimed one.
	 */
	void addScoresToVector (String prefs, String HiScore, String scoreName) {
		addScoresToVector(prefs, HiScore, scoreName, "Timed", "("+getString(R.string.timed)+")");
		addScoresToVector(prefs, HiScore, scoreName, "", "");
	}
	
	/**
	 * Any gameName other than the four listed adds no rows.
	 */
	void getScoresForGame(String prefs, String gameName) {
		if (gameName.equals("HiScoreCommon")) {
			addScoresToVector(prefs, "HiScoreStandardBy1", "");
			addScoresToVector(prefs, "HiScoreSimpleBy1", String.format(""+getString(R.string.simple), ""));
		} else
		if (gameName.equals("HiScoreGladiator")) {
			// Deal counts 1 to 4 map to the keys HiScoreStandardBy1 to HiScoreStandardBy4.
			for (int i = 1; i <= 4; i++) {
				addScoresToVector(prefs, "HiScoreStandardBy"+Integer.toString(i), String.format(getString(R.string.dealby)+" %d ", i));
			}
		} else
		if (gameName.equals("HiScoreKlondike")) {
			for (int i = 1; i <= 4; i++) {
				addScoresToVector(prefs, "HiScoreStandardBy"+Integer.toString(i), String.format(getString(R.string.dealby)+ " %d ", i));
				// Each deal count can add up to four rows: standard and Vegas, each timed and
				// untimed.
				addScoresToVector(prefs, "HiScoreVegasBy"+Integer.toString(i), String.format(getString(R.string.vegas)+" "+ getString(R.string.dealby)+" %d ", i));
			}
		} else
		if (gameName.equals("HiScoreSpiderette")) {
			for (int i = 1; i <= 4; i++) {
				// Here the loop index is shown as the number of suits.
				addScoresToVector(prefs, "HiScoreStandardBy"+Integer.toString(i), String.format("Suits: %d ", i));
			}
		}
	}

    Spinner gameModeSpinner;
    
	/**
	 * Column style 0 is white at 16dip and style 1 is yellow at 12dip; any other value (the header
	 * uses 2) is light green at 18dip. As a side effect, textHeight is updated.
	 */
	TextView createColumnText(String col1, int col) {
		TextView text = new TextView(this);
		text.setText(col1);
		text.setTextColor(col == 0?Color.WHITE:(col == 1?Color.YELLOW:0xffa5ffa5));
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, col == 0?16:(col == 1?12:18));
		textHeight = text.getTextSize();
		return text;
	}
	 
	/**
	 * A button value of 1 adds the global-scores and reset buttons tagged with prefsName, and 0
	 * makes the score column bold. Other values, such as 2 for the header, do neither. Null
	 * columns are skipped.
	 */
	void createTableRow (int button, TextView col1, TextView col2, TextView col3, String prefsName) {
		TableRow row = new TableRow(this);
		
        if (button == 1) {
            CardAppConfig.FeaturesConfig commonConfig = CardGameApplication.appConfig.getFeaturesConfig();
            Button but = new Button(new ContextThemeWrapper(this, R.style.ButtonDarkGreen), null, R.style.ButtonDarkGreen);
            but.setText(getString(R.string.globalScores));
            but.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            // The tag is how onButtonClear later learns which prefix to clear.
            but.setTag(prefsName);
            but.setPadding(0, 0, 0, 0);
            but.setGravity(Gravity.CENTER);
            but.setEllipsize(TextUtils.TruncateAt.END);
            but.setMaxLines(1);
            but.setIncludeFontPadding(false);
            // Disabled until signed in, and hidden entirely when gPlusEnabled is off.
            but.setEnabled(mSignedIn);
            but.setVisibility(commonConfig.gPlusEnabled ? View.VISIBLE : View.GONE);
            but.setOnClickListener(Blist);
            row.setPadding(0, 0, 60, 0);
            // On screens at most 320 or at least 800 pixels tall, the button is 100 pixels wide
            // and three text heights tall; in between it keeps the default size.
            if (SCREEN_HEIGHT <= 320) {
            	row.addView(but, 100, (int) textHeight * 3);
            } else if (SCREEN_HEIGHT >= 800) {
            	row.addView(but, 100, (int) textHeight * 3);
            } else {
                row.addView(but);
            }

            Button butClear = new Button(new ContextThemeWrapper(this, R.style.ButtonDarkGreen), null, R.style.ButtonDarkGreen);
            butClear.setText(getString(R.string.pref_ResetSt));
            butClear.setEllipsize(TextUtils.TruncateAt.END);
            butClear.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            butClear.setTag(prefsName);
            butClear.setPadding(10, 0, 10, 0);
            butClear.setGravity(Gravity.CENTER);
            butClear.setMaxLines(1);
            butClear.setIncludeFontPadding(false);
            // clearEnabled is read from the "CGARun" extra in initTable before any row is made.
            butClear.setEnabled(clearEnabled);
            butClear.setOnClickListener(BClear);
            row.setPadding(0, 0, 60, 0);
            if (SCREEN_HEIGHT <= 320) {
            	row.addView(butClear, 100, (int) textHeight * 3);
            } else if (SCREEN_HEIGHT >= 800) {
                row.addView(butClear, 100, (int) textHeight * 3);
            } else {
                row.addView(butClear);
            }
        }
		if (col1 != null) {
			row.addView(col1, _col1Layout);
		}
		if (col2 != null) {
			col2.setGravity(Gravity.RIGHT);
			if (button == 0) col2.setTypeface(Typeface.DEFAULT_BOLD);
			row.addView(col2, _col2Layout);
		}
		if (col3 != null) {
			row.addView(col3, _col3Layout);
		}
		row.setMinimumHeight(30);
		_content.addView(row);
	}
	
	View.OnClickListener Blist = new View.OnClickListener() {
		public void onClick(View v) {
			onButton(v);
		}
	};
	
	/**
	 * Set by onButtonClear and read by clearStats and its bank dialog listener.
	 */
	private String _prefix;
	View.OnClickListener BClear = new View.OnClickListener() {
		public void onClick(View v) {
			onButtonClear(v);
		}
	};
	
    private boolean clearEnabled;
    
	/**
	 * Opens the all-leaderboards screen; does nothing when not signed in.
	 */
	void onButton(View v) {
        if (mSignedIn) {
            Intent leaderboardIntent =
                    Games.Leaderboards.getAllLeaderboardsIntent(getApiClient());
            leaderboardIntent.addFlags(67764224);
            startActivityForResult(leaderboardIntent, RC_UNUSED);
        }
	}

	void onButtonClear(View v) {
		// The prefix must be stored before showDialog, because the dialog's OK path calls
		// clearStats, which reads it.
		_prefix = (String) v.getTag();
		showDialog(CLEAR_STATE_DIALOG);
	}

	/**
	 * Removes the Standard and Simple scores (timed and untimed, deals 1 to 4) plus Played and Won
	 * for _prefix, then commits. For KLONDIKE it first shows a second dialog; its yes button also
	 * zeroes the Vegas scores with the same editor.
	 */
	public void clearStats() {
		SharedPreferences.Editor editor = _prefs.edit();
		if (_prefix.equals(KLONDIKE)) {
            // Captured as final so the yes listener can write to and commit the same editor later.
            final SharedPreferences.Editor edit = editor;
            MyAlertDialogBuilder resultAlert = new MyAlertDialogBuilder(this, new ContextThemeWrapper(ctx, R.style.GreenHolo), null);
            resultAlert.setMessage(ctx.getString(R.string.clearBank));
            resultAlert.setPositiveButton(ctx.getString(R.string.yes), new View.OnClickListener() {
                public void onClick(View v) {
                    // The contains checks keep absent Vegas keys from being created with a 0
                    // value.
                    for (int i = 1; i <= 4; i++) {
                        if( _prefs.contains(String.format(_prefix+"HiScoreVegasBy%d", i)))
                            edit.putInt(String.format(_prefix+"HiScoreVegasBy%d", i), 0);
                        if( _prefs.contains(String.format(_prefix+"HiScoreVegasBy%dTimed", i)))
                            edit.putInt(String.format(_prefix+"HiScoreVegasBy%dTimed", i), 0);
                    }
                    edit.commit();
                    clearSnapshot();

                    // Signals CardGameActivity through its static CLEAR_BANK flag.
                    CardGameActivity.CLEAR_BANK = true;
                    // The table is rebuilt by dropping the vector and the rows; initTable creates
                    // a new vector.
                    _scoresVector = null;
                    _content.removeAllViews();
                    initTable();
                    dialog.dismiss();
                }
            });

            resultAlert.setNegativeButton(ctx.getString(R.string.no), new View.OnClickListener() {
                public void onClick(View v) {
                    clearSnapshot();
                    dialog.dismiss();
                }
            }).create();
            dialog = resultAlert.show();
            // getIdentifier looks up the platform title divider so it can be hidden; the null
            // check covers the case where no such view is found.
            int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
            View divider = dialog.findViewById(dividerId);
            if (divider != null) {
                divider.setVisibility(View.INVISIBLE);
            }
        }
		
		for (int i = 1; i <= 4; i++) {	
			editor.remove(String.format(_prefix+"HiScoreStandardBy%dTimed", i));
			editor.remove(String.format(_prefix+"HiScoreStandardBy%d", i));
			editor.remove(String.format(_prefix+"HiScoreSimpleBy%dTimed", i));
			editor.remove(String.format(_prefix+"HiScoreSimpleBy%d", i));
			editor.remove(String.format(_prefix+"Played"));
			editor.remove(String.format(_prefix+"Won"));
		}
		editor.commit();
        // For KLONDIKE, clearSnapshot runs from the bank dialog's yes and no buttons instead.
        if (!_prefix.equals(KLONDIKE)) {
            clearSnapshot();
        }
	}

    /**
     * Calls SaveGame.loadFromSnapshot, but only when signed in.
     */
    private void clearSnapshot() {
        if (mSignedIn) {
            saveGame.loadFromSnapshot();
        }
    }

    /**
     * Kept as a field so the bank dialog's button listeners can dismiss it.
     */
    AlertDialog dialog;
    AlertDialog.Builder ad;
    
    @Override
    protected Dialog onCreateDialog(int id) {
        View view = LayoutInflater.from(this).inflate(R.layout.title, null);
        TextView titleText = (TextView) view.findViewById(R.id.title);
        MyAlertDialogBuilder resultAlert = new MyAlertDialogBuilder(this, new ContextThemeWrapper(this, R.style.GreenHolo), null);
        titleText.setText(HighScoreTable.this.getTitle());
		resultAlert.setCustomTitle(view);
		resultAlert.setMessage(getString(R.string.pref_ResetStConfirm));
		resultAlert.setPositiveButton(getString(R.string.okBut), new View.OnClickListener() {
			public void onClick(View v) {
				clearStats();
				_scoresVector = null;
				_content.removeAllViews();
				// removeDialog discards the managed dialog, so the next showDialog builds it
				// again.
				removeDialog(CLEAR_STATE_DIALOG);
				initTable();
			}
		});
		resultAlert.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
					public void onClick(View v) {
						removeDialog(CLEAR_STATE_DIALOG);
					}
		}).create();
        AlertDialog confirmDialog = resultAlert.show();
        int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
        View divider = confirmDialog.findViewById(dividerId);
        if (divider != null) {
            divider.setVisibility(View.INVISIBLE);
        }
		return confirmDialog;
    }
    
    @Override
    public void onPause() {
        super.onPause();
    	finish();
    	overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {

        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The game client settings are made before super.onCreate, where BaseGameActivity sets up
        // its helper.
        setRequestedClients(11);

        enableDebugLog(false);
        mSignedIn = false;

        super.onCreate(savedInstanceState);

        Tracker tracker = ((CardGameApplication )getApplication()).getDefaultTracker();
        tracker.setScreenName("HighScoreTable");
        tracker.send(new HitBuilders.ScreenViewBuilder().build() );

        ctx = this;
		ARENA = PREFIX.equals("arena");

		setContentView(R.layout.hiscoretable);

        TextView titleText = (TextView) findViewById(R.id.title);
        titleText.setText(HighScoreTable.this.getTitle());

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        SCREEN_HEIGHT = metrics.heightPixels;

		// Layout params are copied from the header placeholders in the layout, so generated cells
		// share their column widths.
		_col1Layout = findViewById(R.id.tableName).getLayoutParams();
		_col2Layout = findViewById(R.id.tableScore).getLayoutParams();
		_col3Layout = findViewById(R.id.tableOptions).getLayoutParams();
		
		_content = (TableLayout) findViewById(R.id.tableContent);

		_prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Reconnects only if a previous session was signed in; the sign-in callbacks then build
        // the table.
        if (_prefs.getBoolean("signedIn", false)) {
            beginUserInitiatedSignIn();
        }
	}
	
	/**
	 * Reads the intent extras on each call. If the package lookup throws NameNotFoundException,
	 * both hiscoreMetod and name stay null.
	 */
	private void initTable() {
		_scoresVector = new Vector<String[]>();
	
		clearEnabled = getIntent().getBooleanExtra("CGARun", false);
		String prefs = getIntent().getStringExtra("PREFIX");;
		
        String hiscoreMetod = null;
        String name = null;
		
		try {
    		ComponentName comp = getComponentName();
			ActivityInfo ai = null;
			ai = getPackageManager().getActivityInfo(comp, PackageManager.GET_META_DATA);
			hiscoreMetod = ai.metaData.getString("HiScoreMetod");
			
			ActivityInfo infoApp = getPackageManager().getActivityInfo(comp, 0);
            name = (String)infoApp.applicationInfo.loadLabel(getPackageManager());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

        getScoresForGame(prefs, hiscoreMetod);

        // Played is reduced by one when non-zero, then raised to at least won. Example: Played 10
        // and Won 4 give 9 played and 4*100/9 = 44%; Played 3 and Won 3 give 2, raised to 3, so
        // 100%.
        int won = _prefs.getInt(prefs + "Won", 0);
		int played = _prefs.getInt(prefs + "Played", 0);
		if (played != 0) {
			played -= 1;
		}
		if (played < won) {
			played = won;
		}

        String wonPlayedString;
        // Integer percentage; zero played shows 0 instead of dividing by zero.
        wonPlayedString = String.format(getString(R.string.playedwon), played, won, played > 0 ?  won * 100 / played : 0);

		// The multiplayer win count is appended only when it is positive.
		int multyPlayed = _prefs.getInt(prefs + "multiWin",0);
		if(multyPlayed >0)
			wonPlayedString = wonPlayedString+String.format(getString(R.string.multiPlayedWons), multyPlayed);
		
		int vectorSize = _scoresVector.size();

		createTableRow(2, createColumnText(getString(R.string.game), 2), createColumnText(getString(R.string.score), 2), createColumnText(getString(R.string.options), 2), null);
		
        Boolean
        noScores=false;
		// With no saved scores but some games played, the rows are name, stats, buttons and a
		// blank. Otherwise they are name, one row per score (stats only beside the first), a
		// blank, then the buttons.
		if (vectorSize == 0 && played > 0) {
			createTableRow(0, createColumnText(name, 0), null, null, null);
			createTableRow(0, createColumnText(wonPlayedString, 1), null, null, null);

			createTableRow(1, null, createColumnText("", 1), createColumnText("", 1), prefs);
			
			createTableRow(0, createColumnText("", 1), null, null, null);
		} else {
			createTableRow(0, createColumnText(name, 0), null, null, null);
			for (int i = 0; i < vectorSize; i++) {
				String[] row = _scoresVector.get(i);
				createTableRow(0, i==0?createColumnText(wonPlayedString, 1):createColumnText("", 1), createColumnText(row[0], 0), createColumnText(row[1], 0), null);
			}
			createTableRow(0, createColumnText("", 1), null, null, null);

			createTableRow(1, null, createColumnText("", 1), createColumnText("", 1), prefs);
		}

		// Adds a trailing spacer and empties the vector.
		if (vectorSize > 0) {
			noScores = false;
			createTableRow(0, createColumnText("", 1), null, null, null);
			_scoresVector.clear();
		}
		
		if (noScores) {
			Toast.makeText(this, R.string.norecords, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onSignInFailed() {
		mSignedIn  = false;
		initTable();
	}

	@Override
	public void onSignInSucceeded() {
		mSignedIn = true;
		// The table is built before SaveGame is set up. Each ready callback installs the next one:
		// deleteSnaphot, then syncHiScores, and the third callback finishes the activity.
		initTable();
        saveGame = SaveGame.getInstance();
        saveGame.init(ctx, PREFIX, getApiClient());
        saveGame.setOnReadyListener(new SaveGame.OnReadyListener() {
            @Override
            public void onReady() {
                saveGame.setOnReadyListener(new SaveGame.OnReadyListener() {
                    @Override
                    public void onReady() {
                        saveGame.setOnReadyListener(new SaveGame.OnReadyListener() {
                            @Override
                            public void onReady() {
                                finish();
                            }
                        });
                        saveGame.syncHiScores();
                    }
                });
                saveGame.deleteSnaphot();

            }
        });
	}

    final int RC_RESOLVE = 5000;
    /**
     * Request code for the leaderboard intent; its result only reaches super.
     */
    final int RC_UNUSED = 5001;

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
    }

	@Override
	protected void onResume() {
		super.onResume();

	}

}
