package com.quameto.android.solitaires;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.adwhirl.AdWhirlManager;
import com.quameto.android.russiancell.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

// J4: a Russian Cell deal played by touch: drag rules, undo of compound moves, auto-home to the win, resume
@RunWith(RobolectricTestRunner.class)
public class RussianCellEngineTest {
	/**
	 * This runs 20 × 100 ms, which is 2 s of looper time, for the animations to end.
	 */
	static void idle() {
		for (int i = 0; i < 20; i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	// the deal of seed 1: piles 5C+ | KC- QH+ 4S+ 6C+ AS+ 4H+ | 2D- 6H- 8C+ JS+ 7S+ TC+ 3H+ | AC- 7D- 8D- 4C+ AD+ 7C+ 2S+ 7H+
	// | 9S- 9D- 2H- 8S- KH+ JD+ 3S+ KD+ 4D+ | JC- 9H- 5S- 3C- 9C- JH+ TS+ TH+ 8H+ AH+ | 5D- 2C- 6D- TD- QS- KS- 5H+ 3D+ QC+ QD+ 6S+
	static ActivityController<RussianCellGame> controller;

	static RussianCellGame start() {
		// A CUSTOM preset with seed 1 gives the deal listed above.
		CardGameApplication.getAppPrefsEditor().putString("presetMode", "CUSTOM").putLong("russiancellseed", 1).apply();
		controller = Robolectric.buildActivity(RussianCellGame.class).setup();
		RussianCellGame g = controller.get();
		// the same deal again, as the new-game dialog's replay asks: GameStates keeps its state statically across tests
		g.startNewDeal(true);
		idle();
		return g;
	}

	static String table(CardGameActivity g) {
		StringBuilder sb = new StringBuilder();
		for (SolitaireDeckRef d : g._allDecks) sb.append(d).append('\n');
		return sb.toString();
	}

	static SolitaireCardRef card(CardGameActivity g, int suit, int value) {
		for (SolitaireCardRef c : g.allCards)
			if (c._suit == suit && c._value == value) return c;
		// Reached only when no card has that suit and value.
		throw new AssertionError();
	}

	// test set-up, not a move: puts the card on top of the deck
	static SolitaireCardRef put(SolitaireCardRef c, SolitaireDeckRef deck) {
		SolitaireDeckRef from = c._deckRef;
		from._cards.remove(c);
		deck.addCard(c);
		// The card is faced up and both decks are lined up again. No move is counted.
		c.setFacedUp(true, false);
		from.lineUpCards();
		deck.lineUpCards();
		return c;
	}

	// the visible top edge of the card, in the window
	static float[] at(CardGameActivity g, SolitaireCardRef c) {
		int[] loc = new int[2];
		g.mainLayout.getLocationInWindow(loc);
		// The touch is 4 px below the card's top edge, the part that stays visible when later
		// cards of a pile cover it.
		return new float[]{loc[0] + c._imageView._params.x + g.cardWidth / 2f, loc[1] + c._imageView._params.y + 4};
	}

	static void touch(CardGameActivity g, int action, float[] at, float dx, float dy) {
		MotionEvent ev = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, at[0] + dx, at[1] + dy, 0);
		g.dispatchTouchEvent(ev);
		ev.recycle();
	}

	// a finger: down on the card, moves, up with the card over the deck's top card or place
	static void drag(CardGameActivity g, SolitaireCardRef c, SolitaireDeckRef to) {
		idle();
		Rect r = new Rect();
		to.getRect(r);
		// The offsets carry the card's top-left to the deck's left and to a card height above its
		// bottom, over its top card or empty place.
		float dx = r.left - c._imageView._params.x, dy = r.bottom - g.cardHeight - c._imageView._params.y;
		float[] at = at(g, c);
		touch(g, MotionEvent.ACTION_DOWN, at, 0, 0);
		// Three moves at 1/4, 2/4 and 3/4 of the way, then the up at the full offset.
		for (int i = 1; i <= 4; i++)
			touch(g, i < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, at, dx * i / 4, dy * i / 4);
		idle();
	}

	@Test
	public void dragRules() {
		RussianCellGame g = start();
		SolitaireDeckRef[] p = g.dealtDecks;
		// an Ace goes to an empty foundation (then auto-home sends AH, in the same move)
		SolitaireCardRef ace = put(card(g, 1, 0), p[2]);
		drag(g, ace, g.homeDecks[1]);
		assertSame(g.homeDecks[1], ace._deckRef);
		// One move, though two cards went home: the auto-home is part of the same move.
		assertEquals(1, GameStates._movesCount);
		// 6S 9C on 7H: another suit, refused, the cards go back
		SolitaireCardRef six = put(card(g, 3, 5), p[4]), nine = put(card(g, 0, 8), p[4]);
		idle();
		String before = table(g);
		int y = nine._imageView._params.y;
		drag(g, six, p[3]);
		assertEquals(before, table(g));
		// The nine lying on the six must be back at its old place too.
		assertEquals(y, nine._imageView._params.y);
		// an empty pile takes a King only
		put(p[0].getTopCard(), g.freeCellDecks[0]);
		drag(g, six, p[0]);
		assertSame(p[4], six._deckRef);
		SolitaireCardRef king = put(card(g, 2, 12), p[5]);
		drag(g, king, p[0]);
		assertSame(p[0], king._deckRef);
		// a run 3H 8H moves onto 4H
		SolitaireCardRef three = put(card(g, 2, 2), p[6]);
		put(card(g, 2, 7), p[6]);
		drag(g, three, p[1]);
		// Pile 1 held 6 cards (KC to 4H), so the run lands at indexes 6 and 7.
		assertEquals("[3H+, 8H+]", p[1]._cards.subList(6, 8).toString());
		// The ace, the King and the run count as three moves. Refused drags add none.
		assertEquals(3, GameStates._movesCount);
	}

	@Test
	public void undoCompoundMove() {
		RussianCellGame g = start();
		SolitaireDeckRef[] p = g.dealtDecks;
		put(card(g, 2, 12), p[0]);
		String before = table(g);
		// This runs twice to check that the undone state plays the same move again alike.
		for (int i = 0; i < 2; i++) {
			// QH with its run onto KH turns KC up; auto-home then sends AH
			drag(g, card(g, 2, 11), p[0]);
			assertEquals("[KC+]", p[1]._cards.toString());
			assertEquals(2, card(g, 2, 0)._deckRef._deckType);
			assertEquals(1, GameStates._movesCount);
			g.findViewById(R.id.menuButton).performClick();
			g.findViewById(R.id.menuUndo).performClick();
			idle();
			assertEquals(before, table(g));
			assertEquals(0, GameStates._movesCount);
		}
	}

	// the deal won: four same-suit runs K..A set up, the Ace dragged home, auto-home does the rest
	static void win(RussianCellGame g) {
		for (int s = 0; s < 4; s++)
			for (int v = 12; v >= 0; v--)
				put(card(g, s, v), g.dealtDecks[s]);
		drag(g, card(g, 0, 0), g.homeDecks[0]);
		// Allows up to 60 s of looper time for the auto-home to finish the game.
		for (int i = 0; i < 60 && !g.isGameFinished(); i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void autoHomeWins() {
		RussianCellGame g = start();
		win(g);
		idle();
		assertTrue(g.isGameFinished());
		assertEquals(1, GameStates._movesCount);
		assertTrue(CardGameApplication.solitaireStat.isGameSolved());
		assertEquals(1, CardGameApplication.getAppPrefs().getInt("russiancellWon", 0));
		assertEquals(g.getString(R.string.gameSolved), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// the first win is a new high score
		assertTrue(GameStates._score > 0);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith(g.getString(R.string.newHighScore, GameStates._score, 1)));
	}

	@Test
	public void resumeRestoresTable() {
		RussianCellGame g = start();
		// a double tap sends 4D to a free cell, auto-home then AH home
		float[] at = at(g, card(g, 1, 3));
		// Down, up, down, up on the same point make a double tap.
		for (int i = 0; i < 4; i++)
			touch(g, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, at, 0, 0);
		idle();
		assertEquals(4, card(g, 1, 3)._deckRef._deckType);
		String played = table(g);
		controller.pause().stop().destroy();
		// A new activity, which must rebuild the table it was left with.
		g = Robolectric.buildActivity(RussianCellGame.class).setup().get();
		idle();
		assertEquals(played, table(g));
		assertEquals(1, GameStates._movesCount);
	}

	// J24: leaving the game sets the reminder as the app config says (on, 7 days by default); a reboot sets it again
	@Test
	public void leavingSetsTheReminderAsTheConfigSays() {
		RussianCellGame g = start();
		controller.pause();
		ShadowAlarmManager alarms = shadowOf(g.getSystemService(AlarmManager.class));
		// 7 days is 604,800,000 ms. The 60 s tolerance covers the time between the pause and this
		// line.
		long due = System.currentTimeMillis() + 7L * 24 * 3600 * 1000;
		// taking the alarm off the list stands for the reboot that clears it
		assertEquals(due, alarms.getNextScheduledAlarm().triggerAtTime, 60000);
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		new NotificationPublisher().onReceive(g, boot);
		assertEquals(due, alarms.getNextScheduledAlarm().triggerAtTime, 60000);

		AdWhirlManager.getPrefs().edit().putString("config", "{\"LocalNotifications\":{\"EnableNotifications\":false,\"DaysOfInactivity\":3}}").apply();
		// The broadcast makes the app read the changed config. The resume and pause that follow
		// set the reminder again under it.
		CardGameApplication.getLbm().sendBroadcastSync(new Intent("com.quameto.adwhirl.config.changed"));
		controller.resume().pause();
		new NotificationPublisher().onReceive(g, boot);
		// With notifications off, neither leaving nor the reboot sets an alarm.
		assertNull(alarms.peekNextScheduledAlarm());
	}

	// J24: coming back to the game takes the reminder set on leaving off again
	@Test
	public void comingBackTakesTheReminderOff() {
		RussianCellGame g = start();
		controller.pause();
		ShadowAlarmManager alarms = shadowOf(g.getSystemService(AlarmManager.class));
		assertNotNull(alarms.peekNextScheduledAlarm());
		controller.resume();
		// The resume cancels the alarm set on leaving.
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
