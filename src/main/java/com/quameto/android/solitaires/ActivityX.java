package com.quameto.android.solitaires;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;

import java.util.ArrayDeque;

/**
 * Activity base that owns one HandlerX for its TransactionHelpers and runs queued Suspendable
 * tasks on resume.
 */
public class ActivityX extends AppCompatActivity {
	private final HandlerX handler = new HandlerX();
	private final ArrayDeque<Suspendable> suspendedRunnables = new ArrayDeque<>();

	public HandlerX getHandler() {
		return handler;
	}

	/**
	 * This is an inner class, so each instance holds a reference to its activity.
	 */
	abstract class Suspendable implements Runnable {}

	/**
	 * Subclass of {@link Handler} with additional methods ensuring that recepient
	 * runs task only once.
	 *
	 */
	public static class HandlerX extends Handler {
		/**
		 * Posts Runnable so that it executes only once regardless how many times
		 * it was posted during some period. Equivalent of
		 * {@link Handler#post(Runnable)} which has only one parameter which is
		 * instance of Runnable.
		 *
		 * @param runnable
		 *            - runnable to execute.
		 */
		public void postUnique(Runnable runnable) {
			// cancel
			removeCallbacks(runnable);
			// and reschedule unique runnable
			post(runnable);
		}

		/**
		 * Posts Runnable so that it executes only once regardless how many times
		 * it was posted during some period. Equivalent of
		 * {@link Handler#postDelayed(Runnable, long)} which has two parameters -
		 * runnable and delay in milliseconds before execution.
		 *
		 * @param runnable
		 *            - runnable to execute.
		 * @param delayMillis
		 *            - delay in milliseconds
		 */
		public void postDelayedUnique(Runnable runnable, long delayMillis) {
			// cancel
			removeCallbacks(runnable);
			// and reschedule unique runnable
			postDelayed(runnable, delayMillis);
		}
	}

	protected void onPause() {
		DeviceInfoUtils.assertUIThread();
		super.onPause();
	}

	public void onResume() {
		DeviceInfoUtils.assertUIThread();
		super.onResume();
		// Queued tasks run once, in insertion order, on the UI thread, and then the queue is
		// emptied.
		for (Suspendable runnable : suspendedRunnables) {
			runnable.run();
		}
		suspendedRunnables.clear();
	}

	public static int getColorCompat(int id) {
		// A null theme means theme attributes are not resolved for this color.
		return ResourcesCompat.getColor(CardGameApplication.getAppContext().getResources(), id, null);
	}

	/**
	 * Repeats clicks on a view while it is being held.
	 *
	 */
	public static class AutoRepeatTouchListener implements View.OnTouchListener {

		/**
		 * The view being held down; null when no repeat is running.
		 */
		private View touchedView;

		// pause between repeats
		int delay;

		// clicks per repeat
		int scale;

		// shorten the pause on each repeat
		boolean accelerated = true;

		/**
		 * Does nothing when no view is held, so later UP or CANCEL events have no effect.
		 * Otherwise it restores the pressed state and click sounds.
		 */
		void cancelAutoRepeat() {
			if (touchedView != null) {
				touchedView.removeCallbacks(autoRepeatRunnable);
				touchedView.setPressed(false);
				touchedView.setSoundEffectsEnabled(true);
				touchedView = null;
			}
		}

		// repeatable routine
		private void doClickAndCycle(int delay) {
			// send repeated click
			for (int i = 0; i < scale; i++) {
				// Stops as soon as the view becomes disabled, even partway through a burst of
				// clicks.
				if (!touchedView.isEnabled()) {
					cancelAutoRepeat();
					return;
				}
				touchedView.performClick();
			}

			// scaling
			if (delay == 0) {
				// Once the delay has shrunk to zero, each cycle performs one more click than the
				// one before.
				scale++;
			}

			// send signal for next try
			touchedView.postDelayed(autoRepeatRunnable, delay);
		}

