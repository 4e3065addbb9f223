package com.quameto.android.solitaires;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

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
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), game)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			@SuppressWarnings("unchecked")
			ActivityController<CardGameActivity> controller = Robolectric.buildActivity((Class<CardGameActivity>) game, intent).setup();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			CardGameActivity g = controller.get();

			HashSet<SolitaireCardRef> onTable = new HashSet<>();
			HashSet<SolitaireDeckRef> decks = new HashSet<>(g.allDecks);
			decks.add(g.baseDeck);
			decks.add(g.openedBaseDeck);
			for (SolitaireDeckRef deck : decks)
				for (SolitaireCardRef card : deck._cards) {
					assertSame(game.getSimpleName() + " " + card, deck, card._deckRef);
					assertTrue(game.getSimpleName() + " " + card + " twice", onTable.add(card));
				}
			assertEquals(game.getSimpleName(), g.CARDS_COUNT, g.allCards.length);
			assertEquals(game.getSimpleName(), g.CARDS_COUNT, onTable.size());
			controller.pause().stop().destroy();
		}
	}
}
