/*
 * Base for drawables painted by subclass code. draw passes the current bounds to customDraw. Alpha
 * and colour filter are set on the paint that subclasses draw with. The ConstantState makes new
 * drawables through newInstance.
 */
package com.quameto.android.solitaires;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

// A drawable painted in code; newInstance gives the copies that its ConstantState hands out.
public abstract class CustomDrawable extends Drawable {
	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final ConstantState state = new ConstantState() {
		@Override
		public Drawable newDrawable() {
			return newInstance();
		}

		@Override
		public int getChangingConfigurations() {
			// Declares that no configuration change affects this state.
			return 0;
		}
	};

	/**
	 * Must return a fresh drawable, so copies made through the ConstantState get their own paint
	 * and bounds.
	 */
	abstract Drawable newInstance();

	public abstract void customDraw(Canvas canvas, Rect bounds);

	@Override
	public void draw(Canvas canvas) {
		customDraw(canvas, getBounds());
	}

	@Override
	public ConstantState getConstantState() {
		return state;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}
}
