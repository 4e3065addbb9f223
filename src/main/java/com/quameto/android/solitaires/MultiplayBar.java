/*
 * A bar that shows both players of a multiplayer game: ratings, nicknames, avatars and an overlay
 * message for the game result or a lost connection. All values come from the MultiplayData model
 * held by MultiplayerController. The constructor registers a local broadcast receiver, and each
 * "event" extra is routed to update, an avatar refresh or checkForMessages. The collapsed layout
 * skips avatars and joins result text with a space instead of a newline. Owners call
 * unregisterReciever when the bar is discarded.
 */
package com.quameto.android.solitaires;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.russiancell.R;

public class MultiplayBar extends RelativeLayout{
	private final int _maxScores;
	/**
	 * Chooses the layout, suppresses avatar loading and picks the result-message separator.
	 */
	private final boolean _collapsed;

	/**
	 * The model instance is taken once at construction and shared with the controller.
	 */
	private final MultiplayData multiplayData = MultiplayerController.getInstance().getModel();
	private final View rootView;
	private CountDownTimer mpLeftTimer;
	private CountDownTimer mpRightTimer;
	private final BroadcastReceiver modelChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// When D.MULTIPLAY is false every event is ignored.
			if (!D.MULTIPLAY) {
				return;
			}
			final String event = intent.getStringExtra("event");
			// Events not listed below are ignored.
			switch (event) {
				case "game State Changed":
				case "game User Move":
					// Posted to the bar's own queue, so the refresh runs after the current receive
					// call returns.
					MultiplayBar.this.post(()-> MultiplayBar.this.update(true));
					break;
				case "game Local Avatar Changed":
					showLocalAvatar();
					break;
				case "game Remote Avatar Changed":
					showRemoteAvatar();
					break;
				case "game Finished Normal":
					checkForMessages();
					break;
				case "Connection Status Changed":
					checkForMessages();
					break;
			}
		}
	};

	public MultiplayBar(Context context, boolean collapsed, int maxScores){
		super(context);

		_maxScores = maxScores;
		_collapsed = collapsed;
		// With attachToRoot true, inflate returns this bar, so rootView is the bar holding the
		// inflated children.
		rootView = LayoutInflater.from(context).inflate(collapsed ? R.layout.multiplay_collapsed : R.layout.multiplay, this, true);

		showLocalAvatar();
		showRemoteAvatar();

		showOpponentCards(false);
		// registered once the view is built, so a failed build leaves no receiver behind
		CardGameApplication.getLbm().registerReceiver(modelChangeReceiver,
			new IntentFilter("com.quameto.solitaires.MultiplayerModelData.changed"));
	}

	public void removeMpTimers(){
		// Acts only when both timers exist; each is removed from its countdown container and the
		// references are cleared.
		if(mpLeftTimer == null || mpRightTimer == null) return;
		((RelativeLayout)rootView.findViewById(R.id.leftCountdown)).removeView(mpLeftTimer);
		((RelativeLayout)rootView.findViewById(R.id.rightCountdown)).removeView(mpRightTimer);
		mpLeftTimer = null;
		mpRightTimer = null;
	}

	// board model to view model synchronization
	public void setPlayerScores(int score, boolean animated){
		// The score is stored in the model first, because update reads from the model.
		multiplayData.setLocalPlayerScores(score);

		update(animated);
	}

	public void resetLocalTimer(int scores){
		// Resets only when the score rises past the last recorded reset; e.g. last 40: scores 40
		// does nothing, 45 resets and records 45.
		if(scores > multiplayData.getLastResetLocalScores()){
			multiplayData.resetLocalTimer();
			multiplayData.setlastTimerResetLocalScores(scores);
		}
	}

	private void setEmptyAttribute(ImageView attribute){
		// MULTIPLY with red tints the placeholder symbol red.
		ColorFilter csf = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
		attribute.setImageResource(R.drawable.symbol2);
		attribute.setColorFilter(csf);
	}

	private void showOpponentCards(boolean animated){
		throw new IllegalStateException("Unsupported legacy code");
	}

	public void update(boolean animated){
		TextView rightRating = rootView.findViewById(R.id.rightRating);
		TextView leftRating = rootView.findViewById(R.id.leftRating);

		TextView rightNic = rootView.findViewById(R.id.rightNic);
		TextView leftNic = rootView.findViewById(R.id.leftNic);

		// Without rightNic the layout has nothing to fill; the ratings are checked separately
		// because either may be absent.
		if(rightNic == null) return;

		if(rightRating != null){
			int remotePlayerRating = multiplayData.getRemotePlayerRating();
			rightRating.setText(""+remotePlayerRating);
		}

		if(leftRating != null) {
			int localPlayerRating = multiplayData.getLocalPlayerRating();
			leftRating.setText(""+localPlayerRating);
		}

		String RemotePlayerNick = multiplayData.getRemotePlayerNick();
		String LocalPlayerNick = multiplayData.getLocalPlayerNick();
		// A null or empty nickname leaves the previous text in place.
		if (RemotePlayerNick != null && !RemotePlayerNick.isEmpty()) {
			rightNic.setText(RemotePlayerNick);
		}
		if (LocalPlayerNick != null && !LocalPlayerNick.isEmpty()) {
			leftNic.setText(LocalPlayerNick);
		}


		showOpponentCards(animated);
	}

	private void checkForMessages(){
		// In state 103 the text is built from gameResult, and resultDetails is then appended.
		if(multiplayData.getCurrentGameState() == 103){
			String gameResult = multiplayData.getGameResult();
			String result_message = "";
			switch (gameResult) {
				case "PlayerWon":
					result_message = getContext().getString(R.string.playerWon, " \uD83D\uDC4D");
					break;
				case "PlayerLost":
					result_message = getContext().getString(R.string.playerLost);

					break;
				case "Draw":
					result_message = getContext().getString(R.string.draw);
					break;
			}

			// An unrecognized gameResult leaves the overlay as it is.
			if(result_message.isEmpty()) return;

			// E.g. "won\n" plus the detail line in full mode, "won " in collapsed mode; unknown
			// details leave just the separator at the end.
			result_message+=_collapsed ? " " : "\n";

			String resultDetails = multiplayData.getResultDetails();
			switch (resultDetails) {
				case "VictoryClaimed":
					result_message += getContext().getString(R.string.victory_claimed);
					break;
				case "PlayerResigned":
					result_message += getContext().getString(R.string.player_resigned);
					break;
				case "OpponentResigned":
					result_message += getContext().getString(R.string.opponent_resigned);
					break;
				case "GameSolved":
					result_message+= getContext().getString(R.string.gameSolved);
					break;
				case "GameAborted":
					result_message+= getContext().getString(R.string.game_aborted);
					break;
			}
			if(!result_message.isEmpty())
				showMessage(result_message, Color.YELLOW);
			else
				showMessage("", Color.TRANSPARENT);
		}

		// In state 102 the overlay shows a red connection error while disconnected and is hidden
		// otherwise.
		if(multiplayData.getCurrentGameState() == 102){
			if(!multiplayData.getConnected()){
				showMessage(getContext().getString(R.string.connection_error), Color.RED);
			}
			else{
				showMessage("", Color.TRANSPARENT);
			}
		}
	}

	private void showMessage(String text, int color){
		TextView messageView = rootView.findViewById(R.id.MessageOverlay);
		// Hiding keeps the old text and color on the view.
		if(text.isEmpty()) {
			messageView.setVisibility(INVISIBLE);
			return;
		}
		messageView.setVisibility(VISIBLE);
		messageView.setText(text);
		messageView.setTextColor(color);
		// Raises the overlay above its sibling views.
		messageView.bringToFront();
	}

	private void showLocalAvatar(){
		if (_collapsed) return;

		ImageView avatarImg = rootView.findViewById(R.id.leftAvatar);
		Bitmap avatarImageBitmap = multiplayData.getLocalPlayerAvatar();
		if(avatarImageBitmap == null) return;
		avatarImg.setImageBitmap(avatarImageBitmap);
	}

	private void showRemoteAvatar(){
		if(_collapsed) return;

		// A null bitmap keeps whatever image is already shown.
		Bitmap avatarImgBitmap = multiplayData.getRemoteAvatar();
		if(avatarImgBitmap == null) return;
		ImageView avatarImg = rootView.findViewById(R.id.rightAvatar);
		avatarImg.setImageBitmap(avatarImgBitmap);
	}

	public void unregisterReciever(){
		// Failures here are reported instead of thrown, so callers don't need their own handling.
		try {
			CardGameApplication.getLbm().unregisterReceiver(modelChangeReceiver);
		} catch (Throwable e) {
			AdWhirlUtil.NonFatalError.collectReport("LBM unregister failed", e);
		}
	}
}
