/*
 * Keeps a card's model and its table view together: suit, value, face, the deck it lies in, and a
 * SolitaireImageView placed by AbsoluteLayout params. _isFacedUp is the logical face and
 * _shownFacedUp is the drawn one, and applyFacedParams copies the first into the second. Moves
 * either jump or start a CardAnimation lasting D.MOVE_DURATION. A landing action stored by
 * executeOnLanding runs here only when the move needs no animation.
 */
package com.quameto.android.solitaires;

import android.graphics.Point;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;

public class SolitaireCardRef {
	public int _suit;
	public int _value;
	int _packNo;

	public boolean _isFacedUp;
	boolean _shownFacedUp;
	boolean _visible;

	public SolitaireDeckRef _deckRef;
	final transient CardGameActivity _activity;
	final SolitaireImageView _imageView;

	private Runnable _landingAction;

	private static final String VALUES = "A23456789TJQK";
	private static final String SUITS = "CDHS";

	// a bare card: no view, not drawn (markers, ghosts)
	public SolitaireCardRef(int suit, int value) {
		_suit = suit;
		_value = value;
		_activity = null;
		_imageView = null;
		_visible = false;
	}

	// a card of the table, with its view in the activity's main layout
	public SolitaireCardRef(int suit, int value, CardGameActivity activity) {
		_suit = suit;
		_value = value;
		_activity = activity;
		_visible = true;
		_imageView = new SolitaireImageView(this, null, activity);
		activity.mainLayout.addView(_imageView);
	}

	public void initCard(int suit, int value, boolean facedUp, int packNo) {
		_suit = suit;
		_value = value;
		_packNo = packNo;
		// The face is set both logically and as drawn, so no flip follows. Reusing the card also
		// drops its deck and any pending landing action.
		_isFacedUp = _shownFacedUp = facedUp;
		_visible = true;
		_deckRef = null;
		_landingAction = null;
		if (_imageView != null) {
			_imageView.resetViewAppearance();
			_imageView.setInactive(false);
			_imageView.invalidate();
		}
	}

	// turn the card as part of the move in progress
	public void setFacedUp(boolean facedUp) {
		// Turning to the face the card already has records no step.
		if (_isFacedUp == facedUp)
			return;

		SolitaireDeckRef deck = _deckRef;
		if (deck != null) {
			ArrayList<SolitaireAtomicMove> moves = _activity.getMoveInProgress();
			int pos = deck._cards.indexOf(this);
			SolitaireAtomicMove last = moves.isEmpty() ? null : moves.get(moves.size() - 1);
			// If the last step put a card at this exact spot, the flip is folded into that step's
			// face-after instead of adding a new step. For example, a card moved to deck 3
			// position 5 and then turned gives one step with _facedDest updated.
			if (last != null && last._destDeckIndex == deck.getIndex() && last._destCardIndex == pos)
				last._facedDest = facedUp;
			else
				moves.add(new SolitaireAtomicMove(deck.getIndex(), pos, _isFacedUp, deck.getIndex(), pos, facedUp));
		}
		_isFacedUp = facedUp;

		if (_activity._canAnimate) {
			Animation current = _imageView.getAnimation();
			if (current == null || current.hasEnded())
				startAnimation();
		} else {
			applyFacedParams();
		}
	}

	// turn the card without recording it (animate false: while dealing)
	public void setFacedUp(boolean facedUp, boolean animate) {
		if (animate) {
			setFacedUp(facedUp);
			return;
		}
		_isFacedUp = facedUp;
		applyFacedParams();
	}

	public void setPosition(int x, int y) {
		finishAnimation();
		AbsoluteLayout.LayoutParams params = _imageView._params;
		params.x = x;
		params.y = y;
		_imageView.requestLayout();
	}

	public void moveTo(int x, int y) {
		AbsoluteLayout.LayoutParams params = _imageView._params;
		if (params.x == x && params.y == y) {
			executeLandingAction();
			return;
		}
		// Cards in the dragged card's deck jump without animation, and so does every card when
		// animation is off.
		boolean dragged = _activity._draggingCard != null && _deckRef == _activity._draggingCard._deckRef;
		if (!_activity._canAnimate || dragged) {
			finishAnimation();
			params.x = x;
			params.y = y;
			_imageView.requestLayout();
			executeLandingAction();
			return;
		}
		// The CardAnimation is created while the params still hold the start position; only then
		// are they moved to the target.
		finishAnimation();
		CardAnimation animation = new CardAnimation(this);
		params.x = x;
		params.y = y;
		_imageView.requestLayout();
		animation.setDuration(D.MOVE_DURATION);
		_imageView.startAnimation(animation);
	}

	private void startAnimation() {
		finishAnimation();
		CardAnimation animation = new CardAnimation(this);
		animation.setDuration(D.MOVE_DURATION);
		_imageView.startAnimation(animation);
	}

	// ends a running animation at once, so that CardAnimation's counters stay right
	private void finishAnimation() {
		Animation current = _imageView.getAnimation();
		if (current == null)
			return;
		if (current.hasStarted() && !current.hasEnded())
			current.getTransformation(current.getStartTime() + current.getStartOffset() + current.getDuration() + 1, new Transformation());
		_imageView.clearAnimation();
	}

	public void applyFacedParams() {
		_shownFacedUp = _isFacedUp;
		if (_imageView != null)
			_imageView.invalidate();
	}

	public void executeOnLanding(Runnable action) {
		_landingAction = action;
	}

	public void executeLandingAction() {
		// The action is cleared before it runs, so it runs at most once and can store a new
		// landing action itself.
		Runnable action = _landingAction;
		_landingAction = null;
		if (action != null)
			action.run();
	}

	// 0 normal, 1 active, 2 destination, 3 part of the movable group
	public void setCardState(int state) {
		if (_imageView == null)
			return;
		int color;
		switch (state) {
			case 1: color = 0x7FFFC700; break;
			case 2: color = 0x4F00FF00; break;
			case 3: color = 0x4FFFC700; break;
			// Any state other than 1 to 3 gives 0, which clears the highlight.
			default: color = 0;
		}
		_imageView.highlightImageView(color);
	}

	public void highlightImageView(int color) {
		if (_imageView != null)
			_imageView.highlightImageView(color);
	}

	public void resetViewAppearance() {
		if (_imageView != null)
			_imageView.resetViewAppearance();
	}

	public void getVisualHintPointTo(Point result) {
		AbsoluteLayout.LayoutParams params = _imageView._params;
		// For example, a card at (100,200) sized 80x120 gives (140,230): centred across and a
		// quarter of the height down.
		result.set(params.x + _activity.cardWidth / 2, params.y + _activity.cardHeight / 4);
	}

	@Override
	public String toString() {
		// Suit 2 with value 9, face up, prints "TH+"; out-of-range numbers print as digits.
		String value = _value >= 0 && _value < VALUES.length() ? VALUES.substring(_value, _value + 1) : String.valueOf(_value);
		String suit = _suit >= 0 && _suit < SUITS.length() ? SUITS.substring(_suit, _suit + 1) : String.valueOf(_suit);
		return value + suit + (_isFacedUp ? "+" : "-");
	}
}