		// repeat step
		private final Runnable autoRepeatRunnable = () -> {
			int proposedDelay = delay;
			if (accelerated) {
				// Integer math shrinks the delay by 10% each repeat: 200, 180, 162, 145 and so on.
				// Small values fall to zero, for example 9*9/10 = 8 and 1*9/10 = 0.
				proposedDelay = (delay = delay * 9 / 10);
			}
			doClickAndCycle(proposedDelay);
		};

		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View view, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// When the user holds the button - check if it is enabled
				// and if so start an auto repeat
				if (!view.isEnabled())
					return false;
				// start action
				touchedView = view;
				touchedView.setPressed(true);
				// Reset on every touch. The first click happens at once, the second comes 300 ms
				// later, and after that repeats start at 180 ms.
				delay = 200;
				scale = 1;
				doClickAndCycle(300);
				// Sound is turned off after the first click so that repeats are silent.
				// cancelAutoRepeat turns it back on.
				touchedView.setSoundEffectsEnabled(false);
				return true;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: // finger released
				// cancel event
				cancelAutoRepeat();
				// UP is consumed, so releasing the finger does not add one more normal click.
				return true;
			}
			// Other actions, such as MOVE, are not consumed.
			return false;
		}
	}

	@SuppressWarnings("UnusedReturnValue")
	public static class ViewModelX<V extends View> implements View.OnClickListener {
		private Activity attachedActivity;
		private V rootView;

		public V getRootView() {
			return rootView;
		}

		public void setRootView(V view) {
			// Reports only when a non-null root replaces another non-null root. Setting the first
			// root or clearing it to null is accepted.
			AdWhirlUtil.NonFatalError.checkAndReportIfNot(view == null || rootView == null);
			rootView = view;
		}

		public void onClick(View view) {
			// empty implementation to be overriden
		}

		public void attachActivity(Activity activity) {
			// A null activity is reported but still stored.
			AdWhirlUtil.NonFatalError.checkAndReportIf(activity == null);
			attachedActivity = activity;
		}

		public void detachActivity(Activity activity) {
			// Only the attached activity can detach itself, so a late detach from an older
			// activity does not clear a newer one.
			if (attachedActivity == activity) {
				attachedActivity = null;
			}
		}

		Activity getAttachedActivity() {
			return attachedActivity;
		}

		public void finishActivityWithResult(int result) {
			// Any failure, including having no attached activity, is reported and not thrown.
			try {
				attachedActivity.setResult(result);
				attachedActivity.finish();
			} catch (Throwable th) {
				AdWhirlUtil.NonFatalError.collectReport(th);
			}
		}

		public static class ViewById<T extends View> {
			protected T object;
			private final int id;

			public ViewById(int id) {
				this.id = id;
			}

			public T get() {
				return object;
			}

			public T get(View rootView) {
				// The view is cached after the first successful lookup. A null result is looked up
				// again on the next call. get() with no arguments returns only the cached value.
				if (object == null) {
					object = rootView.findViewById(id);
				}
				return object;
			}

			public void removeSelf(ViewGroup rootView) {
				rootView.removeView(rootView.findViewById(id));
				// Clearing the cache makes the next get(View) look the view up again.
				object = null;
			}

		}
	}

	/**
	 * Helper class for implementing transaction semantics.
	 *
	 */
	public class TransactionHelper {
		/**
		 * Allows only one transaction at a time. A non-null cause marks a transaction as in
		 * progress.
		 */
		private long timeStarted;
		private long timeout = 0;
		Throwable cause;

		TransactionHelper(long timeout) {
			this.timeout = timeout;
		}

		void start() {
			try {
				if (inProgress()) {
					throw new IllegalStateException("Transaction is already started", cause);
				}
				// This captures the stack of the start call, so timeout and double-start reports
				// point to where the transaction began.
				cause = new Throwable("Transaction initiated here");
				// A timeout of 0 runs the transaction without a watchdog.
				if (timeout != 0) {
					timeStarted = System.currentTimeMillis();
					handler.postDelayedUnique(watchdogRunnable, timeout);
				}
			} catch (Throwable th) {
				AdWhirlUtil.NonFatalError.collectReport(th);
			}
		}

		void end() {
			try {
				if (!inProgress()) {
					throw new IllegalStateException("Transaction has not been started");
				}
				if (timeout != 0) {
					handler.removeCallbacks(watchdogRunnable);
				}
				cause = null;
			} catch (Throwable th) {
				AdWhirlUtil.NonFatalError.collectReport(th);
			}
		}

		boolean inProgress() {
			return cause != null;
		}

		final Runnable watchdogRunnable = () -> {
			try {
				if (!inProgress()) {
					throw new IllegalStateException("Transaction watchdog false alarm");
				}
				// The handler can fire early. For example, with a timeout of 5000 ms and 4990 ms
				// elapsed, 10 ms remain and the watchdog is rescheduled.
				long timeRemaining = timeout - (System.currentTimeMillis() - timeStarted);
				if (timeRemaining <= 0) {
					Throwable localCause = cause;
					// Clearing cause ends the transaction here, so a later end() reports that no
					// transaction was started.
					cause = null; // reset cause to prevent exceptions after
					// reporting
					throw new Exception("Transaction timeout, see cause for details", localCause);
				}
				// Reschedules with the full timeout, not with the remaining time.
				handler.postDelayedUnique(this.watchdogRunnable, timeout);
				AdWhirlUtil.NonFatalError.collectReport("Transaction timeout triggered " + timeRemaining + "ms earlier; repeating");
			} catch (Throwable th) {
				AdWhirlUtil.NonFatalError.collectReport(th);
			}
		};
	}
}
