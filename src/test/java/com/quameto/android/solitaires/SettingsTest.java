/*
 * Drives the options screens through Robolectric the way a user would: a test builds StartupV2,
 * may accept the consent screen, clicks Options, builds SettingsActivityV2 from the intent that
 * click started, picks a header and then taps preference rows and dialog items. The assertions
 * read the raw shared preferences, the latest toast, the intents the screens start and the pixels
 * of the card sheet. The helpers share state through fields: open sets activity, and chooseCardset
 * sets designs, so markedDesign only works after chooseCardset has run. Some tests also reuse
 * RussianCellEngineTest's static game controller or run a local GameServer around the screens.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.preference.PreferenceActivity;
import android.widget.ListView;
import android.widget.SeekBar;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.quameto.android.russiancell.R;
import com.quameto.android.solitaires.crop.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import example.cardgames.GameServer;

// J11, J12, J14, J15: the options screens, opened from the start screen's Options button and a header
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Read and written directly, so the assertions see exactly what the settings screens stored,
	 * under the same keys.
	 */
	private final SharedPreferences prefs = CardGameApplication.getAppPrefs().getRawPrefs();
	/**
	 * Set by open and used by the later header, tap and result calls; null until open has run.
	 */
	private SettingsActivityV2 activity;

	/**
	 * Runs only the tasks already due on the main looper and does not move the clock on, unlike
	 * the timed idle in RussianCellEngineTest.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Pops started intents off the application's queue until one names cls; every intent it passes
	 * over is dropped, so a later call can no longer find it, and an empty queue ends in an
	 * AssertionError.
	 */
	private Intent next(Class<?> cls) {
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
				return i;
		throw new AssertionError("not started: " + cls.getName());
	}

	/**
	 * The order matters: the consent and settings intents only exist after StartupV2 has started
	 * them, and the returned fragment is the first one in the fragment manager once the header
	 * click has shown its page.
	 */
	private SettingsFragment open(String header, boolean consent) throws Exception {
		StartupV2 start = Robolectric.buildActivity(StartupV2.class).setup().get();
		StartupV2Test.waitFor(() -> start.findViewById(R.id.optionsButton) != null);
		// With consent false the consent screen is left untouched; with true, next throws if
		// StartupV2 never started it.
		if (consent)
			Robolectric.buildActivity(ConsentRequestActivity.class, next(ConsentRequestActivity.class)).setup().get()
					.findViewById(R.id.consentAccept).performClick();
		start.findViewById(R.id.optionsButton).performClick();
		activity = Robolectric.buildActivity(SettingsActivityV2.class, next(SettingsActivityV2.class)).setup().get();
		header(activity, header);
		return (SettingsFragment) activity.getFragmentManager().getFragments().get(0);
	}

	/**
	 * Compares the resolved header titles with the given text, so the test strings must match the
	 * current resources; a title that matches nothing clicks nothing and fails only at the
	 * following step.
	 */
	static void header(PreferenceActivity activity, String title) {
		ListView headers = activity.getListView();
		for (int i = 0; i < headers.getCount(); i++)
			if (title.equals(((PreferenceActivity.Header) headers.getItemAtPosition(i)).getTitle(activity.getResources()).toString()))
				headers.performItemClick(null, i, i);
		idle();
	}

	// taps the preference's row, as the user does
	static void tap(SettingsFragment fragment, String key) {
		RecyclerView list = fragment.getListView();
		// The adapter finds the row for the key; scrolling to it and idling lets the RecyclerView
		// bind a holder there, which findViewHolderForAdapterPosition needs.
		int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
		list.scrollToPosition(position);
		idle();
		list.findViewHolderForAdapterPosition(position).itemView.performClick();
		idle();
	}

	private static void choose(int item) {
		// The latest dialog must be an androidx AlertDialog with a list; getChildAt picks a
		// visible child, which matches the position only while the list shows its first row.
		ListView items = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		items.performItemClick(items.getChildAt(item), item, item);
		idle();
	}

	@Test
	public void gameplayOptionIsStoredUnderTheGamesOwnKeyAndLeftHandedMirrorsTheRunningGame() throws Exception {
		RussianCellGame game = RussianCellEngineTest.start();
		String cards = RussianCellEngineTest.table(game);
		int x = game.dealtDecks[0]._originX;
		// The game is paused, as when the user leaves it for the options, so the change below is
		// applied when it resumes.
		RussianCellEngineTest.controller.pause();
		SettingsFragment fragment = open("Gameplay", false);
		// None of these keys may be offered on this screen; the key is the failure message, so a
		// failure names the one that appears.
		for (String key : new String[]{"_freecellsuperMoves", "__allleftHanded", "autoHome", "russiancellsuperMoves"})
			assertNull(key, fragment.findPreference(key));
		tap(fragment, "russiancellleftHanded");
		assertTrue(prefs.getBoolean("russiancellleftHanded", false));
		RussianCellEngineTest.controller.resume();
		RussianCellEngineTest.idle();
		// After the resume the first pile has moved sideways but every pile holds the same cards,
		// so mirroring redraws the table without a new deal.
		assertNotEquals(x, game.dealtDecks[0]._originX);
		assertEquals(cards, RussianCellEngineTest.table(game));
	}

	@Test
	public void backupThenRestoreBringsTheSettingsBack() throws Exception {
		// The backup and the restore go to external storage, which has to be reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		prefs.edit().putBoolean("russiancelltimedGame", true).apply();
		SettingsFragment fragment = open("Backup and restore", false);
		assertFalse(fragment.findPreference("restore").isEnabled());
		tap(fragment, "backup");
		// as on a device: the user allows the request, which the system grants if the manifest declares it
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Grants every permission the manifest requests and answers with the real check of the
		// first requested one, so the backup goes ahead only if the manifest declares it.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { app.checkSelfPermission(request.requestedPermissions[0]) });
		assertEquals(app.getString(R.string.BackedUpOK), ShadowToast.getTextOfLatestToast());
		// Clearing the value before the restore shows that the restore writes the backed-up true
		// back.
		prefs.edit().putBoolean("russiancelltimedGame", false).apply();
		tap(fragment, "restore");
		assertEquals(app.getString(R.string.RestoredOK), ShadowToast.getTextOfLatestToast());
		assertTrue(prefs.getBoolean("russiancelltimedGame", false));
	}

	// J22: Contact us hands the mail app the zipped log, kept in the app's own storage
	@Test
	public void contactUsMailsTheZippedLog() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SettingsFragment other = open("Other options", false);
		assertNull(other.findPreference("localNotificationsConfig"));
		assertNull(other.findPreference("globalScores"));
		header(activity, "Contact us");
		// Building ContactUsActivity from its intent is what starts the mail intent read on the
		// next line.
		Robolectric.buildActivity(ContactUsActivity.class, next(ContactUsActivity.class)).setup();
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The attached stream must resolve through the content resolver to a file with data in it.
		assertTrue(app.getContentResolver().openFileDescriptor((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM), "r").getStatSize() > 0);
		assertFalse(new File(Environment.getExternalStorageDirectory(), "GameCrashReport").exists());
	}

	@Test
	public void cardBackChoiceSetsRandomBacksOrOpensThePickerAndTheGalleryWaitsForConsent() throws Exception {
		SettingsFragment fragment = open("Appearance", false);
		tap(fragment, "cardsBack");
		// Item 1 sets random backs, item 0 clears them and opens RecyclerCardBacks (next throws if
		// it was not started), and item 2 is refused with a toast because consent was not given.
		choose(1);
		assertTrue(prefs.getBoolean("rndCardBack", false));
		tap(fragment, "cardsBack");
		choose(0);
		assertFalse(prefs.getBoolean("rndCardBack", true));
		next(RecyclerCardBacks.class);
		tap(fragment, "cardsBack");
		choose(2);
		assertEquals(app.getString(R.string.action_restricted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backgroundColourIsPickedAndAGalleryPictureGoesToCropImage() throws Exception {
		SettingsFragment fragment = open("Appearance", true);
		assertFalse(fragment.findPreference("russiancellbackGroundColor").isVisible());
		tap(fragment, "backgrSet");
		// Item 2 turns the background picture off, which is when the colour preference can be
		// tapped.
		choose(2);
		assertFalse(prefs.getBoolean("backgroundOn", true));
		tap(fragment, "russiancellbackGroundColor");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The first child of the dialog's custom view holds the sliders; the stored value below is
		// the whole colour int as the dialog saves it.
		ViewGroup sliders = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
		((SeekBar) sliders.getChildAt(1)).setProgress(255); // red
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0xFFFF7000, prefs.getInt("russiancellbackGroundColor", 0));

		tap(fragment, "backgrSet");
		choose(3);
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData()); // the user's own pictures
		// A result code of -1 is Activity.RESULT_OK; the picked picture's uri must then lead on to
		// CropImage, writing to the custom background file.
		shadowOf(activity).receiveResult(pick.intent, -1, new Intent().setData(Uri.parse("content://media/picture/1")));
		ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());
		assertEquals(CardsParameters.cardsParameters.getCustomBackgroundFileName(), crop.intent.getStringExtra("output"));
		assertTrue(prefs.getBoolean("backgroundOn", false));
	}

	/**
	 * The card-set grid's list, set by chooseCardset and read by markedDesign and the tests.
	 */
	private RecyclerView designs;

	// opens the card-set grid from the options and taps a design
	private RecyclerCardsetGrid chooseCardset(SettingsFragment fragment, int design) throws Exception {
		tap(fragment, "cardset");
		RecyclerCardsetGrid grid = Robolectric.buildActivity(RecyclerCardsetGrid.class, next(RecyclerCardsetGrid.class)).setup().get();
		designs = grid.findViewById(R.id.recycler_view);
		// View holders exist only once the adapter has filled its list, so the tap waits for
		// listFull.
		StartupV2Test.waitFor(() -> ((RecyclerViewAdapter) designs.getAdapter()).listFull);
		designs.findViewHolderForAdapterPosition(design).itemView.performClick();
		return grid;
	}

	// the DownloadFile screen the grid started, run to its end and its result handed back to the grid
	private void download(RecyclerCardsetGrid grid) throws Exception {
		// The grid starts DownloadFile for a result; running it until it finishes itself and
		// passing its result code back, with no data, completes the round trip the grid waits for.
		ShadowActivity.IntentForResult download = shadowOf(grid).getNextStartedActivityForResult();
		DownloadFile screen = Robolectric.buildActivity(DownloadFile.class, download.intent).setup().get();
		StartupV2Test.waitFor(screen::isFinishing);
		shadowOf(grid).receiveResult(download.intent, shadowOf(screen).getResultCode(), null);
		idle();
	}

	/**
	 * Returns the first of positions 0 to 5 whose mark is visible, or -1 if none is; each of those
	 * positions needs a bound view holder.
	 */
	private int markedDesign() {
		for (int i = 0; i < 6; i++)
			if (((RecyclerViewHolders) designs.findViewHolderForAdapterPosition(i)).markImage.getVisibility() == View.VISIBLE)
				return i;
		return -1;
	}

	private static int sheetCorner() {
		Bitmap sheet = CardsParameters.cardsParameters.getSheetByIndex(0);
		// 0 while no sheet is loaded, which the waits below treat as not ready yet.
		return sheet == null ? 0 : sheet.getPixel(0, 0);
	}

	// J13: design 2 is downloaded and the game is drawn with its sheet; design 0 is made on the device again
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void chosenCardsetIsDownloadedAndDrawnInTheGame() throws Exception {
		GameServer server = GameServer.start();
		try {
			SettingsFragment fragment = open("Appearance", true);
			download(chooseCardset(fragment, 2));
			assertEquals(2, markedDesign());
			ActivityController<RussianCellGame> game = Robolectric.buildActivity(RussianCellGame.class).setup();
			StartupV2Test.waitFor(() -> sheetCorner() == 0xFF6A1B9A);
			assertEquals(0xFF6A1B9A, sheetCorner()); // design 2's frame colour on the stand-in's sheet

			// Design 0 is made on the device, so a pause and resume of the game must replace the
			// downloaded sheet with it.
			designs.findViewHolderForAdapterPosition(0).itemView.performClick();
			StartupV2Test.waitFor(() -> markedDesign() == 0);
			game.pause().resume();
			StartupV2Test.waitFor(() -> sheetCorner() != 0xFF6A1B9A);
			assertNotEquals(0xFF6A1B9A, sheetCorner());
		} finally {
			server.stop();
		}
	}

	// J13 with the card-set server down: the toast shows, the current set stays marked and a later size change doesn't download again
	@Test
	public void failedCardsetDownloadKeepsTheCurrentSet() throws Exception {
		// No server runs here, so the download fails.
		SettingsFragment fragment = open("Appearance", true);
		download(chooseCardset(fragment, 2));
		assertEquals(app.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
		assertEquals(5, markedDesign()); // the portrait default stays
		assertEquals(View.GONE, ((RecyclerViewHolders) designs.findViewHolderForAdapterPosition(2)).processingProgress.getVisibility());

		// A new card size makes the sheet be made again; the started-activity check shows that no
		// download is started for it, and the wait lasts until the sheet file for index 0 at the
		// current card size is saved.
		prefs.edit().putString("cardsVCorrection", "1").apply();
		assertNotEquals(DownloadFile.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
		CardsParameters p = CardsParameters.cardsParameters;
		StartupV2Test.waitFor(() -> app.getFileStreamPath(CardsParameters.getSavedSheetFileName(0, p.getCardWidth(), p.getCardHeight())).exists());
	}

	// a backup cut short after its header: the restore fails, and the next change of a setting keeps the others
	@Test
	public void failedRestoreKeepsTheSettings() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File backup = new File(Environment.getExternalStorageDirectory(), "Quameto_Backups/russiancell.prf");
		backup.getParentFile().mkdirs();
		// The file holds only the stream header written by ObjectOutputStream, so reading the
		// first object from it fails.
		new ObjectOutputStream(new FileOutputStream(backup)).close();
		prefs.edit().putBoolean("russiancelltimedGame", true).apply();
		// Granted ahead of time, so the restore runs without asking for permission.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		tap(open("Backup and restore", false), "restore");
		assertEquals(app.getString(R.string.RestoreError), ShadowToast.getTextOfLatestToast());
		// A setting changed after the failed restore must not wipe the value stored before it.
		header(activity, "Appearance");
		tap((SettingsFragment) activity.getFragmentManager().getFragments().get(0), "cardsBack");
		choose(1);
		assertTrue(prefs.getBoolean("rndCardBack", false));
		assertTrue(prefs.getBoolean("russiancelltimedGame", false));
	}

	// J15: the screen turns while the default picture is being made: it is still made, and nothing crashes
	@Test
	public void backgroundPictureIsMadeWhenTheScreenTurnsMeanwhile() throws Exception {
		SettingsFragment fragment = open("Appearance", false);
		tap(fragment, "backgrSet");
		choose(2);
		// The static field's value serves as the lock; holding it keeps the worker waiting while
		// the screen is recreated.
		Field lock = CardGameApplication.class.getDeclaredField("modifiedStateMask");
		lock.setAccessible(true);
		Throwable[] crash = new Throwable[1];
		Thread worker = null;
		synchronized (lock.get(null)) { // the worker waits for this lock before it reads the screen
			tap(fragment, "backgrSet");
			choose(0);
			// The worker is taken as a thread whose class is nested in SettingsFragment; the last
			// match wins.
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getClass().getEnclosingClass() == SettingsFragment.class)
					worker = t;
			// Records any crash of the worker, which would otherwise be lost with its thread.
			worker.setUncaughtExceptionHandler((t, e) -> crash[0] = e);
			activity.recreate();
			idle();
		}
		// The lock is released here, so the worker can now finish against the recreated screen.
		worker.join();
		idle();
		assertNull(crash[0]);
		assertTrue(prefs.getBoolean("backgroundCustom", false));
	}
}
