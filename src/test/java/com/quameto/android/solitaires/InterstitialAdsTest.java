package com.quameto.android.solitaires;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;

import com.adwhirl.InterstitialAdManager;
import com.quameto.android.russiancell.R;
import com.talsaVik.skulist.AcquireFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import example.cardgames.GameServer;

// J23: interstitials at the game's events, counted against the built-in config (on_new_game 2, on_win_game 1, mute 3 min)
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdsTest {
	private ActivityController<RussianCellGame> controller;
	private RussianCellGame game;

	// the ad manager is a static that outlives the tests' apps (its mute period, last show and handler clock): each test
	// here gets a new one, as a new process would, and leaves none behind
	@Before
	public void newAdManager() throws Exception {
		// The static instance is cleared before getInstance so each test gets a manager of its own
		// and no mute period or last show from an earlier test.
		dropAdManager();
		CardGameApplication.interstitialAdManager = InterstitialAdManager.getInstance(CardGameApplication.getAdWhirlManager(),
				"Interstitial", CardGameApplication.getAppContext());
		// The new manager starts paused.
		CardGameApplication.interstitialAdManager.pause();
	}

	@After
	public void closeGame() throws Exception {
		// controller is set only by start(), so every test here must call it, or this throws
		// before the manager is dropped.
		controller.pause().stop().destroy();
		dropAdManager();
	}

	/**
	 * This reaches the private static field "instance" by reflection, so renaming that field
	 * breaks every test here at set-up.
	 */
	private static void dropAdManager() throws Exception {
		Field instance = InterstitialAdManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private void start(boolean consent) throws InterruptedException {
		// noRatingWarning is true so the new-game dialog deals at once, with no rating-warning
		// step in between.
		CardGameApplication.getAppPrefsEditor().putBoolean("privacyConsent", consent).putBoolean("noRatingWarning", true).apply();
		// This recomputes the consent flags from the pref just written.
		ConsentRequestActivity.updatePrivacyConsentFlags();
		controller = Robolectric.buildActivity(RussianCellGame.class).setup();
		game = controller.get();
		NewGameDialogTest.idle();
	}

	// the ads the MoPub stand-in reported shown to the app's adapter
	private static long shown() {
		// The count covers the whole log for the tag, so it is a running total for the test, not
		// per event.
		return ShadowLog.getLogsForTag("MoPubIntersitial").stream().filter(l -> l.msg.equals("IAD displayed")).count();
	}

	private static void play(int seconds) {
		// Only the main looper's clock moves here, so this is what lets delayed ad loads run and
		// the mute period pass.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	// menu, New game, deal
	private void newGame() throws InterruptedException {
		game.findViewById(R.id.menuButton).performClick();
		game.findViewById(R.id.menuNewGame).performClick();
		Intent request = shadowOf(game).getNextStartedActivity();
		ActivityController<NewGameV3Dialog> dialog = Robolectric.buildActivity(NewGameV3Dialog.class, request).setup();
		// The dialog's layouts may come in late, so this allows up to 100 idles for the radios to
		// appear.
		for (int i = 0; i < 100 && dialog.get().findViewById(R.id.radiosShuffleType) == null; i++) NewGameDialogTest.idle();
		dialog.get().findViewById(R.id.buttonGameDeal).performClick();
		dialog.pause().stop().destroy();
		// The dialog's result is not delivered to the game on its own. The asserted code is the
		// one handed on by hand just below.
		assertEquals(15086, shadowOf(dialog.get()).getResultCode());
		shadowOf(game).receiveResult(request, 15086, null);
		NewGameDialogTest.idle();
	}

	private void win() {
		RussianCellEngineTest.win(game);
		assertTrue(game.isGameFinished());
	}

	// the game menu's Options, at its Appearance page
	private SettingsFragment appearanceOptions() {
		game.findViewById(R.id.menuButton).performClick();
		game.findViewById(R.id.menuOptions).performClick();
		SettingsActivityV2 options = Robolectric.buildActivity(SettingsActivityV2.class, shadowOf(game).getNextStartedActivity()).setup().get();
		SettingsTest.header(options, "Appearance");
		// The Appearance header has been opened, so the first fragment is its page.
		return (SettingsFragment) options.getFragmentManager().getFragments().get(0);
	}

	@Test
	public void newGameShowsAnInterstitialTheNextOnesInsideTheMutePeriodNone() throws Exception {
		start(true);
		// on_new_game 2 is reached; the first ad loads after a first try (unless the network's SDK is up already)
		newGame();
		newGame();
		play(15);
		// The ad loaded during the 15 s shows at this third new game.
		newGame();
		assertEquals(1, shown());
		// The next 15 s plus two more new games reach the count again, but 30 s is inside the 3
		// min mute period.
		play(15);
		newGame();
		newGame();
		assertEquals(1, shown());
	}

	@Test
	public void cardSetChooserOpenedInOptionsCounts() throws Exception {
		start(true);
		play(15);
		// on_changed_appearance 2: the card-set chooser opened from the game's Options; the first ad loads after a first try
		SettingsFragment appearance = appearanceOptions();
		SettingsTest.tap(appearance, "cardset");
		assertEquals(0, shown());
		SettingsTest.tap(appearance, "cardset");
		play(15);
		SettingsTest.tap(appearance, "cardset");
		assertEquals(1, shown());
	}

	@Test
	public void adLoadedInTheGameShowsAtTheSecondCardDesignTapOfOneOptionsVisit() throws Exception {
		start(true);
		// on_new_game 2 is reached and finds none; one is loaded in the game 10 s later
		newGame();
		newGame();
		play(15);
		// Options in front: the game is paused, and its ad manager with it
		SettingsFragment appearance = appearanceOptions();
		// The game is paused by hand, since building the Options activity does not pause it.
		controller.pause();
		SettingsTest.tap(appearance, "cardset");
		SettingsTest.tap(appearance, "cardset");
		assertEquals(1, shown());
		// The game is resumed again so the teardown's pause().stop().destroy() starts from a
		// resumed activity.
		controller.resume();
	}

	@Test
	public void winShowsOneTrialPeriodOpensThePurchaseScreenInstead() throws Exception {
		start(false);
		newGame();
		// Without consent, a new game opens the purchase screen and shows no ad.
		assertEquals(AcquireFragment.class.getName(),
				shadowOf(game).getNextStartedActivity().getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
		assertEquals(0, shown());

		// on_win_game 1: the first win shows one, or tries and the ad shows at the next (new games count 1 of 2)
		CardGameApplication.getAppPrefsEditor().putBoolean("privacyConsent", true).apply();
		ConsentRequestActivity.updatePrivacyConsentFlags();
		win();
		play(15);
		newGame();
		win();
		assertEquals(1, shown());
	}

	@Test
	public void servedConfigWithNewGamePeriodZeroStopsThemAfterTheRefresh() throws Exception {
		File config = File.createTempFile("adconfig", ".json");
		config.deleteOnExit();
		Files.write(config.toPath(), ("{\"configversion\": 481, \"Interstitial\": {\"rations\": [{\"type\": 24, \"key\": \"\"}]},"
				+ " \"interstitial_ads\": {\"interstitial_ads_enabled\": true, \"on_new_game\": 0, \"mute_period\": 3}}").getBytes());
		GameServer server = GameServer.start();
		try {
			server.adConfig = config;
			start(true);
			// the refresh the app makes at its start
			CardGameApplication.getAdWhirlManager().start();
			// The fetch runs on another thread, so this polls real time, up to 100 × 50 ms, until
			// the served on_new_game 0 is in use.
			for (int i = 0; i < 100 && CardGameApplication.getAppConfig().getInterstitialAdsConfig().onNewGamePeriod != 0; i++) {
				Thread.sleep(50);
				NewGameDialogTest.idle();
			}
			// the new games that show one with the built-in config
			newGame();
			newGame();
			play(15);
			newGame();
			newGame();
			assertEquals(0, shown());
		} finally {
			// The server is stopped even when an assertion fails, so it does not outlive the test.
			server.stop();
		}
	}
}
