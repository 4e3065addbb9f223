/*
 * Robolectric tests of the deal statistics client, the static CardGameApplication.solitaireStat,
 * talking to a GameServer started before and stopped after each test. start deals deal 1 on the
 * game table, with or without consent accepted. until idles the main looper until the stat object
 * reports a given state, and endText reads the end-of-game dialog. Because solitaireStat is
 * static, a test plays out a later app start or another device by assigning a new SolitaireStat.
 * Tests set server.reviewRequests and server.garbled before the app calls and read server.requests
 * to see what was sent.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.quameto.android.russiancell.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


import example.cardgames.GameServer;

// J7, J27: the deal statistics, ratings and review request, answered by the stand-in game server
@RunWith(RobolectricTestRunner.class)
public class StatServerTest {
	/**
	 * Assigned anew before each test by GameServer.start.
	 */
	private GameServer server;

	@Before
	public void up() throws Exception {
		server = GameServer.start();
	}

	@After
	public void down() {
		// Runs after every test, also after noConsentGarbageAndServerDown has stopped the server
		// itself.
		server.stop();
	}

	// the table, then deal 1 by number once the user has answered the privacy question (the table may hold
	// another test's game, GameStates keeps it statically)
	static RussianCellGame start(boolean agree) throws InterruptedException {
		// CUSTOM mode with seed 1 makes startNewDeal(true) below deal deal 1, the number the
		// expected texts name ("deal 1", "Deal #1").
		CardGameApplication.getAppPrefsEditor().putString("presetMode", "CUSTOM").putLong("russiancellseed", 1).apply();
		RussianCellGame g = Robolectric.buildActivity(RussianCellGame.class).setup().get();
		// no interstitials: one shown in the last minute holds the review request back (NewGameV3Dialog)
		CardGameApplication.getAppConfig().getInterstitialAdsConfig().interstitialAdsEnabled = false;
		Thread.sleep(100);
		// Accepting on a fresh ConsentRequestActivity records consent; without it the stat text
		// reads Restricted(Code: 512) and no request reaches the server, as
		// noConsentGarbageAndServerDown checks.
		if (agree)
			Robolectric.buildActivity(ConsentRequestActivity.class).setup().get().findViewById(R.id.consentAccept).performClick();
		g.startNewDeal(true);
		return g;
	}

	// lets the stat thread get its answer and end
	static void until(int state) throws InterruptedException {
		// Polls up to 300 times at 50 ms, about 15 s, idling the main looper each time. It then
		// sleeps and idles once more so the work the stat thread posted last has run. The test
		// fails here if the state was not reached.
		for (int i = 0; i < 300 && CardGameApplication.solitaireStat.getState() != state; i++) {
			RussianCellEngineTest.idle();
			Thread.sleep(50);
		}
		Thread.sleep(100);
		RussianCellEngineTest.idle();
		assertEquals(state, CardGameApplication.solitaireStat.getState());
	}

	// the deal's text once the stat thread is done with it
	private static String dealText(String expected) throws InterruptedException {
		// Polls up to 100 times at 50 ms without idling the looper. It returns the text even if it
		// never matched, so the caller's assertEquals shows what was there.
		for (int i = 0; i < 100 && !CardGameApplication.solitaireStat.getStringForDialogs(true).equals(expected); i++)
			Thread.sleep(50);
		return CardGameApplication.solitaireStat.getStringForDialogs(true);
	}

	private static String endText() {
		// The message of the newest alert dialog, which after a win is the end-of-game dialog.
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
	}

	private static NewGameV3Dialog newGame(RussianCellGame g) throws InterruptedException {
		g.findViewById(R.id.menuButton).performClick();
		g.findViewById(R.id.menuNewGame).performClick();
		// Robolectric only records the table's startActivity, so the dialog activity is built by
		// hand from that intent.
		NewGameV3Dialog d = Robolectric.buildActivity(NewGameV3Dialog.class, shadowOf(g).getNextStartedActivity()).setup().get();
		// Idles until the shuffle-type radios exist, at most 100 times.
		for (int i = 0; i < 100 && d.findViewById(R.id.radiosShuffleType) == null; i++)
			NewGameDialogTest.idle();
		return d;
	}

	@Test
	public void statisticsOfTwoPlayersAndTheRatingWarning() throws Exception {
		RussianCellGame g = start(true);
		// Every win in these tests is framed the same way: state 4 before playing and state 32
		// after it.
		until(4);
		RussianCellEngineTest.win(g);
		until(32);
		assertTrue(endText(), endText().contains("Attempts: 1\nSolved: 1 (100%)\n\nPuzzle rating: 0(-100)\nYour rating: 1010(+10)\nYou are better than 0% of players"));

		// another device deals the same deal: the warning shows the rating it would lose, its win counts up
		g.getSharedPreferences("PREF_UNIQUE_ID", 0).edit().clear().commit();
		CardGameApplication.solitaireStat = new SolitaireStat((CardGameApplication) g.getApplication());
		g.startNewDeal(true);
		until(4);
		NewGameV3Dialog d = newGame(g);
		// The deal button shows a warning with the rating a new deal would lose, -10.0. cancelDeal
		// then closes it without dealing, so the next win is on the same deal.
		d.findViewById(R.id.buttonGameDeal).performClick();
		NewGameDialogTest.idle();
		assertTrue(((TextView) d.findViewById(R.id.warningText)).getText().toString().contains("-10.0"));
		d.findViewById(R.id.cancelDeal).performClick();
		RussianCellEngineTest.win(g);
		until(32);
		assertTrue(endText(), endText().contains("Attempts: 2\nSolved: 2 (100%)\n\nPuzzle rating: 0(-50)\nYour rating: 1000\nYou are better than 0% of players"));
	}

	@Test
	public void reviewRequestOfAWinAndItsTwoButtons() throws Exception {
		// Set before the first deal; the loop below makes two wins and expects a review request
		// after each.
		server.reviewRequests = 2;
		RussianCellGame g = start(true);
		for (int button : new int[] { R.id.button_review_action, R.id.button_review_close }) {
			// The second round deals again because the first round already won the table's deal.
			if (button == R.id.button_review_close)
				g.startNewDeal(true);
			RussianCellEngineTest.win(g);
			until(32);
			NewGameV3Dialog d = newGame(g);
			assertTrue(d.findViewById(R.id.reviewGroup).isShown());
			d.findViewById(button).performClick();
			// Idles until the server's last request is the review POST and the review group has
			// been hidden, at most 100 times.
			for (int i = 0; i < 100 && (!server.requests.get(server.requests.size() - 1).startsWith("POST /review") || d.findViewById(R.id.reviewGroup).isShown()); i++)
				NewGameDialogTest.idle();
			// The review button is expected to send action 1 and the close button action 2.
			String action = button == R.id.button_review_action ? "1" : "2";
			assertTrue(server.requests.get(server.requests.size() - 1).contains("\"action\":" + action));
			assertFalse(d.findViewById(R.id.reviewGroup).isShown());
			Intent store = shadowOf(d).getNextStartedActivity();
			assertEquals(button == R.id.button_review_action ? "market://details?id=" + g.getPackageName() : null,
					store == null ? null : store.getDataString());
		}
	}

	@Test
	public void noConsentGarbageAndServerDown() throws Exception {
		RussianCellGame g = start(false);
		String text = "No statistics for deal 1\nRestricted(Code: 512)";
		// Without consent, the stat text names the restriction and no request reaches the server.
		assertEquals(text, dealText(text));
		assertTrue(server.requests.toString(), server.requests.isEmpty());

		Robolectric.buildActivity(ConsentRequestActivity.class).setup().get().findViewById(R.id.consentAccept).performClick();
		// With garbled answers, the deal gets no statistics and the end dialog names the deal but
		// shows no rating.
		server.garbled = true;
		g.startNewDeal(true);
		until(4);
		assertEquals("No statistics for deal 1", CardGameApplication.solitaireStat.getStringForDialogs(true));
		RussianCellEngineTest.win(g);
		until(32);
		assertTrue(endText(), endText().contains("Deal #1") && !endText().contains("rating"));

		server.stop();
		g.startNewDeal(true);
		// With the server stopped, the same text carries the connection error instead of the
		// restriction.
		text = "No statistics for deal 1\nConnection refused(Code: 512)";
		assertEquals(text, dealText(text));
	}

	// a deal won before the server answered it: the next start sends the deal and then the win, even when the
	// answer to the deal is not JSON
	@Test
	public void aWinBeforeTheDealsAnswerIsSentAfterAGarbledAnswer() throws Exception {
		RussianCellGame g = start(false);
		RussianCellEngineTest.win(g);
		// The win is made while consent is still refused, and the stat object is awaited in state
		// 8.
		until(8);
		Robolectric.buildActivity(ConsentRequestActivity.class).setup().get().findViewById(R.id.consentAccept).performClick();
		server.garbled = true;
		// A new SolitaireStat acts as the next app start, which after consent sends the held deal
		// and then the win, found as stage=win among the requests.
		CardGameApplication.solitaireStat = new SolitaireStat((CardGameApplication) g.getApplication());
		until(32);
		assertTrue(server.requests.toString(), server.requests.toString().contains("stage=win"));
	}
}
