/*
 * Runs delayed tasks on an Android Handler's thread, using deadlines in SystemClock uptime that
 * resume() shifts by the length of each pause, so paused time does not count toward a delay. Tasks
 * wait in a priority queue ordered by start time. A single duty runnable is posted to the Handler,
 * and each time it fires it does one of three things: it runs the earliest due task and reposts
 * itself at once, it reposts itself for when the head becomes due, or it stops when the queue is
 * empty or the handler is paused. postDelayed() and resume() re-arm it through ensureOnDuty().
 */
package com.adwhirl.util;

import android.os.Handler;
import android.os.SystemClock;

import com.adwhirl.adapters.AdapterLog;

import java.util.Comparator;
import java.util.Iterator;
import java.util.PriorityQueue;

public class MyHandler {

    private final PriorityQueue<DelayedRunnable> orderedRunnables;
    public boolean isPaused;
    private final Handler osHandler;

    private long timePaused;
    /**
     * True while a duty pass is posted or running; a duty pass that runs while this is false
     * throws an AssertionError.
     */
    private boolean isOnDuty;
    private final Runnable dutyRunnable;

    public MyHandler() {
        this.orderedRunnables = new PriorityQueue<>(10, new DelayedRunnableComparator());
        this.isPaused = false;
        this.osHandler = new Handler();
        this.isOnDuty = false;

        this.dutyRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isOnDuty) {
                    throw new AssertionError("MyHandler invalid runnable state");
                }
                // Pausing does not cancel the posted duty pass; it drops out here and resume()
                // re-arms it.
                if (isPaused) {
                    AdapterLog.d("MyHandler", "Still in pause");
                    isOnDuty = false;
                    return;
                }
                DelayedRunnable nextTaskToExecute = null;
                synchronized (orderedRunnables) {
                    if (orderedRunnables.isEmpty()) {
                        AdapterLog.d("MyHandler", "Tasks list is empty");
                        isOnDuty = false;
                        return;
                    }
                    long minIdleTime = getMinimumIdleTime();
                    if (minIdleTime == 0L) {
                        AdapterLog.d("MyHandler", "Executing runnable");
                        nextTaskToExecute = orderedRunnables.poll();
                        // The next pass is posted before the user task runs, so the remaining due
                        // tasks keep draining, one per pass.
                        osHandler.post(dutyRunnable);
                    } else {
                        AdapterLog.d("MyHandler", "Runnable scheduled to run in " + minIdleTime);
                        osHandler.postDelayed(dutyRunnable, minIdleTime);
                    }
                }
                if (nextTaskToExecute != null) {
                    // Runs after the queue lock is released, so other threads calling postDelayed
                    // or removeCallbacks are not blocked while the task runs.
                    nextTaskToExecute.userRunnable.run();
                }
            }
        };
    }

    public synchronized void postDelayed(Runnable r, long delayMs) {
        AdapterLog.d("MyHandler", "Storing delayed task to queue, delay = " + delayMs);
        // Deadline in uptime milliseconds: a 500 ms delay posted at uptime 1000 gets timeToStart
        // 1500.
        long timeWentToRunQueue = SystemClock.uptimeMillis() + delayMs;
        synchronized (orderedRunnables) {
            orderedRunnables.add(new DelayedRunnable(r, timeWentToRunQueue));
            ensureOnDuty();
            AdapterLog.d("MyHandler", "Delayed task stored");
        }
    }


    public synchronized void removeCallbacks(Runnable r) {
        AdapterLog.d("MyHandler", "MyHandler.RemoveCallbacks()");
        synchronized (orderedRunnables) {
            // A null argument empties the whole queue; otherwise each entry holding this exact
            // Runnable instance is removed. A pending duty pass stays posted and recomputes from
            // the new head, or goes idle, when it fires.
            if (r != null) {
                Iterator<DelayedRunnable> queueIterator = orderedRunnables.iterator();
                while (queueIterator.hasNext()) {
                    DelayedRunnable delayedRunnable = queueIterator.next();
                    if (delayedRunnable.userRunnable == r) {
                        queueIterator.remove();
                    }
                }
            } else {
                orderedRunnables.clear();
            }
        }
    }

    public synchronized void pause() {
        AdapterLog.d("MyHandler", "MyHandler.pause()");
        // A repeated pause is ignored, so the first pause time is kept.
        if (isPaused) {
            AdapterLog.e("MyHandler", "MyHandler.pause() was called in Paused State. Check logic");
            return;
        }
        isPaused = true;
        timePaused = SystemClock.uptimeMillis();
    }

    public synchronized void resume() {
        AdapterLog.d("MyHandler", "MyHandler.resume()");
        if (!isPaused) {
            AdapterLog.e("MyHandler", "MyHandler.resume() was called but the handler is not paused. Check logic");
            return;
        }
        long pausePeriod = SystemClock.uptimeMillis() - timePaused;
        if (pausePeriod < 0L) {
            throw new AssertionError("MyHandler turned back time...");
        }
        synchronized (orderedRunnables) {
            if (!orderedRunnables.isEmpty()) {
                // Every deadline moves by the same amount, so editing entries in place keeps the
                // queue order valid. For example, a task due at 1500 that is paused at 1200 and
                // resumed at 1700 becomes due at 2000.
                if (pausePeriod > 0L) {
                    Iterator<DelayedRunnable> runnablesQueue = orderedRunnables.iterator();
                    while (runnablesQueue.hasNext()) {
                        DelayedRunnable delayedRunnable = runnablesQueue.next();
                        delayedRunnable.timeToStart += pausePeriod;
                    }
                }
                ensureOnDuty();
            }
        }
        isPaused = false;

    }

    /**
     * Returns the time until the queue head is due, clamped to 0 for overdue tasks. The queue must
     * not be empty, since peek() returns null then.
     */
    private long getMinimumIdleTime() {
        long minimumIdleTime = orderedRunnables.peek().timeToStart - SystemClock.uptimeMillis();
        AdapterLog.d("MyHandler", "getMinimumIdleTime(): " + minimumIdleTime);
        return minimumIdleTime <= 0L ? 0L : minimumIdleTime;
    }

    private synchronized void ensureOnDuty() {
        isOnDuty = true;
        // Cancels any pending duty pass so that only one stays queued, then posts a new one for
        // the current head.
        osHandler.removeCallbacks(dutyRunnable);
        osHandler.postDelayed(dutyRunnable, getMinimumIdleTime());
    }


    private static class DelayedRunnableComparator implements Comparator<DelayedRunnable> {

        @Override
        public int compare(DelayedRunnable r1, DelayedRunnable r2) {
            // Sorts ascending by timeToStart, so peek() and poll() return the task that is due
            // first.
            return (int) (r1.timeToStart - r2.timeToStart);
        }
    }

    private static class DelayedRunnable {
        final Runnable userRunnable;
        long timeToStart;

        DelayedRunnable(Runnable r, long start) {
            this.userRunnable = r;
            this.timeToStart = start;
        }
    }
}
