/*
 * Builds process-wide singletons when the app process starts and hands them out through static
 * getters: the application context, a preferences wrapper with one shared editor, a local
 * broadcast manager, the ad manager and the app config. Every one of these stays null until
 * onCreate runs, so callers must not use them earlier. The class also keeps a bitmask of
 * modified-state flags that callers set and later consume. An enum singleton queues Runnables
 * until the device is online. Firebase Analytics is created lazily only when allowed, and
 * memory-trim callbacks release interstitial ad resources.
 */
package com.quameto.android.solitaires;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Process;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.adwhirl.AdWhirlManager;
import com.adwhirl.InterstitialAdManager;
import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;
import com.talsaVik.UserPurchasesState;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.quameto.android.russiancell.R;

import java.util.ArrayDeque;

public class CardGameApplication extends Application {
	/**
	 * Bit flags shared across threads; setModifiedState and consumeModifiedState lock on this
	 * object.
	 */
	private static final StateMask modifiedStateMask = new StateMask();
	private static CardAppConfig appConfig;
	private static AdWhirlManager adWhirlManager;
	@SuppressLint("StaticFieldLeak")
	private static Context context;
	private static LocalBroadcastManager lbm;
	private static SolitairePreferences appPrefs;
	/**
	 * Created once in onCreate and handed to every caller, so writes from any class go through the
	 * same editor.
	 */
	private static SharedPreferences.Editor appPrefsEditor;

	/**
	 * Filled lazily by getFireBaseAnalytics and left null while analytics is restricted or Google
	 * services are missing.
	 */
	private FirebaseAnalytics mFirebaseAnalytics;

	public static boolean isSignedIn = false;
	static SolitaireStat solitaireStat;
	public static InterstitialAdManager interstitialAdManager;

	public static Context getAppContext() {
		return context;
	}

	public static SolitairePreferences getAppPrefs() {
		return appPrefs;
	}

	public static SharedPreferences.Editor getAppPrefsEditor() {
		return appPrefsEditor;
	}

	public static LocalBroadcastManager getLbm() {
		return lbm;
	}

	public static AdWhirlManager getAdWhirlManager() {
		return adWhirlManager;
	}

	public static CardAppConfig getAppConfig() {
		return appConfig;
	}

	/**
	 * A single enum constant makes this a process-wide singleton. Queued tasks run in FIFO order
	 * on a background thread, but only when executePostponedTasksAsync is called or the
	 * connectivity receiver sees the device online.
	 */
	public enum OnlineWorker {
		onlineWorker;

		private final ArrayDeque<Runnable> postponedTasks = new ArrayDeque<>();
		private boolean listenerRegistered;

