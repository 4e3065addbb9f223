package com.quameto.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import example.cardgames.GameServer;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

/**
 * The host: starts the app under Robolectric as a device would (see README), with the stand-in game servers, taps the views named in
 * -Dclick (resource id names, comma separated, "android:button1" for the framework's), brings up the
 * activities the app starts and goes back from those it finishes, then shows the window on top.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		GameServer.start(); // the stand-in game servers, with the files the run hands them (-Dmessages, -Dadconfig, -Dreview)
		Context app = RuntimeEnvironment.getApplication();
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
			View view = root.findViewById(app.getResources().getIdentifier(id[id.length - 1], "id", id.length > 1 ? id[0] : app.getPackageName()));
			System.out.println("== tap " + click + (view == null ? ": not on the screen" : ""));
			if (view != null)
				view.performClick();
			run();
			follow(screens);
		}
		Activity activity = screens.peek();
		View root = window(activity);
		System.out.println("== " + activity.getClass().getName() + (root != activity.getWindow().getDecorView() ? " (dialog)" : ""));
		print(activity.getWindow().getDecorView());
		if (root != activity.getWindow().getDecorView())
			print(root);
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
		List<Intent> started = new ArrayList<>();
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			started.add(0, next);
		for (Intent next : started)
			if (next.getComponent() == null)
				System.out.println("== opens " + next.getAction() + " " + next.getDataString());
			else
				screens.push(launch(next));
		while (screens.size() > 1 && screens.peek().isFinishing())
			screens.pop();
	}

	private static Activity launch(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		run();
		return activity;
	}

	// lets the main looper and the app's own threads run for a while
	private static void run() throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	private static View window(Activity activity) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		Context owner = dialog == null ? null : dialog.getContext();
		while (owner instanceof ContextWrapper && !(owner instanceof Activity))
			owner = ((ContextWrapper) owner).getBaseContext();
		return owner == activity && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
	}

	private static void print(View view) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof WebView) // Robolectric has no web engine to draw a page
			System.out.println("[page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
