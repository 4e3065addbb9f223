/*
 * Animates a card from its previous layout position to the one now in its layout params,
 * optionally turning it over midway. The translation runs from minus the move distance to zero, so
 * the card is drawn at its old spot first and settles at its new params. Each running animation
 * increments the activity's shared _animationsCount and disables interaction. The last one to
 * finish re-enables input and, if an auto move is in progress, posts another autoHomeMove.
 */
package com.quameto.android.solitaires;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsoluteLayout;

import com.adwhirl.util.AdWhirlUtil;

/*package*/ class CardAnimation extends Animation
{
	private final transient SolitaireCardRef _card;

	int _fromX;
	int _fromY;

	private final transient CardGameActivity _activity;
	
	private int _rotationDirection;
	
	private boolean _animationInProgress = false;
	
	private boolean isCardFlipped;
	
	private float _centerX;
	private float _centerY;
	
	private final Runnable _autoHomeMove;

	public CardAnimation(SolitaireCardRef card)
	{
		_card = card;
		AbsoluteLayout.LayoutParams params = card._imageView._params;
		// The start point is the position at construction, and it is refreshed at each finish so
		// the next animation starts where this one ended.
		_fromX = params.x;
		_fromY = params.y;
		_activity = card._activity;
		_autoHomeMove =
				() -> {
					_activity.autoHomeMove(false);
                };
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		SolitaireCardRef card = _card;
		AbsoluteLayout.LayoutParams params = card._imageView._params;
		
		if ( interpolatedTime >= 1 )
		{
			_fromX = params.x;
			_fromY = params.y;
			
			card.applyFacedParams();
			
			if ( _animationInProgress )
			{
				_animationInProgress = false;
				
				final boolean validAnim = _activity._animationsCount > 0;
				AdWhirlUtil.NonFatalError.checkAndReportIfNot(validAnim );
				
				if ( validAnim && --_activity._animationsCount == 0 )
				{
					_activity._isInteractionDisabled = false;
					
					if ( _activity._autoMoveInProgress )
					{
						_activity.mainLayout.post( _autoHomeMove );
					}
				}
				
				_card.executeLandingAction();
			}
			return ;
		}
		
		
		if ( !_animationInProgress || interpolatedTime <= 0 )
		{		
			// A turn is needed only when the shown face differs from the card's state; left-handed
			// mode mirrors its direction.
			if (card._shownFacedUp == card._isFacedUp)
			{
				_rotationDirection = 0;
			}
			else
			{
				isCardFlipped = false;
				
				_centerX = params.width >> 1;
				_centerY =  params.height >> 1;
			
				_rotationDirection = card._shownFacedUp ? 1 : -1;
				if ( _activity._isLeftHanded )
				{
					_rotationDirection = -_rotationDirection; 
				}
			}
			if ( !_animationInProgress )
			{
				_animationInProgress = true;
	
				_activity._isInteractionDisabled = true;
				++_activity._animationsCount;
			}
		}
		
		float dx = params.x - _fromX;
		float dy = params.y - _fromY;
		
		Matrix m = t.getMatrix();

		if ( _rotationDirection == 0 )
		{
			// For a plain move the offset is (t − 1) × distance, so t = 0 draws the card at its
			// old spot and t = 1 at its new one.
			interpolatedTime -= 1;
			
			m.setTranslate( dx * interpolatedTime, dy * interpolatedTime );

			return;
		}

		float animTranslate;
		
		// During a turn the card holds its old spot until halfway, then moves with 2t − 2, going
		// from −1 at t = 0.5 to 0 at t = 1.
		if ( interpolatedTime <= 0.5f )
		{
			animTranslate = -1;
		}
		else
		{
			animTranslate = 2 * interpolatedTime - 2;
		}

		float sc = (float)Math.sin( Math.PI * interpolatedTime);

		m.setTranslate( dx * animTranslate - _rotationDirection * _centerX * sc, dy * animTranslate );
		
		// With direction 1 at t = 0.25 the coefficient becomes 0.75 − 1 = −0.25, and the width
		// scales to 1 − 0.5 = 0.5, shrinking to zero at t = 0.5.
		float skewCoef = _rotationDirection < 0 ? interpolatedTime : 1 - interpolatedTime;

		if ( skewCoef > 0.5 )
		{
			skewCoef -= 1;
		}
		
		if ( skewCoef != 0 )
		{
			m.preSkew( 0, (float)Math.tan( Math.PI * skewCoef ), _centerX, _centerY );
	
			skewCoef = skewCoef < 0 ? -skewCoef : skewCoef;
			
			m.preScale( 1 - 2 * skewCoef, 1, _centerX, _centerY );
		}
		
		// The face is swapped once, at the midpoint, when the card's drawn width has shrunk to
		// zero.
		if ( !isCardFlipped && interpolatedTime >= 0.5f )
		{
			isCardFlipped = true;
			card.applyFacedParams();
		}
	}		


}
