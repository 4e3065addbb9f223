/*
 * Tracks one solitaire deal through a bit-valued state machine, keeps it as JSON in shared
 * preferences, and reports the deal and its win to a statistics server on a background thread.
 * Game code moves the state with setStateNotInitialized, setStateInitialized, setStateGameSolved
 * and setMultiplayDealFinishingState. Each of these goes through setNewState, which records the
 * bit in stateHistory, saves the data and starts the communication thread when a send is due. The
 * thread posts a "deal" stage and then a "win" stage, parses each JSON reply into the same data
 * object, advances it to state 4 or 32 and broadcasts the change. A solved deal still waiting for
 * its win reply is kept as previous data and is sent before the current one, and dialog text is
 * built from the stored string fields.
 */
package com.quameto.android.solitaires;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;
import com.google.gson.Gson;
import com.quameto.android.russiancell.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds up to two deal records: the current one, and an optional previous one that is solved but
 * whose win reply has not arrived.
 */
class SolitaireStat {

    private final CardGameApplication appInstance;
    /**
     * Shared by loadStatData and saveStatData, so the field names of SolitaireStatData act as the
     * JSON keys in storage.
     */
    private static final Gson gson = new Gson();
    private final String deviceIdString;
    /**
     * Replaced with a new object only in setStateNotInitialized and loadStatData; the other
     * methods mutate it in place. It is also the lock object, so a synchronized block locks
     * whichever instance the field held when the block was entered.
     */
    private SolitaireStatData solitaireStatData;
    /**
     * Null when no earlier deal is pending. saveStatData sets it back to null as soon as that deal
     * reaches state 32.
     */
    private SolitaireStatData prevSolitaireStatData;
    /**
     * Bit code of the last network outcome: 0 success, 1<<9 restriction or thrown error, 1<<10 bad
     * HTTP status, 1<<11 wrong content type, 1<<12 empty or unparsable reply, 1<<13 out of memory,
     * 1<<14 JSON field error, 1<<15 request building error.
     */
    private int lastSendReceiveStatus;
    private String extendedSendReceiveStatus = "";
    /**
     * Holds "*" while updateRatings waits for the server. It is appended after the player rating
     * in the statistics text.
     */
    private String updatePendingSuffix = "";
    /**
     * Non-null only while a sender thread runs. checkCommunicationThread uses it to allow one
     * thread at a time, and run() clears it on exit.
     */
    private StatServerCommunicationThread communicationThread;

    /**
     * Filled from the server's "bank" key by parseDealResponse. Empty or null gives 0, while
     * non-numeric text throws NumberFormatException.
     */
    int getOverrideBankValue() {
        String overrideBank = solitaireStatData.overrideBank;
        return overrideBank != null && !overrideBank.isEmpty() ? Integer.parseInt(solitaireStatData.overrideBank): 0;
    }

    /**
     * Makes getOverrideBankValue return 0 until a later deal reply sets a new bank.
     */
    void clearOverrideBankValue() {
        solitaireStatData.overrideBank = "";
    }

