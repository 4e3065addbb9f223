/*
 * Start screen for the solitaire apps: it shows the menu, handles games-service sign-in and
 * launches the game activity. onResume registers a local config-change receiver and, while
 * postInitComplete is false, posts postInit. postInit measures the screen and runs
 * continuePostInit, which binds views, wires listeners, loads the cached background and ends with
 * checkJustUpdated for version migration and the news screen. Sign-in callbacks store the signedIn
 * preference, replay achievement or leaderboard taps queued while disconnected, and start SaveGame
 * snapshot sync. Games start through startKlondike, which forwards any invite or notification
 * extras; the activity then finishes.
 */
package com.quameto.android.solitaires;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adwhirl.util.DeviceInfoUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.example.games.basegameutils.BaseGameActivity;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Startup_ad extends BaseGameActivity implements
		OnInvitationReceivedListener {
	private static String TAG = "Startup_ad";
	/**
	 * Used as a prefix for preference keys and card-back file names, and compared against
	 * "klondike" when choosing leaderboards.
	 */
	public static String PREFIX = "russiancell";
	/**
	 * Internal-storage name of the scaled background cache: SaveBackground writes it and
	 * continuePostInit reads it on later launches.
	 */
	public static final String STARTUP_BACKGROUND_JPG = "startupBackgroundCache406.jpg";
	static String FilePath;

	/**
	 * onActivityResult finishes this screen when a result with this request code arrives.
	 */
	private static final int GAME_START = 2;
	final int RC_RESOLVE = 5000, RC_UNUSED = 5001;

	/**
	 * Visibility applied to the Duel_but view by updateUi; it stays GONE until
	 * applyApplicationConfiguration finds a multiplay config that is enabled.
	 */
	int multiplayVisibility = View.GONE;

	private SaveGame saveGame;

	private TextView signIn;
	private ViewGroup G_buttons, medal, banner, gPlus;
	private String invite;

	/**
	 * Click listeners use this reference because inside an anonymous listener `this` means the
	 * listener, not the activity.
	 */
	private Startup_ad _activity;
	/**
	 * Set in onPause and onStop and cleared in onResume; postInit checks it to skip setup when the
	 * activity left the foreground before the posted runnable ran.
	 */
	private boolean _isPaused;
	private boolean _isBackPresent = true;

	/**
	 * These stay zero until postInit measures the screen; the background scaling, CardsParameters
	 * and the options intent all read them afterwards.
	 */
	private int SCREEN_WIDTH = 0;
	private int SCREEN_HEIGHT = 0;

	private final ErrorReporter reporter = ErrorReporter.getInstance();
	/**
	 * Read from the launch intent in onResume; startKlondike forwards notifyBandle's extras once
	 * and then clears this flag.
	 */
	private boolean startFromNotification;

	Bundle notifyBandle;

	/**
	 * Set when achievements or leaderboards are tapped while disconnected, so onSignInSucceeded
	 * can open the requested screen; onSignInFailed clears both.
	 */
	private boolean showAchRequest = false;
	private boolean showRecRequest = false;
	/**
	 * Set at the end of continuePostInit so that later resumes do not bind views and listeners
	 * again.
	 */
	private boolean postInitComplete = false;

	/**
	 * Posted from onResume through mHandler, so it runs only after onResume has returned.
	 */
	private Runnable postInit = new Runnable() {
		public void run() {
			// An early return leaves postInitComplete false, so the next onResume posts this
			// runnable again.
			if (_isPaused || rootLayout == null)
				return;
			Point size = new Point();
			MyBitmap.getScreenDimensions(_activity, size);
			SCREEN_WIDTH = size.x;
			SCREEN_HEIGHT = size.y;
			continuePostInit();
		}
	};

	/**
	 * Returns the names in FilePath that end with ".stacktrace"; File.list gives null when the
	 * directory cannot be read.
	 */
	private String[] GetErrorFileList() {
		File dir = new File(FilePath + "/");
		// create a FilenameFilter
		FilenameFilter fnf = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".stacktrace");
			}
		};
		// list the files in the directory that end with .stacktrace
		return dir.list(fnf);
	}

	/**
	 * Called from onStop. pDialog is dismissed directly because the progress dialog is also held
	 * in a field.
	 */
	private void removeDialogs() {
		removeDialog(CRASH_DIALOG);
		removeDialog(DIALOG_START);
		removeDialog(PERMISSION_DOALOG);
		removeDialog(WHATSNEW_DOALOG);
		if (pDialog != null) {
			pDialog.dismiss();
		}
	}

	private Context ctx;
	private ProgressDialog pDialog;
	private SharedPreferences prefs;
	/**
	 * Ids passed to showDialog and handled in onCreateDialog.
	 */
	private static final int CRASH_DIALOG = 300;
	private static final int DIALOG_START = 301;
	private static final int PERMISSION_DOALOG = 302;
	private static final int WHATSNEW_DOALOG = 303;
	/**
	 * Filled by showWhatsNew just before it shows WHATSNEW_DOALOG, because onCreateDialog reads it
	 * when building the dialog.
	 */
	Spanned whatsNewHtml;

	/**
	 * Builds the managed dialogs. A new custom title view is inflated on each call, and each alert
	 * case returns the dialog that removeDialogDivider shows.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		MyAlertDialogBuilder resultAlert;
		View title = LayoutInflater.from(this).inflate(R.layout.title, null);
		TextView titleTxt = (TextView) title.findViewById(R.id.title);
		switch (id) {
		// The dialog's only button finishes the activity.
		case PERMISSION_DOALOG:
			titleTxt.setText(getString(R.string.error));
			resultAlert = new MyAlertDialogBuilder(
					this,
					new ContextThemeWrapper(this,
							R.style.GreenHolo), null);
			resultAlert.setCustomTitle(title);
			resultAlert.setMessage(R.string.permissions_error);
			resultAlert.setPositiveButton(getString(R.string.finish_but),
					new View.OnClickListener() {
						public void onClick(View v) {
							removeDialog(PERMISSION_DOALOG);
							finish();
						}
					}).create();
			result = removeDialogDivider(resultAlert);
			break;
		// Both buttons call CheckErrorAndSendMail, with true for OK and false for cancel.
		// removeDialog discards the cached dialog, so a later showDialog rebuilds it.
		case CRASH_DIALOG:
			titleTxt.setText(getString(R.string.sendError));
			resultAlert = new MyAlertDialogBuilder(
					this,
					new ContextThemeWrapper(this,
							R.style.GreenHolo), null);
			resultAlert.setCustomTitle(title);
			resultAlert.setMessage(getString(R.string.sendCrash));
			resultAlert.setPositiveButton(getString(R.string.okBut),
					new View.OnClickListener() {
						public void onClick(View v) {
							reporter.CheckErrorAndSendMail(ctx, true);
							removeDialog(CRASH_DIALOG);
						}
					});
			resultAlert.setNegativeButton(getString(R.string.cancel),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							reporter.CheckErrorAndSendMail(ctx, false);
							removeDialog(CRASH_DIALOG);
						}
					});
			resultAlert.create();
			result = removeDialogDivider(resultAlert);
			break;
		// The progress dialog is indeterminate and cannot be cancelled; it stays up until
		// removeDialogs dismisses it or the activity finishes.
		case DIALOG_START:
			pDialog = new ProgressDialog(this);
			pDialog.setMessage(getString(R.string.starting));
			pDialog.setCancelable(false);
			pDialog.setIndeterminate(true);
			result = pDialog;
			break;
		// Both the button and cancel use dismissDialog, which keeps the built dialog cached for
		// reuse, unlike the crash dialog's removeDialog.
		case WHATSNEW_DOALOG:
			resultAlert = new MyAlertDialogBuilder(
					this,
					new ContextThemeWrapper(this,
							R.style.GreenHolo), null);
			titleTxt.setText(getString(R.string.whatsNew));
			resultAlert.setCustomTitle(title);
			resultAlert.setMessage(whatsNewHtml);
			resultAlert.setPositiveButton(getString(R.string.okBut),
					new View.OnClickListener() {
						public void onClick(View v) {
							dismissDialog(WHATSNEW_DOALOG);
						}
					});
			resultAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface d) {
					dismissDialog(WHATSNEW_DOALOG);
				}
			});
			resultAlert.create();
			result = removeDialogDivider(resultAlert);
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	/**
	 * Shows the builder's dialog, then looks up the platform's "titleDivider" view by name. If the
	 * lookup finds no view, the dialog is returned unchanged; INVISIBLE hides the divider but
	 * keeps its space.
	 */
	private Dialog removeDialogDivider(AlertDialog.Builder builder) {
		Dialog dialog = builder.show();
		int dividerId = getResources().getIdentifier("titleDivider", "id",
				"android");
		View divider = dialog.findViewById(dividerId);
		if (divider != null) {
			divider.setVisibility(View.INVISIBLE);
		}
		return dialog;
	}

	private CardsParameters cp;

	/**
	 * Compares the installed versionCode with the stored "version" preference, which reads 0 on a
	 * fresh install. For example, a saved value of 350 with a newer install deletes the old
	 * background caches (350 < 396), runs the preference migrations and shows what's new. A saved
	 * value of 0 runs the migrations but shows no what's-new dialog. An equal version only checks
	 * for crash files. Both paths open the news screen, and any exception is logged.
	 */
	public void checkJustUpdated() {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean _isFreecellCardset = BuildConfig.IsFreecellDeck;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Uses SCREEN_WIDTH and SCREEN_HEIGHT, so this must run after postInit has measured the
		// screen, as it does at the end of continuePostInit.
		cp = new CardsParameters(SCREEN_WIDTH, SCREEN_HEIGHT,
				_isFreecellCardset);

		int savedVersion = prefs.getInt("version", 0);
		int currentVersion = savedVersion;
		try {
			currentVersion = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionCode;
			if (currentVersion != savedVersion) {
				// Deletes background caches stored under older file names; the current cache uses
				// STARTUP_BACKGROUND_JPG.
				if (savedVersion < 396 && savedVersion > 0) {
					File f = getFileStreamPath("startupBackground.jpg");
					if (f.exists()) {
						f.delete();
					}
					f = getFileStreamPath("startupBackgroundCache.jpg");
					if (f.exists()) {
						f.delete();
					}
				}
				SharedPreferences.Editor e = prefs.edit();
				if (reporter != null) {
					reporter.clearOldLogs();
				}
				// Deletes one custom card-back file per resolution entry in D. With PREFIX
				// "russiancell" and a 100×150 entry, the name is
				// "russiancell100x150customBack.png".
				if (savedVersion == 32 && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
					for (int i = 0; i < D.cardHeightForResolution.length; i++) {
						String newFileName = String.format(Locale.US, "%s%dx%dcustomBack.png",PREFIX,(int)D.cardWidthForResolution[i],(int)D.cardHeightForResolution[i]);
						File ff = getFileStreamPath(newFileName);
						if (ff.exists()) {
							ff.delete();
						}
					}
				}
				// Moves the old boolean animationOn to newAnimationPref: "0" is written only when
				// it was true, and the old key is removed either way. The step is skipped once the
				// new key exists.
				if (prefs.contains("animationOn")
						&& !prefs.contains("newAnimationPref")) {
					if (prefs.getBoolean("animationOn", true))
						e.putString("newAnimationPref", "0");
					e.remove("animationOn");
				}

				// Without a finger or stylus touchscreen, it switches on tap, keyboard and
				// smart-tap modes and sets BackButFun to "2". With touch, BackButFun becomes "1"
				// or "0" from backForUndo. In both cases, only keys that are not already set are
				// written.
				Configuration config = getResources().getConfiguration();
				boolean hasTouch = (config.touchscreen == Configuration.TOUCHSCREEN_FINGER || config.touchscreen == Configuration.TOUCHSCREEN_STYLUS);

				if (hasTouch == false) {
					if (prefs.contains("tapMode") == false)
						e.putBoolean("tapMode", true);
					if (prefs.contains("keybMode") == false)
						e.putBoolean("keybMode", true);
					if (prefs.contains(PREFIX + "smartTapMode") == false)
						e.putBoolean(PREFIX + "smartTapMode", true);
					if (prefs.contains("BackButFun") == false)
						e.putString("BackButFun", "2");
				} else {
					if (prefs.contains("BackButFun") == false) {
						e.putString("BackButFun",
								prefs.getBoolean("backForUndo", false) ? "1"
										: "0");
					}

				}

				// The new version is committed before the what's-new dialog is shown; restartReq
				// asks for a restart under the PREFIX-specific key.
				deleteStatFiles();
				e.putInt("version", currentVersion);
				e.putBoolean("lcardshown", false);
				e.putBoolean(PREFIX + "restartReq", true);
				e.commit();
				if (savedVersion > 0) {
					showWhatsNew();
				}

				// Reuses the same editor to commit lcardshown false again when the saved version
				// is between 1 and 340.
				if (savedVersion <= 340 && savedVersion > 0) {
					e.putBoolean("lcardshown", false);
					e.commit();
				}

			} else {
				// On an unchanged version, the crash dialog appears only when crash reporting is
				// enabled and an error file exists.
				if (D.CRASH_REPORT == true) {
					if (reporter.bIsThereAnyErrorFile() == true) {
						showDialog(CRASH_DIALOG);
					}
				}
			}
			showNews();
		} catch (Exception e) {
			Log.e(TAG, "checkJustUpdated() failed", e);
        }
	}

	/**
	 * The dialog is shown only when the converted text is longer than two characters, so an empty
	 * or near-empty whats_new string shows nothing.
	 */
	private void showWhatsNew() {
		whatsNewHtml = Html.fromHtml(getString(R.string.whats_new));
		if (whatsNewHtml.length() > 2)
			showDialog(WHATSNEW_DOALOG);
	}

	private void showNews() {
		Intent i = new Intent(this, NewsScreen.class);
		startActivity(i);
	}

	/**
	 * Deletes the regular files in the app's internal files directory that end with ".stat"; the
	 * filter rejects directories.
	 */
	private void deleteStatFiles() {

		File sdDir = new File(getFilesDir().toString());
		File[] ff = sdDir.listFiles(new FileFilter() {
			public boolean accept(File theFile) {
				return theFile.isFile() ? theFile.getName().endsWith(".stat")
						: false;
			}
		});
		for (int i = 0; i < ff.length; i++) {
			ff[i].delete();
		}
	}

	/**
	 * The target activity is this package plus the "gameName" meta-data string from this
	 * activity's manifest entry, started with NEW_TASK and CLEAR_TOP.
	 */
	void startKlondike() {

		ActivityInfo ai = null;
		try {
			ai = getPackageManager().getActivityInfo(getComponentName(),
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String gameName = ai.metaData.getString("gameName");

		Intent i = new Intent();
		i.setClassName(this, "com.quameto.android.solitaires." + gameName);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The invite is passed on once and then nulled, so a later start does not carry it again.
		if (invite != null) {
			i.putExtra("invite", invite);
			invite = null;
		}

		if (startFromNotification && notifyBandle != null) {
			i.putExtras(notifyBandle);
			startFromNotification = false;

		}
		startActivity(i);

	}

	/**
	 * Shows the progress dialog, then posts the launch and finish so they run after the current
	 * click handling returns.
	 */
	public void jumpGame() {
		showDialog(DIALOG_START);
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				startKlondike();
				finish();
			}
		});
	}

	/**
	 * Registered in onResume and unregistered in onPause, so config broadcasts are applied only
	 * while the screen is in the foreground.
	 */
	private BroadcastReceiver configChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			applyApplicationConfiguration();
		}
	};

	/**
	 * mutate() gives this view its own drawable state, so the filter does not change other views
	 * that share the same background.
	 */
	private void applyFocusFilter(View v, boolean focus) {
		Drawable drawable = v.getBackground();
		drawable = drawable.mutate();
		if (focus) {
			// The colour multiplier leaves the colour unchanged, and 0x30 is added to each channel
			// with clamping: a channel at 128 becomes 176, and one at 240 caps at 255.
			LightingColorFilter lcf = new LightingColorFilter(0xFFFFFF,
					0x303030);
			drawable.setColorFilter(lcf);
		} else
			drawable.clearColorFilter();
		drawable.invalidateSelf();
	}

	private ImageView background;
	private Button startNewGame, rulesButton, optionsButton;
	private ImageView facebookIcon, twitterIcon;

	/**
	 * Binds the views, gives all nine views the same focus highlight, records the APK times, sets
	 * the background and click handlers, then marks setup done and runs checkJustUpdated.
	 */
	private void continuePostInit() {

		startNewGame = (Button) findViewById(R.id.play);
		background = (ImageView) findViewById(R.id.startup_background);
		rulesButton = (Button) findViewById(R.id.rules);
		optionsButton = (Button) findViewById(R.id.home);
		twitterIcon = (ImageView) findViewById(R.id.twitter);
		facebookIcon = (ImageView) findViewById(R.id.facebook);
		signIn = (TextView) findViewById(R.id.sign_in);
		medal = (ViewGroup) findViewById(R.id.Ach_but);
		pedestal = (ViewGroup) findViewById(R.id.Rec_but);

		G_buttons = (ViewGroup) findViewById(R.id.g_buttons);

		banner = (ViewGroup) findViewById(R.id.ad_frame);
		TextView adView = (TextView) findViewById(R.id.ad);
		gPlus = (ViewGroup) findViewById(R.id.sign_in_button);

		CardGameApplication.appConfig.getFeaturesConfig();

		startNewGame.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				applyFocusFilter(arg0, arg1);
			}
		});
		optionsButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				applyFocusFilter(arg0, arg1);
			}
		});
		rulesButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				applyFocusFilter(arg0, arg1);
			}
		});
		facebookIcon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				applyFocusFilter(arg0, arg1);
			}
		});
		twitterIcon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				applyFocusFilter(arg0, arg1);
			}
		});
		pedestal.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				applyFocusFilter(arg0, arg1);
			}
		});
		medal.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				applyFocusFilter(arg0, arg1);
			}
		});
		banner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				applyFocusFilter(arg0, arg1);
			}
		});
		gPlus.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				applyFocusFilter(arg0, arg1);
			}
		});

		getApkTimes();

		// A bitmap background is set only when the height does not exceed the width. The first run
		// scales the resource and saves it on a background thread; later runs decode the cached
		// JPEG.
		if (SCREEN_HEIGHT <= SCREEN_WIDTH) {
			File fileJpg = getFileStreamPath(STARTUP_BACKGROUND_JPG);
			Bitmap b = null;
			if (fileJpg.exists() == false) {
				b = MyBitmap.loadScaledBitmapFromResource(getResources(),
						R.drawable.startup_background, SCREEN_WIDTH,
						SCREEN_HEIGHT, 70);
				if (b != null) {
					new SaveBackground().execute(b);
				}
			} else {
				b = MyBitmap.decodeFile(ctx, STARTUP_BACKGROUND_JPG);
			}

			if (b != null) {
				rootLayout.setBackgroundDrawable(new BitmapDrawable(b));
			}
		}

		// signOut runs only when signedIn has never been stored.
		if (prefs.contains("signedIn") == false) {
			signOut();
		}

		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			String vs = String.format(getString(R.string.version),
					pi.versionName);
			TextView vsTxt = (TextView) findViewById(R.id.version);
			vsTxt.setText(vs);
			// A long press copies the device ID to the clipboard and confirms it with a toast.
			vsTxt.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					try {
						setClipboard("DeviceID: "
								+ DeviceInfoUtils.getDeviceId(ctx));
						Toast.makeText(ctx, getText(R.string.copied),
								Toast.LENGTH_LONG).show();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return false;
				}
			});
			TextView copyRightTxt = (TextView) findViewById(R.id.copyright);
			copyRightTxt.setText(R.string.copyright);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		startNewGame.requestFocus();
		updateUi();

		// Opens a store search; the exception is caught when no app can handle the market URI.
		banner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://search?q=\"Example Studio\"")));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		enableDebugLog(true, "Klondike_Utils");

		// Both social icons open a web link that carries this package name as its id.
		final String myName = getPackageName();
		twitterIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://links.example/twitter?id=" + myName));
				startActivity(i);
			}
		});

		facebookIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://links.example/facebook?id=" + myName));
				startActivity(i);
			}
		});

		gPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signInListener();
			}
		});

		// While disconnected, the tap is remembered and sign-in starts; onSignInSucceeded then
		// opens achievements.
		medal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!getApiClient().isConnected()) {
					showAchRequest = true;
					beginUserInitiatedSignIn();
				} else
					showAchievementsRequested();
			}
		});

		// Works the same way for the leaderboard list, using showRecRequest.
		pedestal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!getApiClient().isConnected()) {
					showRecRequest = true;
					beginUserInitiatedSignIn();
				} else
					showLeaderboardsRequested();
			}
		});

		startNewGame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				jumpGame();
			}
		});

		rulesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(_activity, Help.class);
				startActivity(i);
			}
		});

		optionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Passes the card-set flags, the measured screen size and PREFIX to the
				// preferences screen.
				Intent intent = new Intent(_activity,
						ThemedPreferences_ad.class);
				intent.putExtra("BACKS_PRESENT", BuildConfig.IsCardBackPresent);
				intent.putExtra("IS_FREECELL", BuildConfig.IsFreecellDeck);
				intent.putExtra("SCREEN_WIDTH", SCREEN_WIDTH);
				intent.putExtra("SCREEN_HEIGHT", SCREEN_HEIGHT);
				intent.putExtra("PREFIX", PREFIX);

				startActivity(intent);
			}
		});
		// Set before checkJustUpdated, so a later resume skips this setup even if that check
		// throws (it catches and logs its own exceptions).
		postInitComplete = true;
		checkJustUpdated();
	}

	private ViewGroup pedestal;

	/**
	 * onResume can call this before continuePostInit has bound the views, hence the null checks.
	 * The label shows sign-out while connected, and Duel_but takes multiplayVisibility.
	 */
	void updateUi() {
		if (signIn != null)
			signIn.setText(getApiClient().isConnected() ? R.string.sign_out
					: R.string.sign_in);
		if (G_buttons != null) {
			G_buttons.setVisibility(View.VISIBLE);
		}
		View multi = findViewById(R.id.Duel_but);
		if (multi != null) {
			multi.setVisibility(multiplayVisibility);
		}
	}

	/**
	 * Does nothing while a connection is in progress. When disconnected, it starts sign-in; when
	 * signed in, it signs out and stores false so the next onResume does not sign in again.
	 */
	void signInListener() {
		if (getApiClient().isConnecting()) {
			return;
		}
		if (!getApiClient().isConnected()) {
			beginUserInitiatedSignIn();
		} else if (isSignedIn()) {
			signOut();
			storeSignState(false);
			updateUi();
		}
	}

	private void permissionDialog() {
		showDialog(PERMISSION_DOALOG);
	}

	/**
	 * If no config is available, the error is logged and the previous multiplay visibility is
	 * kept; the UI is refreshed either way.
	 */
	public void applyApplicationConfiguration() {
		CardAppConfig appConfig = CardGameApplication.getAppConfig();
		if (appConfig != null) {
			CardAppConfig.MultiplayConfig multiplayConfig = appConfig
					.getMultiplayConfig();
			multiplayVisibility = multiplayConfig.enabled ? View.VISIBLE
					: View.GONE;
		} else {
			Log.e(TAG,
					"applyApplicationConfiguration. Config is not available");
		}
		updateUi();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Set before super.onCreate.
		setRequestedClients(11);
		// debug logging stays off in production
		enableDebugLog(false);

		super.onCreate(savedInstanceState);

		ctx = this;
		// The reporter is initialised with this context, and its activity is set to null.
		reporter.Init(ctx);
		reporter.setActivity(null);

		_activity = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		

		// Sends a "Startup" screen view to analytics on each creation.
		Tracker t = ((CardGameApplication) getApplication()).getDefaultTracker();
		t.setScreenName("Startup");
		t.send(new HitBuilders.ScreenViewBuilder().build());
		// If the layout cannot be inflated, a no-memory alert is shown instead of crashing.
		try {
			setContentView(R.layout.startup);
		} catch (Exception ex) {
			MyBitmap.showNoMemoryAlert(this, true);
			ex.printStackTrace();
		}

		// The permission dialog appears if either INTERNET or ACCESS_NETWORK_STATE is missing, and
		// its button finishes the activity.
		PackageManager pm = getPackageManager();
		int hasPerm = pm.checkPermission(Manifest.permission.INTERNET,
				getPackageName());
		int hasPerm1 = pm.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE,
				getPackageName());
		if (hasPerm != PackageManager.PERMISSION_GRANTED
				|| hasPerm1 != PackageManager.PERMISSION_GRANTED) {
			permissionDialog();
		}

		rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
		// A solid colour background is set here; continuePostInit may replace it with the bitmap
		// background.
		rootLayout.setBackgroundColor(0xFF007F00);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		reporter.Destroy(this, null);
	}

	/**
	 * When launched from a notification, it loads the snapshot if connected with a SaveGame;
	 * otherwise it starts the game at once and finishes. A normal start posts postInit (the zero
	 * delay still queues it after this method), clears _isPaused, and signs in again if signedIn
	 * was stored.
	 */
	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(
				configChangeReceiver,
				new IntentFilter("com.quameto.solitaires.config.changed"));
		applyApplicationConfiguration();

		startFromNotification = getIntent().getBooleanExtra(
				"StartFromNotification", false);
		if (startFromNotification) {
			notifyBandle = getIntent().getExtras();
			if (getApiClient().isConnected() && saveGame != null) {
				saveGame.loadFromSnapshot();
			} else {

				startKlondike();
				finish();
			}
		} else {
			if (postInitComplete == false)
				mHandler.postDelayed(postInit, 0);
			_isPaused = false;
			if (prefs.getBoolean("signedIn", false)) {
				beginUserInitiatedSignIn();
			} else {
				updateUi();
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == GAME_START) {
			finish();
		}
	}

	private Handler mHandler = new Handler();

	/**
	 * Removes any pending postInit so it cannot run after the stop, and closes the managed
	 * dialogs.
	 */
	@Override
	protected void onStop() {
		_isPaused = true;
		removeDialogs();
		mHandler.removeCallbacks(postInit);
		super.onStop();
	}

	/**
	 * Unregisters the receiver that onResume registered, keeping the two calls paired.
	 */
	@Override
	protected void onPause() {
		_isPaused = true;
		mHandler.removeCallbacks(postInit);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				configChangeReceiver);
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Drops queued achievement and leaderboard requests and stores signedIn false, so onResume
	 * will not retry sign-in automatically.
	 */
	@Override
	public void onSignInFailed() {
		showRecRequest = false;
		showAchRequest = false;
		storeSignState(false);
		updateUi();
	}

	private void storeSignState(boolean state) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("signedIn", state);
		editor.commit();
	}

	public RelativeLayout rootLayout;
	private String mAccessToken;

	/**
	 * Opens any screen queued before sign-in, then checks for an invitation. An id longer than two
	 * characters starts the game and finishes; finish() does not return, so the SaveGame setup
	 * below still runs.
	 */
	@Override
	public void onSignInSucceeded() {
		storeSignState(true);
		updateUi();
		if (showAchRequest) {
			showAchievementsRequested();
			showAchRequest = false;
		}
		if (showRecRequest) {
			showLeaderboardsRequested();
			showRecRequest = false;
		}
		showAchRequest = false;
		showRecRequest = false;

		invite = getInvitationId();
		if (invite != null && invite.length() > 2) {
			startKlondike();
			finish();
		}

		// Once SaveGame reports ready, high scores are synced and a snapshot is written;
		// loadFromSnapshot starts the load.
		saveGame = SaveGame.getInstance();
		saveGame.init(ctx, PREFIX, getApiClient());
		saveGame.setOnReadyListener(new SaveGame.OnReadyListener() {

			@Override
			public void onReady() {
				saveGame.syncHiScores();
				saveGame.writeSnapshot();
			}

		});
		saveGame.loadFromSnapshot();
	}

	/**
	 * Opened with RC_UNUSED because no result is handled; an IllegalStateException from the client
	 * is caught.
	 */
	public void showAchievementsRequested() {
		if (getApiClient().isConnected()) {
			try {
				startActivityForResult(
						Games.Achievements.getAchievementsIntent(getApiClient()),
						RC_UNUSED);
			} catch (IllegalStateException ise) {
				ise.printStackTrace();

			}
		}
	}

	public void showLeaderboardsRequested() {
		if (getApiClient().isConnected()) {
			try {
				startActivityForResult(Games.Leaderboards
						.getAllLeaderboardsIntent(getApiClient()), RC_UNUSED);
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
			}
		}
	}

	/**
	 * The scoring preferences pick one of eight leaderboard ids: the draw count gives the base
	 * index and Vegas scoring adds 4. For example, dealBy "3" with Vegas gives 3 - 1 + 4 = 6,
	 * which is leaderboardDrawBy3vegas. Nothing opens when score loop, timed game or scoring is
	 * off.
	 */
	public void showCurLeaderboardRequested() {
		if (getApiClient().isConnected()) {
			int[] scoresType = { R.string.leaderboardDrawBy1,
					R.string.leaderboardDrawBy2, R.string.leaderboardDrawBy3,
					R.string.leaderboardDrawBy4,
					R.string.leaderboardDrawBy1vegas,
					R.string.leaderboardDrawBy2vegas,
					R.string.leaderboardDrawBy3vegas,
					R.string.leaderboardDrawBy4vegas };

			int _dealBy = Integer.parseInt(prefs
					.getString(PREFIX + "dealBy", "1"));
			boolean _isScoringVegas = prefs.getBoolean(PREFIX + "scoringVegas",
					false);
			boolean _isScoringOn = prefs.getBoolean(PREFIX + "scoringOn", true);
			boolean _isTimedGame = prefs.getBoolean(PREFIX + "timedGame", true);
			boolean _simpleGame = prefs.getBoolean("pyramidsimple", true);
			// Vegas scoring comes from scoringVegas only when PREFIX is "klondike"; other games
			// use pyramidsimple.
			boolean useVegasScores = PREFIX.equals("klondike") ? _isScoringVegas
					: _simpleGame;
			boolean _scoreLoop = prefs.getBoolean("scoreLoopEnabled", true);
			int vCorr = 0;
			if (useVegasScores)
				vCorr = 4;
			if (!_scoreLoop)
				return;
			if (!_isTimedGame)
				return;
			if (!_isScoringOn)
				return;
			String id = getString(scoresType[_dealBy - 1 + vCorr]);
			startActivityForResult(Games.Leaderboards.getLeaderboardIntent(
					getApiClient(), id), RC_UNUSED);

		}
	}

	@Override
	public void onInvitationReceived(Invitation invitation) {

	}

	@Override
	public void onInvitationRemoved(String arg0) {

	}

	/**
	 * Compresses the first bitmap as JPEG at quality 90 into the private cache file off the UI
	 * thread; failures are only printed.
	 */
	private class SaveBackground extends AsyncTask<Bitmap, Void, Void> {

		@Override
		protected Void doInBackground(Bitmap... arg0) {
			try {

				FileOutputStream fos = openFileOutput(STARTUP_BACKGROUND_JPG,
						MODE_PRIVATE);

				arg0[0].compress(Bitmap.CompressFormat.JPEG, 90, fos);

				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

	}

	/**
	 * Uses the APK file's last-modified time as the update time, or returns null if the file is
	 * missing or the lookup fails.
	 */
	private Date GetApkUpdateTime(PackageManager pm, String packageName) {
		Date dt = null;
		try {
			ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
			File f = new File(ai.sourceDir);
			if (f.exists() == true)
				dt = new Date(f.lastModified());
		} catch (Exception e) {
			dt = null;
		}
		return dt;
	}

	private Date GetApkInstallTime(PackageManager pm, String packageName) {
		Date dt = null;
		try {
			// firstInstallTime is read by reflection, so a missing field throws, is caught, and
			// returns null.
			Field longField = PackageInfo.class.getField("firstInstallTime");
			PackageInfo info = pm.getPackageInfo(packageName, 0);
			long timestamp = 0;
			timestamp = longField.getLong(info);
			dt = new Date(timestamp);
		} catch (Exception e) {
			dt = null;
		}
		return dt;
	}

	/**
	 * Stores both times in D. The update time falls back to a fixed calendar value, and the
	 * install time falls back to the update time.
	 */
	private void getApkTimes() {
		PackageManager pm = getPackageManager();
		String packageName = getPackageName();
		D.apkUpdateTime = GetApkUpdateTime(pm, packageName);
		if (D.apkUpdateTime == null) {
			D.apkUpdateTime = new GregorianCalendar(2008, 9, 24, 18, 45)
					.getTime();
		}

		D.apkInstallTime = GetApkInstallTime(pm, packageName);
		if (D.apkInstallTime == null) {
			D.apkInstallTime = D.apkUpdateTime;
		}

	}

	@SuppressLint("NewApi")
	private void setClipboard(String text) {
		// Before Honeycomb, it uses the older text-only clipboard; newer versions set a plain-text
		// ClipData labelled "Copied Text".
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			// пишем в буфер обмена
			clipboard.setText(text);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			android.content.ClipData clip = android.content.ClipData
					.newPlainText("Copied Text", text);
			clipboard.setPrimaryClip(clip);
		}
	}
}
