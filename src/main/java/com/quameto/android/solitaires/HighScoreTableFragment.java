/*
 * Builds a high-score screen at runtime from stored preferences and lets the user open online
 * leaderboards or reset local statistics. onViewCreated takes the column layout params and the
 * empty TableLayout from the inflated layout. initTable then fills _scoresVector through
 * getScoresForGame and turns each entry into TableRow objects via createTableRow and
 * createColumnText. The reset button opens a confirmation dialog. Its yes branch clears stored
 * score keys, may open a second dialog about the Vegas bank, and rebuilds the table by emptying
 * _content and calling initTable again. Open dialogs are flagged in the saved instance state and
 * reopened after recreation.
 */
package com.quameto.android.solitaires;

import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.adwhirl.util.AdWhirlUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.quameto.android.russiancell.R;

import java.util.ArrayList;
import java.util.Vector;

public class HighScoreTableFragment extends Fragment
{
    /**
     * Kept so onSaveInstanceState can tell whether either confirmation is on screen and dismiss
     * it; bankClearDialog is only created in the klondikeGame path of clearStats or on restore.
     */
    private Dialog clearDialog, bankClearDialog;
    private SaveGame saveGame;

    // the preferences object
    private CardGameApplication.SolitairePreferences _prefs;
    // the vector of strings
    // for the upcoming table
    private Vector<String[]> _scoresVector;
    // row configurations
    private ViewGroup.LayoutParams _col1Layout;
    private ViewGroup.LayoutParams _col2Layout;
    private ViewGroup.LayoutParams _col3Layout;
    // content holder
    private TableLayout _content;
    /**
     * Adds scores to vector
     *
     * @param gameName      the name of the game used by prefs
     * @param buttonClass   the score preference key part
     * @param scoreName     the name of the Score
     * @param optionsSuffix the suffix for other options
     * @param optionsName   the options text description for localization
     */
    private void addScoresToVector(String gameName, String buttonClass, String scoreName, String optionsSuffix, String optionsName) {
        // Integer.MIN_VALUE marks an absent key, so a score that was never written yields no row;
        // the key joins game, class and suffix, e.g. russiancellHiScoreVegasBy3Timed.
        final int score = _prefs.getInt(gameName + buttonClass + optionsSuffix, Integer.MIN_VALUE);
        // add only defined ones
        if (score != Integer.MIN_VALUE) {
            // Any class containing Vegas is shown as money, so 150 becomes "$150", while other
            // scores print as plain integers; the second cell is the label followed directly by
            // the options text.
            if (buttonClass.contains("Vegas")) {
                _scoresVector.add(new String[]{"$" + score, scoreName + optionsName});
            } else {
                _scoresVector.add(new String[]{Integer.toString(score), scoreName + optionsName});
            }
        }
    }

    /**
     * Adds scores to vector
     *
     * @param gameName    the name of the game used by prefs
     * @param buttonClass the score preference key part
     * @param scoreName   the name of the Score
     */
    private void addScoresToVector(String gameName, String buttonClass, String scoreName) {
        // add both timed and standard to the scores
        addScoresToVector(gameName, buttonClass, scoreName, "Timed", "(" + getString(R.string.timed) + ")");
        // The timed entry is added first, so for each class the timed row comes before the untimed
        // one.
        addScoresToVector(gameName, buttonClass, scoreName, "", "");
    }

