/*
 * Plays short game sounds on a background thread and counts how many clients use it. The first
 * initSounds starts a HandlerThread and queues a load request. After that, playSound and cleanup
 * post messages to that thread, where SoundHandler loads the samples, plays them, and releases
 * everything when the last client cleans up. Failures are reported through the non-fatal error
 * collector instead of being thrown.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.SparseIntArray;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.russiancell.R;

class SoundManager {
    /**
     * The static methods delegate to this single instance, while the client count itself is
     * static.
     */
    private final static SoundManager soundManager = new SoundManager();
    private SoundHandler soundHandler;
    private static int clientsCount;

    public static void initSounds() {
        soundManager.initSoundsInternal();
    }

    public static void playSound(final int sound) {
        soundManager.playSoundInternal(sound);
    }

    public static void cleanup() {
        soundManager.cleanupInternal();
    }

    private void initSoundsInternal() {
        // Later clients only increase the count and reuse the running thread. If starting the
        // thread fails, the count stays 0, so every later playSound reports an
        // IllegalStateException.
        if (clientsCount > 0)
            ++clientsCount;
        else {
            try {
                HandlerThread thread = new HandlerThread("SoundHandlerThread");
                thread.start();
                soundHandler = new SoundHandler(thread.getLooper());
                // The load request runs first on the handler's queue. SoundPool loads
                // asynchronously, though, so an early play request may find its sample not yet
                // ready.
                soundHandler.sendEmptyMessage(0); // not waiting for loading finished to play sounds
                ++clientsCount;
            } catch (Throwable throwable) {
                AdWhirlUtil.NonFatalError.collectReport(throwable);
            }
        }
    }

    private void playSoundInternal(final int sound) {
        try {
            if (clientsCount < 1)
                throw new IllegalStateException("playSound before initSounds");
            Message msg = new Message();
            // Message codes: 0 loads the sounds, 1 plays the sound whose key is in arg1, and 2
            // releases everything.
            msg.what = 1;
            msg.arg1 = sound;
            soundHandler.sendMessage(msg);
        } catch (Throwable throwable) {
            AdWhirlUtil.NonFatalError.collectReport(throwable);
        }
    }

    private void cleanupInternal() {
        try {
            if (clientsCount < 1)
                throw new IllegalStateException("cleanup before initSounds");
            clientsCount--;
            // Only the last client's cleanup releases the pool. Dropping the handler reference
            // lets a later initSounds build a fresh thread.
            if (clientsCount == 0) {
                soundHandler.sendEmptyMessage(2);
                soundHandler = null;
            }
        } catch (Throwable throwable) {
            AdWhirlUtil.NonFatalError.collectReport(throwable);
        }
    }


    static class SoundHandler extends Handler {

        /**
         * At most four streams play at once.
         */
        private final SoundPool soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        /**
         * Maps the sound keys passed to playSound, 0 through 7, to SoundPool sample IDs.
         */
        private final SparseIntArray soundPoolMap = new SparseIntArray(8);
        private int streamID;

        SoundHandler(Looper looper) {
            super(looper);
        }

        private void loadSounds() {
            try {
                Context context = CardGameApplication.getAppContext();
                soundPoolMap.put(0, soundPool.load(context, R.raw.put_card, 1));
                soundPoolMap.put(1, soundPool.load(context, R.raw.shuffle, 1));
                soundPoolMap.put(2, soundPool.load(context, R.raw.undo, 1));
                soundPoolMap.put(3, soundPool.load(context, R.raw.applause, 1));
                soundPoolMap.put(7, soundPool.load(context, R.raw.disappointment, 1));
                soundPoolMap.put(4, soundPool.load(context, R.raw.get_card, 1));
                soundPoolMap.put(5, soundPool.load(context, R.raw.tik, 1));
                soundPoolMap.put(6, soundPool.load(context, R.raw.tak, 1));
            } catch (Throwable throwable) {
                AdWhirlUtil.NonFatalError.collectReport(throwable);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // load sounds
                    loadSounds();
                    break;
                case 1: // play sound
                    try {
                        // An unknown key reads as 0, and SoundPool.play rejects that ID by
                        // returning 0 rather than throwing.
                        int soundID = soundPoolMap.get(msg.arg1);
                        streamID = soundPool.play(soundID, 1.0f, 1.0f, 0, 0, 1.0f);
                    } catch (Throwable throwable) {
                        AdWhirlUtil.NonFatalError.collectReport(throwable);
                    }
                    break;
                case 2: // release
                    // quit stops the looper once this message is handled, so messages queued
                    // behind it are dropped. Only the most recent stream, whose ID is kept in
                    // streamID, is stopped explicitly before release.
                    getLooper().quit();
                    soundPool.stop(streamID);
                    soundPool.release();
                    break;
            }
        }
    }
}
