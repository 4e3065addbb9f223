/*
 * Lets the player pick options for the next deal, then closes with a result code that tells the
 * caller whether to start a random game, replay the stored seed, or start a duel. onCreate reads
 * the caller's extras and the saved preferences into fields, binds the views, and calls updateUI,
 * which rebuilds row visibility and button labels from those fields. Each control handler changes
 * a field and calls updateUI again. Every preference key except pyramidsimple is prefixed with the
 * game name passed as "prefix", and the activity finishes as soon as it is paused.
 */
package com.quameto.android.solitaires;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

public class NewGameV2Dialog extends Activity
{

	private Activity _activity;
	/**
	 * Game name from the intent; it prefixes preference keys and selects which rows updateUI
	 * shows. Being static, it is shared by every instance of this activity.
	 */
	private static String PREFIX;
	private Context _ctx;

	private TableLayout table;
	private TableRow dealByRow;
	private TableRow gameLevelRow;
	private TableRow vegasRow;
	private TableRow presetRow;
	private CheckBox vegasChecker;
	private TableRow simpleRow;
	private EditText presetEdit;
	private CheckBox simpleChecker;
	private Button dealByButton;
	private Button gameLevelButton;
	private int dealBy;
	private boolean scoringOn;
	private boolean incSeed;
	private SharedPreferences.Editor editor;
	private SharedPreferences prefs;
	private Button restartButton;
	private Button newGame;
	private Button duel;
	private AlertDialog.Builder adb;
	private boolean presetEdited;
	/**
	 * Holds the stored seed until the player confirms an entry, then the last confirmed or
	 * rejected entry. handleNewGameButton validates this value, not seed, so a rejected entry
	 * blocks a new game even though seed still holds the last valid one.
	 */
	private long tmpSeed;
	private int gameLevel;
	private int _score;
	private boolean multiPlayEnabled;
	private boolean multiplayEn;