    /**
     * Finds scores for each game
     */
    private void getScoresForGame() {
        // The branches choose which key families to read; only the klondikeGame branch reads Vegas
        // keys, and the last branch reads just the deal-by-1 standard and simple scores, the
        // standard one with an empty label.
        if (D.klondikeGame) {
            // get all the correct scores
            for (int i = 1; i <= 4; i++) {
                addScoresToVector("russiancell", "HiScoreStandardBy" + i, getString(R.string.dealby) + " " + i);
                addScoresToVector("russiancell", "HiScoreVegasBy" + i, getString(R.string.vegas) + " " + getString(R.string.dealby) + " " + i);
            }
        } else if (D.spideretteGame) {
            // get all the correct scores
            for (int i = 1; i <= 4; i++) {
                addScoresToVector("russiancell", "HiScoreStandardBy" + i, "Suits: " + i);
            }
        } else if (D.gladiatorGame) {
            // get all the correct scores
            for (int i = 1; i <= 4; i++) {
                addScoresToVector("russiancell", "HiScoreStandardBy" + i, getString(R.string.dealby) + " " + i);
            }
        } else {
            // get all the correct scores
            addScoresToVector("russiancell", "HiScoreStandardBy1", "");
            addScoresToVector("russiancell", "HiScoreSimpleBy1", getString(R.string.simple));
        }
    }

    /**
     * Creates a column for the table
     *
     * @param text     the text to display in the text
     * @param cellType if 0 then primary cell, if 1 then secondary cell, else header
     */
    private TextView createColumnText(String text, int cellType) {
        AppCompatTextView column = new AppCompatTextView(getActivity());

        column.setText(text);

        // cellType 0 uses the platform dark-theme primary text color, 2 uses colorPrimary, and any
        // other value, including 1, uses colorAccent.
        column.setTextColor(
                ContextCompat.getColor(getActivity(), cellType == 0 ? android.R.color.primary_text_dark :
                        (cellType == 2 ? R.color.colorPrimary : R.color.colorAccent)));

        // Sizes are in dp: 16 for primary cells, 12 for secondary, 18 for any other type such as
        // headers.
        column.setTextSize(TypedValue.COMPLEX_UNIT_DIP, cellType == 0 ? 16 : (cellType == 1 ? 12 : 18));
        return column;
    }

    /**
     * Creates a Table Row
     *
     * @param rowType   the row kind: 0 = normal, 1 = buttons row, 2 = header
     * @param col1      The first Column
     * @param col2      The second Column
     * @param col3      The third Column
     * @param gameType  The Game Type
     */
    private void createTableRow(int rowType, TextView col1, TextView col2, TextView col3, String gameType) {
        TableRow row = new TableRow(getActivity());

        // Buttons row: the leaderboard button stays disabled until signed in and is removed from
        // layout when gPlusEnabled is off; both buttons carry the game type as their tag.
        if (rowType == 1) {

            CardAppConfig.FeaturesConfig featuresConfig = CardGameApplication.getAppConfig().getFeaturesConfig();

            Button button = new AppCompatButton(getActivity());
            button.setText(R.string.globalScores);
            button.setTag(gameType);
            button.setEnabled(CardGameApplication.isSignedIn);
            button.setVisibility(featuresConfig.gPlusEnabled ? View.VISIBLE : View.GONE);
            button.setOnClickListener(onClickListener);
            row.addView(button);

            Button resetButton = new AppCompatButton(getActivity());
            resetButton.setText(R.string.pref_ResetSt);
            resetButton.setTag(gameType);
            resetButton.setOnClickListener(clearListener);
            row.addView(resetButton);
        }
        // Null columns are skipped, so a row may hold one, two or three cells, each using the
        // layout params of the matching header view.
        if (col1 != null) row.addView(col1, _col1Layout);
        if (col2 != null) {
            // The 60-pixel end padding and end gravity keep the score right-aligned away from the
            // options column; only normal rows get a bold score.
            col2.setPadding(0, 0, 60, 0);
            col2.setGravity(Gravity.END);

            if (rowType == 0)
                col2.setTypeface(Typeface.DEFAULT_BOLD);

            row.addView(col2, _col2Layout);
        }
        if (col3 != null) row.addView(col3, _col3Layout);

        row.setMinimumHeight(30);

        // Converts 16 dp to pixels, e.g. 32 px at density 2; headers get bottom padding only,
        // button rows top and bottom, normal rows none.
        int paddingDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                16, getResources().getDisplayMetrics());