		/**
		 * On a connectivity broadcast that finds the device online, the receiver unregisters
		 * itself and drains the queue; while still offline it stays registered and waits for the
		 * next broadcast.
		 */
		private final BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (DeviceInfoUtils.isOnline()) {
					OnlineWorker.this.unregisterOnlineListener();
					OnlineWorker.this.executePostponedTasksAsync();
				}
			}
		};

		private void registerOnlineListener() {
			// The flag and the real registration change together under this lock, so a drain
			// thread and a broadcast cannot register twice or unregister a receiver that is not
			// registered, which makes unregisterReceiver throw.
			synchronized (networkChangeReceiver) {
				if (listenerRegistered) {
					return;
				}
				IntentFilter iFilter = new IntentFilter();
				iFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				CardGameApplication.getAppContext().registerReceiver(networkChangeReceiver, iFilter);
				listenerRegistered = true;
			}
		}

		private void unregisterOnlineListener() {
			synchronized (networkChangeReceiver) {
				if (!listenerRegistered) {
					return;
				}
				CardGameApplication.getAppContext().unregisterReceiver(networkChangeReceiver);
				listenerRegistered = false;
			}
		}

		private boolean executeIfOnline(Runnable task) {
			if (DeviceInfoUtils.isOnline()) {
				task.run();
				return true;
			}
			return false;
		}

		public void postponeTask(Runnable task) {
			postponeTask(task, false);
		}

		/**
		 * Duplicates are detected with contains, which uses equals. A task already queued keeps
		 * its place even when front is true. The drain thread passes front=true so a task that
		 * failed offline returns ahead of later ones.
		 */
		public void postponeTask(final Runnable task, final boolean front) {
			synchronized (postponedTasks) {
				if (!postponedTasks.contains(task)) {
					if (front)
						postponedTasks.addFirst(task);
					else
						postponedTasks.add(task);
				}
			}

		}

		public void executePostponedTasksAsync() {
			// Each call starts a new thread. Polling happens under the deque lock, so every task
			// is taken by one thread only, but it runs outside the lock, which lets a task queue
			// more work without blocking.
			new Thread(() -> {
				Runnable task;
				do {
					synchronized (postponedTasks) {
						task = postponedTasks.poll();
					}
					if (task == null) {
						break;
					}
					// Online state is checked again before each task, so a drain can stop partway
					// and resume on the next connectivity broadcast.
					if (!executeIfOnline(task)) {
						// went offline: put the task back and wait for the connectivity broadcast
						postponeTask(task, true);
						registerOnlineListener();
						break;
					}
				} while (true);
			}).start();
		}
	}

	/**
	 * Synchronized so concurrent callers create a single instance and set user properties once.
	 * Returns null while the GDPR restriction is on or Google services are unavailable, so callers
	 * must handle null.
	 */
	public synchronized FirebaseAnalytics getFireBaseAnalytics() {
		if (mFirebaseAnalytics == null && !D.GDPR_FIREBASE_RESTRICTION && D.GOOGLE_GMS) {
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
			mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
			setUserProperties();
		}
		return mFirebaseAnalytics;
	}

	/**
	 * Needs getAppContext, so it must run after onCreate. Turning collection on and then sending
	 * unsent reports uploads crashes that were recorded while collection was off.
	 */
	public static void enableCrashlytics() {
		Context context = CardGameApplication.getAppContext();
		FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
		crashlytics.setUserId(DeviceInfoUtils.getDeviceId(context));
		crashlytics.setCrashlyticsCollectionEnabled(true);
		crashlytics.sendUnsentReports();
	}

	private void setUserProperties() {
		// -1 and "-1" are reported when the keys were never stored.
		int demoProgress = appPrefs.getInt("demo_progress", -1);
		mFirebaseAnalytics.setUserProperty("tour_completed", String.valueOf(demoProgress));
		mFirebaseAnalytics.setUserProperty("startup_design_selected", appPrefs.getString("legacyStartup", "-1"));
	}

	private void checkAppReplacingState() {
		// With no Resources available, the process is killed at once instead of continuing
		// startup.
		if (getResources() == null) {
			Process.killProcess(Process.myPid());
		}
	}

	@SuppressLint("CommitPrefEdits")
	@Override
	public void onCreate() {
		super.onCreate();
		checkAppReplacingState();
		try {
			// Forces the AsyncTask class to load and initialise statically on the main thread; any
			// failure is ignored.
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
		}
		context = getApplicationContext();
		// The `true &` has no effect: GOOGLE_GMS is true only when Play services report SUCCESS,
		// and GOOGLE_IAP copies it.
		D.GOOGLE_GMS = true & (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)== ConnectionResult.SUCCESS);
		D.GOOGLE_IAP = D.GOOGLE_GMS;

		// Collection starts disabled; getFireBaseAnalytics and enableCrashlytics switch it on
		// later.
		FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(false);
		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);

		// The context and prefs are set before the steps below, which may read them through the
		// static getters.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		appPrefs = new SolitairePreferences(prefs);
		appPrefsEditor = appPrefs.getRawPrefs().edit();
		lbm = LocalBroadcastManager.getInstance(context);

		adWhirlManager = new AdWhirlManager(context, getString(R.string.adwhirlApplicationId));
		appConfig = new CardAppConfig();
		appConfig.loadDefaultValues();

		AudienceNetworkAds.initialize(this);
		adWhirlManager.start();
		ConsentRequestActivity.updatePrivacyConsentFlags();
		turnOffExtraLogging();
		solitaireStat = new SolitaireStat(this);
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

		// Because GOOGLE_IAP equals GOOGLE_GMS here, this runs only when Play services are
		// available.
		if (D.GOOGLE_IAP || D.GOOGLE_GMS) {
			UserPurchasesState.getInstance();
		}

		interstitialAdManager = InterstitialAdManager.getInstance(adWhirlManager, "Interstitial", context);
		// The interstitial manager starts paused.
		interstitialAdManager.pause();
	}

	public static boolean isDemoAvailable() {
		return false;
	}

	private void turnOffExtraLogging() {
	}

	static void setModifiedState(int stateMask) {
		synchronized (modifiedStateMask) {
			// Bits are only ORed in, so flags build up until consumeModifiedState clears them.
			modifiedStateMask.value |= stateMask;
		}
	}

	static int getModifiedState(int stateMask) {
		// Reads without the lock and returns only the requested bits; for value 0b101 and mask
		// 0b100 the result is 4.
		return stateMask & modifiedStateMask.value;
	}

	static boolean consumeModifiedState(int stateMask) {
		synchronized (modifiedStateMask) {
			// Test and clear happen atomically. With value 0b110 and mask 0b011 it returns true
			// and leaves 0b100; every requested bit is cleared, whether or not it was set.
			boolean result = (modifiedStateMask.value & stateMask) != 0;
			modifiedStateMask.value &= ~stateMask;
			return result;
		}
	}

	public static class SolitairePreferences {
		final SharedPreferences prefs;

		SolitairePreferences(SharedPreferences prefs) {
			this.prefs = prefs;
		}

		public String getString(String key, String defValue) {
			String result = prefs.getString(key, defValue);
			// Falls back to defValue when the underlying store returns null.
			return result != null ? result : defValue;
		}

		public int getInt(String key, int defValue) {
			return prefs.getInt(key, defValue);
		}

		public long getLong(String key, long defValue) {
			return prefs.getLong(key, defValue);
		}

		public boolean getBoolean(String key, boolean defValue) {
			return prefs.getBoolean(key, defValue);
		}

		public boolean contains(String key) {
			return prefs.contains(key);
		}

		public SharedPreferences getRawPrefs () {
			return prefs;
		}
	}

	static final class StateMask {
		/**
		 * Writes are guarded by synchronizing on this object; getModifiedState reads it without
		 * locking.
		 */
		public int value = 0;
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		try {
			// TRIM_MEMORY_COMPLETE is the highest level and calls destroy(true). From
			// TRIM_MEMORY_MODERATE up it calls destroy(false), and lower levels do nothing. Errors
			// are reported as non-fatal instead of being thrown.
			if (level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
				interstitialAdManager.destroy(true);
			} else if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
				interstitialAdManager.destroy(false);
			}
		} catch (Throwable e) {
			AdWhirlUtil.NonFatalError.collectReport(e);
		}
	}
}
