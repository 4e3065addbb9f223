/*
 * Runs the launcher screen of the solitaire app. It loads startup preferences, starts a background
 * initializer and inflates one of two layouts asynchronously, then wires the buttons for the game,
 * options, help, sign-in, leaderboards, achievements and outside links. The background runnable
 * builds the button drawables and releases a latch; the inflation callback waits on that latch
 * before it sets those images and the content view. The same runnable keeps a notification bundle,
 * runs one-time upgrade migrations on a cold start, checks network permissions, syncs saved scores
 * and acts on an incoming deep link. Handing over to another screen sets finishScheduled, which
 * makes onStop finish this activity.
 */
package com.quameto.android.solitaires;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.AdWhirlUtil.NonFatalError;
import com.adwhirl.util.DeviceInfoUtils;
import com.talsaVik.UserPurchasesState;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quameto.android.russiancell.R;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.CountDownLatch;

public class StartupV2 extends AppCompatActivity {
	private CardGameApplication.SolitairePreferences prefs;
	/**
	 * One editor shared with the application; the edits queued in checkJustUpdated are written
	 * together by the apply that follows the version putInt.
	 */
	private SharedPreferences.Editor editor;
	private Spanned whatsNewHtml;
	/**
	 * Extras of the launching intent when it carries StartFromNotification. The init thread sets
	 * them, and startGameActivity copies them into the game intent and then clears them, so they
	 * are forwarded once.
	 */
	private Bundle startFromNotificationBundle;
	/**
	 * Set when this screen hands over to another activity; onStop then finishes this activity so
	 * it does not remain in the back stack.
	 */
	private boolean finishScheduled;
	/**
	 * Data URI of the launching intent, read on the main thread in onCreate before the init thread
	 * uses it in doDeepLinkAction.
	 */
	private Uri appLinkData;
	private Drawable playGamesDrawable, fbDrawable, twitterDrawable, moreAppsDrawable,
			logoTextDrawable;
	/**
	 * Count of one: the main-thread inflation callback blocks on await until the init thread has
	 * assigned the drawables, and the latch makes those writes visible to it.
	 */
	private final CountDownLatch drawablesReady = new CountDownLatch(1); // the drawables above are made on the init thread
	/**
	 * Design flag read from the "legacyStartup" preference in onCreate; true selects the older
	 * layout and the logo text drawable. Being static, one value is shared by every instance.
	 */
	public static boolean legacyStartup;
	/**
	 * Static, so it stays true for the rest of the process after the first init run;
	 * checkJustUpdated therefore runs once per process, not on each recreate.
	 */
	private static boolean isWarmStart;

	static {
		// Creates and discards a ColorMatrix when StartupV2 is first initialized, which loads that
		// class at this point.
		new ColorMatrix();
	}

	/**
	 * Ids for the managed dialogs that are built in onCreateDialog and shown with showDialog.
	 */
	static final int
		DIALOG_ASK_INITIAL_GAME = 300,
		DIALOG_NO_PERMISSIONS = 302,
		DIALOG_WHATS_NEW = 303,
		DIALOG_NETWORK_RESTRICTED = 304;

