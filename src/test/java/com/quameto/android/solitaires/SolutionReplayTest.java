/*
 * Plays deal 1 to a win with real drags while a local GameServer runs, then checks that the menu's
 * Solution replays that win one tap at a time, that Undo steps back inside it and that choosing
 * Solution again returns to the game as it was. A second test checks the toast and the untouched
 * table when no solution is known. StatServerTest.start and until keep the steps in time with the
 * server.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.*;

import android.view.MotionEvent;

import com.quameto.android.russiancell.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import example.cardgames.GameServer;

// J8: menu, Solution shows the stat server's solution of the deal step by step, then the game as it was
@RunWith(RobolectricTestRunner.class)
public class SolutionReplayTest {
	// deal 1 won by these moves (a card, then a pile 0-6, a free cell F or home H), auto-home doing the rest
	private static final String WIN = "4C0 8DF 7DF 3D4 4H6 7H5 KD3 6C0 JH1 8C5 6H1 5H1 AD2 5C2 KS0 QS0 TD4 JS0 7C5 KH2 3H1 9C0 3C0 8H5 "
			+ "9H1 TC5 9D2 QC1 JD1 8D1 6DF";
	/**
	 * A fresh server per test, started in up and stopped in down.
	 */
	private GameServer server;

	@Before
	public void up() throws Exception {
		server = GameServer.start();
	}

	@After
	public void down() {
		server.stop();
	}

	private static void move(RussianCellGame g, String m) {
		// The value letter indexes "A23456789TJQK" from Ace at 0 and the suit letter indexes
		// "CDHS"; for "8DF" that is value 7, suit 1, to a free cell.
		SolitaireCardRef c = RussianCellEngineTest.card(g, "CDHS".indexOf(m.charAt(1)), "A23456789TJQK".indexOf(m.charAt(0)));
		char to = m.charAt(2);
		// F tries every free cell and H every foundation, each in order, and the card is dragged
		// to the first that accepts it; a digit names one pile, and if no deck accepts, the test
		// fails with the move.
		for (SolitaireDeckRef d : to == 'F' ? g.freeCellDecks : to == 'H' ? g.homeDecks : new SolitaireDeckRef[] { g.dealtDecks[to - '0'] })
			if (g.isCardAcceptable(d, c)) {
				RussianCellEngineTest.drag(g, c, d);
				return;
			}
		fail(m);
	}

	private static void menu(RussianCellGame g, int id) {
		g.findViewById(R.id.menuButton).performClick();
		g.findViewById(id).performClick();
		RussianCellEngineTest.idle();
	}

	@Test
	public void solutionOfADealWonBefore() throws Exception {
		RussianCellGame g = StatServerTest.start(true);
		StatServerTest.until(4);
		// Holds the table before the first move and after each move, one entry more than there are
		// moves.
		List<String> tables = new ArrayList<>();
		tables.add(RussianCellEngineTest.table(g));
		for (String m : WIN.split(" ")) {
			move(g, m);
			tables.add(RussianCellEngineTest.table(g));
		}
		assertTrue(g.isGameFinished());
		StatServerTest.until(32);

		// deal 1 again, one move into it: Solution, a tap for each step, Undo one back, Solution again leaves
		g.startNewDeal(true);
		StatServerTest.until(4);
		move(g, "4C0");
		String game = RussianCellEngineTest.table(g);
		menu(g, R.id.menuSolution);
		float[] middle = { g.screenWidth / 2f, g.screenHeight / 2f };
		// Each snapshot must show before the tap that plays the next step, so the last tap comes
		// after the won table.
		for (String table : tables) {
			assertEquals(table, RussianCellEngineTest.table(g));
			RussianCellEngineTest.touch(g, MotionEvent.ACTION_DOWN, middle, 0, 0);
			RussianCellEngineTest.touch(g, MotionEvent.ACTION_UP, middle, 0, 0);
			RussianCellEngineTest.idle();
		}
		assertTrue(g.isGameFinished());
		menu(g, R.id.menuUndo);
		assertEquals(tables.get(tables.size() - 2), RussianCellEngineTest.table(g));
		// Solution chosen again leaves the replay, restoring the one-move game and its move count.
		menu(g, R.id.menuSolution);
		assertEquals(game, RussianCellEngineTest.table(g));
		assertEquals(1, GameStates._movesCount);
	}

	@Test
	public void noSolutionKnownLeavesTheGame() throws Exception {
		RussianCellGame g = StatServerTest.start(true);
		StatServerTest.until(4);
		move(g, "4C0");
		String game = RussianCellEngineTest.table(g);
		menu(g, R.id.menuSolution);
		// The toast is the nostat text formatted with 1, and the game stays in normal mode with
		// its table unchanged.
		assertEquals(g.getString(R.string.nostat, 1), ShadowToast.getTextOfLatestToast());
		assertEquals(game, RussianCellEngineTest.table(g));
		assertTrue(g.gameStates.isNormalMode());
	}
}