    SolitaireStat(CardGameApplication appInstance) {
        this.appInstance = appInstance;
        // The device id is read once and sent with every request as "id" or "device_id".
        deviceIdString = DeviceInfoUtils.getDeviceId(appInstance);
        // Loads before the thread check below, because checkCommunicationThread reads the data
        // fields.
        loadStatData();
        // Reacts only to a network reaching CONNECTED, so a send that stopped on a network error
        // is tried again when connectivity returns.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (networkInfo != null) {
                        NetworkInfo.State state = networkInfo.getState();
                        if (state != null && state == NetworkInfo.State.CONNECTED) {
                            checkCommunicationThread();
                        }
                    }
                }
            }
        };
        appInstance.registerReceiver(broadcastReceiver, filter);
        // Starts at once any send left pending from an earlier run, for example stored state 1 or
        // 8.
        checkCommunicationThread();
    }

    boolean isGameSolved() {
        // Bit 8 in the history stays set after the state moves on to 32, so this is still true
        // after the win has been reported.
        return (solitaireStatData.stateHistory & 8) != 0;
    }

    boolean isGameInProgress() {
        // 1 and 2 are a fresh single or multiplay deal, 4 is a deal answered by the server, and 16
        // is a multiplay deal being finished.
        int currentState = solitaireStatData.state;
        return  currentState == 1 ||
                currentState == 4 ||
                currentState == 2 ||
                currentState == 16;
    }

    boolean isGameAbsent() {
        // State 0 is what setStateNotInitialized leaves, both on first run and after each reset.
        return solitaireStatData.state == 0;
    }

    float getDeltaIfLost() {
        try {
            // An empty string or null makes Double.valueOf throw, which gives Float.MAX_VALUE. For
            // example "" gives MAX_VALUE and "12.5" gives 12.5f.
            return Double.valueOf(solitaireStatData.delta_if_lost).floatValue();
        } catch (Throwable t) {
            return Float.MAX_VALUE;
        }
    }


    /**
     * Serialized as a whole by Gson into shared preferences. The no-argument constructor fills the
     * defaults, and stored JSON then overwrites them.
     */
    private static class SolitaireStatData {
        //Note fields from JSON always String
        String score;
        String highScore;
        String moves;
        String playedTotal;
        String WonTotal;
        String bankStart;
        String bankEnd;
        String playerId;
        String serverSolution; //string, received from server
        String scoringOn;
        String userSolution;
        String timeToWin;
        /**
         * Holds one bit value at a time: 0, 1, 2, 4, 8, 16, 32 or 64.
         */
        int    state;  //current state bit
        /**
         * The OR of every state entered since the last reset to 0. For example, entering 1, then
         * 4, then 8 gives 13.
         */
        int    stateHistory;
        String gameName;

        String vegas;           //JSON keys
        String deal_by;
        String preset;
        String returnedPreset;
        String solutionStartVersion;

        String presetRating;    //from server
        String playerRating;    //from server

        String minMoves;    //from server
        String timedGame;

        String delta_if_lost;//from server
        String attempts;    //local and from server
        String solved;      //local and from server
        String presetRatingInc;
        String playerRatingInc;
        String playerAlias;

        String overrideBank;
        String loseGameString;
        String playerGlobalPosition;
        String solutionErrors;
        String playerGlobalPositionRelative;
        String playersTotal;
        String isGlobalScoresEnabled;
        String bestuxdate;

        /**
         * Sets fields to "" rather than null, because getIntFromData and prepareStageToSend call
         * isEmpty on them. Fields not listed here, such as bankStart, bankEnd, the totals,
         * minMoves, rank data, bestuxdate and loseGameString, keep their earlier values, or stay
         * null on a new object.
         */
        void initDataFields() {
            stateHistory = 0;
            state = 0;
            returnedPreset = "";
            delta_if_lost = "";
            playerGlobalPositionRelative = "";
            overrideBank = "";
            presetRatingInc = "";
            playerRatingInc = "";
            timedGame = "";
            attempts = "";
            solved = "";
            presetRating = "";
            playerRating = "";
            serverSolution = "";
            solutionErrors = "";
            userSolution = "";
            moves = "";
            timeToWin = "";
            highScore = "";
            scoringOn = "";
            score = "";
            playerAlias = "";
            isGlobalScoresEnabled = "";
            playerId = "";
            gameName = "";
            vegas = "";
            deal_by = "";
            preset = "";
        //start version information
            solutionStartVersion = "?";
        }

        SolitaireStatData() {
            initDataFields();
        }
    }

    public int getState() {
        return solitaireStatData.state;
    }

    void setStateNotInitialized() {
        synchronized (solitaireStatData) {
            // Example: state 8 with history 1|4|8 = 13 passes, because 13 & 4 = 4. The solved deal
            // moves to the previous slot and is stored under the previous-data key, so its win can
            // still be sent.
            if (solitaireStatData.state == 8 &&
                    (solitaireStatData.stateHistory & 4) != 0) {
                // Keep the solved deal as previous data so it can still be reported
                prevSolitaireStatData = solitaireStatData;
                solitaireStatData = new SolitaireStatData();
                saveStatData(prevSolitaireStatData);
            }
            // Runs whether or not the deal was moved. setNewState(…, 0) then clears the history,
            // saves under the current-data key and may start the thread for the previous deal.
            solitaireStatData.initDataFields();
            setNewState(solitaireStatData, 0);
        }
    }

    void setStateInitialized(@NonNull String gameName, long preset, int deal_by,
                             boolean vegas, int bankStart, int userNumberOfPlayedGames,
                             int userNumberOfWonGames, String userID, String alias,
                             boolean isMultiplayDeal, boolean isGlobalScoresEnabled)
    {
        synchronized (solitaireStatData) {
            // Accepted only from state 0, so setStateNotInitialized must come first. Any other
            // state throws IllegalStateException.
            boolean paramOK = solitaireStatData.state == 0;
            if (paramOK) {
                solitaireStatData.preset = String.valueOf(preset);
                solitaireStatData.deal_by = String.valueOf(deal_by);
                solitaireStatData.vegas = vegas ? "1" : "0";
                solitaireStatData.gameName = gameName;

                solitaireStatData.bankStart = String.valueOf(bankStart);
                solitaireStatData.playedTotal = String.valueOf(userNumberOfPlayedGames);
                solitaireStatData.WonTotal = String.valueOf(userNumberOfWonGames);
                solitaireStatData.isGlobalScoresEnabled = isGlobalScoresEnabled ? "1" : "0";

                if (userID != null) {
                    solitaireStatData.playerId = userID;
                }
                // An alias containing a space is ignored, so the field keeps "" from the reset.
                if (alias != null && !alias.contains(" ")) {
                    solitaireStatData.playerAlias = alias;
                }

                // The same number is sent as "code_version" in prepareStageToSend.
                solitaireStatData.solutionStartVersion = String.valueOf(1894);
                // A single deal enters 1, which starts the thread to send "deal". A multiplay deal
                // enters 2, which checkCommunicationThread does not act on.
                setNewState(solitaireStatData, isMultiplayDeal ? 2 : 1);
            } else {
                throw new IllegalStateException("setStateInitialized called from wrong state: " + solitaireStatData.state);
            }
        }
    }

    void setStateGameSolved(boolean scoringOn, int score, int highScore, int moves, int timeToWin,
                            int bankEnd, String userSolution, String solutionErrors, boolean isMultiplayDeal)
    {
        synchronized (solitaireStatData) {
            // The same four in-progress states as isGameInProgress. Any other state throws.
            boolean paramOK = solitaireStatData.state == 1 ||
                    solitaireStatData.state == 4 ||
                    solitaireStatData.state == 2 ||
                    solitaireStatData.state == 16;
            if (paramOK) {
                solitaireStatData.moves = String.valueOf(moves);
                solitaireStatData.score = String.valueOf(score);
                solitaireStatData.highScore = String.valueOf(highScore);
                solitaireStatData.timeToWin = String.valueOf(timeToWin);
                solitaireStatData.bankEnd = String.valueOf(bankEnd);
                solitaireStatData.userSolution = userSolution;
                solitaireStatData.scoringOn = scoringOn ? "1" : "0";
                solitaireStatData.solutionErrors = solutionErrors;
                // The counters may come from the server, and an empty value counts from -2.
                // Example: "" becomes -1 and "5" becomes 6. With -1, getStatisticString shows the
                // preset line but hides the counts.
                solitaireStatData.solved = String.valueOf(getIntFromData(solitaireStatData.solved, -2) + 1);
                solitaireStatData.attempts = String.valueOf(getIntFromData(solitaireStatData.attempts, -2) + 1);
                // State 8 starts the win send, while 64 for a multiplay deal is not sent.
                setNewState(solitaireStatData, isMultiplayDeal ? 64 : 8);
            } else {
                throw new IllegalStateException("setStateGameSolved called from wrong state: " + solitaireStatData.state);
            }
        }
    }

    void setMultiplayDealFinishingState() {
        synchronized (solitaireStatData) {
            // Only multiplay states lead here. The result, 16, still counts as in progress, so
            // setStateGameSolved accepts it afterwards.
            boolean paramOK = solitaireStatData.state == 2 ||
                    solitaireStatData.state == 16 ||
                    solitaireStatData.state == 64;
            if (paramOK) {
                setNewState(solitaireStatData, 16);
            } else {
                throw new IllegalStateException("setMultiplayDealFinishingState called from wrong state: " + solitaireStatData.state);
            }
        }
    }

    /************************************ GET INFORMTION METHODS ****************************************************/
    String getStringForDialogs(boolean isScoresEnabled) {
        String result;
        synchronized (solitaireStatData) {
            int currectState = getState();
            // State 32 (win answered) shows the greeting plus statistics, and 8 (win not yet
            // answered) shows the greeting only.
            if (currectState == 32 || currectState == 8) {
                result = getGreetingString(isScoresEnabled) +
                        (currectState == 32 ? "\n" + getStatisticString(isScoresEnabled) : "" );
            } else if (currectState == 4) {
                result = getStatisticString(isScoresEnabled);
            } else if (currectState == 1) {
                // State 1 means the deal reply has not arrived, so the last network status is
                // shown with it.
                result = String.format(appInstance.getString(R.string.nostat), getSeed()) + "\n" + GetParsedStatus();
            } else if (currectState == 2 || currectState == 16) {
                result = String.format(appInstance.getString(R.string.nostat), getSeed());
            } else {
                // Reached for 0, 64 and any other value, which keeps getSeed from parsing an empty
                // preset.
                result = "Data not available: error (" + solitaireStatData.state + '.' + solitaireStatData.stateHistory + "). Please contact support";
            }
        }
        return result;
    }


    /**
     *
     * @param mask message format
     * @param aliasPromt value for the first placeholder of the format
     * @return formatted string
     */
    String getScoresString(String mask, String aliasPromt) {
        synchronized (solitaireStatData) {
            // The mask receives the alias, the preset and the score as its first, second and third
            // arguments, in that order.
            return String.format(mask, aliasPromt, solitaireStatData.preset, solitaireStatData.score);
        }
    }

    private String getGreetingString(boolean isGlobalSCoresEnabled) {
        String result;
        // Flags are stored as "1" or "0" text, so equals("1") also treats "" and null as false.
        boolean isScoringOn = "1".equals(solitaireStatData.scoringOn);
        boolean isTimedGame = "1".equals(solitaireStatData.timedGame);
        boolean isVegasKlondike = "1".equals(solitaireStatData.vegas) && "klondike".equals(solitaireStatData.gameName);
        // The warning is added only when scoring, a timed game and global scores all hold, and
        // only to the new-high-score message.
        String gameSpecificWarningString = isScoringOn && isTimedGame && isGlobalSCoresEnabled ? appInstance.getString(R.string.gswarning) : "";
        if (!isScoringOn || isVegasKlondike) {
            result = appInstance.getString(R.string.greeting);
        } else {
            // Safe to parse only after setStateGameSolved has stored numbers. States 8 and 32 are
            // the only callers' states reached here.
            int oldHighScore = Integer.parseInt(solitaireStatData.highScore);
            int score = Integer.parseInt(solitaireStatData.score);
            int moves = Integer.parseInt(solitaireStatData.moves);
            // highScore holds the best score before this win. Example: old 100 and score 120 give
            // the new-high-score text with 120 and the move count.
            if (oldHighScore < score) {
                result = String.format(appInstance.getString(R.string.newHighScore), score, moves) + gameSpecificWarningString;
            } else {
                result = String.format(appInstance.getString(R.string.greeting) +
                        "\n" + appInstance.getString(R.string.scoresOut), score, oldHighScore, moves);
            }
        }
        return result;
    }

    private String getStatisticString(boolean isGlobalScoresEnabled) {
        String result;
        long preset = getSeed();
        // attempts comes from the server's "attempted" key or the local increment, and defaults to
        // 0 when empty.
        int attempts = getIntFromData(solitaireStatData.attempts, 0);
        if (attempts == 0) {
            result = String.format(appInstance.getString(R.string.nostat), preset);
        } else {
            int solved = getIntFromData(solitaireStatData.solved, 0);
            // Locale.US keeps the numbers in ASCII digits.
            result = String.format(Locale.US, "%s%d \n", appInstance.getString(R.string.preset), preset);
            if (attempts >= 0) {
                result += String.format(Locale.US, "%s %d\n", appInstance.getString(R.string.attempts), attempts);
            }
            if (solved >= 0) {
                int solution_percent = Math.round(100 * ((float) solved) / attempts);
                String prcString = solution_percent == 0 && solved > 0 ? "< 1" : String.valueOf(solution_percent);
                result += String.format(Locale.US, "%s %d (%s%%)\n", appInstance.getString(R.string.solved), solved, prcString);
            }
            if (isGlobalScoresEnabled) {
                int presetDelta = getIntFromData(solitaireStatData.presetRatingInc, 0);
                int playerRatingInc = getIntFromData(solitaireStatData.playerRatingInc, 0);
                // A rating of -1, the default for empty text, hides the line, and a zero increment
                // hides the "(+n)" part.
                int presetRating = getIntFromData(solitaireStatData.presetRating, -1);
                if (presetRating >= 0) {
                    result += String.format(Locale.US, "\n%s%d", appInstance.getString(R.string.puzzle_rating), presetRating);
                }
                if (presetDelta != 0) {
                    // %+d always prints a sign, for example "(+12)" or "(-3)".
                    result += String.format(Locale.US, "(%+d)", presetDelta);
                }
                int playerRating = getIntFromData(solitaireStatData.playerRating, -1);
                if (playerRating >= 0) {
                    result += String.format(Locale.US, "\n%s%d", appInstance.getString(R.string.user_rating), playerRating) + this.updatePendingSuffix;
                }
                if (playerRatingInc != 0) {
                    result += String.format(Locale.US, "(%+d)", playerRatingInc);
                }
                // An empty value, which getKeyFromJson gives for an absent or null key, omits the
                // rank line.
                String globalRank = solitaireStatData.playerGlobalPositionRelative;
                if (!globalRank.isEmpty()) {
                    String rankString = String.format(Locale.US, appInstance.getString(R.string.relativeRank), globalRank);
                    result += '\n' + rankString;

                }
            }
        }
        return result;
    }

    String getSolutionString() {
        // Empty until a deal reply supplies the "solution" key.
        return solitaireStatData.serverSolution;
    }

    private String GetParsedStatus() {
        // Example: "Wrong content type: text/html(Code: 2048)", since 1<<11 is 2048.
        return extendedSendReceiveStatus + "(Code: " + lastSendReceiveStatus + ')';
    }

    /************************************ STAT SERVER COMMUNICATION ************************************/

    private void setNewState(@NonNull SolitaireStatData statData, int newState) {
        // A state of 0 clears the history. Any other state ORs into it, for example 1, then 4,
        // then 8 gives 13.
        statData.state = newState;
        statData.stateHistory = newState == 0 ? 0 : statData.stateHistory | newState;
        // Saves before checking the thread, so the stored copy already holds the state that the
        // sender will act on.
        saveStatData(statData);
        checkCommunicationThread();
    }

    private void loadStatData() {
        SharedPreferences sp = appInstance.getSharedPreferences("com.quameto.android.solitaires.STAT_STORAGE", Context.MODE_PRIVATE);
        // Gson returns null for a missing (null) string, and normalizeAfterGson accepts null, so
        // an absent previous deal stays null.
        prevSolitaireStatData = gson.fromJson(sp.getString("STAT_STORED_PREV_DATA_KEY", null), SolitaireStatData.class);
        normalizeAfterGson(prevSolitaireStatData);
        solitaireStatData = gson.fromJson(sp.getString("STAT_STORED_DATA_KEY", null), SolitaireStatData.class);
        normalizeAfterGson(solitaireStatData);
        // On first run there is nothing stored. A new record is created and reset to 0 and saved.
        if (solitaireStatData == null) {
            solitaireStatData = new SolitaireStatData();
            setStateNotInitialized();
        }
    }

    private void normalizeAfterGson(@Nullable SolitaireStatData data) {
        if (data == null) {
            return;
        }
        // Stored JSON without this key would otherwise leave null here.
        if (data.solutionStartVersion == null) {
            data.solutionStartVersion = "?";
        }
        // Restores the global multiplay flags from the stored state, because the sender and
        // updateRatings skip sending while either flag is set.
        if (data.state == 2) {
            D.MULTIPLAY = true;
        } else if (data.state == 16) {
            D.FINISHING_MULTIPLAY_DEAL_IN_SINGLEPLAY = true;
        }
    }

    private void updateStateOnAsyncProgress(@NonNull SolitaireStatData statData, int newState) {
        if (newState != statData.state) {
            // Only the server-driven steps, 4 (deal answered) and 32 (win answered), are allowed.
            if (newState == 4 || newState == 32) {
                // State 4 is refused for the previous deal, which already has bit 4 set. State 32
                // may go to either record.
                if (newState != 4 || statData == solitaireStatData) {
                    // Writes only from the sender thread, so these state changes come from a
                    // single thread.
                    if (Thread.currentThread() == communicationThread) {
                        setNewState(statData, newState);
                        // Only changes to the current deal are broadcast. A previous deal reaching
                        // 32 is dropped by saveStatData instead.
                        if (statData == solitaireStatData) {
                            notifyListeners();
                        }
                    } else {
                        throw new IllegalThreadStateException("updateStateOnAsyncProgress called from wrong thread");
                    }
                } else {
                    throw new IllegalStateException("updateStateOnAsyncProgress, state " + newState + " for expired object");
                }
            } else {
                throw new IllegalStateException("updateStateOnAsyncProgress called for wrong state: " + newState);
            }
        } else {
            throw new IllegalStateException("updateStateOnAsyncProgress called for the same state: " + newState);
        }
    }

    /**
     * Synchronized on this instance, so the receiver, the state setters and the thread's own exit
     * cannot start two senders.
     */
    private synchronized void checkCommunicationThread() {
        // The previous deal takes priority, so its win is sent before anything for the current
        // deal.
        SolitaireStatData data = prevSolitaireStatData != null ? prevSolitaireStatData : solitaireStatData;
        int currectState = data.state;
        // 1 needs a "deal" send and 8 needs a "win" send. Other states have nothing to send.
        if ((currectState == 1 || currectState == 8) && communicationThread == null) {
            communicationThread = new StatServerCommunicationThread();
            communicationThread.start();
        }
    }


    private void saveStatData(SolitaireStatData statData) {
        String spKey;
        // The key is chosen by identity before any nulling, so a finished previous deal still
        // overwrites its own key.
        spKey = statData == prevSolitaireStatData ? "STAT_STORED_PREV_DATA_KEY" : "STAT_STORED_DATA_KEY";
        if (statData == prevSolitaireStatData && statData.state == 32) {
            // Gson serializes null as "null", which loadStatData reads back as no previous deal.
            statData = prevSolitaireStatData = null;
        }
        appInstance.getSharedPreferences("com.quameto.android.solitaires.STAT_STORAGE", Context.MODE_PRIVATE).edit().putString(spKey, gson.toJson(statData)).apply();
    }

    class StatServerCommunicationThread extends Thread {

        @Override
        public void run() {
            // The loop goes on while it is working on a previous deal, or when parseDealResponse
            // asks for a second pass to send the win.
            boolean prevStatSolvedIsAlive = true;
            String result = null;
            while (prevStatSolvedIsAlive) {
                SolitaireStatData searchStat = prevSolitaireStatData;
                // Falling back to the current deal makes this the last pass, unless a reply sets
                // the flag again.
                if (searchStat == null) {
                    searchStat = solitaireStatData;
                    prevStatSolvedIsAlive = false;
                }
                String inputString;
                String uid;
                String preset;
                int sendStage;
                synchronized (searchStat) {
                    preset = searchStat.preset;
                    uid = searchStat.deal_by;
                    // If the server has answered the deal (bit 4), the current state decides: 8
                    // sends the win, and 4 or 32 send nothing. Otherwise history & 1 sends the
                    // deal. Example: history 9 without bit 4 gives 1, so the deal goes first and
                    // the win on the next pass.
                    sendStage = (searchStat.stateHistory & 4) != 0
                            ? searchStat.state
                            : searchStat.stateHistory & 1;
                    if ((sendStage == 1 || sendStage == 8) &&
                            !D.MULTIPLAY && !D.FINISHING_MULTIPLAY_DEAL_IN_SINGLEPLAY) {
                        // Builds the request while holding the lock, so the fields come from one
                        // consistent snapshot.
                        inputString = prepareStageToSend(searchStat, sendStage);
                    } else {
                        inputString = null;
                    }
                }
                if (inputString == null) {
                    // Nothing to send or a failed build ends the thread. A later state change or
                    // connectivity event starts a new one.
                    break;
                }
                // The network call runs outside the lock, so the game thread's setters are not
                // blocked during it.
                result = httpPostAndReceive(inputString);
                if (result == null) {
                    // A network failure also ends the thread. The connectivity receiver retries
                    // later.
                    break;
                }
                synchronized (searchStat) {
                    //If the object has been replaced meanwhile, start over
                    if (!preset.equals(searchStat.preset) || !uid.equals(searchStat.deal_by)) {
                        // The reply is discarded and the loop re-reads the record from the top.
                        prevStatSolvedIsAlive = true;
                        continue;
                    }
                    // A reset to 0 clears the history, so a reply that arrives after the reset
                    // finds the stage bit gone and is ignored.
                    if ((searchStat.stateHistory & sendStage) != 0) {
                        if (sendStage == 1) {
                            prevStatSolvedIsAlive |= parseDealResponse(searchStat, result);
                            // A non-empty "bank" value is announced by local broadcast, and
                            // listeners can read getOverrideBankValue.
                            if (!searchStat.overrideBank.isEmpty()) {
                                CardGameApplication.getLbm().sendBroadcast(new Intent("OVERRIDE_BANK_REQUEST"));
                            }
                        } else if (sendStage == 8 &&
                                !D.MULTIPLAY && !D.FINISHING_MULTIPLAY_DEAL_IN_SINGLEPLAY) {
                            parseWinResponse(searchStat, result);
                        }
                        // Report a mismatch between the sent and the returned preset
                        AdWhirlUtil.NonFatalError.checkAndReportIf(!searchStat.preset.equals(searchStat.returnedPreset), String.format("Server returned preset %s, actual is %s. UserSolution string: %s", searchStat.returnedPreset, searchStat.preset, searchStat.userSolution));
                    }
                }
            }
            // Cleared before the recheck, so checkCommunicationThread can start a fresh thread.
            communicationThread = null;
            if (result != null) {
                // a state set while this thread was finishing found it still running: look again
                checkCommunicationThread();
            }
        }
    }


    //********************** HELPERS **************************************

    private JSONObject getJObjectAndParseCommons(String input, @NonNull SolitaireStatData currectStat) {
        // Cleared on each parse, so the status text from an earlier failure is not shown after a
        // success.
        extendedSendReceiveStatus = "";
        try{
            // Unparsable text throws JSONException here, which the outer Exception handler catches
            // and reports as 1<<12 with "(1:0)".
            JSONObject jObject = new JSONObject(input);
            try {
                // These keys always overwrite the field, with "" when the key is absent.
                currectStat.playerGlobalPosition = getKeyFromJson("rank", jObject);
                currectStat.returnedPreset = getKeyFromJson("preset", jObject);
                currectStat.playerGlobalPositionRelative = getKeyFromJson("relative-rank", jObject);
                currectStat.playersTotal = getKeyFromJson("total_players", jObject);
                currectStat.playerRating = getKeyFromJson("player_rating", jObject);
                String bestuxdate = getKeyFromJson("bestuxdate", jObject);
                // bestuxdate and puzzle_rating overwrite only when non-empty, so a reply without
                // them keeps the earlier values.
                if (!bestuxdate.isEmpty()) {
                    currectStat.bestuxdate = bestuxdate;
                }
                String currentPresetRating = getKeyFromJson("puzzle_rating", jObject);
                if (!currentPresetRating.isEmpty()) {
                    currectStat.presetRating = currentPresetRating;
                }
                // Tested with has() so that a reply without the key keeps the earlier value, while
                // a JSON null still sets "".
                if (jObject.has("delta_if_lost")) {
                    currectStat.delta_if_lost = getKeyFromJson("delta_if_lost", jObject);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                lastSendReceiveStatus = 1<<14;
                extendedSendReceiveStatus = "Error in server response (0:0)";
                jObject = null;
            }
            return jObject;
        } catch (OutOfMemoryError e) {
            lastSendReceiveStatus = 1<<13;
            extendedSendReceiveStatus = "Out of memory (0:0)";
            return null;
        } catch (Exception e) {
            lastSendReceiveStatus = 1<<12;
            extendedSendReceiveStatus = "Error in server response (1:0)";
            return null;
        }
    }

    @NonNull
    private String getKeyFromJson(String key, JSONObject jObject) throws JSONException {
        // A missing key or JSON null gives "". Numbers come back as text, for example -1 becomes
        // "-1".
        return jObject.isNull(key) ? "" : jObject.getString(key);
    }

    private int getIntFromData(String dataValue, int defaultValue) {
        int result = defaultValue;
        try{
            // The value must not be null, because isEmpty would throw NullPointerException, which
            // is not caught. Empty text gives the default.
            if (!dataValue.isEmpty()) {
                result = Integer.parseInt(dataValue);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            extendedSendReceiveStatus = "Number format error (0:0)";
        }

        return  result;
    }

    private boolean parseDealResponse(SolitaireStatData searchStat, String result) {
        // A failed parse leaves the deal fields as they were, but the state below still advances,
        // so the same stage is not sent again.
        JSONObject jobject = getJObjectAndParseCommons(result, searchStat);
        if (jobject != null) {
            try {
                searchStat.minMoves = getKeyFromJson("min-moves", jobject);
                searchStat.solved = getKeyFromJson("solved", jobject);
                searchStat.attempts = getKeyFromJson("attempted", jobject);
                searchStat.serverSolution = getKeyFromJson("solution", jobject);
                // A non-empty bank makes the thread send OVERRIDE_BANK_REQUEST.
                searchStat.overrideBank = getKeyFromJson("bank", jobject);
                lastSendReceiveStatus = 0;
            } catch (JSONException e) {
                e.printStackTrace();
                lastSendReceiveStatus = 1<<14;
                extendedSendReceiveStatus = "Error in server response (0:1)";
            }
        }
        // Already solved locally: mark the deal as answered and let the thread send the win
        if ((searchStat.stateHistory & 8) != 0) {
            // The bit is set directly without setNewState. The next loop pass then sees bit 4 with
            // state 8 and sends the win.
            searchStat.stateHistory |= 4;
            return true;
        }
        // Moves the deal to 4, which saves it and notifies listeners.
        updateStateOnAsyncProgress(searchStat, 4);
        return false;
    }

    private void parseWinResponse(SolitaireStatData searchStat, String result) {
        JSONObject jObject = getJObjectAndParseCommons(result, searchStat);
        if (jObject != null) {
            try {
                searchStat.presetRatingInc = getKeyFromJson("puzzle_rating_inc", jObject);
                searchStat.playerRatingInc = getKeyFromJson("player_rating_inc", jObject);
                searchStat.loseGameString = getKeyFromJson("game", jObject);
                // The whole reply object is passed on, so that model reads its own keys.
                DrivenReviewsModel.drivenReviewsModel.processReviewRequest(jObject);

                lastSendReceiveStatus = 0;
            } catch (JSONException e) {
                e.printStackTrace();
                lastSendReceiveStatus = 1<<14;
                extendedSendReceiveStatus = "Error in server response (0:2)";
            }
        }
        // Moves to 32 even after a parse failure. For the previous deal, this drops it from
        // storage.
        updateStateOnAsyncProgress(searchStat, 32);
    }

    @Nullable
    private String prepareStageToSend(@NonNull SolitaireStatData searchStat, int sendStage) {
        try {
            // Holds ordered key/value pairs that Utils.pairsToString turns into the POST body.
            List<Pair<String, Object>> lAm = new ArrayList<>(19);  //list of arguments map
            // sendStage is 1 or 8 here, so anything other than 8 is sent as "deal".
            lAm.add(new Pair<>("stage", sendStage == 8 ? "win" : "deal"));
            lAm.add(new Pair<>("client", "android" + Utils.getStoreName()));
            lAm.add(new Pair<>("game", searchStat.gameName));
            // Stored data saved before this field existed may hold null, so the key is left out in
            // that case.
            if (searchStat.isGlobalScoresEnabled != null) {
                lAm.add(new Pair<>("globalscores", searchStat.isGlobalScoresEnabled));
            }
            lAm.add(new Pair<>("code_version", String.valueOf(1894)));
            lAm.add(new Pair<>("version", "4"));
            lAm.add(new Pair<>("id", deviceIdString));

            if (!searchStat.playerId.isEmpty()) {
                lAm.add(new Pair<>("playerid", searchStat.playerId));
                lAm.add(new Pair<>("player_domain", "2"));
            }

            if (!searchStat.playerAlias.isEmpty()) {
                lAm.add(new Pair<>("playeralias", searchStat.playerAlias));
            }

            lAm.add(new Pair<>("vegas", searchStat.vegas));
            lAm.add(new Pair<>("dealby", searchStat.deal_by));
            lAm.add(new Pair<>("preset", searchStat.preset));
            lAm.add(new Pair<>("store", "1"));

            // Only the win stage carries the user's moves, time, score and solution data.
            if (sendStage == 8) {    //win
                if (!searchStat.userSolution.isEmpty()) {
                    lAm.add(new Pair<>("solution", searchStat.userSolution));
                }
                lAm.add(new Pair<>("moves", searchStat.moves));
                lAm.add(new Pair<>("serror", searchStat.solutionErrors));
                lAm.add(new Pair<>("solutionStartVersion", searchStat.solutionStartVersion));
                lAm.add(new Pair<>("time", searchStat.timeToWin));
                lAm.add(new Pair<>("scores", searchStat.score));
            }

            return Utils.pairsToString(lAm);
        } catch (Exception e) {
            e.printStackTrace();
            lastSendReceiveStatus = 1<<15;
            extendedSendReceiveStatus = "Unexpected error (" + sendStage +":2)";
            return null;
        }
    }

    @Nullable
    private String httpPostAndReceive(String s) {
        // While the restriction flag is set, no request is made and the dialog status shows the
        // restriction text.
        if (D.GDPR_IGC_RESTRICTION) {
            lastSendReceiveStatus = 1<<9;
            extendedSendReceiveStatus = CardGameApplication.getAppContext().getString(R.string.action_restricted_short);
            return null;
        }

        // Held in a one-element array, so the lambda can write the result back.
        final String[] result = {null};
        final byte[] dataToSend = s.getBytes(D.UTF_8);
        // The lambda receives the timeout for this attempt and returns null on success or a
        // Throwable on failure.
        AdWhirlUtil.doWithProgressiveTimeoutAttempts(timeout -> {
            // Reset at the start of each attempt, so a partial result from a failed attempt is not
            // returned.
            result[0] = null;
            HttpsURLConnection urlConnection = null;
            Throwable retException;

            try {
                TrafficStats.setThreadStatsTag(-1289850646);
                URL url = new URL("https://cardgames.example/stat");
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setHostnameVerifier((hostname, session) -> {
                    HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                    return hv.verify("cardgames.example", session);
                });
                urlConnection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
                urlConnection.setRequestMethod("POST");
                urlConnection.setConnectTimeout(timeout);
                urlConnection.setReadTimeout(timeout);
                urlConnection.setRequestProperty("User-Agent", AdWhirlUtil.getUserAgent());
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                // try-with-resources closes the body stream before the response code is read.
                try (final OutputStream out = urlConnection.getOutputStream()) {
                    out.write(dataToSend);
                }
                int statusCode = urlConnection.getResponseCode();
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    result[0] = AdWhirlUtil.streamToString(urlConnection.getInputStream());
                    // An empty body is treated as a failure with code 1<<12.
                    if (result[0].isEmpty()) {
                        lastSendReceiveStatus = 1 << 12;
                        extendedSendReceiveStatus = "Empty/malformed response";
                        result[0] = null;
                        return new Exception(extendedSendReceiveStatus);
                    } else {
                        String contentType = urlConnection.getContentType();
                        // The comparison is exact, so a type that carries a parameter such as a
                        // charset is also rejected.
                        if (!"application/json".equals(contentType)) {
                            lastSendReceiveStatus = 1<<11;
                            extendedSendReceiveStatus = "Wrong content type: " + contentType;
                            result[0] = null;
                            return new Exception(extendedSendReceiveStatus);
                        } else {
                            return null;
                        }
                    }
                } else if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST)    {
                    // HTTP 400 becomes a fixed JSON reply with -1, 0 and empty values. The caller
                    // then still parses it and advances the state; for example, "attempted":0
                    // makes the statistics show the no-statistics text.
                    result[0] = "{\"rank\":-1,\"relative-rank\":-1,\"total_players\":-1,\"player_rating\":-1,\"bestuxdate\":\"?\",\"puzzle_rating\":-1,\"min-moves\":-1,\"solved\":-1,\"attempted\":0,\"solution\":\"\",\"puzzle_rating_inc\":0,\"player_rating_inc\":0,\"game\":-1}";
                    return null;
                } else {
                    // Example: status 500 gives code 1024 with the text "Invalid HTTP status:
                    // 500".
                    lastSendReceiveStatus = 1<<10;
                    extendedSendReceiveStatus = "Invalid HTTP status: "+statusCode;
                    retException = new Exception(extendedSendReceiveStatus);
                }
            } catch (Throwable e) {
                e.printStackTrace();

                // Covers connection errors and timeouts, reusing code 1<<9.
                lastSendReceiveStatus = 1<<9;
                extendedSendReceiveStatus = e.getLocalizedMessage();
                retException = e;
            } finally {
                if (urlConnection != null){
                    urlConnection.disconnect();
                }
            }
            return retException;
        });

        // Records the last request and response in app preferences. The response is null after a
        // failure.
        saveLastRequestAndResponse(s, result[0]);

        return result[0];
    }

    private void saveLastRequestAndResponse(String request, String response) {
        CardGameApplication.getAppPrefsEditor().putString("_lastRequest", request).putString("_lastResponse", response).apply();
    }

    private void notifyListeners() {
        // Sent through the application's local broadcast manager, so only in-process receivers get
        // it.
        CardGameApplication.getLbm().sendBroadcast(new Intent("STAT_STATE_CHANGED"));
    }



    // RATINGS UPDATE METHODS


    public void updateRatings() {
        // States 4 and above have a deal known to the server, and the flags skip multiplay play.
        if (!D.MULTIPLAY && !D.FINISHING_MULTIPLAY_DEAL_IN_SINGLEPLAY && solitaireStatData.state >= 4) {
            // The suffix stays "*" if the request fails, since it is cleared only after a
            // successful parse.
            this.updatePendingSuffix = "*";
            String inputString = prepareGetInfoCommandToSend(solitaireStatData);
            notifyListeners();
            // Performs network I/O on the caller's thread. On Android this must not be the main
            // thread.
            String result = httpGetAndReceive(inputString);
            if (result != null && getJObjectAndParseCommons(result, solitaireStatData) != null) {
                this.updatePendingSuffix = "";
                notifyListeners();
            }
        }
    }

    /**
     * Builds the path appended to the base URL, for example
     * "/getinfo?game=klondike&device_id=…&player_id=…&player_domain=2". Values are appended as
     * they are.
     */
    private String prepareGetInfoCommandToSend(@NonNull SolitaireStatData searchStat) {
        StringBuilder builder = new StringBuilder();
        builder.append("/getinfo");
        builder.append("?game=");
        builder.append(searchStat.gameName);
        builder.append("&device_id=");
        builder.append(deviceIdString);
        if (searchStat.playerId != null && !searchStat.playerId.isEmpty()) {
            builder.append("&player_id=");
            builder.append(searchStat.playerId);
            builder.append('&');
            builder.append("player_domain");
            builder.append('=');
            builder.append("2");
        }
        return builder.toString();
    }

    @Nullable
    private String httpGetAndReceive(String inputString) {
        // Unlike the POST method, this one does not set status codes. Every failure simply returns
        // null.
        if (D.GDPR_IGC_RESTRICTION) {
            return null;
        }

        final String[] result = {null};

        TrafficStats.setThreadStatsTag(-1289850646);
        AdWhirlUtil.doWithProgressiveTimeoutAttempts(timeout -> {
            HttpsURLConnection urlConnection = null;
            try {
                URL url = new URL("https://cardgames.example/stat" + inputString);
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setHostnameVerifier((hostname, session) -> {
                    HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                    return hv.verify("cardgames.example", session);
                });
                urlConnection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
                urlConnection.setRequestMethod("GET");
                urlConnection.setConnectTimeout(timeout);
                urlConnection.setReadTimeout(timeout);
                urlConnection.setRequestProperty("User-Agent", AdWhirlUtil.getUserAgent());
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                int statusCode = urlConnection.getResponseCode();
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    result[0] = AdWhirlUtil.streamToString(urlConnection.getInputStream());
                    // Empty bodies and non-JSON content types both give null, which updateRatings
                    // treats as no update.
                    if (result[0].isEmpty()) {
                        result[0] = null;
                    } else {
                        if (!"application/json".equals(urlConnection.getContentType())) {
                            result[0] = null;
                        }
                    }
                } else if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    // The same fixed reply as in the POST method, so a 400 still counts as a
                    // successful update.
                    result[0] = "{\"rank\":-1,\"relative-rank\":-1,\"total_players\":-1,\"player_rating\":-1,\"bestuxdate\":\"?\",\"puzzle_rating\":-1,\"min-moves\":-1,\"solved\":-1,\"attempted\":0,\"solution\":\"\",\"puzzle_rating_inc\":0,\"player_rating_inc\":0,\"game\":-1}";
                }
            } catch (Exception e) {
                // Returning the exception lets the retry helper try again, and result stays null
                // unless a later attempt succeeds.
                return e;
            } finally {
                if (urlConnection != null){
                    urlConnection.disconnect();
                }
            }
            return null;
        });
        saveLastRequestAndResponse(inputString, result[0]);
        return result[0];
    }

    String getPlayerID() {
        return solitaireStatData.playerId;
    }

    long getSeed() {
        // Throws NumberFormatException while the preset is empty, so it is valid only after
        // setStateInitialized.
        return Long.parseLong(solitaireStatData.preset);
    }
}
