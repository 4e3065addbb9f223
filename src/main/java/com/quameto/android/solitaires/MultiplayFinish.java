/*
 * Shows the end-of-match summary for a two-player game, with the local player on the left and the
 * remote player on the right. onCreate installs the toolbar and looks up the views, then takes the
 * shared model from MultiplayerController. loadValues copies the model into static display strings
 * and resource ids, and updateFormData pushes those into the views, so it needs both earlier steps
 * to have run. Whenever the screen pauses, the model's game state is overwritten and saved.
 */
package com.quameto.android.solitaires;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quameto.android.russiancell.R;

public class MultiplayFinish extends AppCompatActivity {

    /**
     * Display values are static, so they outlive a single activity instance and keep whatever the
     * last loadValues call stored.
     */
    private static Bitmap leftAvatar;
    private static Bitmap rightAvatar;
    private static int rightRatingDiffColor, leftRatingDiffColor;
    private static String leftPlayerName = "You";
    private static String leftPlayerRating = "?";
    private static String leftPlayerRatingDiff = "?";
    private static String rightPlayerName = "Opponent";
    private static String rightPlayerRating = "?";
    private static String rightPlayerRatingDiff = "?";
    private static String leftPoints = "?";
    private static String rightPoints = "?";
    /**
     * Resource ids chosen from the game result; they start at 0 and keep their previous value when
     * the result matches none of the three cases.
     */
    private static int iconResource;
    private static int gameResultResource;
    
    private MultiplayData model;

    private ImageView _leftAvatar;
    private ImageView _rightAvatar;
    private TextView _leftPlayerName;
    private TextView _rightPlayerName;
    private TextView _leftPlayerRating;
    private TextView _rightPlayerRating;
    private TextView _leftPlayerRatingDiff;
    private TextView _rightPlayerRatingDiff;
    private TextView _leftPoints;
    private TextView _rightPoints;
    private ImageView _gameResultIcon;
    private ActionBar _actionBar;

    /**
     * Nicks are copied only when non-null; otherwise the previous static value stays, which starts
     * as "You" or "Opponent".
     */
    private void loadValues() {

        leftAvatar = model.getLocalPlayerAvatar();
        rightAvatar = model.getRemoteAvatar();
        
        if (model.getLocalPlayerNick() != null) {
            leftPlayerName = model.getLocalPlayerNick();
        }
        
        if (model.getRemotePlayerNick() != null) {
            rightPlayerName = model.getRemotePlayerNick();
        }
        
        leftPlayerRating = String.valueOf(model.getLocalPlayerRating());
        rightPlayerRating = String.valueOf(model.getRemotePlayerRating());

        int leftPlayerRatingDiffValue = model.getLocalPlayerRatingDelta();
        int rightPlayerRatingDiffValue = model.getRemotePlayerRatingDelta();

        // A non-zero delta becomes an arrow plus its magnitude: +12 gives U+25B2 (up-pointing
        // triangle) then "12", and -7 gives U+25BC (down-pointing triangle) then "7"; zero gives
        // an empty label.
        if (leftPlayerRatingDiffValue != 0) {
            char diffChar = leftPlayerRatingDiffValue > 0 ? (char) 0x25B2 : (char) 0x25BC;
            leftPlayerRatingDiff = Character.toString(diffChar) + Math.abs(leftPlayerRatingDiffValue);
        } else {
            leftPlayerRatingDiff = "";
        }
        if (rightPlayerRatingDiffValue != 0) {
            char diffChar = rightPlayerRatingDiffValue > 0 ? (char) 0x25B2 : (char) 0x25BC;
            rightPlayerRatingDiff = Character.toString(diffChar) + Math.abs(rightPlayerRatingDiffValue);
        } else {
            rightPlayerRatingDiff = "";
        }

        // These hold colour resource ids that updateFormData resolves later. Both sides end up
        // green for zero or positive and red for negative, even though the comparisons are written
        // the opposite way round.
        leftRatingDiffColor = leftPlayerRatingDiffValue >= 0 ? android.R.color.holo_green_dark : android.R.color.holo_red_light;
        rightRatingDiffColor = rightPlayerRatingDiffValue < 0 ? android.R.color.holo_red_light : android.R.color.holo_green_dark;

        leftPoints = String.valueOf(model.getLocalPlayerScores());
        rightPoints = String.valueOf(model.getRemotePlayerScores());

        // Matching against the model's result text is exact and case-sensitive; it selects both
        // the result icon and the toolbar title.
        String gameResult = model.getGameResult();
        switch(gameResult){
            case "PlayerWon":
                iconResource = R.drawable.ic_multiplay_win;
                gameResultResource = R.string.multiplay_win;
                break;
            case "PlayerLost":
                iconResource = R.drawable.ic_multiplay_lost;
                gameResultResource = R.string.multiplay_lost;
                break;
            case "Draw":
                iconResource = R.drawable.ic_multiplay_draw;
                gameResultResource = R.string.multiplay_draw;
                break;
        }
    }

