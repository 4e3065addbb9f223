/*
 * Runs the waiting screen shown while a two-player match is being paired. Between onResume and
 * onPause it listens for local broadcasts about model changes: a started game switches to the
 * ready layout, a finished game closes the screen, and avatar or connection changes refresh the
 * player panel. Once pairing is ready, a one-second Handler countdown stored in the model ticks
 * down to zero. At zero, finishWithOK saves the model and returns the deal number and preset to
 * the caller. Back and the button end the screen with that result if pairing is finished, and
 * without a result otherwise.
 */
package com.quameto.android.solitaires;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.russiancell.R;

public class MultiplayPairing extends AppCompatActivity {

    /**
     * Static, so one handler is shared by every instance. It is created lazily on the thread that
     * first starts the countdown and reset to null when the countdown stops.
     */
    private static Handler _secTimerHandler;

    private View _pairingReadyMessage;
    private TextView _pairingProgressMessage;
    private View _pairingProgress;
    private View _pairingInfo;
    private ImageView _leftAvatar;
    private ImageView _rightAvatar;
    private TextView _leftPlayerName;
    private TextView _rightPlayerName;
    private TextView _leftPlayerRating;
    private TextView _rightPlayerRating;
    private TextView _multiplayDealBy;
    private Button _pairingButton;

    private MultiplayData model;

