/*
 * Exercises the start screen's Google buttons, achievement unlocking, cloud snapshots of high
 * scores and the purchase screen by building activities with Robolectric and handing each started
 * activity's result back by hand. start builds the start screen and answers the privacy question
 * from the queue of started activities; signedIn adds a sign-in click and passes the sign-in
 * screen's answer back; options and openHeader reach the settings pages by header title. Snapshot
 * content and high-score preferences are written directly, then read back after the app has acted
 * on them.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.quameto.android.russiancell.R;
import com.talsaVik.UserPurchasesState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

// J17-J20: sign-in, leaderboards and achievements, cloud save of high scores, the purchase screen, with Play services present
@RunWith(RobolectricTestRunner.class)
public class PlayServicesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = CardGameApplication.getAppPrefs().getRawPrefs();
	/**
	 * The cloud-save file for the high scores in the app's files dir; tests create its folder
	 * before writing it.
	 */
	private final File snapshot = new File(app.getFilesDir(), "snapshots/russiancellHighScores2");

	/**
	 * An application whose availability check reports SERVICE_MISSING before the app's own
	 * onCreate runs, so all set up at creation sees no Play services. The status is set through a
	 * static call, which is why the test using this class resets it to SUCCESS in finally.
	 */
	public static class WithoutPlayServices extends CardGameApplication {
		@Override
		public void onCreate() {
			GoogleApiAvailability.setStatusForTest(ConnectionResult.SERVICE_MISSING);
			super.onCreate();
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private StartupV2 start(boolean consent) throws Exception {
		StartupV2 activity = Robolectric.buildActivity(StartupV2.class).setup().get();
		// Waits for the sign-in button, then takes the privacy question from the queue; without
		// consent it is taken but left unanswered.
		StartupV2Test.waitFor(() -> activity.findViewById(R.id.gplusButton) != null);
		Intent question = shadowOf(app).getNextStartedActivity();
		if (consent)
			Robolectric.buildActivity(ConsentRequestActivity.class, question).setup().get().findViewById(R.id.consentAccept).performClick();
		return activity;
	}

	// the sign-in screen the start screen asked for answers it, as the device hands the answer back
	private void signInScreenAnswers(StartupV2 start) {
		// Idling first lets the start screen start the sign-in screen; its result code and intent
		// then go back to the start screen as the device would deliver them.
		idle();
		Intent asked = shadowOf(app).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(SignInActivity.class, asked).setup().get();
		shadowOf(start).receiveResult(asked, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
	}

	private StartupV2 signedIn() throws Exception {
		StartupV2 start = start(true);
		start.findViewById(R.id.gplusButton).performClick();
		signInScreenAnswers(start);
		return start;
	}

	private String message() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	private List<String> headers(ListView list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			titles.add(((PreferenceActivity.Header) list.getItemAtPosition(i)).getTitle(app.getResources()).toString());
		return titles;
	}

	private SettingsActivityV2 options(StartupV2 start) {
		start.findViewById(R.id.optionsButton).performClick();
		return Robolectric.buildActivity(SettingsActivityV2.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	private View openHeader(StartupV2 start, String title) {
		SettingsActivityV2 activity = options(start);
		int position = headers(activity.getListView()).indexOf(title);
		// Clicks the header at that title's position and, after idling, returns the view of the
		// first fragment the settings screen holds.
		activity.getListView().performItemClick(null, position, position);
		idle();
		return activity.getFragmentManager().getFragments().get(0).getView();
	}

	@Test
	public void signInTurnsTheButtonToSignOutAndSignOutBack() throws Exception {
		StartupV2 start = start(true);
		TextView button = start.findViewById(R.id.gplusButton);
		assertEquals("Sign in", button.getText().toString());
		button.performClick();
		signInScreenAnswers(start);
		assertEquals("Sign out", button.getText().toString());
		assertTrue(CardGameApplication.isSignedIn);
		button.performClick();
		idle();
		assertEquals("Sign in", button.getText().toString());
		assertFalse(CardGameApplication.isSignedIn);
	}

	@Test
	public void leaderboardsSignInFirstThenBothScreensOpen() throws Exception {
		StartupV2 start = start(true);
		start.findViewById(R.id.leaderboardsButton).performClick();
		signInScreenAnswers(start);
		// Leaderboards asks for sign-in first, so the leaderboards intent is the next start only
		// after the sign-in screen answers; achievements then opens without another sign-in.
		assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", shadowOf(app).getNextStartedActivity().getAction());
		start.findViewById(R.id.achievementsButton).performClick();
		idle();
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(app).getNextStartedActivity().getAction());
	}

	// a FreeCell deal won by its last card: all others home, the King of the last suit dragged after them
	private static void winFreeCell() {
		CardGameActivity g = SiblingGamesTest.deal(FreeCellGame.class);
		// Places 51 of the 52 cards home, suits 0 to 2 whole and suit 3 up to value 11, then drags
		// the value-12 card of suit 3 so the win comes through a drag.
		for (int s = 0; s < 4; s++)
			for (int v = 0; v < 13; v++)
				if (s < 3 || v < 12)
					RussianCellEngineTest.put(RussianCellEngineTest.card(g, s, v), g.homeDecks[s]);
		RussianCellEngineTest.drag(g, RussianCellEngineTest.card(g, 3, 12), g.homeDecks[3]);
		assertTrue(g.isGameFinished());
	}

	@Test
	public void aWinUnlocksTheAchievementsItEarnedOnlyWhileSignedIn() throws Exception {
		StartupV2 start = signedIn();
		SharedPreferences unlocked = app.getSharedPreferences("com.google.android.gms.games", 0);
		// Unlocked achievements are read from the games preferences file under the signed-in
		// account id followed by ".achievements".
		String key = GoogleSignIn.getLastSignedInAccount(app).getId() + ".achievements";
		winFreeCell();
		assertEquals(new HashSet<>(Arrays.asList("achievementFastSolution", "achievementShortSolution")), unlocked.getStringSet(key, null));
		start.findViewById(R.id.gplusButton).performClick(); // signs out
		idle();
		// Cleared after signing out, so the empty check shows the second win unlocked none.
		unlocked.edit().clear().apply();
		winFreeCell();
		assertTrue(unlocked.getAll().isEmpty());
	}

	@Test
	public void withoutConsentTheGoogleButtonsAreRestricted() throws Exception {
		StartupV2 start = start(false);
		// Without consent each of the three buttons shows the short restricted message; each
		// dialog is dismissed before the next click, and no activity gets started.
		for (int id : new int[] { R.id.gplusButton, R.id.leaderboardsButton, R.id.achievementsButton }) {
			start.findViewById(id).performClick();
			assertEquals(app.getString(R.string.action_restricted_short), message());
			ShadowDialog.getLatestDialog().dismiss();
		}
		idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	@Config(application = WithoutPlayServices.class)
	public void withoutPlayServicesTheGoogleButtonsAndThePurchaseHeaderAreGone() throws Exception {
		try {
			StartupV2 start = start(true);
			assertFalse(start.findViewById(R.id.gplusButton).isShown());
			assertFalse(start.findViewById(R.id.leaderboardsButton).isShown());
			assertFalse(headers(options(start).getListView()).contains("Remove ads"));
		} finally {
			GoogleApiAvailability.setStatusForTest(ConnectionResult.SUCCESS);
		}
	}

	@Test
	public void startUpSyncKeepsTheLargerScoreAndTheLocalCountsOnBothSides() throws Exception {
		signedIn();
		snapshot.getParentFile().mkdirs();
		// Remote snapshot against local prefs, with the expected result per key: SimpleBy1 520
		// from local only, StandardBy1 remote 500 over local 300, StandardBy1Timed local 400 over
		// 200, StandardBy2 90 local only, StandardBy3 remote 100 over local 900000, Played local
		// 10 over remote 50, Won 7 from remote only. Each value is checked in both the saved
		// snapshot and the prefs.
		String other = "{\"HiScores\":{\"HiScoreStandardBy1\":500,\"HiScoreStandardBy1Timed\":200,\"HiScoreStandardBy3\":100,\"Played\":50,\"Won\":7}}";
		Files.write(snapshot.toPath(), other.getBytes());
		prefs.edit().putInt("russiancellHiScoreSimpleBy1", 520).putInt("russiancellHiScoreStandardBy1", 300).putInt("russiancellHiScoreStandardBy1Timed", 400).putInt("russiancellHiScoreStandardBy2", 90)
				.putInt("russiancellHiScoreStandardBy3", 900000).putInt("russiancellPlayed", 10).apply();
		// A second start screen plays the part of an app start, which runs the sync; the wait ends
		// once the snapshot differs from what was written.
		start(false);
		StartupV2Test.waitFor(() -> !new String(readSnapshot()).equals(other));
		JSONObject saved = new JSONObject(new String(readSnapshot())).getJSONObject("HiScores");
		String[][] cases = { { "HiScoreSimpleBy1", "520" }, { "HiScoreStandardBy1", "500" }, { "HiScoreStandardBy1Timed", "400" }, { "HiScoreStandardBy2", "90" },
				{ "HiScoreStandardBy3", "100" }, { "Played", "10" }, { "Won", "7" } };
		for (String[] c : cases) {
			assertEquals(c[0], c[1], String.valueOf(saved.getInt(c[0])));
			assertEquals(c[0], c[1], String.valueOf(prefs.getInt("russiancell" + c[0], 0)));
		}
	}

	private byte[] readSnapshot() {
		try {
			return Files.readAllBytes(snapshot.toPath());
		} catch (Exception e) {
			// Any read failure, such as a missing file, gives an empty array, so the wait and the
			// length check compare against zero bytes instead of throwing.
			return new byte[0];
		}
	}

	@Test
	public void resetStatsInTheHighScoreTableEmptiesTheSnapshot() throws Exception {
		StartupV2 start = signedIn();
		snapshot.getParentFile().mkdirs();
		Files.write(snapshot.toPath(), "{\"HiScores\":{\"HiScoreStandardBy1\":500}}".getBytes());
		prefs.edit().putInt("russiancellHiScoreStandardBy1", 500).apply();
		View table = openHeader(start, "High scores");
		ArrayList<View> reset = new ArrayList<>();
		table.findViewsWithText(reset, app.getString(R.string.pref_ResetSt), View.FIND_VIEWS_WITH_TEXT);
		// Taps the first view with the reset text in the high-score page and confirms; the stored
		// score goes and the snapshot file stays but with zero bytes.
		reset.get(0).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(prefs.contains("russiancellHiScoreStandardBy1"));
		assertEquals(0, readSnapshot().length);
		assertTrue(snapshot.exists());
	}

	@Test
	public void purchaseScreenStaysUnpaidAndRefusesAPurchaseSignedWithAnotherKey() throws Exception {
		View screen = openHeader(start(false), "Remove ads");
		TextView status = screen.findViewById(R.id.acquireStatus);
		assertEquals(app.getString(R.string.remove_ads_forever), status.getText().toString());
		screen.findViewById(R.id.acquireBuy).performClick();
		idle();
		assertEquals(app.getString(R.string.remove_ads_forever), status.getText().toString());
		// Adds one in-app purchase of remove.ads.forever with this signature string to the billing
		// client; the app must not take it as a purchase, and the status text stays unpaid.
		BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP, new Purchase(
				"{\"productId\":\"remove.ads.forever\",\"purchaseToken\":\"token\",\"purchaseTime\":1}", "c2lnbmVkIGJ5IHNvbWVvbmUgZWxzZQ=="));
		try {
			screen.findViewById(R.id.acquireBuy).performClick();
			idle();
			assertFalse(UserPurchasesState.getInstance().isForeverPurchased());
			assertEquals(app.getString(R.string.remove_ads_forever), status.getText().toString());
		} finally {
			// Called with no purchases, it empties the in-app list again.
			BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP);
		}
	}
}