        if (rowType == 2) {
            row.setPadding(0, 0, 0, paddingDp);
        } else if (rowType == 1) {
            row.setPadding(0, paddingDp, 0, paddingDp);
        }
        // Rows are appended in call order, so the sequence of calls in initTable is the visual
        // order of the table.
        _content.addView(row);
    }

    /**
     * the click listener "leaderboard" button
     */
    private final View.OnClickListener onClickListener = v -> {
        onButton();
    };

    /**
     * the click listener clear stats button
     */
    private final View.OnClickListener clearListener = v -> {
        onButtonClear();
    };

    /**
     * Called on leaderboard button
     *
     */
    private void onButton() {
        // Returns early unless both the application flag and a last signed-in account are present;
        // the leaderboards intent arrives asynchronously and is started with request code 5001
        // only on success.
        if (!CardGameApplication.isSignedIn) return;
        Context ctx = CardGameApplication.getAppContext();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(ctx);

        if (account == null) return;
        /*
         * getAllLeaderboardsIntent returns an Intent used for showing all leaderboards.
         * This should be launched using startActivityForResult
         */
        Games.getLeaderboardsClient(ctx, account)
                .getAllLeaderboardsIntent()
                .addOnSuccessListener(
                        intent -> startActivityForResult(intent, 5001)
        );
    }

    /**
     * Called on Reset stats button
     */
    private void onButtonClear() {
        // The returned dialog is kept so its showing state can be saved and restored across
        // recreation.
        clearDialog = showClearDialog();
    }

    private void removeTimedAndNotTimed(SharedPreferences.Editor editor, String prefName) {
        // Each score key has a twin with the Timed suffix, matching the keys read in
        // addScoresToVector.
        editor.remove(prefName).remove(prefName + "Timed");
    }

    /**
     * Clear local stats and rewrite the saved game snapshot
     */
    private void clearStats() {
        // SaveGame is initialised before any key is removed; for klondikeGame the bank dialog
        // opens while this method keeps running, since showing a dialog does not wait for the
        // user's answer.
        saveGame = SaveGame.getInstance();
        saveGame.init();
        if (D.klondikeGame) {
            bankClearDialog = showClearBankDialog();
        }
        SharedPreferences.Editor edit = CardGameApplication.getAppPrefsEditor();

        String gamePref = "russiancell";

        // Removes the standard and simple keys for deal-by 1 to 4 with their timed twins, plus the
        // played and won counters; Vegas keys are left to clearBankValue.
        for (int i = 1; i <= 4; i++) {
            removeTimedAndNotTimed(edit, gamePref + "HiScoreStandardBy" + i);
            removeTimedAndNotTimed(edit, gamePref + "HiScoreSimpleBy" + i);
            edit.remove(gamePref + "Played")
                    .remove(gamePref + "Won");
        }
        edit.apply();

        // Once the snapshot has loaded, it is rewritten and the fragment is popped from the back
        // stack; a failure there, such as getActivity returning null after detach, is reported as
        // non-fatal.
        saveGame.loadFromSnapshotAsyncThen(() -> {
            saveGame.writeSnapshot(true);
            try {
                getActivity().getFragmentManager().popBackStack();
            } catch (Throwable e) {
                AdWhirlUtil.NonFatalError.collectReport(e);
            }
        });
    }
    /**
     * Deletes every Vegas score key, then recomputes the bank only if the stored params say Vegas
     * scoring is on.
     */
    private void clearBankValue() {
        InitialGameState initialState = new InitialGameState();
        initialState.loadParams();
        GameStates gameStates = new GameStates(initialState);
        SharedPreferences.Editor edit = CardGameApplication.getAppPrefsEditor();
        for (int i = 1; i <= 4; i++) {
            removeTimedAndNotTimed(edit, "russiancell" + "HiScoreVegasBy" + i);
        }
        edit.apply();
        final int savedMode = gameStates.getCurrentMode();
        // Switching to mode 0 makes the following loads and writes target that mode; the saved
        // mode is restored at the end whether or not Vegas applies.
        gameStates.switchMode(0, false);
        if (initialState.isVegas) {
            gameStates.loadMoves();
            ArrayList<GameStates.MoveParameters> list = gameStates.getCurrentMovesList();
            // With no recorded moves the bank becomes -52; otherwise each move's bank is set to
            // its own score, the last move's value is kept, and 208 is mapped to 0.
            if (list == null || list.isEmpty()) {
                GameStates._bankValueNew = -52;
            } else {
                for (GameStates.MoveParameters moveParameters : list) {
                    moveParameters._bankValueNew = moveParameters._score;
                    GameStates._bankValueNew = moveParameters._bankValueNew;
                    if(GameStates._bankValueNew == 208) GameStates._bankValueNew = 0;
                }
                gameStates.writeMoves();
            }
            gameStates.storeCurrentBank(GameStates._bankValueNew);
            gameStates.saveState();
        }
        gameStates.switchMode(savedMode, false);
    }

    private void clearSnapshot() {
        // Rewrites the cloud snapshot only when signed in; both answers of the bank dialog call
        // it.
        if (!CardGameApplication.isSignedIn) return;
        SaveGame.getInstance().writeSnapshot(true);
    }

    private Dialog showClearBankDialog() {
        AlertDialog.Builder adb = new MyAlertDialogBuilder(getActivity(), null);
        adb.setMessage(R.string.clearBank);
        // Yes also resets the bank and redraws the table so Vegas rows disappear; No only rewrites
        // the snapshot.
        adb.setPositiveButton(R.string.yes, (dialog, which) -> {
                clearSnapshot();
                clearBankValue();
                // Refresh the table
                _scoresVector = null;
                _content.removeAllViews();
                initTable();
        });
        adb.setNegativeButton(R.string.no, (dialog, which) -> {
                clearSnapshot();
        });
        adb.create();
        return adb.show();
    }
    /**
     * Show the clear dialog
     */
    private Dialog showClearDialog() {
        AlertDialog.Builder adb = new MyAlertDialogBuilder(getActivity(), null);
        adb.setMessage(getString(R.string.pref_ResetStConfirm));
        // Yes clears stats, then empties the table and rebuilds it from the now-removed keys;
        // initTable allocates a new _scoresVector, so nulling the old one is safe.
        adb.setPositiveButton(R.string.yes, (dialog, which) -> {
                clearStats();
                // Refresh the table
                _scoresVector = null;
                _content.removeAllViews();
                initTable();
        });
        adb.setNegativeButton(R.string.no, null);
        adb.create();
        return adb.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Applies fade animations to the activity transition that follows the pause.
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hiscoretable, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        _prefs = CardGameApplication.getAppPrefs();

        Toolbar toolbar = view.findViewById(R.id.solitaireToolbar);
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float minScreenSize = Math.min(metrics.widthPixels, metrics.heightPixels);
        // The gradient radius is three quarters of the shorter screen side, e.g. 1080x1920 pixels
        // gives 810.
        GradientDrawable background = (GradientDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.scores_back_light);
        if (background != null) {
            background.setGradientRadius(minScreenSize * .75f);
            View table = view.findViewById(R.id.highscoresLayout);
            table.setBackgroundDrawable(background);
        }
        // get the column params
        _col1Layout = view.findViewById(R.id.tableName).getLayoutParams();
        // The header views' layout params are reused for every data cell so that the columns line
        // up with the XML header.
        _col2Layout = view.findViewById(R.id.tableScore).getLayoutParams();
        _col3Layout = view.findViewById(R.id.tableOptions).getLayoutParams();
        // get the empty content in order to write the hi scores
        _content = view.findViewById(R.id.tableContent);

        // The table is built before dialogs are restored; the flags come from onSaveInstanceState,
        // and a fresh dialog is built whenever the field is null.
        initTable();
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("clear_dialog_showing", false)) {
                if (clearDialog != null) {
                    clearDialog.show();
                } else {
                    clearDialog = showClearDialog();
                }
            }
            if (savedInstanceState.getBoolean("bank_dialog_showing", false)) {
                if (bankClearDialog != null) {
                    bankClearDialog.show();
                } else {
                    bankClearDialog = showClearBankDialog();
                }
            }
        }
    }

    private void initTable() {

        // init the vector
        _scoresVector = new Vector<>();

        // the header Message
        String headerMessage;
        boolean noRecords = false;
        // Set the page title
        try {
            ComponentName cn = getActivity().getComponentName();
            // The application label becomes the title row; any failure leaves it null and is
            // reported as non-fatal.
            headerMessage = (String) getActivity().getPackageManager().getActivityInfo(cn, 0).applicationInfo.loadLabel(getActivity().getPackageManager());
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport(e);
            headerMessage = null;
        }
        // first get the scores
        getScoresForGame();
        // get the number of won and played games
        int won = _prefs.getInt("russiancell" + "Won", 0);
        // Played is stored one higher than shown and is never shown below won; e.g. Played 11 and
        // Won 4 give 10 played and 40 percent, while missing keys give 0 played.
        int played = Math.max(_prefs.getInt("russiancell" + "Played", 1) - 1, won);
        // The percentage uses integer division and is 0 when nothing was played, which avoids
        // dividing by zero.
        final String playedWonMessage = String.format(getString(R.string.playedwon), played, won, played > 0 ? (won * 100) / played : 0);
        String finalMessageHeader;

        int multiWon = _prefs.getInt("russiancellmultiWin", 0);
        // The multi-win count is appended only when it is positive.
        if (multiWon > 0) {
            finalMessageHeader = playedWonMessage + String.format(getString(R.string.multiPlayedWons), multiWon);
        } else finalMessageHeader = playedWonMessage;

        int counter = 0;
        int scoresSize = _scoresVector.size();

        // create the header, 2 is for headers
        createTableRow(2, createColumnText(getString(R.string.game), 2), createColumnText(getString(R.string.score), 2), createColumnText(getString(R.string.options), 2), null);
        // With no scores, the title and played/won rows show only if a game was played; otherwise
        // only the header remains and a toast reports no records.
        if (scoresSize == 0) {
            if (played > 0) {
                createTableRow(0, createColumnText(headerMessage, 0), null, null, null);
                // played won cell
                createTableRow(0, createColumnText(finalMessageHeader, 1), null, null, null);
            } else
                noRecords = true;
        } else {
            createTableRow(0, createColumnText(headerMessage, 0), null, null, null);
            // loop through the scores
            for (String[] scores : _scoresVector) {
                // if this is the first, then include the winWon Message
                if (counter == 0) {
                    // played won cell
                    createTableRow(0, createColumnText(finalMessageHeader, 1), createColumnText(scores[0], 0), createColumnText(scores[1], 0), null);
                } else {
                    // Later scores get an empty first cell, so the played/won text appears once,
                    // beside the first score.
                    createTableRow(0, createColumnText("", 1), createColumnText(scores[0], 0), createColumnText(scores[1], 0), null);
                }
                counter++;
            }
            // Blank spacer row after the scores.
            createTableRow(0, createColumnText("", 1), null, null, null);
            // clear the vector
            _scoresVector.clear();
        }
        // if there were no records, report them
        if (noRecords) {
            Toast.makeText(getActivity(), R.string.norecords, Toast.LENGTH_LONG).show();
        } else {
            String gameName = "russiancell";
            // Buttons row with empty placeholders in columns two and three; it appears whenever
            // there is any record to reset.
            createTableRow(1, null, createColumnText("", 1), createColumnText("", 1), gameName);

            // play-won separator
            createTableRow(0, createColumnText("", 1), null, null, null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Dialogs are dismissed only after their state is recorded, and onViewCreated reopens them
        // from these flags.
        if (clearDialog != null && clearDialog.isShowing()) {
            outState.putBoolean("clear_dialog_showing", true);
            clearDialog.dismiss();
        }
        if (bankClearDialog != null && bankClearDialog.isShowing()) {
            outState.putBoolean("bank_dialog_showing", true);
            bankClearDialog.dismiss();
        }
    }
}