    /**
     * Dispatches on the "event" extra and ignores unknown events. It is registered in onResume and
     * removed in onPause and onStop.
     */
    private final BroadcastReceiver modelChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getStringExtra("event");
            switch (event) {
                case "game Finished Normal":
                case "game Finished Abnormal":
                    finishWithCancel();
                    break;
                case "game Started":
                    setMultiplayPairingReady(true);
                    updateFormData();
                    break;
                case "game Local Avatar Changed":
                case "game Remote Avatar Changed":
                case "Connection Status Changed":
                    updateFormData();
                    break;
            }
        }
    };

    /**
     * One countdown tick: with the timer at 1, it sets the timer to 0 and calls finishWithOK. The
     * following updateButton then finds no time left, so setup1secTimer drops the handler instead
     * of posting again.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            model.setMultiplayStartTimer(model.getMultiplayStartTimer() - 1);

            if (model.getMultiplayStartTimer() <= 0) {
                finishWithOK();
            }

            updateButton();
        }
    };

    /**
     * Called on every broadcast and on resume. A null or empty nick falls back to the you/opponent
     * strings, and an empty rating falls back to "?".
     */
    private void updateFormData() {
        String leftPlayerNameValue = model.getLocalPlayerNick();
        String rightPlayerNameValue = model.getRemotePlayerNick();
        String leftPlayerRatingValue = String.valueOf(model.getLocalPlayerRating());
        String rightPlayerRatingValue = String.valueOf(model.getRemotePlayerRating());
        int dealBy = model.getDealBy();

        // The progress line asks the player to relax while connected and to check the connection
        // otherwise.
        if (model.getConnected()) {
            _pairingProgressMessage.setText(R.string.relax);
        } else {
            _pairingProgressMessage.setText(R.string.checkConnection);
        }

        if (leftPlayerNameValue != null && !leftPlayerNameValue.isEmpty()) {
            _leftPlayerName.setText(leftPlayerNameValue);
        } else {
            _leftPlayerName.setText(R.string.you);
        }
        if (rightPlayerNameValue != null && !rightPlayerNameValue.isEmpty()) {
            _rightPlayerName.setText(rightPlayerNameValue);
        } else {
            _rightPlayerName.setText(R.string.opponent);
        }
        if (!leftPlayerRatingValue.isEmpty()) {
            _leftPlayerRating.setText(leftPlayerRatingValue);
        } else {
            _leftPlayerRating.setText("?");
        }
        if (!rightPlayerRatingValue.isEmpty()) {
            _rightPlayerRating.setText(rightPlayerRatingValue);
        } else {
            _rightPlayerRating.setText("?");
        }

        _multiplayDealBy.setText(getString(R.string.dealby) + " " + dealBy);

        // Avatars are replaced only once the model has them. Clearing the filter removes the tint
        // put on the placeholder in onCreate, so the real picture shows in its own colours.
        if (model.getLocalPlayerAvatar() != null) {
            _leftAvatar.clearColorFilter();
            _leftAvatar.setImageBitmap(model.getLocalPlayerAvatar());
        }
        if (model.getRemoteAvatar() != null) {
            _rightAvatar.clearColorFilter();
            _rightAvatar.setImageBitmap(model.getRemoteAvatar());
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multiplay_pairing);

        // The model has to be set before the avatar check below and before the click listener or
        // receiver can use it.
        model = MultiplayerController.getInstance().getModel();

        _pairingReadyMessage = findViewById(R.id.pairingReady);
        _pairingProgressMessage = findViewById(R.id.pairingProgressMessage);
        _pairingProgress = findViewById(R.id.pairingProgress);
        _pairingInfo = findViewById(R.id.pairingInfo);
        _leftAvatar = findViewById(R.id.leftAvatar);
        if(model.getLocalPlayerAvatar() == null) {
            final PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.colorPrimary),
                    PorterDuff.Mode.SRC_ATOP);
            _leftAvatar.setColorFilter(colorFilter);
            _leftAvatar.setImageResource(R.drawable.ic_multiplay_person);
        }
        _rightAvatar = findViewById(R.id.rightAvatar);
        // The right placeholder is always red at first, until updateFormData finds a remote
        // avatar.
        final PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
        _rightAvatar.setImageResource(R.drawable.ic_multiplay_person);
        _rightAvatar.setColorFilter(colorFilter);
        _leftPlayerName = findViewById(R.id.leftPlayerName);
        _rightPlayerName = findViewById(R.id.rightPlayerName);
        _leftPlayerRating = findViewById(R.id.leftPlayerRating);
        _rightPlayerRating = findViewById(R.id.rightPlayerRating);
        _multiplayDealBy = findViewById(R.id.multiplayDialBy);
        _pairingButton = findViewById(R.id.pairingButton);

        // Zeroing the timer before setup1secTimer cancels any pending tick and discards the
        // handler, so no tick fires after the screen ends.
        _pairingButton.setOnClickListener(view -> {
            model.setMultiplayStartTimer(0);
            setup1secTimer();
            if (model.getIsPairingFinished()) {
                finishWithOK();
            } else {
                finishWithCancel();
            }
        });
    }

    /**
     * Each call re-arms the countdown, so every tick schedules the next one through here.
     */
    private void updateButton() {
        _pairingButton.setText(model.getIsPairingFinished() ?
                getString(R.string.dealBut) + " (" + model.getMultiplayStartTimer() + ")" :
                getString(R.string.cancel));
        _pairingButton.setVisibility(model.getIsPairingFinished() ? View.INVISIBLE : View.VISIBLE);
        setup1secTimer();
    }

    private void showView(View v) {
        v.setVisibility(View.VISIBLE);
    }

    private void hideView(View v) {
        v.setVisibility(View.GONE);
    }

    /**
     * Pending messages are cleared first so ticks never stack. A new tick is posted one second
     * ahead only while the timer is positive; otherwise the handler is dropped.
     */
    private void setup1secTimer() {
        if (_secTimerHandler != null) {
            _secTimerHandler.removeCallbacksAndMessages(null);
        }

        if (model.getMultiplayStartTimer() > 0) {
            if (_secTimerHandler == null) {
                _secTimerHandler = new Handler();
            }
            _secTimerHandler.postDelayed(timerRunnable, 1000);
        } else {
            _secTimerHandler = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void setMultiplayPairingReady(boolean value) {

        if (value) {
            showView(_pairingReadyMessage);
            hideView(_pairingProgressMessage);
            hideView(_pairingProgress);
            showView(_pairingInfo);
            if (!model.getIsPairingFinished()) {
                model.setMultiplayStartTimer(1);
            }
        } else {
            hideView(_pairingReadyMessage);
            showView(_pairingProgressMessage);
            showView(_pairingProgress);
            hideView(_pairingInfo);
            model.setMultiplayStartTimer(0);
        }

        model.setIsPairingFinished(value);
        updateButton();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (model.getIsPairingFinished()) {
                finishWithOK();
            } else {
                finishWithCancel();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        final IntentFilter intentFilter = new IntentFilter("com.quameto.solitaires.MultiplayerModelData.changed");
        CardGameApplication.getLbm().registerReceiver(modelChangeReceiver, intentFilter);
        setMultiplayPairingReady(model.getIsPairingFinished());
        updateFormData();
        super.onResume();
    }

    @Override
    public void onStop() {
        try {
            CardGameApplication.getLbm().unregisterReceiver(modelChangeReceiver);
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport("LBM unregister failed", e);
        }

        if (_secTimerHandler != null) {
            _secTimerHandler.removeCallbacks(timerRunnable);
        }
        super.onStop();
    }

    @Override
    public void onPause() {
        try {
            CardGameApplication.getLbm().unregisterReceiver(modelChangeReceiver);
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport("LBM unregister failed", e);
        }
        super.onPause();
    }

    /**
     * Saves the model, then sends back the deal number as "MPDealBy" and the preset as
     * "parameter_long" with result code 4933.
     */
    private void finishWithOK() {
        Intent returnIntent = new Intent();
        model.saveState();
        returnIntent.putExtra("MPDealBy", model.getDealBy());
        returnIntent.putExtra("parameter_long", model.getPresetNumber());
        setResult(4933, returnIntent);
        finish();
    }

    /**
     * Finishes without calling setResult, so the caller receives the default cancelled result.
     */
    private void finishWithCancel() {
        finish();
    }

}
