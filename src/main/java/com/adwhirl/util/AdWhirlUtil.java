/*
 * Shared helpers: copying a stream into a string, byte array or file, a retry loop with growing
 * timeouts, test-run detection and a blocking error dialog. NonFatalError logs a problem and
 * records it in Firebase Crashlytics instead of throwing, so a failure caught elsewhere reaches
 * logs and crash reports while the app keeps running.
 */
package com.adwhirl.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.quameto.android.solitaires.CardGameApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class AdWhirlUtil {
	public static final String ADWHIRL = "AdWhirl SDK";
	/**
	 * Timeouts in milliseconds for the successive attempts; the length of this array sets how many
	 * tries are made.
	 */
	private static final int[] ATTEMPT_TIMEOUTS = { 5000, 10000, 20000 };

	public interface Attempt {
		// returns null on success, else the error that makes it worth another try
		Throwable attempt(int timeout);
	}

	/**
	 * If the first attempt fails and the second returns null, attempt(5000) and attempt(10000) run
	 * and the method returns. If all three fail, only the last error is logged. Attempts run on
	 * the caller's thread, which each one blocks for as long as it takes.
	 */
	public static void doWithProgressiveTimeoutAttempts(Attempt attempt) {
		Throwable error = null;
		for (int timeout : ATTEMPT_TIMEOUTS) {
			error = attempt.attempt(timeout);
			if (error == null)
				return;
		}
		Log.w(ADWHIRL, "all attempts failed", error);
	}

	/**
	 * Reads to the end of the stream and decodes the bytes as UTF-8; the input stream is not
	 * closed here, which stays with the caller.
	 */
	public static String streamToString(InputStream is) throws IOException {
		return new String(streamToByteArray(is), StandardCharsets.UTF_8);
	}

	public static byte[] streamToByteArray(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(is, out);
		return out.toByteArray();
	}

	public static void streamToFile(InputStream is, File file) throws IOException {
		// try-with-resources closes only the file stream; an existing file is overwritten.
		try (OutputStream out = new FileOutputStream(file)) {
			copy(is, out);
		}
	}

	private static void copy(InputStream is, OutputStream out) throws IOException {
		// read() returns -1 at the end of the stream, and n may be smaller than the buffer, so
		// only n bytes are written each time.
		byte[] buffer = new byte[8192];
		for (int n; (n = is.read(buffer)) != -1; )
			out.write(buffer, 0, n);
	}

	public static String getUserAgent() {
		String agent = System.getProperty("http.agent");
		// Falls back to "Android" when the http.agent system property is unset.
		return agent != null ? agent : "Android";
	}

	public static boolean isRunningTest() {
		try {
			// Having JUnit on the classpath counts as a test run; builds without it return false.
			Class.forName("org.junit.Test");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Reports first, then shows a dialog on the UI thread that can't be cancelled; its OK button
	 * finishes the activity.
	 */
	public static void showCriticalAlert(Activity activity, Throwable e, String tag, String message) {
		NonFatalError.collectReport(tag + ": " + message, e);
		activity.runOnUiThread(() -> new android.app.AlertDialog.Builder(activity)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> activity.finish())
				.show());
	}

	public static class NonFatalError {
		public static void collectReport(Throwable e) {
			collectReport(null, e);
		}

		public static void collectReport(String message) {
			// The message is wrapped in a new Exception, so the recorded stack trace points at the
			// caller.
			collectReport(message, new Exception(message));
		}

		public static void collectReport(String message, Throwable e) {
			// Logged locally first; when a message is given, Crashlytics logs it before recording
			// the exception.
			Log.w(ADWHIRL, message, e);
			FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
			if (message != null)
				crashlytics.log(message);
			crashlytics.recordException(e);
		}

		public static void checkAndReportIf(boolean condition) {
			checkAndReportIf(condition, "check failed");
		}

		public static void checkAndReportIf(boolean condition, String message) {
			// True means the problem is present and gets reported; checkAndReportIfNot inverts
			// this.
			if (condition)
				collectReport(message);
		}

		public static void checkAndReportIfNot(boolean condition) {
			checkAndReportIf(!condition);
		}

		/**
		 * Reports and returns null, so it can stand in a return or assignment expression.
		 */
		public static <T> T reportedNull() {
			collectReport("unexpected null");
			return null;
		}

		public static void showLongUIToast(int resId) {
			showLongUIToast(CardGameApplication.getAppContext().getText(resId));
		}

		/**
		 * Posted to the main looper, so it may be called from any thread; it uses the application
		 * context, so no activity is needed.
		 */
		public static void showLongUIToast(CharSequence text) {
			new Handler(Looper.getMainLooper()).post(
					() -> Toast.makeText(CardGameApplication.getAppContext(), text, Toast.LENGTH_LONG).show());
		}
	}
}
