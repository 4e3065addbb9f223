package com.quameto.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

import example.cardgames.GameServer;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host: starts the app under Robolectric as a device would (see README), with the stand-in game servers, taps the views named in
 * -Dclick (resource id names, comma separated, "android:button1" for the framework's, or a shown text), brings up the
 * activities the app starts and goes back from those it finishes (handing the answer of those started for a result to the one
 * that asked), letting the clock run after each tap, pausing and resuming the screens underneath as a device does, then shows the window on top.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/**
	 * One controller per activity from launch until that activity is popped and destroyed;
	 * follow() drives lifecycle steps through it.
	 */
	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
	/**
	 * Screens that must hand a result to the one below when they finish.
	 */
	private static final Set<Activity> startedForResult = new HashSet<>();

	@Test
	public void start() throws Exception {
		GameServer.start(); // the stand-in game servers, with the files the run hands them (-Dmessages, -Dadconfig, -Dreview)
		Context app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a device
		String name = System.getProperty("activity", "");
		Intent intent = name.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				: new Intent().setClassName(app, name.contains(".") ? name : "com.quameto.android.solitaires." + name);
		Deque<Activity> screens = new ArrayDeque<>();
		screens.push(launch(intent));
		follow(screens);
		for (String click : System.getProperty("click", "").split(",")) {
			if (click.isEmpty())
				continue;
			View root = window(screens.peek());
			String[] id = click.split(":");
			// "android:button1" looks up "button1" in package "android"; with no colon the app's
			// package is used. Unknown names give 0.
			int res = app.getResources().getIdentifier(id[id.length - 1], "id", id.length > 1 ? id[0] : app.getPackageName());
			View view = res == 0 ? null : root.findViewById(res);
			View row = null;
			if (view == null) // no such id: the view showing that text, or the list row holding it (a settings header or item)
				for (row = view = withText(root, click); row != null && !(row.getParent() instanceof AdapterView || row.getParent() instanceof RecyclerView); )
					row = row.getParent() instanceof View ? (View) row.getParent() : null;
			// "back" matches no view, so it gets no warning.
			System.out.println("== tap " + click + (view == null && !click.equals("back") ? ": not on the screen" : ""));
			if (click.equals("back")) // the device's back key
				screens.peek().onBackPressed();
			else if (row != null && row.getParent() instanceof RecyclerView)
				row.performClick();
			else if (row != null)
				((AdapterView<?>) row.getParent()).performItemClick(row, ((AdapterView<?>) row.getParent()).getPositionForView(row), 0);
			else if (view != null)
				view.performClick();
			run();
			// Pages loaded by the tap are marked finished, then the clock runs again so what their
			// handlers start has happened before follow().
			finishPages(window(screens.peek()));
			run();
			follow(screens);
		}
		Activity activity = screens.peek();
		View root = window(activity);
		System.out.println("== " + activity.getClass().getName() + (root != activity.getWindow().getDecorView() ? " (dialog)" : ""));
		print(activity.getWindow().getDecorView());
		if (root != activity.getWindow().getDecorView())
			print(root);
		// Bitmap.createBitmap rejects a zero width or height, which an unlaid-out window has.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		if (root == activity.getWindow().getDecorView()) // a see-through window shows those below it
			for (Iterator<Activity> below = screens.descendingIterator(); below.hasNext(); )
				below.next().getWindow().getDecorView().draw(canvas);
		else
			root.draw(canvas);
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== window written to target/screen.png");
	}

	// brings up the activities that were started, on top; drops those that finished
	private static void follow(Deque<Activity> screens) throws Exception {
		List<ShadowActivity.IntentForResult> started = new ArrayList<>();
		for (ShadowActivity.IntentForResult start; (start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null; )
			started.add(0, start);
		for (ShadowActivity.IntentForResult start : started) {
			Intent next = start.intent;
			if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) { // the system's question, answered Allow
				ShadowActivity.PermissionsRequest request = shadowOf(screens.peek()).getLastRequestedPermission();
				System.out.println("== allows " + String.join(", ", request.requestedPermissions));
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
				// The all-zero array reports every permission as PERMISSION_GRANTED, which is 0.
				screens.peek().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
				run();
			} else if (next.getComponent() == null)
				System.out.println("== opens " + next.getAction() + " " + next.getDataString());
			else { // the screen underneath is paused, and stopped unless the new one lets it show through
				Activity under = screens.peek();
				controllers.get(under).pause();
				screens.push(launch(next));
				// A plain startActivity is recorded with request code -1.
				if (start.requestCode >= 0) // it answers when it finishes
					startedForResult.add(screens.peek());
				if (!seeThrough(screens.peek()))
					controllers.get(under).stop();
				run();
			}
		}
		// The bottom screen stays even if finishing, so peek() always has an activity.
		while (screens.size() > 1 && screens.peek().isFinishing()) {
			Activity done = screens.pop();
			controllers.get(done).pause();
			boolean answers = startedForResult.remove(done);
			if (answers) // a screen started for a result gives its answer, with data or without, to the one that asked, as on a device
				shadowOf(screens.peek()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
			// If the one below is finishing too, it is not brought back; the loop pops it next.
			if (!screens.peek().isFinishing()) { // then the one underneath comes back
				// Below a see-through screen it was never stopped, so it only needs resuming.
				if (!seeThrough(done))
					controllers.get(screens.peek()).restart();
				controllers.get(screens.peek()).resume();
			}
			// Stopped and destroyed only after the one below resumed, as on a device.
			controllers.remove(done).stop().destroy();
			run();
			if (answers) {
				follow(screens); // and what the answer starts
				// The nested call has already popped any remaining finished screens.
				return;
			}
		}
	}

	private static boolean seeThrough(Activity activity) {
		TypedArray theme = activity.obtainStyledAttributes(new int[] {android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent});
		// False when the theme does not set the attribute.
		boolean seeThrough = theme.getBoolean(0, false) || theme.getBoolean(1, false);
		theme.recycle();
		return seeThrough;
	}

	private static Activity launch(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the activity through create, start, resume and visible.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.put(controller.get(), controller);
		run();
		return controller.get();
	}

	// lets the main looper, its clock and the app's own threads run for a while
	private static void run() throws InterruptedException {
		// 40 steps of 50 ms: about 2 s of looper clock and 2 s of real time for other threads.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	private static View window(Activity activity) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		Context owner = dialog == null ? null : dialog.getContext();
		// A dialog's context may wrap its activity, for example in a theme wrapper.
		while (owner instanceof ContextWrapper && !(owner instanceof Activity))
			owner = ((ContextWrapper) owner).getBaseContext();
		// With no dialog, owner is null and never equals the activity, so dialog is not used.
		return owner == activity && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
	}

	private static View withText(View view, String text) {
		// Hidden views are skipped; the first match in depth-first order wins.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	// Robolectric has no web engine: the pages the app's web views were given count as loaded
	private static void finishPages(View view) {
		if (view instanceof WebView && shadowOf((WebView) view).getWebViewClient() != null)
			shadowOf((WebView) view).getWebViewClient().onPageFinished((WebView) view, shadowOf((WebView) view).getLastLoadedUrl());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				finishPages(((ViewGroup) view).getChildAt(i));
	}

	private static void print(View view) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof WebView) // Robolectric has no web engine to draw a page
			System.out.println("[page " + (shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null
					? shadowOf((WebView) view).getLastLoadDataWithBaseURL().data : shadowOf((WebView) view).getLastLoadedUrl()) + "]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