	/**
	 * Created with the activity; it builds its Google sign-in client only on first use.
	 */
	private final SignInClient signInClient = new SignInClient();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Prefs and the design flag must be loaded before the inflater picks a layout and before
		// the init thread reads legacyStartup.
		prefs = CardGameApplication.getAppPrefs();
		editor = CardGameApplication.getAppPrefsEditor();
		legacyStartup = loadLegacyStartupPref();
		// Below API 24 a compat theme and a drawn background are applied; setTheme has to come
		// before super.onCreate to take effect.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			setTheme(R.style.AppStartupThemeCompat);
			getWindow().setBackgroundDrawable(new StartupBackgroundDrawable());
		}
		super.onCreate(savedInstanceState);
		appLinkData = getIntent().getData();

		ConsentRequestActivity.validateConsentStatus(this);

		// PERF: parallel initialization to speed up
		new Thread(parallelInit).start();

		// inflate the layout asynchronously
		new AsyncLayoutInflater(this).inflate(
			legacyStartup ? R.layout.activity_startupv2 : R.layout.activity_startupv3,
			null,
			(layout, resid, parent) -> {
				// Runs on the main thread once inflation finishes, so the layout is sized and
				// wired before it is attached.
				tuneLayout(layout);
				initLabelsAndListeners(layout);
				initBilling();
				updateSignInButtonText(layout);

				// Holds the main thread until the drawables exist. An interruption is only
				// reported, and the code goes on with whichever drawables have been assigned.
				try {
					drawablesReady.await();
				} catch(InterruptedException e) {
					NonFatalError.collectReport(e);
				}
				((AppCompatImageView) layout.findViewById(R.id.gplusFrame))
						.setImageDrawable(playGamesDrawable);
				((AppCompatImageView) layout.findViewById(R.id.facebookFrame))
						.setImageDrawable(fbDrawable);
				((AppCompatImageView) layout.findViewById(R.id.twitterFrame))
						.setImageDrawable(twitterDrawable);
				((AppCompatImageView) layout.findViewById(R.id.quametoAppsFrame))
						.setImageDrawable(moreAppsDrawable);
				// The logo text drawable is created only for the legacy layout, under the same
				// condition as in parallelInit.
				if(legacyStartup) {
					((ImageView) layout.findViewById(R.id.logoText)).setImageDrawable(logoTextDrawable);
				}
				// start animation and show UI as soon as activity is available
				setContentView(layout);
				// Posted so the animation starts once the attached view has been laid out.
				layout.post(() -> animateLogo((ImageView) findViewById(R.id.logoCards)));
			});
		// State is restored before the remote-message runnable is invoked here on the main thread.
		CommunicationTube communicationTube = CommunicationTube.communicationTube;
		communicationTube.restoreState();
		communicationTube.getRemoteMessagesAsync.run();
    }

	private boolean loadLegacyStartupPref() {
		final String _false = "0";

		// Only a stored "1" selects the legacy design; any other value, or a missing key read as
		// "0", gives the new one.
		return prefs.getString("legacyStartup", _false).equals("1");
	}

	/**
	 * Searches the activity's current content view.
	 */
	private void updateSignInButtonText() {
		updateSignInButtonText(null);
	}

	/**
	 * When a view is given, the lookup happens in that view, which works before setContentView. A
	 * missing button is skipped. The text follows whether getAccount returns an account.
	 */
	private void updateSignInButtonText(View view) {
		TextView button = view == null ? findViewById(R.id.gplusButton)
					   : view.findViewById(R.id.gplusButton);
		if(button != null) {
			button.setText(signInClient.getAccount() != null ? R.string.sign_out : R.string.sign_in);
		}
	}

	/**
	 * Runs the action that was requested before sign-in. Every non-null task refreshes the sign-in
	 * button first, and TaskUpdateUi stops there. The other tasks need an account with the games
	 * scope, otherwise the method returns quietly. Achievements or leaderboards give a Task for
	 * the platform intent, which is started with request code 5001 on success; a failed task, or a
	 * throw while starting it, ends in the sign-in error toast.
	 */
	private void executeTaskAfterSignedIn(TaskType taskType) {
		if(taskType == null) {
			return;
		}

		updateSignInButtonText();
		if(taskType == TaskType.TaskUpdateUi) {
			return; // only the UI needed updating
		}

		Context context = CardGameApplication.getAppContext();
		GoogleSignInAccount account = signInClient.getAccount();
		if(account == null) {
			return;
		}

		Task<Intent> task;
		switch(taskType) {
			case TaskShowAchievements:
				task = Games.getAchievementsClient(context, account).getAchievementsIntent();
			break;
			case TaskShowLeaderboards:
				task = Games.getLeaderboardsClient(context, account).getAllLeaderboardsIntent();
			break;
			default:
				return;
		}

		task.addOnCompleteListener(task1 -> {
			try {
				if(task1.isSuccessful()) {
					//noinspection ConstantConditions
					startActivityForResult(task1.getResult(), 5001);

					return;
				}
			}
			catch(Throwable throwable) {
				NonFatalError.collectReport(throwable);
			}

			signInClient.handleSignInClientError();
		});
	}

	/**
	 * Runs on a plain background thread started in onCreate. The drawables are created first with
	 * a null theme and the latch is released at once, so the main thread does not wait for the
	 * later steps.
	 */
	private final Runnable parallelInit = () -> {
		DrivenReviewsModel.drivenReviewsModel.sendPendingStatus();

		final Resources resources = getResources();
		final Resources.Theme theme = null;
		playGamesDrawable = VectorDrawableCompat.create(
				resources, R.drawable.startup_btn_playgames, theme);
		fbDrawable = VectorDrawableCompat.create(resources, R.drawable.startup_btn_fb, theme);
		twitterDrawable = VectorDrawableCompat.create(
				resources, R.drawable.startup_btn_twitter, theme);
		moreAppsDrawable = VectorDrawableCompat.create(
				resources, R.drawable.startup_btn_moreapps, theme);
		if(legacyStartup) {
			logoTextDrawable = ContextCompat.getDrawable(
					this, R.drawable.startup_logo_text);
		}
		drawablesReady.countDown();

		// remember bundle from notification. It is passed on in startGameActivity()
		final Intent intent = getIntent();
		// Extras are kept only when the intent has StartFromNotification set; otherwise any
		// earlier bundle is cleared.
		if(intent != null && intent.getBooleanExtra("StartFromNotification", false)) {
			startFromNotificationBundle = intent.getExtras();
		} else {
			startFromNotificationBundle = null;
		}

		// Upgrade checks come before the permission check, so they also run when the permission
		// dialog follows.
		if(!isWarmStart) {
			checkJustUpdated();
		}
		isWarmStart = true;

		{
			// network permissions are required to continue
			final PackageManager pm = getPackageManager();
			// Both INTERNET and ACCESS_NETWORK_STATE must be granted. If either is missing, the
			// dialog is shown on the main thread and its only button finishes the activity.
			if(pm.checkPermission(Manifest.permission.INTERNET, getPackageName())
				== PackageManager.PERMISSION_GRANTED
			&& pm.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, getPackageName())
				== PackageManager.PERMISSION_GRANTED) {
				syncScoresThenConditionalStartFromNotification();
				if(appLinkData != null)
					doDeepLinkAction();
			} else {
				runOnUiThread(this::showPermissionDialog);
			}
	}};

	// link path segment 4 selects the action
	private void doDeepLinkAction() {
		final String link = appLinkData.toString();
		final String[] parts = link.split("/");
		if(parts.length < 5) {
			return;
		}

		// With the Firebase restriction flag off, crash reporting is enabled. On builds with
		// Google services and an analytics instance, the whole link is also logged as an event
		// named after this class.
		if(!D.GDPR_FIREBASE_RESTRICTION) {
			CardGameApplication.enableCrashlytics();
			if(D.GOOGLE_GMS) {
				final FirebaseAnalytics analytics
						= ((CardGameApplication) getApplication()).getFireBaseAnalytics();
				if(analytics != null) {
					final Bundle bundle = new Bundle();
					bundle.putString("item_category", "DeepLink");
					bundle.putString("item_name", "DeepLinkReceived");
					bundle.putString("item_variant", link);
					analytics.logEvent(getClass().getSimpleName(), bundle);
				}
			}
		}

		// Options and help set finishScheduled here, and game and new_game set it through
		// jumpGame. Demo runs only when a demo exists and the device has touch input. Unknown
		// actions do nothing.
		switch(parts[4]) {
			case "options":
				startOptions();
				finishScheduled = true;
			break;
			case "demo":
				if(CardGameApplication.isDemoAvailable() && Utils.isDeviceHasTouch(this)) {
					startDemo();
				}
			break;
			case "game":
				jumpGame();
			break;
			case "help":
				startHelp();
				finishScheduled = true;
			break;
			case "new_game":
				jumpGame(true);
			break;
			default:
			break;
		}
	}

	/**
	 * Over 800 ms the logo turns from 15 degrees to 0 and grows from 0.85 to full scale, both
	 * linear in the animated fraction; at v = 0.5 it sits at 7.5 degrees and scale 0.925. A null
	 * view skips the animation.
	 */
	private void animateLogo(ImageView logo) {
		if(logo == null)
			return;

		final float angle = 15;
		final float s = 0.85f;
		final float sca = 1 - s;

		ValueAnimator va = ValueAnimator.ofFloat(0, 1);
		va.setDuration(800);
		va.addUpdateListener(animation -> {
			float v = (float)animation.getAnimatedValue();
			float r = v * 1;             /* rotation      */
			float s1 = s + sca * v;      /* scale         */

			logo.setRotation((1 - r) * angle);
			logo.setScaleX(s1);
			logo.setScaleY(s1);
		});

		logo.setVisibility(View.VISIBLE);

		va.start();
	}

	/**
	 * Sizes texts and paddings from the short side of the display relative to 320 px. In portrait
	 * the button scale is also multiplied by 0.678125, while the title uses the unreduced base.
	 * For a 1080 x 1920 portrait screen the base is 3.375 and the scale about 2.289, giving
	 * secondary text of about 41.2 px, main buttons of about 48.1 px and a title of 101.25 px.
	 */
	private void tuneLayout(View layout) {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// scale relative to a 320px short side
		float baseScale = (float)Math.min(metrics.widthPixels, metrics.heightPixels)
			/ 320f;
		float scale = baseScale;
		if(metrics.widthPixels < metrics.heightPixels) {
			scale *= 0.678125f;
		}

		float secondary = 18 * scale;
		float target = 21 * scale;
		float top = 30 * baseScale;

		final TextView
			appTitle = layout.findViewById(R.id.editionText),
			googlePlus = layout.findViewById(R.id.gplusButton),
			appBrain = layout.findViewById(R.id.quametoAppsButton),
			playLeaderboards = layout.findViewById(R.id.leaderboardsButton),
			playAchievements = layout.findViewById(R.id.achievementsButton),
			buttonPlay = layout.findViewById(R.id.playButton),
			buttonOptions = layout.findViewById(R.id.optionsButton),
			buttonHelp = layout.findViewById(R.id.helpButton);

		// Only the new layout has its title sized here.
		if(!legacyStartup) {
			setAdaptiveTextSize(appTitle, top, 0, 0, 0, 0);
		}

		setAdaptiveTextSize(googlePlus, secondary, 0, 0, 0, 0);
		setAdaptiveTextSize(appBrain, secondary, 0, 0, 0, 0);
		// corner radius scales with the layout
		setAdaptiveTextSize(playLeaderboards, secondary, .2f, .9f, 0, 12 * scale);
		setAdaptiveTextSize(playAchievements, secondary, .2f, .9f, 0, 12 * scale);

		// Without Google services, the sign-in frame and button keep their space as INVISIBLE,
		// while the divider lines and Play Games buttons are removed with GONE.
		if(!D.GOOGLE_GMS) {
			layout.findViewById(R.id.vertLine).setVisibility(View.GONE);
			layout.findViewById(R.id.horLine).setVisibility(View.GONE);
			layout.findViewById(R.id.gplusFrame).setVisibility(View.INVISIBLE);
			layout.findViewById(R.id.gplusButton).setVisibility(View.INVISIBLE);
			layout.findViewById(R.id.leaderboardsButton).setVisibility(View.GONE);
			layout.findViewById(R.id.achievementsButton).setVisibility(View.GONE);
		}

		setAdaptiveTextSize(buttonPlay, target, .2f, .2f, .3f, 12 * scale);
		setAdaptiveTextSize(buttonOptions, target, .2f, .2f, .3f, 12 * scale);
		setAdaptiveTextSize(buttonHelp, target, .2f, .2f, .3f, 12 * scale);
	}

	/**
	 * Paddings are fractions of the text size rounded to whole pixels, and the top value is reused
	 * for the bottom; for textSize 48 with fractions .2, .2 and .3, left and right become 10 and
	 * top and bottom 14. Auto-size then lets the text shrink in 1 px steps from textSize down to 1
	 * px (unit 0 is pixels). A MaterialButton also gets an icon 2.2 times the text size and the
	 * rounded corner radius.
	 */
	private void setAdaptiveTextSize(View view, float textSize, float left, float right,
				float top, float cornerRadius) {
		left = Math.round(left * textSize);
		right = Math.round(right * textSize);
		top = Math.round(top * textSize);

		view.setPadding((int)left, (int)top, (int)right, (int)top);
		((TextView)view).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
				(TextView)view, 1, (int)textSize, 1, 0);

		if(view instanceof MaterialButton) {
			MaterialButton materialView = (MaterialButton)view;
			materialView.setIconSize(Math.round(2.2f * textSize));
			materialView.setIconPadding(0);
			materialView.setCornerRadius(Math.round(cornerRadius));
		}
	}

	/**
	 * Proceeds when in-app billing or Google services is enabled, and then only makes the
	 * UserPurchasesState getInstance call.
	 */
	private void initBilling() {
		if(!D.GOOGLE_IAP && !D.GOOGLE_GMS) {
			return;
		}

		UserPurchasesState.getInstance();
	}

	/******************** Activity Life Cycle ********************/
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Set by jumpGame and by the options and help deep links. Finishing in onStop lets the
		// next screen cover this one first.
		if(finishScheduled) {
			finish();
		}
	}

	@Override
	public void onResume()	{
		super.onResume();
		// Passing onResume as true means a failed silent attempt neither opens the sign-in screen
		// nor shows the restriction dialog.
		if(D.GOOGLE_GMS) {
			signInClient.signInSilentlyOnly(true, TaskType.TaskUpdateUi); // implicitly update UI
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/********************* Unsorted **********************/
	private void syncScoresThenConditionalStartFromNotification() {
		// Without Google services or a signed-in account, only the notification jump is done.
		// Otherwise the save game is initialised, and when the snapshot load completes, hi-scores
		// are synced and the snapshot is written before the notification jump.
		if(!D.GOOGLE_GMS || signInClient.getAccount() == null) {
			if(startFromNotificationBundle != null) {
				jumpGame();
			}

			return;
		}

		final SaveGame saveGame = SaveGame.getInstance();
		saveGame.init();
		saveGame.loadFromSnapshotAsyncThen(() -> {
			saveGame.syncHiScores();
			saveGame.writeSnapshot();

			if(startFromNotificationBundle != null) {
				jumpGame();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		boolean designChanged = false;

		// Code 516 carries the interactive sign-in result; signInSilentlyOnly stored the pending
		// task as the taskToExecute extra on this activity's intent. Code 517 returns from
		// options, where the design preference may now differ from the value loaded at creation.
		// Other codes, 5001 among them, are ignored.
		switch(requestCode) {
			case 516: // handle sign in result
				Task<GoogleSignInAccount> result = GoogleSignIn.getSignedInAccountFromIntent(data);
				if(result.isSuccessful()) {
					executeTaskAfterSignedIn((TaskType)getIntent().getSerializableExtra("taskToExecute"));
				} else {
					signInClient.handleSignInClientError();
				}
			break;
			case 517: // options activity
				designChanged = legacyStartup != loadLegacyStartupPref();
			break;
		}

	// restart UI if design changed in options activity
		if(designChanged) {
			restart();
		}
	}

	private void showPermissionDialog() {
		showDialog(DIALOG_NO_PERMISSIONS);
	}

	/**
	 * Recreates without a transition animation, and onCreate then reloads legacyStartup and
	 * inflates the matching layout.
	 */
	public void restart() {
		overridePendingTransition(0, 0);
		recreate();
	}

	/**
	 * Builds the managed dialogs on their first showDialog. The permission dialog's button
	 * finishes the activity, while the what's-new and restriction dialogs only close. Ids without
	 * a case go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case DIALOG_NO_PERMISSIONS: {
				final AlertDialog.Builder b = new MyAlertDialogBuilder(this, true);
				b.setTitle(R.string.error);
				b.setMessage(R.string.permissions_error);
				b.setPositiveButton(R.string.finish_but, (dialog, which) -> finish());

				return b.create();
			}
			case DIALOG_WHATS_NEW: {
				final AlertDialog.Builder b = new MyAlertDialogBuilder(this, null);
				b.setTitle(R.string.whatsNew);
				b.setMessage(whatsNewHtml);
				b.setPositiveButton(R.string.okBut, null);

				return b.create();
			}
			case DIALOG_NETWORK_RESTRICTED: {
				final AlertDialog.Builder b = new MyAlertDialogBuilder(this, true);
				b.setTitle(R.string.error);
				b.setMessage(R.string.action_restricted_short);
				b.setPositiveButton(R.string.okBut, null);

				return b.create();
			}
			default: return super.onCreateDialog(id);
		}
	}

	/**
	 * Discards the cached managed dialogs so they are built again the next time they are shown;
	 * called before help and options open.
	 */
	private void removeDialogs() {
		removeDialog(DIALOG_ASK_INITIAL_GAME);
		removeDialog(DIALOG_NO_PERMISSIONS);
		removeDialog(DIALOG_WHATS_NEW);
	}

	/**
	 * A stored version below this value, together with a saved signed-in flag, triggers a fresh
	 * silent sign-in in checkJustUpdated.
	 */
	private static final int MIN_VERSION_CODE_TO_CHECK_REMOTE_MESSAGES = 1140;

	/**
	 * Compares the version stored in preferences with the constant below. When they differ, it
	 * runs one-time migrations and stores the new value, and the shared editor writes all the
	 * queued changes in the apply after putInt. Any throw is reported and swallowed.
	 */
	private void checkJustUpdated() {
		try {
			final int appVersionLastRun = prefs.getInt("version", 0);
			final int appVersionCurrent = 1894; // CHANGE HERE AFTER UPDATE

			// Nothing to do if already run with this version.
			if(appVersionLastRun == appVersionCurrent) {
				return;
			}

			// Delete cached backs when upgrading from version code 32.
			if(appVersionLastRun == 32 && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
				CardsParameters.cardsParameters.groupDeleteCachedBacks();
			}

			// Migrate the old "animationOn" pref to "newAnimationPref".
			if(prefs.contains("animationOn") && !prefs.contains("newAnimationPref")) {
				// A true old value maps to "0" in the new preference, a false one sets nothing,
				// and the old key is dropped in both cases.
				if(prefs.getBoolean("animationOn", true)) {
					editor.putString("newAnimationPref", "0");
				}
				editor.remove("animationOn");
			}

			// Enable tap and keyboard modes by default on devices without a touch screen.
			final int configTouchScreen = getResources().getConfiguration().touchscreen;
			// Only finger or stylus screens count as touch. Any other configuration value turns on
			// the tap, keyboard and smart-tap modes unless they are already set.
			final boolean isDeviceWithTouchScreeen  = (configTouchScreen == Configuration.TOUCHSCREEN_FINGER)
					|| (configTouchScreen == Configuration.TOUCHSCREEN_STYLUS);

			if(!isDeviceWithTouchScreeen) {
				if(!prefs.contains("tapMode")) {
					editor.putBoolean("tapMode", true);
				}
				if(!prefs.contains("keybMode")) {
					editor.putBoolean("keybMode", true);
				}
				if(!prefs.contains("russiancellsmartTapMode")) {
					editor.putBoolean("russiancellsmartTapMode", true);
				}
			// "BackButFun" defaults to 2 if it is not set.
				if(!prefs.contains("BackButFun")) {
					editor.putString("BackButFun", "2");
				}
			} else {
			// Converting "backForUndo" 'true' to "BackButFun" 1 and 'false' to "BackButFun" 0 if "BackButFun" is not set.
				if(!prefs.contains("BackButFun")) {
					final boolean backForUndo = prefs.getBoolean("backForUndo", false);
					editor.putString("BackButFun", backForUndo ? "1" : "0");
				}
			}

			// Remove obsolete stat files.
			deleteStatFiles();

			// Remove unused prefs
			editor.remove("russiancelloptionsSectionExpanded");
			editor.remove("russiancelllcardshown");

			// Remember the current version so this runs once per update.
			editor.putInt("version", appVersionCurrent).apply();

			// Sign in again users who were signed in with an older version
			if(D.GOOGLE_GMS) {
				// Only users who last ran a version below the threshold and were stored as signed
				// in get this. With onResume false, a failed silent attempt opens the interactive
				// sign-in.
				final boolean upgradeGplus
						= appVersionLastRun < MIN_VERSION_CODE_TO_CHECK_REMOTE_MESSAGES
						&& prefs.contains("signedIn") && prefs.getBoolean("signedIn", false);
				if(upgradeGplus) {
					editor.remove("signedIn").apply();
					// Posted to the main thread because checkJustUpdated runs on the init thread.
					runOnUiThread(() -> signInClient.signInSilentlyOnly(false, TaskType.TaskUpdateUi));
				}
			}
		} catch(Throwable e) {
			NonFatalError.collectReport("checkJustUpdated() failed", e);
		}
	}


	private void deleteStatFiles() {
		// Matches by file-name suffix in the app's private files directory only, not in
		// subfolders.
		Utils.deleteSilently(getFilesDir().listFiles((dir, name) -> name.endsWith(".stat")));
	}

	/**
	 * The game activity class is named in manifest metadata under com.igcmobile.GameActivity and
	 * loaded by reflection. Missing metadata, a missing key or an unknown class throws, which is
	 * reported and shown as a critical alert instead.
	 */
	private void startGameActivity(boolean newGameDialog) {
		final String mainActivityName = "com.igcmobile.GameActivity";

		try {
			String className = getPackageManager().getApplicationInfo(getPackageName(),
						   PackageManager.GET_META_DATA)
						   .metaData
						   .getString(mainActivityName);
			Intent i = new Intent(this, Class.forName(className));
			// NEW_TASK with CLEAR_TOP starts the game in a new task, or removes the activities
			// above an existing instance of it.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if(startFromNotificationBundle != null) {
				i.putExtras(startFromNotificationBundle);
			}
			if(newGameDialog) {
				i.putExtra("NewGameDialogRequest", true);
			}

			// Cleared before starting, so a later jump does not replay the notification extras.
			startFromNotificationBundle = null;
			ContextCompat.startActivity(this, i, null);
		}
		catch(Throwable e) {
			NonFatalError.collectReport(e);

			AdWhirlUtil.showCriticalAlert(this, e, "Startup_ad", "Unable to start the game: " + e.getMessage());
		}
	}

	private void jumpGame() {
		jumpGame(false);
	}

	/**
	 * Always does its work on the main thread, even when parallelInit or the score-sync callback
	 * calls it. The progress view appears before the start attempt, and finishScheduled is set
	 * after it.
	 */
	private void jumpGame(boolean newGameDialog) {
		runOnUiThread(() -> {
			final View v = findViewById(R.id.startProgress);
			if(v != null) {
				v.setVisibility(View.VISIBLE);
			}
			startGameActivity(newGameDialog);
			finishScheduled = true;
		});
	}

	private void initLabelsAndListeners(View layout) {
		Button buttonPlay = (AppCompatButton) layout.findViewById(R.id.playButton),
			       buttonHelp = (AppCompatButton) layout.findViewById(R.id.helpButton),
			       buttonOptions = (AppCompatButton) layout.findViewById(R.id.optionsButton);

		try {
			// Uses the int under metadata com.igcmobile.FullTitle, else the label resource; when
			// that is 0 the package manager's label is used. Any failure leaves the title as
			// inflated.
			final ApplicationInfo ai
					= getPackageManager()
					  .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// full title
			int titleResId = ai.metaData.getInt("com.igcmobile.FullTitle", ai.labelRes);
			CharSequence title = titleResId == 0
					? getPackageManager().getApplicationLabel(ai)
					   : getString(titleResId);
			TextView label = layout.findViewById(R.id.editionText);
			label.setText(title);
		}
		catch(Throwable ignored) {
			// ignored
		}

		// version
		TextView version = layout.findViewById(R.id.versionText);
		String versionName;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pInfo.versionName;
		}
		catch(Throwable e) {
			NonFatalError.collectReport(e);

			versionName = "???";
		}
		version.setText(versionName);
		// Copies the device id, plus the player id when signed in, to the clipboard, confirms with
		// a toast and files the same text as a non-fatal report. Returning false leaves the long
		// click unconsumed.
		version.setOnLongClickListener(v -> {
			final String deviceId = "DeviceID: " + DeviceInfoUtils.getDeviceId(this);
			String playerId = "";
			if(D.GOOGLE_GMS) {
				final GoogleSignInAccount account = signInClient.getAccount();
				if(account != null) {
					playerId = ", PlayerID: " + account.getId();
				}
			}
			final String idsText = deviceId + playerId;
			setClipboard(idsText);
			Toast.makeText(StartupV2.this, getText(R.string.copied), Toast.LENGTH_LONG).show();
			NonFatalError.collectReport("DeviceID is copied to the clipboard, " + idsText);

			return false;
		});

		// play button
		buttonPlay.requestFocus();
		// Until the legacyStartup key exists, a tap asks which design to keep: OK stores "0" and
		// the negative button stores "1". Either choice starts the game, later taps go straight to
		// it, and the layout follows the choice only on a later creation.
		buttonPlay.setOnClickListener((v) -> {
			if(prefs.contains("legacyStartup")) {
				jumpGame();
			} else {
				final AlertDialog.Builder b = new MyAlertDialogBuilder(StartupV2.this, null);
				b.setTitle(R.string.startupDesignAlertTitle);
				b.setMessage(R.string.startupDesignAlertMessage);
				b.setPositiveButton(R.string.okBut, (dialog, id) -> {
					editor.putString("legacyStartup", "0").apply();
					jumpGame();
				});
				b.setNegativeButton(R.string.switchBack, (dialog, id) -> {
					editor.putString("legacyStartup", "1").apply();
					jumpGame();
				});
				b.create().show();
			}
		});

		// demo, help button
		if(CardGameApplication.isDemoAvailable() && Utils.isDeviceHasTouch(this)) {
			// With a demo available on a touch device, the help button becomes the tour button and
			// starts the demo instead of help.
			buttonHelp.setText(R.string.tour_button);
			buttonHelp.setOnClickListener((v) -> startDemo());
		}
		else { // helpButton
			buttonHelp.setOnClickListener((v) -> {
				removeDialogs();
				startHelp();
			});
		}

		// options button
		buttonOptions.setOnClickListener((v) -> {
			removeDialogs();
			startOptions();
		});
	}

	/**
	 * Clears the demo_already_shown flag, then starts the game the same way the play button does.
	 */
	private void startDemo() {
		editor.remove("demo_already_shown").apply();
		jumpGame();
	}

	/**
	 * Request code 517 brings the result back to onActivityResult, which recreates this screen if
	 * the design setting changed.
	 */
	private void startOptions() {
		Intent settingsActivity = new Intent(StartupV2.this, SettingsActivityV2.class);
		startActivityForResult(settingsActivity, 517);
	}

	private void startHelp() {
		Intent intent = new Intent(StartupV2.this, Browser.class);
		intent.putExtra("title", R.string.helpBut);
		// The help page is a bundled asset under the folder named by the ISOLocaleName string
		// resource.
		intent.putExtra("url", "file:///android_asset/" + getString(R.string.ISOLocaleName) + "/index.htm");
		startActivity(intent);
	}


	/**
	 * Toggles sign-in. With no account it tries a silent sign-in that falls back to the sign-in
	 * screen; otherwise it signs out and then refreshes the button text through
	 * executeTaskAfterSignedIn.
	 */
	public void gplusButtonListener(View v) {
		if(!D.GOOGLE_GMS) {
			return;
		}

		if(signInClient.getAccount() == null) { // not signed in. initiate sign-in flow
			signInClient.signInSilentlyOnly(false, TaskType.TaskUpdateUi);
		}
		else {
			signInClient.signOut().addOnSuccessListener(aVoid -> { // sign-out and update UI
				executeTaskAfterSignedIn(TaskType.TaskUpdateUi);
			});
		}
	}

	/**
	 * Puts this package name into the URL as the id parameter and opens it externally; the next
	 * listener works the same way.
	 */
	public void facebookButtonListener(View v) {
		String url = "http://ext.cardgames.example/facebook?id=" + this.getPackageName();
		Utils.startExternalIntentByUrl(this, url, true);
	}

	public void twitterButtonListener(View v) {
		String url = "http://ext.cardgames.example/twitter?id=" + this.getPackageName();
		Utils.startExternalIntentByUrl(this, url, true);
	}

	public void quametoAppsButtonListener(View v) {
		// Only ".amzn" (index 0) selects the second URI. Every other store, including unknown ones
		// mapped to -1, uses the first URI, and the http URL is passed as the alternative.
		short storeIndex;
	switch(Utils.getStoreName()) {
			case ".amzn": storeIndex = 0; break;
			case ".smng": storeIndex = 1; break;
			case ".huaw": storeIndex = 2; break;
			case ".gplay": storeIndex = 3; break;
			default: storeIndex = -1;
		}
		Utils.openMarketWithAlternativeUrl(
				this,
				(storeIndex != 0) ? "market://dev?id=9144907755440817486"
						: "amzn://apps/android?p=com.quameto.android.russiancell&showAll=1",
				"http://play.google.com/store/apps/dev?id=9144907755440817486");
	}

	/**
	 * Signs in if needed, then opens all leaderboards through executeTaskAfterSignedIn.
	 */
	public void leaderboardsButtonListener(View v) {
		if(!D.GOOGLE_GMS) {
			return;
		}

		signInClient.signInSilentlyOnly(false, TaskType.TaskShowLeaderboards);
	}

	/**
	 * Signs in if needed, then opens the achievements screen through executeTaskAfterSignedIn.
	 */
	public void achievementsButtonListener(View v) {
		if(!D.GOOGLE_GMS) {
			return;
		}

		signInClient.signInSilentlyOnly(false, TaskType.TaskShowAchievements);
	}

	/**
	 * Fills the static APK update and install times in D. A missing update time falls back to a
	 * fixed calendar date, and a missing install time falls back to the update time, so neither
	 * field stays null.
	 */
	public static void queryApkTimes(Context context) {
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		D.apkUpdateTime = GetApkUpdateTime(pm, packageName);
		// Fall back to a fixed date if the update time is unavailable
		if(D.apkUpdateTime == null)
			D.apkUpdateTime = new GregorianCalendar(2008, Calendar.OCTOBER, 24, 18, 45).getTime();
		D.apkInstallTime = GetApkInstallTime(pm, packageName);
		if(D.apkInstallTime == null)
			D.apkInstallTime = D.apkUpdateTime;
	}

	/**
	 * The update time is the APK file's last-modified time; the result is null when the file is
	 * missing or the lookup throws.
	 */
	private static Date GetApkUpdateTime(PackageManager pm, String packageName) {
		try {
			ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
			File f = new File(ai.sourceDir);
			if(f.exists())
				return new Date(f.lastModified());
		}
		catch(Throwable e) {
			NonFatalError.collectReport(e);
		}

		return null;
	}

	/**
	 * The install time comes from firstInstallTime; the result is null only if the lookup throws.
	 */
	private static Date GetApkInstallTime(PackageManager pm, String packageName) {
		try {
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			return new Date(pi.firstInstallTime);
		}
		catch(Throwable e) {
			NonFatalError.collectReport(e);

			return null;
		}
	}

	/**
	 * Does nothing when the clipboard service is unavailable.
	 */
	private void setClipboard(String text) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("Copied Text", text);
		if(clipboard != null) {
			clipboard.setPrimaryClip(clip);
		}
	}

	/********************* ENUMS ***********************/
	/********************* SUBCLASSES ******************/
	enum TaskType {
		/**
		 * Action to perform once sign-in is confirmed. As an enum it is Serializable, which lets
		 * it travel as the taskToExecute intent extra.
		 */
		TaskUpdateUi, TaskShowAchievements, TaskShowLeaderboards
	}

	/**
	 * Wraps the Google sign-in client and routes every outcome into the activity's
	 * executeTaskAfterSignedIn, showDialog or request code 516.
	 */
	private class SignInClient {
		private GoogleSignInClient signInClientInstance;

		public SignInClient() {
		}

		/**
		 * Built lazily on the application context with default sign-in options plus the games-lite
		 * and Drive app-folder scopes; later calls reuse it.
		 */
		private GoogleSignInClient getClientInstance() {
			if(signInClientInstance == null) {
				final GoogleSignInOptions.Builder builder =
						new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
				builder.requestScopes(Games.SCOPE_GAMES_LITE);
				builder.requestScopes(Drive.SCOPE_APPFOLDER);
				final GoogleSignInOptions signInOptions = builder.build();
				signInClientInstance = GoogleSignIn.getClient(CardGameApplication.getAppContext(), signInOptions);
			}

			return signInClientInstance;
		}

		Intent getSignInIntent() {
			return getClientInstance().getSignInIntent();
		}

		/**
		 * Returns at once when Google services are off. Under the GPS restriction it shows the
		 * restriction dialog only for user-initiated calls. A signed-in user gets the task run
		 * immediately; otherwise a silent sign-in runs the task on success. On failure, a call
		 * with onResume false opens the interactive sign-in screen.
		 */
		@SuppressWarnings("ConstantConditions")
		private void signInSilentlyOnly(boolean onResume, final TaskType taskTodoOnSuccess) {
			if(!D.GOOGLE_GMS) {
				return;
			}

			if(D.GDPR_GPS_RESTRICTION) {
				if(!onResume) {
					showDialog(DIALOG_NETWORK_RESTRICTED);
				}

				return;
			}

			if(getAccount() != null) { // Signed in: execute the task then return.
				executeTaskAfterSignedIn(taskTodoOnSuccess);

				return;
			}

			// Refreshed before the silent attempt, so the button shows the current state without
			// waiting for it.
			updateSignInButtonText(); // avoid UI lags due to silent sign in
			silentSignIn().addOnCompleteListener(task -> {
				if(task.isSuccessful()) {
					executeTaskAfterSignedIn(taskTodoOnSuccess);
				} else if(!onResume) { // handle sign in failure if not on the main UI
					// The task is stored on the activity's intent because the result for 516
					// reaches onActivityResult without it.
					getIntent().putExtra("taskToExecute", taskTodoOnSuccess);
					startActivityForResult(getSignInIntent(), 516);
				} // don't handle sign in failure if on the main UI
			});
		}

		Task<GoogleSignInAccount> silentSignIn() {
			return getClientInstance().silentSignIn();
		}

		Task<Void> signOut() {
			return getClientInstance().signOut();
		}

		/**
		 * Counts an account as signed in only when it holds the games-lite scope, writes that
		 * answer to CardGameApplication.isSignedIn on every call, and returns null otherwise.
		 */
		@SuppressWarnings("ConstantConditions")
		GoogleSignInAccount getAccount() {
			GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(CardGameApplication.getAppContext());
			CardGameApplication.isSignedIn = GoogleSignIn.hasPermissions(account, Games.SCOPE_GAMES_LITE);
			return CardGameApplication.isSignedIn ? account : null;
		}

		void handleSignInClientError() {
			// Shown after a failed sign-in result or a failed achievements or leaderboards intent
			// task.
			Toast.makeText(CardGameApplication.getAppContext(), R.string.gpgnotfound, Toast.LENGTH_LONG).show();
		}
	}
}
