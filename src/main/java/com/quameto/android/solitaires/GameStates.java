/*
 * Keeps the game state for three modes (normal play, replay and demo) together with the
 * normal-mode move history, and stores them in shared preferences. Calls from the UI thread clone
 * the current mode's state and copy the move list into a queue entry. A background thread drains
 * the queue, turning each entry into JSON and applying it. Every read from preferences first
 * blocks until that queue is empty, so it sees the latest write. Replay and demo move lists are
 * decoded from a compact byte buffer: a short with the atomic-move count, a long seed, then for
 * each compound move one size byte and six bytes per atomic move. The static score, bank, rotation
 * and move counters mirror the last history entry.
 */
package com.quameto.android.solitaires;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameStates {
    /**
     * Normal-mode history, shared by all instances because it is static. Entry 0 holds no move and
     * only marks the start, so undo keeps it. loadNormalModeMoves replaces this reference instead
     * of filling it.
     */
    static ArrayList<MoveParameters> movesParametersList = new ArrayList<>();

    /**
     * One state object per mode. initGameStates and loadState replace them as a whole, so do not
     * hold on to an old reference.
     */
    public static NormalState normalState = new NormalState();
    private static ReplayState replayState = new ReplayState();
    static DemoState demoState = new DemoState();

    /**
     * Decoded replay and demo lists. They are final, so they are cleared and refilled rather than
     * replaced.
     */
    private static final ArrayList<MoveParameters> allReplayMovesList = new ArrayList<>();
    private static final ArrayList<MoveParameters> allDemoMovesList = new ArrayList<>();
    /**
     * Supplies the seed, dealBy, isVegas and pyramidSimple used for normal and replay play.
     */
    private final InitialGameState initialGameState;
    // 0 - normal, 1 - replay, 2 - demo
    private int currentMode;
    /**
     * Used only to read state and moves back. Writing goes through the hand-built JSON in the
     * toJson methods and movesListToJson.
     */
    private final transient Gson gson = new Gson();
    private static transient CardGameApplication.SolitairePreferences prefs;
    private static transient SharedPreferences.Editor editor;
    private static transient SharedPreferences storagePrefs;
    private static transient SharedPreferences.Editor storageEditor;
    private static transient Thread statesSaverThread;
    /**
     * Saver loop. It peeks instead of polling, so an entry stays in the queue while it is written;
     * waitForEmptyUnsavedQueue therefore returns only after the write has been applied. Any
     * Throwable is reported and ends the loop, and with it the thread.
     */
    private final transient Runnable statesSaverRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                ClonedFullStateEntry entry;
                for (;;) {
                    synchronized (unsavedStatesQueue) {
                        while (unsavedStatesQueue.isEmpty()) {
                            unsavedStatesQueue.wait();
                        }
                        entry = unsavedStatesQueue.peekFirst();
                    }
                    // Only entries queued by writeMoves carry a moves snapshot. Entries from
                    // saveState have null here, which leaves the stored history as it was.
                    if (entry.moveParametersArray != null) {
                        String result = movesListToJson(entry.moveParametersArray);
                        editor.putString("GameState_MovesParams" + entry.mode, result);
                    }
                    String data = entry.partialState.toJson();
                    // Both putString calls go to the same editor, so this single apply commits the
                    // moves and the state together.
                    editor.putString("GameState_State" + entry.mode, data).apply();
                    synchronized (unsavedStatesQueue) {
                        unsavedStatesQueue.removeFirst();
                        // Notifies only when the queue has drained, because the waiters in
                        // waitForEmptyUnsavedQueue care only about emptiness.
                        if (unsavedStatesQueue.isEmpty()) {
                            unsavedStatesQueue.notify();
                        }
                    }
                }
            } catch (Throwable throwable) {
                AdWhirlUtil.NonFatalError.collectReport("statesSaverThread failed", throwable);
            }
        }
    };
    /**
     * Shared by the UI-thread producer and the saver thread and guarded by its own monitor. The 5
     * is only an initial capacity; ArrayDeque grows as needed.
     */
    private static final transient ArrayDeque<ClonedFullStateEntry> unsavedStatesQueue = new ArrayDeque<>(5);
    /**
     * Reused buffer for movesListToJson, which in this class is called only from the saver thread.
     */
    private final transient StringBuilder fastJson = new StringBuilder(1024 * 16);
    /**
     * These four counters hold the values after the latest move. saveMoveParameters copies them
     * into each new entry, and undo or loading copies them back.
     */
    static int _bankValueNew;
    public static int _movesCount;
    public static int _rotationsCount;
    static int _score;
    /**
     * Tour steps read from the demo asset by demoStateInit. The value is null until that has run,
     * and the tour methods below need it set.
     */
    static JSONArray tourSteps;

    @SuppressLint("CommitPrefEdits")
    GameStates(InitialGameState newGameState) {
        if (prefs == null) {
            prefs = CardGameApplication.getAppPrefs();
            editor = CardGameApplication.getAppPrefsEditor();
            storagePrefs = CardGameApplication.getAppContext().getSharedPreferences("STORAGE", Context.MODE_PRIVATE);
            storageEditor = storagePrefs.edit();
        }
        this.initialGameState = newGameState;
        loadState();
        if(loadMoves()) {
            loadLastMoveParameters();
        }
    }

    /**
     * If the mode is unchanged, this only reloads the state. Otherwise currentMode is set before
     * the init calls because transcodeBufferToArray picks its target list by currentMode. On a
     * failed init, the in-memory mode keeps the new value while the stored mode stays the old one.
     */
    boolean switchMode(int newMode, boolean isUserSwitch) {
        if(currentMode == newMode) {
            loadState();
            return true;
        }
        currentMode = newMode;
        if(currentMode == 1 && !replayStateInit(isUserSwitch)) {
            return false;
        }
        if(currentMode == 2 && !demoStateInit(isUserSwitch)) {
            return false;
        }
        // Stores the mode before loadState, because loadState reads the mode back from preferences
        // and would otherwise restore the old one.
        applyNewMode();
        loadState();
        return true;
    }

    /**
     * Counts as a user switch, which resets replay and demo progress to the start.
     */
    boolean switchMode(int newMode) {
        return switchMode(newMode, true);
    }

    private void applyNewMode() {
        editor.putInt("GameState_CurrentMode", currentMode).apply();
    }

    int getCurrentMode() {
        return currentMode;
    }

    boolean isNormalMode() {
        return currentMode == 0;
    }

    boolean isDemoMode() {
        return currentMode == 2;
    }

    boolean isReplayMode() {
        return currentMode == 1;
    }

    // undoes the last move in normal mode, steps the counter back in demo mode
    void rewindMovesBack(Activity activity) {
        // Replay mode has no undo, so this case does nothing.
        switch (currentMode) {
            case 1: {
                break;
            }
            case 0: {
                try {
                    int movesSize = movesParametersList.size();
                    // At least two entries are needed: the start marker plus one move. For
                    // example, with size 3, entry 2 is removed and the counters are restored from
                    // entry 1, which is now the last.
                    if (movesSize < 2) {
                        return;
                    }
                    movesParametersList.remove(movesSize - 1);
                    // Queued right after the removal so that the stored history matches the
                    // shortened list.
                    writeMoves();
                    MoveParameters params = movesParametersList.get(movesSize - 2);
                    _bankValueNew = params._bankValueNew;
                    _movesCount = params._movesCount;
                    // In these game types, when undo lowers the rotation count, the activity's
                    // isGameFinishedV2 runs after the count is restored. Any failure there,
                    // including a failed cast, is reported without stopping the undo.
                    if (_rotationsCount > params._rotationsCount && (D.klondikeGame || D.gladiatorGame || D.pyramidGame)) {
                        _rotationsCount = params._rotationsCount;
                        try {
                            ((CardGameActivity) activity).isGameFinishedV2();
                        } catch (Throwable throwable) {
                            AdWhirlUtil.NonFatalError.collectReport(throwable);
                        }
                    } else {
                        _rotationsCount = params._rotationsCount;
                    }
                    _score = params._score;
                } catch (Throwable t) {
                    AdWhirlUtil.NonFatalError.collectReport("rewindMovesBack() failed", t);
                    return;
                }
                if (initialGameState.isVegas) {
                    // This has no apply. The value is committed by a later apply on the same
                    // shared editor, such as the one the saver thread makes for the saveState
                    // below.
                    editor.putInt(calculateScoreStr(), _bankValueNew);
                }
                saveState();
                break;
            }
            case 2: {
                // Demo mode only moves the counter back one step, and never below zero.
                if (isNotFirstMove()) {
                    addToCounter(-1);
                }

                break;
            }
        }
    }

    /**
     * Empties all three lists without adding the start marker. Normal and replay counters start at
     * 1 to point past that marker, while the demo tour starts at step 0.
     */
    void initGameStates() {
        movesParametersList.clear();
        allReplayMovesList.clear();
        allDemoMovesList.clear();
        normalState = new NormalState();

        normalState.errorSolutionCodes = "0";
        normalState.brokenMoves = false;
        normalState.counter = 1;

        replayState = new ReplayState();
        replayState.counter = 1;
        replayState.replayCounter = 1;

        demoState = new DemoState();
        demoState.counter = 1;
        demoState.replayCounter = 1;
        demoState.tourCounter = 0;
        demoState.descriptionSlideAnimation = true;
    }

    /**
     * Works only in normal mode. A bundle is returned only for the first move, and only when both
     * flags allow it. With dealBy 3 in a Vegas game, the item variant is "russiancell-3-1".
     */
    Bundle incrementUserMoves() {
        if(currentMode != 0) {
            return null;
        }
        ++_movesCount;
        if (_movesCount == 1 && currentMode == 0 && !D.GDPR_FIREBASE_RESTRICTION && D.GOOGLE_GMS) {
            String gameID = String.format(Locale.US, "%s-%d-%d", "russiancell", getDealBy(), (initialGameState.isVegas ? 1 : 0));
            Bundle beginCheckoutParams = new Bundle();
            beginCheckoutParams.putString("item_category", "Game");
            beginCheckoutParams.putString("item_name",
                    D.MULTIPLAY || D.FINISHING_MULTIPLAY_DEAL_IN_SINGLEPLAY ? "GameMultiplayNew" : "GameNew");
            beginCheckoutParams.putString("item_variant", gameID);
            return beginCheckoutParams;
        }
        return null;
    }

    void appendCompoundMoveToList(ArrayList<SolitaireAtomicMove> _moveInProgress) {
        appendCompoundMoveToList(movesParametersList, _moveInProgress, true);
    }

    /**
     * storeAccordionParams becomes operationsWithCounters: when it is false, the entry carries
     * only the move and its counters stay 0.
     */
    private void appendCompoundMoveToList(ArrayList<MoveParameters> destList, ArrayList<SolitaireAtomicMove> _moveInProgress, boolean storeAccordionParams) {
        saveMoveParameters(destList, _moveInProgress, storeAccordionParams);
    }

    //--------------------------------------------------utils
    long getSeed() {
        // Replay and demo take the seed from their own state, and normal mode takes it from the
        // initial game. An unknown mode gives 1.
        switch (currentMode) {
            case 1:
                return replayState._seed;
            case 0:
                return initialGameState.seed;
            case 2:
                return demoState._seed;
        }
        return 1;
    }

    int getDealBy() {
        // Replay shares the initial game's dealBy, since transcodeBufferToArray rejects replays
        // whose seed differs. Demo uses the static value from the asset.
        switch (currentMode) {
            case 1:
            case 0:
                return initialGameState.dealBy;
            case 2:
                return DemoState.dealBy;
        }
        return 1;
    }

    void overrideBankValue(int cardIndexWithOverridedBankValue) {
        // The bank becomes score + 52 + index, so a score of 10 and index 3 give 65. Every history
        // entry is rewritten with the same formula, then both the list and the bank are persisted.
        _bankValueNew = _score + 52 + cardIndexWithOverridedBankValue;
        for (MoveParameters params : movesParametersList) {
            params._bankValueNew = params._score + 52 + cardIndexWithOverridedBankValue;
        }
        writeMoves();
        storeCurrentBank(_bankValueNew);
    }

    void storeCurrentBank(int newValue) {
        // Applied at once, unlike the put in rewindMovesBack.
        editor.putInt(calculateScoreStr(), newValue).apply();
    }
    //--------------------------------------------------utils

    JSONObject getTourMove() {
        // Outside demo mode, the thrown exception is caught and reported and the result is null. A
        // missing tourSteps or an index out of range also ends up here as null.
        try {
            if(currentMode != 2) {
                throw new IllegalStateException("currentMode should be DEMO");
            }
            return tourSteps.getJSONObject(demoState.tourCounter);
        } catch (Throwable throwable) {
            AdWhirlUtil.NonFatalError.collectReport(throwable);
            return null;
        }
    }

    /**
     * Reads and parses the demo asset on each call. A missing key falls back through optString,
     * and a read or parse failure is reported before returning the same fallback. The two methods
     * below follow the same pattern.
     */
    String getDefaultDimensions(boolean isPortrait) {
        final String fallbackDimsLand = "0, 0.1, 7";
        final String fallbackDimsPort = "0, 4, 6.5";
        final String jsonLand = "defaultDescriptionPos";
        final String jsonPort = "defaultDescriptionPosPort";
        String fallback = isPortrait ? fallbackDimsPort : fallbackDimsLand;
        String json = isPortrait ? jsonPort : jsonLand;
        try {
            JSONObject jObject = new JSONObject(loadJSONFromAsset());
            return jObject.optString(json, fallback);
        } catch (Throwable throwable) {
            AdWhirlUtil.NonFatalError.collectReport(throwable);
            return fallback;
        }
    }

    String getDefaultTextLines(boolean isPortrait) {
        final String fallbackLinesLand = "6";
        final String fallbackLinesPort = "8";
        final String jsonLand = "defaultMaxLinesCount";
        final String jsonPort = "defaultMaxLinesCountPort";
        String fallback = isPortrait ? fallbackLinesPort : fallbackLinesLand;
        String json = isPortrait ? jsonPort : jsonLand;
        try {
            JSONObject jObject = new JSONObject(loadJSONFromAsset());
            return jObject.optString(json, fallback);
        } catch (Throwable throwable) {
            AdWhirlUtil.NonFatalError.collectReport(throwable);
            return fallback;
        }
    }

    String getDefaultTextSize(boolean isPortrait) {
        final String fallbackSizeLand = "0.2";
        final String fallbackSizePort = "0.3";
        final String jsonLand = "defaultTextSize";
        final String jsonPort = "defaultTextSizePort";
        String fallback = isPortrait ? fallbackSizePort : fallbackSizeLand;
        String json = isPortrait ? jsonPort : jsonLand;
        try {
            JSONObject jObject = new JSONObject(loadJSONFromAsset());
            return jObject.optString(json, fallback);
        } catch (Throwable throwable) {
            AdWhirlUtil.NonFatalError.collectReport(throwable);
            return fallback;
        }
    }

    boolean isTourCounterAtEnd() {
        // True when the tour sits on its last step, for example step 4 of 5.
        return demoState.tourCounter == tourSteps.length() - 1;
    }

    boolean isTourCounterAtBegin() {
        return demoState.tourCounter == 0;
    }

    int getTourCounter() {
        return demoState.tourCounter;
    }

    /**
     * The result is the live object, not a copy. An unknown mode throws instead of returning null.
     */
    private BaseCloneableState getStateObjectForMode(int _mode) {
        BaseCloneableState object;
        switch (_mode) {
            case 1:
                object = replayState;
                break;
            case 0:
                object = normalState;
                break;
            case 2:
                object = demoState;
                break;
            default:
                throw new IllegalArgumentException("Unsupported mode parameter");
        }
        if(object == null) {
            throw new IllegalStateException("Returned object should not be null");
        }
        return object;
    }

    void saveState() {
        // Integer.MIN_VALUE is the seed of a replay or demo state that was never loaded. Such a
        // state is reported and not saved.
        boolean assertFailed = getSeed() == Integer.MIN_VALUE;
        AdWhirlUtil.NonFatalError.checkAndReportIf(assertFailed, "invalid saveState()");
        if(assertFailed) {
            return;
        }
        // Queues the state alone; the stored move history is left as it is.
        putStateToQueue(null);
    }

    private void waitForEmptyUnsavedQueue() {
        // Must be called on the UI thread. It blocks until the saver thread has applied every
        // queued entry, so reads that follow see the newest data. An interrupt is reported and the
        // wait ends.
        DeviceInfoUtils.assertUIThread();
        try {
            synchronized (unsavedStatesQueue) {
                        while (!unsavedStatesQueue.isEmpty()) {
                            unsavedStatesQueue.wait();
                        }
                    }
                } catch (Throwable exception) {
                    AdWhirlUtil.NonFatalError.collectReport(exception);
                }
            }

    boolean loadState() {
        // The mode always comes from preferences and overwrites the in-memory mode. A missing
        // state key gives an empty string, and the method returns false with the state objects
        // untouched.
        currentMode = prefs.getInt("GameState_CurrentMode", 0);
        waitForEmptyUnsavedQueue();
        String data = prefs.getString("GameState_State" + currentMode, "");
        if(data.isEmpty()) {
            return false;
        }
        try {
            switch (currentMode) {
                case 1:
                    // The stored copy replaces the state only while the sentinel is still set,
                    // that is, for a state that was never loaded or filled in. A state already in
                    // use is kept.
                    if (replayState._seed == Integer.MIN_VALUE) {
                        replayState = gson.fromJson(data, ReplayState.class);
                    }
                    break;
                case 0:
                    if (normalState.secCount == Integer.MIN_VALUE) {
                        normalState = gson.fromJson(data, NormalState.class);
                    }
                    break;
                case 2:
                    if (demoState._seed == Integer.MIN_VALUE) {
                        demoState = gson.fromJson(data, DemoState.class);
                    }
                    if (tourSteps != null) {
                        // On each load, both demo counters jump to the current tour step's
                        // solutionMove, which is 1 when absent. A null tour step throws and is
                        // reported, and the method returns false.
                        demoState.replayCounter = demoState.counter = getTourMove().optInt("solutionMove", 1);
                    }
                    break;
                default:
                    return false;
            }
        } catch (Throwable t) {
            AdWhirlUtil.NonFatalError.collectReport("Error parsing state. Mode: " + currentMode + " state: " + data, t);
            return false;
        }
        return true;
    }

    /**
     * One compound move plus the counters as they stood after it. The field names match the keys
     * written by movesListToJson, so gson can read the entries back.
     */
    static class MoveParameters {
        ArrayList<SolitaireAtomicMove> _moveInProgress;
        int _score;
        int _bankValueNew;
        int _rotationsCount;
        int _movesCount;
    }

    static class ClonedFullStateEntry {
        int mode;
        MoveParameters[] moveParametersArray;
        BaseCloneableState partialState;

        /**
         * Snapshot for the saver thread. toArray copies the list into a new array, but the
         * MoveParameters objects are shared. clone is Object's shallow field copy, so later
         * changes to fields on the live state do not reach it. A failure is reported and leaves
         * the remaining fields null.
         */
        ClonedFullStateEntry(int _mode, BaseCloneableState _ps, ArrayList<MoveParameters> _ml) {
            try {
                mode = _mode;
                if (_ml != null) {
                    moveParametersArray = _ml.toArray(new MoveParameters[0]);
                }
                partialState = _ps.clone();
            } catch (Throwable t) {
                AdWhirlUtil.NonFatalError.collectReport(t);
            }
        }
    }

    /**
     * Counters are copied only for live play. Decoded replay and demo entries keep zeros because
     * they are never used for undo.
     */
    private void saveMoveParameters(ArrayList<MoveParameters> destinationList, ArrayList<SolitaireAtomicMove> _moveInProgress, boolean operationsWithCounters) {
        MoveParameters params = new MoveParameters();
        params._moveInProgress = _moveInProgress;
        if (operationsWithCounters) {
            params._bankValueNew = _bankValueNew;
            params._movesCount = _movesCount;
            params._rotationsCount = _rotationsCount;
            params._score = _score;

            // In Vegas games, the bank value is persisted on every recorded move.
            if (initialGameState.isVegas) {
                editor.putInt(calculateScoreStr(), _bankValueNew).apply();
            }
        }
        destinationList.add(params);
    }

    private void loadLastMoveParameters() {
        // Only normal mode has meaningful counters in its entries. An empty or missing list leaves
        // the current counters unchanged.
        if(currentMode != 0) {
            return;
        }
        if (movesParametersList == null || movesParametersList.isEmpty()) {
            return;
        }

        MoveParameters params = (movesParametersList.get(movesParametersList.size() - 1));
        _bankValueNew = params._bankValueNew;
        _movesCount = params._movesCount;
        _rotationsCount = params._rotationsCount;
        _score = params._score;
    }

    String calculateScoreStr() {
        // Builds the preference key for the score. For example, Klondike Vegas with dealBy 3 in a
        // timed game gives "russiancellHiScoreVegasBy3Timed". Non-Klondike games use the
        // pyramidSimple flag instead of Vegas, and the timed flag always comes from normalState.
        String scoreStr = "russiancellHiScore";
        if (D.klondikeGame) {
            scoreStr += initialGameState.isVegas ? "Vegas" : "Standard";
        } else {
            scoreStr += initialGameState.pyramidSimple ? "Simple" : "Standard";
        }
        scoreStr += ("By"+ getDealBy());
        if(normalState._isTimedGame) {
            scoreStr+="Timed";
        }
        return scoreStr;
    }

    private String movesListToJson(MoveParameters[] arrayToWrite) {
        // Builds JSON by hand, with keys that match the MoveParameters and SolitaireAtomicMove
        // field names. An entry with no moves becomes
        // {"_score":0,"_bankValueNew":0,"_rotationsCount":0,"_movesCount":0,"_moveInProgress":[]}.
        fastJson.setLength(0);
        fastJson.append("[");
        boolean isFirstElement = true;
        for (MoveParameters element : arrayToWrite) {
            if(!isFirstElement) {
                fastJson.append(",");
            } else {
                isFirstElement = false;
            }
            fastJson.append(
                    "{"
                    + "\"_score\":"
                    + element._score
                    + ",\"_bankValueNew\":"
                    + element._bankValueNew
                    + ",\"_rotationsCount\":"
                    + element._rotationsCount
                    + ",\"_movesCount\":"
                    + element._movesCount
                    + ",\"_moveInProgress\":["
            );
            ArrayList<SolitaireAtomicMove> _moveInProgress = element._moveInProgress;
            // A null move list, as on the start marker, is written as an empty array.
            if (_moveInProgress != null) {
                boolean isFirstMove = true;
                for (SolitaireAtomicMove move : _moveInProgress) {
                    if(!isFirstMove) {
                        // The newline is only whitespace between array elements and does not
                        // change the parsed result.
                        fastJson.append(",\n");
                    } else {
                        isFirstMove = false;
                    }
                    fastJson.append(
                            "{"
                            + "\"_sourceDeckIndex\":"
                            + move._sourceDeckIndex
                            + ",\"_sourceCardIndex\":"
                            + move._sourceCardIndex
                            + ",\"_destDeckIndex\":"
                            + move._destDeckIndex
                            + ",\"_destCardIndex\":"
                            + move._destCardIndex
                            + ",\"_facedSource\":"
                            + move._facedSource
                            + ",\"_facedDest\":"
                            + move._facedDest
                            + "}"
                    );
                }
            }
            fastJson.append("]}");
        }
        fastJson.append("]");
        return fastJson.toString();
    }

    void writeMoves() {
        // Only normal-mode history is persisted. An empty list is reported but still queued, which
        // stores an empty array.
        if(currentMode != 0) {
            return;
        }
        if(movesParametersList.size() == 0) {
            AdWhirlUtil.NonFatalError.collectReport("Attempt to write empty movesParametersList");
        }
        putStateToQueue(movesParametersList);
    }

    private void putStateToQueue(ArrayList<MoveParameters> moveParameters) {
        // Must be called on the UI thread. The saver thread waits only while the queue is empty,
        // so a notify is needed only when this entry is the first one.
        DeviceInfoUtils.assertUIThread();
        BaseCloneableState object = getStateObjectForMode(currentMode);
        ClonedFullStateEntry entry = new ClonedFullStateEntry(currentMode, object, moveParameters);
        synchronized (unsavedStatesQueue) {
            boolean isEmpty = unsavedStatesQueue.isEmpty();
            unsavedStatesQueue.addLast(entry);
            if (isEmpty) {
                unsavedStatesQueue.notify();
            }
        }
        // The saver thread is created lazily on the first save and then reused for the life of the
        // process.
        if (statesSaverThread == null) {
            statesSaverThread = new Thread(statesSaverRunnable);
            statesSaverThread.start();
        }
    }

    byte[] exportMoves () {
        if(currentMode != 0) {
            return null;
        }
        // The buffer size is six bytes per atomic move, one size byte per entry, and ten bytes for
        // the header. One start marker plus one entry of 2 moves gives 2*6+2+10 = 24 bytes; 23 are
        // used, and the marker's unused byte stays zero at the end.
        int compressionBufferSize = 0;
        for (MoveParameters params : movesParametersList) {
            if(params._moveInProgress != null) {
                compressionBufferSize += params._moveInProgress.size();
            }
        }
        byte saveBuffer[] = new byte[compressionBufferSize * 6 + movesParametersList.size() + 10];
        ByteBuffer bufferAdapter = ByteBuffer.wrap(saveBuffer);
        // Writes in big-endian order, the ByteBuffer default. The atomic-move count must fit a
        // signed short, and each index and size in putCompoundMoveToBuffer must fit a signed byte,
        // or it will not decode back the same.
        bufferAdapter.putShort((short) compressionBufferSize);
        bufferAdapter.putLong(initialGameState.seed);
        for (MoveParameters params : movesParametersList) {
            if(params._moveInProgress != null) {
                putCompoundMoveToBuffer(bufferAdapter, params._moveInProgress);
            }
        }
        // The same buffer is kept, encoded, in the separate STORAGE preferences as well as being
        // returned.
        storageEditor.putString("currentMovesBufferString", encodeSolution(saveBuffer)).apply();
        return saveBuffer;
    }

    void putCompoundMoveToBuffer(ByteBuffer bufferAdapter, ArrayList<SolitaireAtomicMove> moves) {
        // The field order here (source deck, source card, source face, destination deck,
        // destination card, destination face) must match the reads in transcodeBufferToArray.
        bufferAdapter.put((byte) moves.size());
        for(SolitaireAtomicMove smove : moves) {
            bufferAdapter.put((byte) smove._sourceDeckIndex);
            bufferAdapter.put((byte) smove._sourceCardIndex);
            bufferAdapter.put((byte) (smove._facedSource ? 1 : 0));
            bufferAdapter.put((byte) smove._destDeckIndex);
            bufferAdapter.put((byte) smove._destCardIndex);
            bufferAdapter.put((byte) (smove._facedDest ? 1 : 0));
        }
    }

    String encodeSolution(byte[] saveBuffer) {
        // On failure, "-1" is appended to the error codes and an empty string is returned.
        try {
            return Utils.gzipThenEncodeBase64(saveBuffer);
        } catch (Throwable t) {
            normalState.errorSolutionCodes+="-1";
            AdWhirlUtil.NonFatalError.collectReport(t);
        }
        return "";
    }

    void clearMovesHistory() {
        // The stored encoded buffer is removed only in normal mode. Error codes go back to "0",
        // and all lists are emptied without adding the start marker.
        if(getCurrentMode() == 0) {
            storageEditor.remove("currentMovesBufferString").apply();
        }
        normalState.brokenMoves = false;
        addErrorSolutionCode("0");
        movesParametersList.clear();
        allReplayMovesList.clear();
        allDemoMovesList.clear();
    }

    boolean loadMoves() {
        // Replay and demo pass false so that a restored counter survives loading. Normal mode
        // reads its JSON history.
        switch (currentMode) {
            case 1:
                return replayStateInit(false);
            case 0:
                return loadNormalModeMoves();
            case 2:
                return demoStateInit(false);
            default:
                return false;
        }
    }

    private boolean loadNormalModeMoves() {
        try {
            // Waits so that the JSON read below includes every queued writeMoves.
            waitForEmptyUnsavedQueue();
            String data = prefs.getRawPrefs().getString("GameState_MovesParams" + currentMode, null);
            TypeToken<ArrayList<MoveParameters>> tokenInstance = new TypeToken<ArrayList<MoveParameters>>() {
            };
            // A missing key gives null data, for which gson returns null; that leads to a new
            // empty list and false below. On a parse failure, the assignment is skipped and the
            // previous list stays.
            movesParametersList = gson.fromJson(data, tokenInstance.getType());
        } catch (Throwable t) {
            AdWhirlUtil.NonFatalError.collectReport(t);
        }

        if (movesParametersList == null) {
            movesParametersList = new ArrayList<>();
            return false;
        }
        loadLastMoveParameters();
        return true;
    }

    private byte[] decodeSolutionString(String solutionString) {
        // A failure is reported and yields an empty array. transcodeBufferToArray then underflows
        // on its first read and reports code 106.
        try {
            return Utils.decodeBase64ThenUngzip(solutionString);
        } catch (Throwable t) {
            AdWhirlUtil.NonFatalError.collectReport(t);
        }
        return new byte[] {};
    }

    private String loadJSONFromAsset() throws IOException {
        InputStream is = CardGameApplication.getAppContext().getAssets().open("demo-script");
        return AdWhirlUtil.streamToString(is);
    }

    private boolean demoStateInit(boolean isUserSwitch) {
        // A user switch or a missing state starts the demo from zero; otherwise the restored
        // counters are kept. Any missing asset key is reported and returns false before anything
        // is saved.
        String encodedSolution;
        if(isUserSwitch || demoState == null) {
            demoState = new DemoState();
            demoState.replayCounter = demoState.counter = demoState.tourCounter = 0;
        }
        try {
            JSONObject jObject = new JSONObject(loadJSONFromAsset());
            demoState._seed = jObject.getInt("preset");
            DemoState.dealBy = jObject.getInt("dealBy");
            encodedSolution = jObject.getString("encodedSolution");
            tourSteps = jObject.getJSONArray("tourSteps");
        } catch (Throwable throwable) {
            AdWhirlUtil.NonFatalError.collectReport(throwable);
            return false;
        }
        // Saved before decoding, so the seed read from the asset is stored even if decoding then
        // fails.
        saveState();
        return transcodeBufferToArray(decodeSolutionString(encodedSolution));
    }

    private boolean replayStateInit(boolean isUserSwitch) {
        // An empty solution string means there is nothing to replay.
        String buffer = CardGameApplication.solitaireStat.getSolutionString();
        if(buffer.isEmpty()) {
            return false;
        }
        if(!transcodeBufferToArray(decodeSolutionString(buffer))) {
            return false;
        }
        // A stored position past the end of the decoded list restarts the replay at 0. A user
        // switch always restarts it and saves the result.
        if(replayState.replayCounter > allReplayMovesList.size()) {
            replayState.replayCounter = 0;
        }
        if(isUserSwitch) {
            replayState.replayCounter = 0;
            saveState();
        }
        return true;
    }

    private boolean transcodeBufferToArray(byte[] buffer) {
        // The target list follows currentMode, so set the mode before calling this.
        ArrayList<MoveParameters> currentMovesList = null;
        switch (currentMode) {
            case 1:
                currentMovesList = allReplayMovesList;
                break;
            case 0:
                currentMovesList = movesParametersList;
                break;
            case 2:
                currentMovesList = allDemoMovesList;
                break;
        }
        if(currentMovesList == null) {
            throw new IllegalStateException("Current list should not be null");
        }
        try {
            currentMovesList.clear();
            // The start marker goes first, so decoded index 1 is the first real move, matching
            // counters that start at 1.
            appendCompoundMoveToList(currentMovesList, null, false);
            ByteBuffer bufferAdapter = ByteBuffer.wrap(buffer);
            int allMovesCount = bufferAdapter.getShort();
            // A buffer that declares zero moves is rejected. Any other failure, including an empty
            // buffer that underflows, reaches the catch and reports code 106.
            if (allMovesCount == 0) {
                return false;
            }

            long seed = bufferAdapter.getLong();
            // Outside the demo, a solution must belong to the current deal; a different seed is
            // reported and rejected.
            if (currentMode != 2 && seed != initialGameState.seed) {
                AdWhirlUtil.NonFatalError.collectReport("Solution seed is different with game preset: "+ seed +" != " + initialGameState.seed);
                return false;
            }
            int processedMoves = 0;
            // The count stops the loop, so trailing padding is never read. For example, a count of
            // 3 followed by entries of sizes 2 and 1 gives processedMoves 2 and then 3, and the
            // list becomes marker, 2-move, 1-move.
            while (processedMoves < allMovesCount) {
                int compoundMoveSize = bufferAdapter.get();
                ArrayList<SolitaireAtomicMove> compoundMove = new ArrayList<>(compoundMoveSize);
                for (int i = 0; i < compoundMoveSize; ++i) {
                    int sourceDeckIndex = bufferAdapter.get();
                    int sourceCardIndex = bufferAdapter.get();
                    boolean facedSource = bufferAdapter.get() != 0;
                    int destDeckIndex = bufferAdapter.get();
                    int destCardIndex = bufferAdapter.get();
                    boolean facedDest = bufferAdapter.get() != 0;
                    compoundMove.add(new SolitaireAtomicMove(sourceDeckIndex, sourceCardIndex, facedSource, destDeckIndex, destCardIndex, facedDest));
                }
                processedMoves += compoundMoveSize;
                // An entry of size zero adds nothing and does not advance the count.
                if(compoundMoveSize > 0) {
                    appendCompoundMoveToList(currentMovesList, compoundMove, false);
                }
            }
            if(currentMode == 1) {
                // Only a replay takes its seed from the buffer; the demo already took its seed
                // from the asset.
                replayState._seed = seed;
            }
            return currentMovesList.size() > 0;
        } catch (Throwable t) {
            handleSolutionError("106", null);
            return false;
        }
    }

    private void addErrorSolutionCode(String e) {
        // "0" resets the codes, and any other code is appended with a dash, so "0" followed by
        // "106" becomes "0-106".
        if(e.equals("0")) {
            normalState.errorSolutionCodes = "0";
        } else {
            normalState.errorSolutionCodes += ("-" + e);
        }
    }

    void handleSolutionError(String code, Activity parent) {
        // Solution errors are tracked only in normal mode. The report goes through the activity
        // when it is a CardGameActivity. Once brokenMoves is set, later codes are reported but not
        // appended.
        if(getCurrentMode() != 0) {
            return;
        }
        String message = "Point " + code;
        showSolutionAlert(message, parent);
        if(parent instanceof CardGameActivity) {
            ((CardGameActivity)parent).collectReportWithDecks(message);
        } else {
            AdWhirlUtil.NonFatalError.collectReport(message);
        }
        if(normalState.brokenMoves) {
            return;
        }
        addErrorSolutionCode(code);
    }

    private void showSolutionAlert(String message, Activity activity) {}

    boolean isNotFirstMove() {
        return getCounter() > 0;
    }

    boolean isCounterAtEnd() {
        // With the start marker at index 0 and two moves, the list has size 3, so counter 3 means
        // the end.
        return getCounter() >= getCurrentMovesList().size();
    }

    boolean isCounterEqualsReplayCounter() {
        // Replay counts as reached once the counter is at or past replayCounter, while demo needs
        // an exact match. Normal mode is never equal.
        switch (currentMode) {
            case 1:
                return replayState.counter >= replayState.replayCounter;
            case 0:
                return false;
            case 2:
                return demoState.counter == demoState.replayCounter;
            default:
                return false;
        }
    }

    int getCounter() {
        switch (currentMode) {
            case 1:
                return replayState.counter;
            case 0:
                return normalState.counter;
            case 2:
                return demoState.counter;
            default:
                return 0;
        }
    }

    void setCounter(int value) {
        switch (currentMode) {
            case 1:
                replayState.counter = value;
                break;
            case 0:
                normalState.counter = value;
                break;
            case 2:
                demoState.counter = value;
                break;
        }
    }

    void setReplayCounter(int value) {
        // Normal mode has no replay counter, so setting it there does nothing.
        switch (currentMode) {
            case 1:
                replayState.replayCounter = value;
                break;
            case 0:
                break;
            case 2:
                demoState.replayCounter = value;
                break;
        }
    }

    void addToCounter(int value) {
        switch (currentMode) {
            case 1:
                replayState.counter += value;
                break;
            case 0:
                normalState.counter += value;
                break;
            case 2:
                demoState.counter += value;
                break;
        }
    }

    void addToReplayCounter(int value) {
        switch (currentMode) {
            case 1:
                replayState.replayCounter += value;
                break;
            case 0:
                break;
            case 2:
                demoState.replayCounter += value;
                break;
        }
    }

    void addToTourCounter(int addend) {
        // Steps outside 0 to length - 1 are ignored rather than clamped. For example, with 5
        // steps, 4 + 1 leaves the counter at 4.
        int newCounter = demoState.tourCounter + addend;
        if (newCounter < tourSteps.length() && newCounter >= 0) {
            demoState.tourCounter = newCounter;
        }
    }

    int getAllMovesListSize() {
        if (currentMode == 0) {  // the first entry holds the initial state, not a move
            return movesParametersList.size() - 1;
        }
        // Replay and demo always report 0 here.
        return 0;
    }

    ArrayList<SolitaireAtomicMove>  getPrevMove() {
        // Normal mode returns the last recorded move. Replay and demo return the move just before
        // replayCounter, so replayCounter 3 gives index 2. An index out of range is reported as
        // code 120 only in normal mode, and null is returned.
        int moveCounter;
        switch (currentMode) {
            case 1:
                moveCounter = replayState.replayCounter;
                break;
            case 0:
                moveCounter = movesParametersList.size();
                break;
            case 2:
                moveCounter = demoState.replayCounter;
                break;
            default:
                return null;
        }
        try {
            return getCurrentMovesList().get(moveCounter - 1)._moveInProgress;
        } catch (Throwable t) {
            handleSolutionError("120", null);
            return null;
        }
    }

    ArrayList<MoveParameters> getCurrentMovesList() {
        switch (currentMode) {
            case 1:
                return allReplayMovesList;
            case 0:
                return movesParametersList;
            case 2:
                return allDemoMovesList;
            default:
                return null;
        }
    }

    ArrayList<SolitaireAtomicMove>  getMoveByCounter() {
        int moveCounter = getCounter();
        try {
            // The counter is used directly as the index. Because the start marker is at 0, counter
            // 1 is the first move, and an index out of range returns null after a report.
            return getCurrentMovesList().get(moveCounter)._moveInProgress;
        } catch (Throwable t) {
            AdWhirlUtil.NonFatalError.collectReport("getMoveByCounter failed", t);
            return null;
        }
    }

    int getTourLength() {
        return tourSteps.length();
    }

    void setAnimatedReplay(boolean isAnimated) {
        if(currentMode == 2) {
            // The animation flag exists only in demo state. Other modes ignore the setter, and the
            // getter below reports them as animated.
            demoState.tourMoveAnimated = isAnimated;
        }
    }

    boolean getIsTourMoveAnimated() {
        if(currentMode == 2) {
            return demoState.tourMoveAnimated;
        }
        return true;
    }

    String toJson() {
        // Reflection-based export of this object. Only fields marked transient are excluded, and
        // null fields are written out as null.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.excludeFieldsWithModifiers(Modifier.TRANSIENT);
        gsonBuilder.enableComplexMapKeySerialization();
        gsonBuilder.serializeNulls();
        Gson gson = gsonBuilder.create();
        return gson.toJson(this);
    }

    /**
     * clone is Object's shallow copy: primitive fields are duplicated, but reference fields,
     * including fastJsonBuilder, point to the same objects as the original.
     */
    protected static abstract class BaseCloneableState implements Cloneable {
        final transient StringBuilder fastJsonBuilder = new StringBuilder(1024 / 4);

        abstract String toJson();

        @Override
        protected BaseCloneableState clone() throws CloneNotSupportedException {
            return (BaseCloneableState) super.clone();
        }
    }

    public static class NormalState extends BaseCloneableState {
        /**
         * Integer.MIN_VALUE in secCount marks a state that was never loaded; loadState checks it
         * before replacing the object. errorSolutionCodes is written without escaping, and it
         * holds the digits and dashes built by addErrorSolutionCode.
         */
        int secCount = Integer.MIN_VALUE;
        int _bankValue;
        int _maxTime;
        boolean _isTimedGame;
        boolean _isScoringOn;
        private int counter;
        private boolean brokenMoves;
        String errorSolutionCodes = "";

        @Override
        String toJson() {
            fastJsonBuilder.setLength(0);
            fastJsonBuilder.append(
                    "{"
                    + "\"counter\":"
                    + counter
                    + ",\"secCount\":"
                    + secCount
                    + ",\"_bankValue\":"
                    + _bankValue
                    + ",\"_maxTime\":"
                    + _maxTime
                    + ",\"_isTimedGame\":"
                    + _isTimedGame
                    + ",\"_isScoringOn\":"
                    + _isScoringOn
                    + ",\"brokenMoves\":"
                    + brokenMoves
                    + ",\"errorSolutionCodes\":\""
            );
            if(!errorSolutionCodes.isEmpty()) {
                fastJsonBuilder.append(errorSolutionCodes);
            }
            fastJsonBuilder.append("\"}");
            return fastJsonBuilder.toString();
        }
    }

    public static class DemoState extends BaseCloneableState {
        /**
         * The seed is a long, but the unloaded sentinel is Integer.MIN_VALUE, which saveState and
         * loadState compare against. dealBy is static, so toJson does not write it; it comes from
         * the demo asset each time demoStateInit runs.
         */
        long _seed = Integer.MIN_VALUE;
        private int counter;
        private int replayCounter;
        private int tourCounter;
        static int dealBy;
        boolean descriptionSlideAnimation;
        private boolean tourMoveAnimated;

        @Override
        String toJson() {
            fastJsonBuilder.setLength(0);
            fastJsonBuilder.append(
                    "{"
                    + "\"_seed\":"
                    + _seed
                    + ",\"descriptionSlideAnimation\":"
                    + descriptionSlideAnimation
                    + ",\"tourMoveAnimated\":"
                    + tourMoveAnimated
                    + ",\"counter\":"
                    + counter
                    + ",\"replayCounter\":"
                    + replayCounter
                    + ",\"tourCounter\":"
                    + tourCounter
                    + "}"
            );
            return fastJsonBuilder.toString();
        }
    }

    static class ReplayState extends BaseCloneableState {
        /**
         * Same sentinel as in DemoState. transcodeBufferToArray sets the real seed from the
         * decoded solution.
         */
        long _seed = Integer.MIN_VALUE;
        private int counter;
        private int replayCounter;

        @Override
        String toJson() {
            fastJsonBuilder.setLength(0);
            fastJsonBuilder.append(
                    "{"
                    + "\"_seed\":"
                    + _seed
                    + ",\"counter\":"
                    + counter
                    + ",\"replayCounter\":"
                    + replayCounter
                    + "}"
            );
            return fastJsonBuilder.toString();
        }
    }
}