    /**
     * A missing avatar is replaced by the generic person icon, tinted with the primary colour on
     * the left and red on the right; SRC_ATOP keeps the icon's own shape.
     */
    private void updateFormData() {


        if(leftAvatar == null) {
            final PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.colorPrimary),
                    PorterDuff.Mode.SRC_ATOP);
            _leftAvatar.setColorFilter(colorFilter);
            _leftAvatar.setImageResource(R.drawable.ic_multiplay_person);
        } else {
            _leftAvatar.setImageBitmap(leftAvatar);
        }
        if(rightAvatar == null) {
            final PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
            _rightAvatar.setImageResource(R.drawable.ic_multiplay_person);
            _rightAvatar.setColorFilter(colorFilter);
        } else {
            _rightAvatar.setImageBitmap(rightAvatar);
        }
        _leftPlayerName.setText(leftPlayerName);
        _rightPlayerName.setText(rightPlayerName);
        _leftPlayerRating.setText(leftPlayerRating);
        _rightPlayerRating.setText(rightPlayerRating);
        _leftPlayerRatingDiff.setText(leftPlayerRatingDiff);
        _leftPlayerRatingDiff.setTextColor(getResources().getColor(leftRatingDiffColor));
        _rightPlayerRatingDiff.setText(rightPlayerRatingDiff);
        _rightPlayerRatingDiff.setTextColor(getResources().getColor(rightRatingDiffColor));
        _leftPoints.setText(leftPoints);
        _rightPoints.setText(rightPoints);
        _gameResultIcon.setImageResource(iconResource);
        // The title is a string resource id, so setTitle resolves it to text.
        _actionBar.setTitle(gameResultResource);

    }

    /**
     * _actionBar is non-null only after setSupportActionBar, so this must run after the toolbar is
     * installed in onCreate.
     */
    private void findViews() {
        _actionBar = getSupportActionBar();
        _leftAvatar = findViewById(R.id.leftPlayerIcon);
        _rightAvatar = findViewById(R.id.rightPlayerIcon);
        _leftPlayerName = findViewById(R.id.leftPlayerNick);
        _rightPlayerName = findViewById(R.id.rightPlayerNick);
        _leftPlayerRating = findViewById(R.id.leftRatingValue);
        _rightPlayerRating = findViewById(R.id.rightRatingValue);
        _leftPlayerRatingDiff = findViewById(R.id.leftRatingDiff);
        _rightPlayerRatingDiff = findViewById(R.id.rightRatingDiff);
        _gameResultIcon = findViewById(R.id.gameResultIcon);
        _leftPoints = findViewById(R.id.leftPointsValue);
        _rightPoints = findViewById(R.id.rightPointsValue);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multiplay_finish);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        findViews();

        // Puts a close icon in place of the usual up arrow.
        _actionBar.setHomeAsUpIndicator(R.drawable.ic_close);
        _actionBar.setDisplayHomeAsUpEnabled(true);

        model = MultiplayerController.getInstance().getModel();

        loadValues();

        updateFormData();

    }

    @Override
    protected void onPause() { // Clear game state in any case
        super.onPause();
        clearGameState();
    }

    /**
     * The state is set before saveState so the saved copy includes it.
     */
    private void clearGameState() {
        model.setCurrentGameState(100);
        model.saveState();
    }

}
