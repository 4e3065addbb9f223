/*
 * Full-size view that paints the game background, using a solid color when no background bitmap is
 * set, and rebuilds the game when its size changes.
 */
package com.quameto.android.solitaires;

import android.graphics.Canvas;

public class SolitaireBackground extends MyFrameLayout {

	CardGameActivity _activity;	
	
	public SolitaireBackground (CardGameActivity activity) {
		super(activity.getApplicationContext());
		_activity = activity;
	}

	
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		// Before secondary init is done a resize does nothing; afterwards state and undo are saved
		// before reinit rebuilds the game.
		if (_activity._secondaryInitDone) {
			_activity.saveState();
			_activity.saveUndo();
			_activity.reinit();
		} 
		
	}


	@Override
	protected void onDraw(Canvas canvas) {				
		if (_activity.backgroundBitmapRef == null)
			canvas.drawColor(_activity._backGroundColor);
		else
			canvas.drawBitmap(_activity.backgroundBitmapRef, 0, 0, null);
	}
	
}