	// game options
	private boolean isScoringVegas;
	private boolean isSimpleGame;
	private long seed;
	/**
	 * Default text colors of the preset field, captured before the first updateUI so unconfirmed
	 * entries can return to the normal color.
	 */
	ColorStateList colorStateList;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Pins the current orientation before any view is built.
		mLockScreenRotation();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.newgame_v2);
		TextView tv = (TextView) findViewById(R.id.title);
		tv.setText(R.string.new_g);
		Intent i = getIntent();
		_score = i.getIntExtra("curScore", 0);
		PREFIX = i.getStringExtra("prefix");
		// Decides whether the duel button stays visible.
		multiplayEn = i.getBooleanExtra("multien", false);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor = prefs.edit();
		// Order matters: loadPrefs fills the fields, initControls binds the views updateUI
		// touches, and the preset field's default colors must be read before updateUI recolors it.
		loadPrefs();
		initControls();

		colorStateList = presetEdit.getTextColors();

		updateUI();
	}

	private void loadPrefs()
	{
		// dealBy and gameLevel are stored as strings, so a non-numeric stored value makes parseInt
		// throw here. dealBy must lie in 1..4 and gameLevel in 0..6, because updateUI uses dealBy
		// - 1 and gameLevel as array indexes.
		dealBy = Integer.parseInt(prefs.getString(PREFIX + "dealBy", "1"));
		scoringOn = prefs.getBoolean(PREFIX + "scoringOn", true);
		seed = tmpSeed = prefs.getLong(PREFIX + "seed", 1);
		incSeed = prefs.getBoolean(PREFIX + "incSeed", false);
		gameLevel = Integer.parseInt(prefs.getString(PREFIX + "gameLevel", "0"));
		// Vegas scoring is forced off whenever scoring as a whole is off.
		isScoringVegas = prefs.getBoolean(PREFIX + "scoringVegas", false) & scoringOn;
		// This key has no prefix, so it is the same for every game.
		isSimpleGame = prefs.getBoolean("pyramidsimple", true);
	}

	private void updateUI()
	{
		if (!multiplayEn)
			duel.setVisibility(View.GONE);

		// The Vegas row exists only for klondike, and only when scoring is enabled.
		if (!PREFIX.equals("klondike"))
			vegasRow.setVisibility(View.GONE);
		else
			vegasRow.setVisibility(scoringOn ? View.VISIBLE : View.GONE);

		if (PREFIX.equals("pyramid"))
			simpleRow.setVisibility(View.VISIBLE);
		else
			simpleRow.setVisibility(View.GONE);

		// The game level cannot be chosen under Vegas scoring or when incSeed is set.
		if (isScoringVegas || incSeed)
			gameLevelRow.setVisibility(View.GONE);
		else
			gameLevelRow.setVisibility(View.VISIBLE);

		if (PREFIX.equals("klondike") || PREFIX.equals("gladiator") || PREFIX.equals("spiderette"))
			dealByRow.setVisibility(View.VISIBLE);
		else
			dealByRow.setVisibility(View.GONE);

		// Restart is withheld once a Vegas game has a positive score.
		if (isScoringVegas && _score > 0)
			restartButton.setVisibility(View.GONE);
		else
			restartButton.setVisibility(View.VISIBLE);

		if (!isScoringVegas)
			presetRow.setVisibility(View.VISIBLE);
		else
			presetRow.setVisibility(View.GONE);

		// Entries that are not confirmed go back to the default color, and a confirmed entry keeps
		// its yellow until the next resume.
		if (!presetEdited)
			presetEdit.setTextColor(colorStateList);
		// UI BLocks
		vegasChecker.setChecked(isScoringVegas);
		// setChecked fires the change listeners only when the state differs, and each box is set
		// from the field its listener writes, so this refresh never loops back into updateUI.
		simpleChecker.setChecked(isSimpleGame);
		// Rewrites the field from seed on every refresh, so text that was typed but not confirmed
		// with Enter or Done is replaced whenever another control changes.
		presetEdit.setText(new String() + seed);
		presetEdit.setCursorVisible(false);
		// Example: dealBy 3 shows the third entry of dealStrings.
		dealByButton.setText(getResources().getTextArray(R.array.dealStrings)[dealBy - 1]);
		gameLevelButton.setText(getResources().getTextArray(R.array.gameLevelStrings)[gameLevel]);
	}

	private void initControls()
	{
		table = (TableLayout) findViewById(R.id.table);
		vegasRow = (TableRow) findViewById(R.id.vegasLayout);
		vegasChecker = (CheckBox) findViewById(R.id.vegas);
		simpleRow = (TableRow) findViewById(R.id.simpleLayout);
		simpleChecker = (CheckBox) findViewById(R.id.simple);
		dealByRow = (TableRow) findViewById(R.id.dealByLayout);
		dealByButton = (Button) findViewById(R.id.dealByButton);
		gameLevelRow = (TableRow) findViewById(R.id.gameLevelLayout);
		gameLevelButton = (Button) findViewById(R.id.gameLevelButton);
		presetRow = (TableRow) findViewById(R.id.preset);
		presetEdit = (EditText) findViewById(R.id.preset_edit);
		restartButton = (Button) findViewById(R.id.restartButtonV2);
		newGame = (Button) findViewById(R.id.newButtonV2);
		duel = (Button) findViewById(R.id.newF2FButtonV2);
		restartButton.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				handleRestartButton();
			}
		});
		duel.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				handleDuelButton();
			}
		});
		newGame.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				handleNewGameButton();
			}
		});

		dealByButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				// Cycles through 1, 2, 3 and 4, then wraps back to 1.
				if (dealBy < 4)
					dealBy++;
				else
					dealBy = 1;
				updateUI();
			}
		});

		gameLevelButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				CardAppConfig.FeaturesConfig featuresConfig = CardGameApplication.appConfig.getFeaturesConfig();
				// With the feature on, the level cycles through 0..6 and wraps. With it off, 6 -
				// gameLevel toggles: 0 becomes 6 and then 0 again, while a stored 2 would become
				// 4.
				if (featuresConfig.gameLevelEnabled)
					if (gameLevel < 6)
						gameLevel++;
					else
						gameLevel = 0;
				else
					gameLevel = 6 - gameLevel;
				updateUI();
			}
		});

		simpleChecker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				isSimpleGame = isChecked;
			}
		});
		

		vegasChecker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Toggling Vegas changes which rows are shown, so the UI is rebuilt; the simple
				// box needs no refresh because no row depends on it.
				isScoringVegas = isChecked;
				updateUI();
			}
		});

		presetEdit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The cursor stays hidden until the field itself is tapped.
				if (v.getId() == presetEdit.getId())
				{
					presetEdit.setCursorVisible(true);
				}
			}

		});

		presetEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean res = false;
				// Reacts to the Search or Done editor actions, or to a hardware Enter key-down;
				// any other action returns false and gets default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				{
					String number = presetEdit.getText().toString();
					try
					{
						// Empty text, non-digits, or a number beyond the int range throws here and
						// becomes -1, which the range test below rejects.
						tmpSeed = Integer.parseInt(number);
					}
					catch (Exception e)
					{
						tmpSeed = -1;
						presetEdit.setTextColor(Color.RED);
					}
					// Valid seeds are 1..200000 plus two exact values. For example, 150000 is
					// accepted, while 0 and 250000 are not.
					if (tmpSeed >= 1 && tmpSeed <= 200000 || tmpSeed == 1111111 || tmpSeed == 399999)
					{
						// Setting presetEdited is what later makes New Game return the fixed-seed
						// result.
						presetEdited = true;
						presetEdit.setTextColor(Color.YELLOW);
						seed = tmpSeed;
						presetEdit.setCursorVisible(false);
						updateUI();
					}
					else
					{
						// Returning true consumes the action, so TextView's default Done handling,
						// which hides the keyboard, is skipped and the red entry can be corrected.
						res = true;
						presetEdit.setTextColor(Color.RED);
					}
				}
				return res;
			}
		});
	}

	/** You pressed the New Game button */
	void handleNewGameButton()
	{
		// Under incSeed a value of 0 also passes. On failure only a toast appears and the dialog
		// stays open.
		if (tmpSeed >= (incSeed ? 0 : 1) && tmpSeed <= 200000 || tmpSeed == 1111111 || tmpSeed == 399999)
		{
			storeParams();
			Intent _result = new Intent();
			editor.putBoolean(PREFIX + "statSent", false);
			// Returns 15086 when no seed was confirmed and the level is at most 5, or whenever
			// Vegas scoring is on. Otherwise the seed is saved and 15085 is returned. Example:
			// level 6 with no typed seed takes the 15085 branch and saves the loaded seed again.
			if ((!presetEdited && gameLevel <= 5) || isScoringVegas)
			{ // random game
				setResult(15086, _result);
			}
			else
			{
				editor.putLong(PREFIX + "seed", seed);
				editor.commit();
				setResult(15085, _result);
			}
			finish();
		}
		else
			Toast.makeText(this, getString(R.string.preset_error), Toast.LENGTH_LONG).show();
	}

	/** restart button pressed */
	void handleRestartButton()
	{
		// Calls no storeParams, so changed options are not saved. It only commits whatever the
		// editor already holds and returns 15085.
		editor.commit();
		Intent _result = new Intent();
		setResult(15085, _result);
		finish();
	}

	void handleDuelButton()
	{
		Intent _result = new Intent();
		// Returns 15087 without saving any option.
		setResult(15087, _result);
		finish();
	}

	private void mLockScreenRotation()
	{
		int ver = 0;
		try
		{
			// Build.VERSION.SDK is a string. If it does not parse, ver stays 0 and the plain
			// portrait or landscape constants are used.
			ver = Integer.parseInt(Build.VERSION.SDK);
		}
		catch (NumberFormatException e1)
		{
			e1.printStackTrace();
		}

		// Stop the screen orientation changing during an event
		switch (this.getResources().getConfiguration().orientation)
		{
		// From API 9 the sensor variants still allow a 180-degree flip within the current
		// orientation. Any orientation other than portrait or landscape leaves rotation unlocked.
		case Configuration.ORIENTATION_PORTRAIT:
			if (ver >= Build.VERSION_CODES.GINGERBREAD)
				new OrientationHelper().setPortraitOrientation(this);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			if (ver >= Build.VERSION_CODES.GINGERBREAD)
				new OrientationHelper().setLandscapeOrientation(this);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		}
	}

	/**
	 * Confines the API 9 constants to methods that are only called after the version check.
	 */
	class OrientationHelper
	{
		@TargetApi(Build.VERSION_CODES.GINGERBREAD)
		public void setPortraitOrientation(Activity a)
		{
			a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		@TargetApi(Build.VERSION_CODES.GINGERBREAD)
		public void setLandscapeOrientation(Activity a)
		{
			a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}

	private void storeParams()
	{
		editor.putString(PREFIX + "dealBy", "" + dealBy);
		// Under Vegas scoring the stored game level is left unchanged, matching its hidden row.
		if (!isScoringVegas)
		{
			editor.putString(PREFIX + "gameLevel", "" + gameLevel);
		}
		editor.putBoolean(PREFIX + "scoringVegas", isScoringVegas);
		editor.putBoolean("pyramidsimple", isSimpleGame);
		// commit writes synchronously, before the result is set and the activity finishes.
		editor.commit();
	}

	/* On pause,dismiss options window */
	protected void onPause()
	{
		super.onPause();
		// Finishing on pause means the dialog never outlives leaving the screen. The fade replaces
		// the default closing animation.
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void onResume()
	{
		// Cleared on each resume so the preset field starts in its default color.
		presetEdited = false;
		super.onResume();
	}
}
