/*
 * Decides when to show interstitial ads in response to game events. One instance is cached
 * statically for the current activity, and getInstance replaces it when a different activity asks,
 * unregistering the old configuration receiver first. Settings come from the application config
 * and are re-applied whenever a local broadcast reports a config change. Each event method checks
 * readiness and then passes its own counter and period to handleEvent, which stores back the
 * updated count.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceActivity;

import com.adwhirl.InterstitialAdManager;
import com.adwhirl.adapters.AdapterLog;
import com.adwhirl.util.AdWhirlUtil;
import com.talsaVik.skulist.AcquireFragment;

import java.util.Locale;

public class AdEventReceiver{
	private static AdEventReceiver instance;
	private final Context context;
	final InterstitialAdManager interstitialAdManager;
	private int onStartCounter = 0;
	private int onNewGameCounter = 0;
	private int onWinGameCounter = 0;
	private int onChangedAppearanceCounter = 0;
	private int onShowSolutionCounter = 0;
	private CardAppConfig.InterstitialAdsConfig interstitialConfig;
	// hash code of the activity the instance was created for
	private static int activityId = -1;

	/**
	 * Registered in the constructor and unregistered in handleContextChanging or destroy, so each
	 * instance listens only while cached.
	 */
	private final BroadcastReceiver configChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			applyApplicationConfiguration();
		}
	};

	private AdEventReceiver(Context context) {
		this.context = context;
		CardGameApplication.getLbm().registerReceiver(configChangeReceiver,
				new IntentFilter("com.quameto.solitaires.config.changed"));

		interstitialAdManager = CardGameApplication.interstitialAdManager;
		// The cast requires the context to be an Activity, which getInstance guarantees through
		// its parameter type.
		interstitialAdManager.setActivity((Activity) context);
		interstitialAdManager.setRestrictions(D.GDPR_FIREBASE_RESTRICTION);
		activityId = context.hashCode();
		applyApplicationConfiguration();
	}

	public static AdEventReceiver getInstance(Activity context) {
		// A new instance is built on first use, for a different activity hash code, or when the
		// manager is missing.
		if (context.hashCode() != activityId || activityId == -1 || instance == null
				|| instance.interstitialAdManager == null) {
			if (instance != null) {
				instance.handleContextChanging();
			}
			instance = new AdEventReceiver(context);
		}
		// Applied on every call, so a reused instance also picks up the current restriction value.
		instance.interstitialAdManager.setRestrictions(D.GDPR_FIREBASE_RESTRICTION);
		return instance;
	}

	private void handleContextChanging() {
		try {
			CardGameApplication.getLbm().unregisterReceiver(configChangeReceiver);
		} catch (Throwable th) {
			AdWhirlUtil.NonFatalError.collectReport("LBM unregister failed", th);
		}
	}

	/**
	 * If no config is available, interstitialConfig keeps its earlier value, which is null before
	 * any success, so isReady stays false.
	 */
	private void applyApplicationConfiguration() {
		CardAppConfig cfg = CardGameApplication.getAppConfig();
		if (cfg != null) {
			interstitialConfig = cfg.getInterstitialAdsConfig();
			interstitialAdManager.mutePeriod = interstitialConfig.mutePeriodTime;
		} else {
			SolitaireLog.e("IADEventReceiver", "applyApplicationConfiguration. Config is not available");
		}
	}

	private boolean isReady() {
		// Check if config is valid
		if (interstitialConfig == null) {
			SolitaireLog.e("IADEventReceiver", "Config not present.");
			return false;
		}

		// Check if ads are enabled in config
		if (!interstitialConfig.interstitialAdsEnabled) {
			SolitaireLog.e("IADEventReceiver", "AD disabled");
			return false;
		}

		return true;
	}

	// Inform IADEventReceiver about app is launching

	void onStartApp() {
		SolitaireLog.d("IADEventReceiver", "onStartApp");

		if (!isReady()) {
			return;
		}

		// During the trial period the event is ignored and its counter is left unchanged.
		if (!D.GDPR_TRIAL_PERIOD)
			onStartCounter = handleEvent(interstitialConfig.onStartAppPeriod, onStartCounter);
	}

	// Inform IADEventReceiver about new game is starting

	void onNewGame() {
		SolitaireLog.d("IADEventReceiver", "onNewGame");

		if (!isReady()) {
			return;
		}

		// During the trial period a new game opens the shop screen instead of counting toward an
		// ad.
		if (D.GDPR_TRIAL_PERIOD)
			showShop();
		else
			onNewGameCounter = handleEvent(interstitialConfig.onNewGamePeriod, onNewGameCounter);
	}

	// Inform IADEventReceiver about winning of game

	void onWinGame() {
		SolitaireLog.d("IADEventReceiver", "onWinGame");

		if (!isReady()) {
			return;
		}

		if (!D.GDPR_TRIAL_PERIOD)
			onWinGameCounter = handleEvent(interstitialConfig.onWinGamePeriod, onWinGameCounter);
	}

	// Inform IADEventReceiver about changing app appearance.

	void onChangedAppearance() {
		SolitaireLog.d("IADEventReceiver", "onChangedAppearance");

		if (!isReady()) {
			return;
		}

		if (!D.GDPR_TRIAL_PERIOD)
			onChangedAppearanceCounter = handleEvent(interstitialConfig.onChangeAppearancePeriod,
					onChangedAppearanceCounter);
	}

	// Inform IADEventReceiver about showing solution of game

	void onShowSolution() {
		SolitaireLog.d("IADEventReceiver", "onShowSolution");

		if (!isReady()) {
			return;
		}

		if (!D.GDPR_TRIAL_PERIOD)
			onShowSolutionCounter = handleEvent(interstitialConfig.onShowSolutionPeriod, onShowSolutionCounter);
	}

	/**
	 * Returns the updated counter for one event type. In multiplay mode, or with a period of 0,
	 * the counter comes back unchanged. Otherwise it is incremented even while ads are muted. With
	 * period 3 and counter 0, the first two events give 1 and 2 and show nothing. The third gives
	 * 3, which reaches the period, so an ad is attempted. The counter resets to 0 and the mute
	 * period restarts only if the ad is shown. If not, the counter stays at 3 and the next event
	 * tries again.
	 */
	private int handleEvent(int adTriggerPeriod, int eventCounter) {
		int newEventCounter = eventCounter;
		if (D.MULTIPLAY) {
			AdapterLog.d("IADEventReceiver", "Ad is disabled in Multiplay mode");
			// Do nothing
		} else {
			// Show ad if the interval is set, otherwise do nothing
			if (adTriggerPeriod == 0) {
				AdapterLog.d("IADEventReceiver", "Ad is disabled for this event");
			} else {
				newEventCounter++;
				// Check if mute period is over
				long currentTime = System.currentTimeMillis();
				if (currentTime <= interstitialAdManager.getMuteEndsTime()) {
					AdapterLog.d("IADEventReceiver", String.format(Locale.US,
							"Ad is not shown due to mute period, wait Max(%d or %d) secs for next ad", (interstitialAdManager.getMuteEndsTime() - currentTime) / 1000, 0));
				} else if (newEventCounter < adTriggerPeriod) {
					// Check whether need to do something now
					AdapterLog.d("IADEventReceiver", String.format(Locale.US,
							"Ad is not shown due to frequency limit, counter is %d of %d",
							newEventCounter, adTriggerPeriod));
				} else {
					// Show ad
					if (interstitialAdManager.showInterstitialAd()) {
						newEventCounter = 0;
						interstitialAdManager.renewMutePeriod();
					}

					// Preload the next ad
					interstitialAdManager.preloadAdWithNextAdapter(true);
				}
			}
		}

		return newEventCounter;
	}

	void updateConfiguration() {
		interstitialAdManager.updateConfiguration();
	}

	void pause() {
		interstitialAdManager.pause();
	}

	void resume() {
		interstitialAdManager.resume();
	}

	void destroy() {
		try {
			CardGameApplication.getLbm().unregisterReceiver(configChangeReceiver);
		} catch (Throwable th) {
			AdWhirlUtil.NonFatalError.collectReport("LBM unregister failed", th);
		}

		interstitialAdManager.destroy(true);
		// Clearing the static reference makes the next getInstance build a fresh instance.
		AdEventReceiver.instance = null;
	}

	private void showShop() {
		// Opens the settings screen directly on the purchase fragment by naming it in
		// EXTRA_SHOW_FRAGMENT.
		Intent i = new Intent(context, SettingsActivityV2.class);
		i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, AcquireFragment.class.getName());
		context.startActivity(i);
	}
}
