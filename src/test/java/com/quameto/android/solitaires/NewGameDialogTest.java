/*
 * Drives the new-game dialog through the real game: each test starts the game, opens the dialog
 * from the intent the menu started, taps its views and hands the dialog's result code back with
 * receiveResult, then compares the dealt table text. The helpers share the game, request and
 * dialog fields, so open must run before tap, type or answer, and answer before the next open. A
 * result of 0, the platform's canceled code, keeps the deal, while the tests expect 15085 from a
 * deal by number or a replay and 15086 from a random deal.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.quameto.android.russiancell.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

// J5: the new-game dialog as the game's menu opens it: deal by number, random deal, replay, the picker's filter,
// cancel and the rating warning; its result goes back to the game as the system delivers it
@RunWith(RobolectricTestRunner.class)
public class NewGameDialogTest {
	private RussianCellGame game;
	private Intent request;
	private ActivityController<NewGameV3Dialog> dialog;

	/**
	 * Five rounds of 100 ms of main-looper time, 500 ms in all, with a short real sleep between
	 * them that gives other threads time to run; other test classes call it too.
	 */
	static void idle() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
	}

	/**
	 * The preference is written before the activity is built so the game reads it from its first
	 * start; false keeps the rating warning on.
	 */
	private void start(boolean noRatingWarning) throws InterruptedException {
		CardGameApplication.getAppPrefsEditor().putBoolean("noRatingWarning", noRatingWarning).apply();
		game = Robolectric.buildActivity(RussianCellGame.class).setup().get();
		idle();
	}

	/**
	 * One line per deck from its toString, so two snapshots are equal only when every deck prints
	 * the same.
	 */
	private String table() {
		StringBuilder sb = new StringBuilder();
		for (SolitaireDeckRef d : game._allDecks) sb.append(d).append('\n');
		return sb.toString();
	}

	// menu, New game: the dialog the game starts, once its layouts are in
	private NewGameV3Dialog open() throws InterruptedException {
		game.findViewById(R.id.menuButton).performClick();
		game.findViewById(R.id.menuNewGame).performClick();
		request = shadowOf(game).getNextStartedActivity();
		assertEquals(NewGameV3Dialog.class.getName(), request.getComponent().getClassName());
		dialog = Robolectric.buildActivity(NewGameV3Dialog.class, request).setup();
		// Waits up to 100 idle rounds, about 50 s of looper time, for the shuffle-type radios to
		// be inflated; the loop ends without failing if they never come.
		for (int i = 0; i < 100 && dialog.get().findViewById(R.id.radiosShuffleType) == null; i++) idle();
		return dialog.get();
	}

	private void tap(int id) throws InterruptedException {
		dialog.get().findViewById(id).performClick();
		idle();
	}

	private void type(String text) {
		EditText picker = dialog.get().findViewById(R.id.editPreset);
		// Replaces the whole text, so each call sets the field to exactly the given number rather
		// than appending.
		picker.getText().replace(0, picker.length(), text);
	}

	// the dialog closes; the game gets its result
	private int answer() throws InterruptedException {
		NewGameV3Dialog d = dialog.get();
		assertTrue(d.isFinishing());
		// The dialog is torn down before the game gets its result, in the order the system
		// finishes one activity and resumes the other.
		dialog.pause().stop().destroy();
		shadowOf(game).receiveResult(request, shadowOf(d).getResultCode(), null);
		idle();
		return shadowOf(d).getResultCode();
	}

	// the stat server's answer to the deal in progress, as the app stores it
	private void statAnswer(String deltaIfLost) {
		// Stores the stat record as JSON with delta_if_lost set, then builds a new SolitaireStat
		// so the app reads this record instead of the one it held.
		game.getSharedPreferences("com.quameto.android.solitaires.STAT_STORAGE", 0).edit().putString("STAT_STORED_DATA_KEY",
				"{\"state\":4,\"stateHistory\":5,\"delta_if_lost\":\"" + deltaIfLost + "\"}").commit();
		CardGameApplication.solitaireStat = new SolitaireStat((CardGameApplication) game.getApplication());
	}

	@Test
	public void dealByNumberRandomDealAndTheSameNumberAgain() throws Exception {
		start(true);
		String first = table();
		NewGameV3Dialog d = open();
		for (int id : new int[] { R.id.radiosDealBy, R.id.textDealBy, R.id.radiosScoringType, R.id.textGameType,
				R.id.radioByDifficulty, R.id.seekBarDifficulty, R.id.textDifficulty })
			assertNull(d.findViewById(id));
		tap(R.id.radioPresetByNumber);
		assertTrue(d.findViewById(R.id.editPreset).isShown());
		type("1234");
		tap(R.id.buttonGameDeal);
		assertEquals(15085, answer());
		assertEquals(1234, game.initialGameState.seed);
		String deal1234 = table();
		assertNotEquals(first, deal1234);

		open();
		tap(R.id.radioRandomPreset);
		tap(R.id.buttonGameDeal);
		assertEquals(15086, answer());
		assertNotEquals(deal1234, table());

		open();
		tap(R.id.radioPresetByNumber);
		type("1234");
		tap(R.id.buttonGameDeal);
		answer();
		assertEquals(deal1234, table());
	}

	@Test
	public void replayDealsTheDealFromItsStartAndTapOutsideKeepsTheGame() throws Exception {
		start(true);
		open();
		tap(R.id.buttonReplay);
		assertEquals(15085, answer());
		String dealt = table();
		// Double-clicks the top card of each of the first seven dealt decks until one counts as a
		// move, so the table differs from the dealt one.
		for (int i = 0; i < 7 && GameStates._movesCount == 0; i++) game.onCardDoubleClick(game.dealtDecks[i].getTopCard());
		idle();
		String played = table();
		assertNotEquals(dealt, played);

		NewGameV3Dialog d = open();
		// A down and up at (10, 10) lands outside the dialog's content: it closes with 0 and the
		// played table stays.
		d.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		d.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(0, answer());
		assertEquals(played, table());

		open();
		tap(R.id.buttonReplay);
		answer();
		assertEquals(dealt, table());
		assertEquals(0, GameStates._movesCount);
	}

	@Test
	public void pickerRefusesNumbersOutOfRangeAndStaysUsable() throws Exception {
		start(true);
		long current = game.initialGameState.seed;
		NewGameV3Dialog d = open();
		tap(R.id.radioPresetByNumber);
		EditText picker = d.findViewById(R.id.editPreset);
		// 200001 is past the range the picker accepts, so it stays painted colorAccentPink; the
		// eleven-digit number that follows is refused and the text stays 200001.
		type("200001");
		assertEquals(d.getColor(R.color.colorAccentPink), picker.getCurrentTextColor());
		type("99999999999");
		assertEquals("200001", picker.getText().toString());
		tap(R.id.presetUp);
		// The up arrow steps from the current deal, not the typed text: a seed of 1234 gives 1235,
		// and 200000 gives 1.
		assertEquals(String.valueOf(current % 200000 + 1), picker.getText().toString());
		assertEquals(d.getColor(R.color.colorAccent), picker.getCurrentTextColor());
		tap(R.id.buttonGameDeal);
		answer();
		assertEquals(current % 200000 + 1, game.initialGameState.seed);
	}

	@Test
	public void ratingWarningBeforeGivingUpADealInProgress() throws Exception {
		start(false);
		String dealt = table();
		statAnswer("-7.5");
		NewGameV3Dialog d = open();
		tap(R.id.buttonGameDeal);
		assertTrue(d.findViewById(R.id.warningGroup).isShown());
		assertFalse(d.findViewById(R.id.dealGroup).isShown());
		assertTrue(((TextView) d.findViewById(R.id.warningText)).getText().toString().contains("-7.5"));
		tap(R.id.cancelDeal);
		assertEquals(0, answer());
		assertEquals(dealt, table());

		// With a stored delta of 0 the Deal tap closes the dialog with 15086, with no warning in
		// between.
		statAnswer("0");
		open();
		tap(R.id.buttonGameDeal);
		assertEquals(15086, answer());

		// no answer yet for the new deal: the plain warning; not shown again once the user says so
		d = open();
		tap(R.id.buttonGameDeal);
		assertEquals(d.getString(R.string.warningUnsolved), ((TextView) d.findViewById(R.id.warningText)).getText().toString());
		((CheckBox) d.findViewById(R.id.checkDisableWarning)).setChecked(true);
		tap(R.id.confirmDeal);
		assertEquals(15086, answer());
		open();
		tap(R.id.buttonGameDeal);
		assertEquals(15086, answer());
	}
}
