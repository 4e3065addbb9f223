/*
 * Robolectric tests that drive the application and its start screen (StartupV2) the way a user
 * does. They tap its buttons, open deep links, long-press the version and start without the
 * Internet permission. Each screen test builds the activity with start, which pumps the main
 * looper until the play button exists. It then reads Robolectric's record of launched activities
 * through started. Startup itself launches the consent request screen, so tests either call
 * started once to discard it before acting or expect it first in their list.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.adwhirl.AdWhirlManager;
import com.quameto.android.russiancell.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

// J1, J2, J10, J25, J26, J29 and J3's start: the app and its start screen, as the user starts them
@RunWith(RobolectricTestRunner.class)
public class StartupV2Test {
	/**
	 * The application Robolectric created for this test; started reads the activities launched
	 * through it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Polls the condition up to 200 times, idling the main looper and sleeping 20 ms between
	 * checks, so it gives up after about 4 s without failing and the caller's assertion reports
	 * it. The last idle runs tasks posted after the final check. With () -> false it always waits
	 * the whole time, to let background work finish.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private StartupV2 start(Intent intent) throws InterruptedException {
		// setup() runs create, start and resume; the wait after it returns once the play button is
		// found or waitFor has given up.
		StartupV2 activity = Robolectric.buildActivity(StartupV2.class, intent).setup().get();
		waitFor(() -> activity.findViewById(R.id.playButton) != null);
		return activity;
	}

	private List<String> started() {
		// Drains the queue, so a second call sees only activities started since the first.
		// Inserting at index 0 reverses the order getNextStartedActivity hands them out in. An
		// intent with a component gives its class name without the package prefix, such as
		// .Browser; one without, such as a web link, gives its data URI.
		List<String> names = new ArrayList<>();
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
			names.add(0, i.getComponent() != null ? i.getComponent().getClassName().replace("com.quameto.android.solitaires", "") : i.getDataString());
		return names;
	}

	@Test
	public void appStartSetsUpServicesBehindTheirGates() {
		// Checks only state left by creating the application, so no activity is started.
		assertTrue(app instanceof CardGameApplication);
		assertTrue(D.GOOGLE_GMS);
		assertTrue(D.GOOGLE_IAP);
		assertTrue(D.GDPR_IGC_RESTRICTION);
		assertTrue(AdWhirlManager.getPrefs().contains("config"));
		assertNotNull(CardGameApplication.interstitialAdManager);
	}

	@Test
	public void startScreenShowsTitleVersionAndButtons() throws Exception {
		StartupV2 activity = start(new Intent(app, StartupV2.class));
		assertEquals("Russian Cell Solitaire", ((TextView) activity.findViewById(R.id.editionText)).getText().toString());
		assertEquals("4.5.1894", ((TextView) activity.findViewById(R.id.versionText)).getText().toString());
		for (int id : new int[] { R.id.playButton, R.id.helpButton, R.id.optionsButton })
			assertTrue(activity.findViewById(id).isShown());
		// Startup alone launches the consent request screen and nothing else.
		assertEquals("[.ConsentRequestActivity]", started().toString());
	}

	@Test
	public void playStartsTheConfiguredGameAfterTheDesignQuestion() throws Exception {
		StartupV2 activity = start(new Intent(app, StartupV2.class));
		// Discards the consent screen launched at startup so the check below sees only what Play
		// launched.
		started();
		activity.findViewById(R.id.playButton).performClick();
		// Play first opens a dialog; its positive button picks the design that starts the game and
		// stores "0" under legacyStartup.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits the full waitFor time so the game start that the button posted has run.
		waitFor(() -> false);
		assertEquals("[.RussianCellGame]", started().toString());
		assertEquals("0", CardGameApplication.getAppPrefs().getString("legacyStartup", ""));
	}

	@Test
	public void helpOpensTheLocalRulesPage() throws Exception {
		StartupV2 activity = start(new Intent(app, StartupV2.class));
		started();
		activity.findViewById(R.id.helpButton).performClick();
		// Help launches the app's own Browser activity, which is built below from the same intent
		// to check what it shows.
		Intent help = shadowOf(app).getNextStartedActivity();
		assertEquals(Browser.class.getName(), help.getComponent().getClassName());
		Activity browser = Robolectric.buildActivity(Browser.class, help).setup().get();
		assertEquals("Help", browser.getTitle().toString());
		WebView web = findWebView(browser.getWindow().getDecorView());
		assertEquals("file:///android_asset/en/index.htm", shadowOf(web).getLastLoadedUrl());
		assertTrue(new String(app.getAssets().open("en/index.htm").readAllBytes()).contains("King"));
	}

	/**
	 * Depth-first search of the view tree that returns the first WebView in child order, or null
	 * when there is none.
	 */
	private static WebView findWebView(View view) {
		if (view instanceof WebView)
			return (WebView) view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void deepLinksOpenOptionsOrHelpAndIgnoreOtherWords() throws Exception {
		// Each case pairs the word after /russiancell/ with the expected launches: "help" gives
		// the consent screen then Browser, and an unknown word launches only the consent screen.
		String[][] cases = { { "options", "[.ConsentRequestActivity, .SettingsActivityV2]" },
				{ "help", "[.ConsentRequestActivity, .Browser]" }, { "unknown", "[.ConsentRequestActivity]" } };
		for (String[] c : cases) {
			// A fresh start screen per case; each case's own started call empties the queue for
			// the next.
			start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://cardgames.example/russiancell/" + c[0])));
			waitFor(() -> false);
			// The case word is the assertion message, so a failure names the deep link.
			assertEquals(c[0], c[1], started().toString());
		}
	}

	@Test
	public void socialButtonsOpenTheirPages() throws Exception {
		StartupV2 activity = start(new Intent(app, StartupV2.class));
		started();
		activity.findViewById(R.id.facebookFrame).performClick();
		activity.findViewById(R.id.twitterFrame).performClick();
		// Both are view links without a component, so started returns their URIs in the order the
		// frames were tapped.
		List<String> pages = started();
		assertEquals(2, pages.size());
		assertTrue(pages.get(0), pages.get(0).contains("facebook"));
		assertTrue(pages.get(1), pages.get(1).contains("twitter"));
	}

	@Test
	public void longPressOnVersionCopiesTheDeviceId() throws Exception {
		StartupV2 activity = start(new Intent(app, StartupV2.class));
		activity.findViewById(R.id.versionText).performLongClick();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		String text = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
		// The clipboard text is the device id from AdWhirl's DeviceInfoUtils behind the prefix
		// "DeviceID: ".
		assertEquals("DeviceID: " + com.adwhirl.util.DeviceInfoUtils.getDeviceId(app), text);
	}

	@Test
	public void withoutInternetPermissionTheAppAsksToFinish() throws Exception {
		// Editing the package info that Robolectric's package manager holds makes
		// ACCESS_NETWORK_STATE the only requested permission, so INTERNET is missing.
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.requestedPermissions = new String[] { android.Manifest.permission.ACCESS_NETWORK_STATE };
		StartupV2 activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://cardgames.example/russiancell/options")));
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.permissions_error), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// The options deep link opens nothing beyond the consent screen while the permission error
		// is shown.
		assertEquals("[.ConsentRequestActivity]", started().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Tapping the positive button is what finishes the start screen; waitFor polls until
		// isFinishing is true.
		waitFor(activity::isFinishing);
		assertTrue(activity.isFinishing());
	}
}
