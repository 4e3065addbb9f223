package com.quameto.android.solitaires;

import static com.quameto.android.solitaires.RussianCellEngineTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashSet;

// the sibling apps' games: each starts as StartupV2 starts the configured game and deals every card it makes onto the table
@RunWith(RobolectricTestRunner.class)
public class SiblingGamesTest {
	@Test
	public void everyGameDeals() {
		Class<?>[] games = {AllInRowGame.class, BusyAcesGame.class, CheopsGame.class, EastHeavenGame.class,
				FifteenPuzzleGame.class, FreeCellGame.class, GladiatorGame.class, GolfGame.class, KlondikeGame.class,
				PyramidGame.class, PyramidGolfGame.class, QueenieGame.class, SelectiveCastleGame.class, SpiderWebGame.class,
				StoneWallGame.class, StrategyGame.class, TwoWaysGame.class, YukonGame.class};
		for (Class<?> game : games) {
			// The same flags StartupV2 uses to start the configured game.
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), game)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			@SuppressWarnings("unchecked")
			ActivityController<CardGameActivity> controller = Robolectric.buildActivity((Class<CardGameActivity>) game, intent).setup();
			// Gives delayed dealing work two seconds of looper time before the table is inspected.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			CardGameActivity g = controller.get();

			HashSet<SolitaireCardRef> onTable = new HashSet<>();
			// A set, so a stock or waste that is also listed in allDecks is checked only once.
			HashSet<SolitaireDeckRef> decks = new HashSet<>(g.allDecks);
			decks.add(g.baseDeck);
			decks.add(g.openedBaseDeck);
			for (SolitaireDeckRef deck : decks)
				for (SolitaireCardRef card : deck._cards) {
					// Each card's back-reference must name the deck that holds it.
					assertSame(game.getSimpleName() + " " + card, deck, card._deckRef);
					assertTrue(game.getSimpleName() + " " + card + " twice", onTable.add(card));
				}
			// Together with the set's size below, every card the game made lies on the table
			// exactly once.
			assertEquals(game.getSimpleName(), g.CARDS_COUNT, g.allCards.length);
			assertEquals(game.getSimpleName(), g.CARDS_COUNT, onTable.size());
			// Each game is torn down before the next starts, so activities do not pile up.
			controller.pause().stop().destroy();
		}
	}

	// the game of deal 1 started as StartupV2 starts the configured game
	static CardGameActivity deal(Class<? extends CardGameActivity> game) {
		// Custom preset with seed 1 gives the same deal on every run; the seed key is the same
		// whatever game is started.
		CardGameApplication.getAppPrefsEditor().putString("presetMode", "CUSTOM").putLong("russiancellseed", 1).apply();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), game).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		CardGameActivity g = Robolectric.buildActivity(game, intent).setup().get();
		// Forces a fresh deal after setup, so the seeded deal is on the table.
		g.startNewDeal(true);
		idle();
		return g;
	}

	static void tap(CardGameActivity g, SolitaireCardRef c, int times) {
		float[] at = at(g, c);
		// All taps land before the looper runs, so two of them count as a double tap.
		for (int i = 0; i < times; i++) {
			touch(g, MotionEvent.ACTION_DOWN, at, 0, 0);
			touch(g, MotionEvent.ACTION_UP, at, 0, 0);
		}
		idle();
	}

	// Pyramid and Cheops turn a stock card to the waste by a double tap on it; a single tap does nothing
	@Test
	public void pyramidAndCheopsDealTheStockByDoubleTap() {
		for (Class<? extends CardGameActivity> game : new Class[]{PyramidGame.class, CheopsGame.class}) {
			CardGameActivity g = deal(game);
			tap(g, g.baseDeck.getTopCard(), 1);
			assertEquals(game.getSimpleName(), 24, g.baseDeck._cards.size());
			tap(g, g.baseDeck.getTopCard(), 2);
			assertEquals(game.getSimpleName(), 23, g.baseDeck._cards.size());
			assertEquals(game.getSimpleName(), 1, GameStates._movesCount);
		}
	}

	// Strategy: the stock top goes onto any pile; not onto a foundation unless an Ace
	@Test
	public void strategyPlacesTheStockTopOnAPile() {
		CardGameActivity g = deal(StrategyGame.class);
		SolitaireCardRef top = g.baseDeck.getTopCard();
		// _value 0 is the Ace, as card() indexes ranks from A; a non-Ace is what the foundation
		// must refuse.
		assertNotEquals(0, top._value);
		drag(g, top, g.homeDecks[0]);
		assertSame(g.baseDeck, top._deckRef);
		drag(g, top, g.dealtDecks[2]);
		assertSame(g.dealtDecks[2], top._deckRef);
		assertEquals(1, GameStates._movesCount);
	}

	// AllInRow: a tap sends one pile top home; nothing else goes by itself and the deal goes on
	@Test
	public void allInRowTapSendsOneCardHome() {
		CardGameActivity g = deal(AllInRowGame.class);
		tap(g, g.dealtDecks[0].getTopCard(), 1);
		assertEquals(1, g.homeDecks[0]._cards.size());
		assertTrue(g.checkGameInProgress());
	}

	// Golf: a pile top that the foundation refuses goes back and scores nothing
	@Test
	public void golfScoresNoRefusedDrop() {
		CardGameActivity g = deal(GolfGame.class);
		// Six ranks from the foundation top, wrapping through 13: a top of 4 gives 10, a top of 9
		// gives 2.
		SolitaireCardRef top = put(card(g, 0, (g.homeDecks[0].getTopCard()._value + 6) % 13), g.dealtDecks[0]);
		int score = GameStates._score;
		drag(g, top, g.homeDecks[0]);
		assertSame(g.dealtDecks[0], top._deckRef);
		assertEquals(score, GameStates._score);
	}

	// Selective Castle: a foundation builds up from its base card, so a King does not go onto an Ace base
	@Test
	public void selectiveCastleRefusesAKingOnAnAce() {
		CardGameActivity g = deal(SelectiveCastleGame.class);
		// A King (value 12) and an Ace (value 0) of one suit on two piles, so each is a pile top.
		SolitaireCardRef king = put(card(g, 0, 12), g.dealtDecks[1]), ace = put(card(g, 0, 0), g.dealtDecks[0]);
		drag(g, ace, g.homeDecks[0]);
		assertSame(g.homeDecks[0], ace._deckRef);
		drag(g, king, g.homeDecks[0]);
		assertSame(g.dealtDecks[1], king._deckRef);
	}
}
