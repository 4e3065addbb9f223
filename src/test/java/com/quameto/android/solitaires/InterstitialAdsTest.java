package com.quameto.android.solitaires;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;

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

import java.time.Duration;

// J23: interstitials at the game's events, counted against the built-in config (on_new_game 2, on_win_game 1, mute 3 min)
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdsTest {
	private ActivityController<RussianCellGame> controller;
	private RussianCellGame game;

	// the ad manager is a static and outlives the tests' apps: as a new process finds it, no mute period runs
	@Before
	public void noMutePeriod() {
		CardGameApplication.interstitialAdManager.mutePeriod = 0;
		CardGameApplication.interstitialAdManager.renewMutePeriod();
	}

	// and its handler runs (the next test's clock starts again)
	@After
	public void closeGame() {
		controller.pause().stop().destroy();
		CardGameApplication.interstitialAdManager.resume();
	}

	private void start(boolean consent) throws InterruptedException {
		CardGameApplication.getAppPrefsEditor().putBoolean("privacyConsent", consent).putBoolean("noRatingWarning", true).apply();
		ConsentRequestActivity.updatePrivacyConsentFlags();
		controller = Robolectric.buildActivity(RussianCellGame.class).setup();
		game = controller.get();
		NewGameDialogTest.idle();
	}

	// the ads the MoPub stand-in reported shown to the app's adapter
	private static long shown() {
		return ShadowLog.getLogsForTag("MoPubIntersitial").stream().filter(l -> l.msg.equals("IAD displayed")).count();
	}

	private static void play(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	// menu, New game, deal
	private void newGame() throws InterruptedException {
		game.findViewById(R.id.menuButton).performClick();
		game.findViewById(R.id.menuNewGame).performClick();
		Intent request = shadowOf(game).getNextStartedActivity();
		ActivityController<NewGameV3Dialog> dialog = Robolectric.buildActivity(NewGameV3Dialog.class, request).setup();
		for (int i = 0; i < 100 && dialog.get().findViewById(R.id.radiosShuffleType) == null; i++) NewGameDialogTest.idle();
		dialog.get().findViewById(R.id.buttonGameDeal).performClick();
		dialog.pause().stop().destroy();
		assertEquals(15086, shadowOf(dialog.get()).getResultCode());
		shadowOf(game).receiveResult(request, 15086, null);
		NewGameDialogTest.idle();
	}

	@Test
	public void newGameShowsAnInterstitialOnceLoadedTheNextInsideTheMutePeriodNone() throws Exception {
		start(true);
		// on_new_game 2 is reached (the game starts with a deal or the kept one), but the ad only loads after a first try
		newGame();
		newGame();
		assertEquals(0, shown());
		play(15);
		newGame();
		assertEquals(1, shown());
		play(15);
		newGame();
		newGame();
		assertEquals(1, shown());
	}

	@Test
	public void winShowsOneAtOnceTrialPeriodOpensThePurchaseScreenInstead() throws Exception {
		start(false);
		newGame();
		assertEquals(AcquireFragment.class.getName(),
				shadowOf(game).getNextStartedActivity().getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
		assertEquals(0, shown());

		CardGameApplication.getAppPrefsEditor().putBoolean("privacyConsent", true).apply();
		ConsentRequestActivity.updatePrivacyConsentFlags();
		newGame();
		newGame();
		play(15);
		for (int s = 0; s < 4; s++)
			for (int v = 12; v >= 0; v--)
				RussianCellEngineTest.put(RussianCellEngineTest.card(game, s, v), game.dealtDecks[s]);
		RussianCellEngineTest.drag(game, RussianCellEngineTest.card(game, 0, 0), game.homeDecks[0]);
		for (int i = 0; i < 60 && !game.isGameFinished(); i++) play(1);
		assertTrue(game.isGameFinished());
		assertEquals(1, shown());
	}
}
