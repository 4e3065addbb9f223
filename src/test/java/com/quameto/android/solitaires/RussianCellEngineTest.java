package com.quameto.android.solitaires;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

// J4: a deal of 1..11 cards, a double tap, undo back to the deal, the same table after re-creating the activity

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = CardGameApplication.class)
public class RussianCellEngineTest {
	static void idle() {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	static String table(CardGameActivity g) {
		StringBuilder sb = new StringBuilder();
		for (SolitaireDeckRef d : g._allDecks) sb.append(d).append('\n');
		return sb.toString();
	}

	@Test
	public void dealAndPlay() throws Exception {
		ActivityController<RussianCellGame> c = Robolectric.buildActivity(RussianCellGame.class).setup();
		idle();
		RussianCellGame g = c.get();
		int[] sizes = new int[7];
		int total = 0;
		for (int i = 0; i < 7; i++) { sizes[i] = g.dealtDecks[i]._cards.size(); total += sizes[i]; }
		assertArrayEquals(new int[]{1, 6, 7, 8, 9, 10, 11}, sizes);
		assertEquals(52, total);
		for (SolitaireDeckRef h : g.homeDecks) assertEquals(0, h._cards.size());
		for (SolitaireDeckRef f : g.freeCellDecks) assertEquals(0, f._cards.size());
		String before = table(g);
		// double tap a top card: goes home or to a free cell
		SolitaireCardRef top = g.dealtDecks[3].getTopCard();
		g.onCardDoubleClick(top);
		idle();
		assertNotSame(g.dealtDecks[3], top._deckRef);
		assertTrue(GameStates._movesCount >= 1);
		// undo
		while (g.gameStates.getAllMovesListSize() > 0) { assertTrue(g.loadUndo()); idle(); }
		assertEquals(before, table(g));
		// move again and recreate
		g.onCardDoubleClick(g.dealtDecks[3].getTopCard());
		idle();
		String played = table(g);
		c.pause().stop().destroy();
		ActivityController<RussianCellGame> c2 = Robolectric.buildActivity(RussianCellGame.class).setup();
		idle();
		assertEquals(played, table(c2.get()));
	}
}
