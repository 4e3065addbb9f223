/*
 * Forwards app events to InterstitialADManager.handleEvent, one counter per event type. Each call
 * passes the event's configured period and current counter, and the returned value becomes the new
 * counter. Configuration is read from CardGameApplication at construction and again whenever the
 * local broadcast "com.quameto.solitaires.config.changed" arrives; mutePeriodTime is copied to the
 * manager each time. Events are ignored while there is no config or ads are disabled. The owner
 * calls destroy to unregister the receiver, after which the manager field is null.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.adwhirl.InterstitialADManager;

public class InterstitialADEventReceiver {

    private final String TAG = "IADEventReceiver";
    LocalBroadcastManager localBroadcastManager;
    CardAppConfig.InterstitialAdsConfig interstitialConfig;
    InterstitialADManager IADManager;
	/**
	 * Per-event counters, replaced on each call by handleEvent's return value.
	 */
	private int onStartCounter = 0;
	private int onNewGameCounter = 0;
	private int onWinGameCounter = 0;
	private int onChangedAppearanceCounter = 0;
	private int onClosedOptionCounter = 0;
	private int onShowSolutionCounter = 0;
	private int onShareResultCounter = 0;

	/**
	 * Registers on the LocalBroadcastManager of the given activity and builds the manager before
	 * applying config, since applyApplicationConfiguration writes into it.
	 */
	public InterstitialADEventReceiver(Activity context) {
		localBroadcastManager = LocalBroadcastManager.getInstance(context);
		localBroadcastManager.registerReceiver(configChangeReceiver, new IntentFilter(("com.quameto.solitaires.config.changed")));

		IADManager = new InterstitialADManager(context, CardGameApplication.getAdWhirlManager(), "Interstitial", context.getApplicationContext());
		applyApplicationConfiguration();
	}

	/**
	 * When no app config exists, the previous interstitialConfig and mute period are left
	 * unchanged.
	 */
	public void applyApplicationConfiguration() {
        CardAppConfig appConfig = CardGameApplication.getAppConfig();
        if (appConfig != null) {
            interstitialConfig = appConfig.getInterstitialAdsConfig();
             IADManager.mutePeriod = interstitialConfig.mutePeriodTime;
        } else {
            SolitaireLog.e(TAG, "applyApplicationConfiguration. Config is not available");
        }
    }

    /**
     * False when no config has been loaded or interstitial ads are disabled.
     */
    private boolean isReady() {
        if (interstitialConfig == null) {
            SolitaireLog.e(TAG, "Config not present.");
            return false;
        }
        if (!interstitialConfig.interstitialAdsEnabled) {
            SolitaireLog.e(TAG, "AD disabled");
            return false;
        }
        return true;
    }

    public void onStartApp() {
        SolitaireLog.d(TAG, "onStartApp");
        if (isReady()) {
            onStartCounter = IADManager.handleEvent(interstitialConfig.onStartAppPeriod, onStartCounter);
        }
	}

	public void onNewGame() {
        SolitaireLog.d(TAG, "onNewGame");
        if (isReady()) {
            // Unlike the other events, this one passes D.MULTIPLAY to handleEvent as an extra
            // argument.
            onNewGameCounter = IADManager.handleEvent(interstitialConfig.onNewGamePeriod, onNewGameCounter, D.MULTIPLAY);
        }
	}

	public void onWinGame() {
        SolitaireLog.d(TAG, "onWinGame");
        if (isReady()) {
            onWinGameCounter = IADManager.handleEvent(interstitialConfig.onWinGamePeriod, onWinGameCounter);
        }
	}

	public void onClosedOption() {
        SolitaireLog.d(TAG, "onClosedOption");
        if (isReady()) {
            onClosedOptionCounter = IADManager.handleEvent(interstitialConfig.onClosedOptionsPeriod, onClosedOptionCounter);
        }
	}

	public void onChangedAppearance() {
        SolitaireLog.d(TAG, "onChangedAppearance");
        if (isReady()) {
            onChangedAppearanceCounter= IADManager.handleEvent(interstitialConfig.onChangeAppearancePeriod, onChangedAppearanceCounter);
        }
	}

    public void onShowSolution() {
        SolitaireLog.d(TAG, "onShowSolution");
        if (isReady()) {
            onShowSolutionCounter= IADManager.handleEvent(interstitialConfig.onShowSolutionPeriod, onShowSolutionCounter);
        }
    }

	public void onShareResult() {
        SolitaireLog.d(TAG, "onSharedResult");
        if (isReady()) {
            onShareResultCounter= IADManager.handleEvent(interstitialConfig.onShareResultPeriod, onShareResultCounter);
        }
	}

	/**
	 * Reapplies the configuration on each change broadcast.
	 */
	private BroadcastReceiver configChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            applyApplicationConfiguration();
        }
    };

	public void updateConfiguration() {
		 IADManager.updateConfiguration();
	}

	public void pause() {
		 IADManager.pause();
	}

	public void resume() {
		 IADManager.resume();
	}

	/**
	 * Unregisters the receiver and drops the manager; later calls to pause, resume or
	 * updateConfiguration would then hit the null field.
	 */
	public void destroy() {
        localBroadcastManager.unregisterReceiver(configChangeReceiver);
		 IADManager.destroy();
		 IADManager = null;
    }

}
