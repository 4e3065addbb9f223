/*
 * Custom View that draws one line of text over a black outline, optionally with a tinted vector
 * icon to its left. Measuring sizes the view from the paint metrics, the padding, the outline
 * width and the icon margin, and caches the ascent that onDraw uses for the baseline, so drawing
 * relies on a prior measure. Changing the text or the icon visibility requests a new layout
 * because both change the measured size. Changing the color re-renders the icon, whose tint is
 * derived from it.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.graphics.ColorUtils;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

public class LabelView extends View {

	private final Context mContext;
	
	private boolean		mIconVisible;
	private Bitmap 		mBitmap;
	private String 		mText;
	private Paint 		mTextPaint;
	private int 		mColor;
	private int 		mAscent;

	/**
	 * Extra pixels reserved for the outline, which is also drawn at twice this stroke width.
	 */
	private int			mShadowShift;
	private int			mIconResourceId;

	
	public LabelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// The XML constructor always uses unit scaling and icon resource 0.
		float textScaling = 1.0f;
		int resourceId = 0;
		initLabelView(textScaling, resourceId);
	}

	final void initLabelView(float scaling, int resourceId) {
		mIconResourceId = resourceId;
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(22 * scaling); // TODO - bad API(R.dimen...)
		mIconVisible = false;
		// Color.TRANSPARENT equals the field's default 0, so this call changes nothing and the
		// text starts transparent.
		setTextColor(Color.TRANSPARENT);
		mText = "";

		// The outline is 2 pixels for enlarged text, else 1.
		mShadowShift = (scaling > 1.0f) ? 2 : 1;
	}

	public void setText(String msg) {
		mText = msg;
		// Layout is requested because the measured width follows the text.
		requestLayout();
		invalidate();
	}
	
	public void setTextColor(int color) {
		if( mColor != color ) {
			mColor = color;
			// The icon is redrawn because its tint is derived from the text color.
			if( mIconVisible ) {
				updateIcon();
			}
		}
	}
	
	public void setIconVisible(boolean visible) {
		// Hiding frees the bitmap at once; showing builds it only when the icon is currently
		// hidden.
		if( visible == false ) {
			if( mBitmap != null ) {
				mBitmap.recycle(); // free memory !!!
				mBitmap = null;
			}
		} else if( !mIconVisible ) {
			updateIcon();
		}
		
		if( mIconVisible != visible ) {
			requestLayout();
			invalidate();
			mIconVisible = visible;
		}
	}
	
	private void updateIcon() {
		VectorDrawableCompat icon = VectorDrawableCompat.create(mContext.getResources(), mIconResourceId, mContext.getTheme());
		
		// Without a drawable nothing changes, and any existing bitmap is kept.
		if( icon == null ) {
			return;
		}
		// The icon is 60% of the text height, e.g. 18 pixels for a 30-pixel line.
		final int ICON_SIZE = (getTextHeight()*60) / 100;
		
		// prepare drawable to draw
		if( mBitmap != null ) {
			mBitmap.recycle(); // free memory !!!
		}
		mBitmap = MyBitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
		
		Canvas iconCanvas = new Canvas(mBitmap);
		// use darker icon color to see it
		float[] hsv = new float[3]; 
		// The array receives HSL values, so index 2 is lightness, scaled to 75% to darken the
		// tint.
		ColorUtils.RGBToHSL(Color.red(mColor), Color.green(mColor), Color.blue(mColor), hsv);
		hsv[2] = hsv[2] * 75 / 100;
		if( hsv[2] > 1.0f ) {
			hsv[2] = 1.0f;
		}
		int colorFiltered = ColorUtils.HSLToColor(hsv);
		// SRC_ATOP paints the tint only where the icon is opaque.
		icon.setColorFilter(new PorterDuffColorFilter(colorFiltered, PorterDuff.Mode.SRC_ATOP));
		icon.setBounds(0, 0, ICON_SIZE, ICON_SIZE);
		icon.draw(iconCanvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = measureWidth(widthMeasureSpec);
		int h = measureHeight(heightMeasureSpec);
		setMeasuredDimension(w, h);
	}
	
	private int getTextMargin() {
		if( mBitmap == null ) {
			return 0;
		}
		// The margin is the icon size plus 15%: an 18-pixel icon gives 18 + 2 = 20.
		final int ICON_SIZE = (getTextHeight()*60) / 100;
		int textMargin = ICON_SIZE;
		textMargin += (ICON_SIZE * 15) / 100; // 15% of icon ->
		
		return textMargin;
	}
	
	private int getTextWidth() {
		// Adding 0.5 before the int cast rounds the sum to the nearest pixel.
		return (int)(mTextPaint.measureText(mText) + getPaddingLeft() +  getPaddingRight() + 
					 mShadowShift + 0.5 + getTextMargin());
	}
	
	private int getTextHeight() {
		// ascent() is negative, so negating it adds the space above the baseline.
		return (int)(-mTextPaint.ascent() + mTextPaint.descent() + getPaddingTop() + getPaddingBottom() + 
					 mShadowShift + 0.5);
	}
	
	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			result = getTextWidth();
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		
		return result;
	}

	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		// Caches the ascent for onDraw's baseline.
		mAscent = (int)mTextPaint.ascent();
		if( specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			result = getTextHeight();
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		
		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if( mBitmap != null ) {
			final int TEXT_HEIGHT = getTextHeight();
			final int ICON_SIZE = (TEXT_HEIGHT*60) / 100;
			int iconHorMargin = (TEXT_HEIGHT * 0) / 100;
			// Centres the icon vertically: a 30-pixel line and an 18-pixel icon leave 6 pixels
			// above it.
			int iconVertMargin = TEXT_HEIGHT-ICON_SIZE;
			iconVertMargin /= 2;
			
			canvas.drawBitmap(mBitmap, getPaddingLeft()+iconHorMargin, getPaddingTop()+iconVertMargin, null);
		}
		// First pass: a black fill plus a stroke twice the shadow shift wide forms the outline.
		mTextPaint.setColor(Color.BLACK);
		mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mTextPaint.setStrokeWidth(mShadowShift << 1);
		canvas.drawText(mText, getPaddingLeft() + getTextMargin(), getPaddingTop()-mAscent, mTextPaint);

		// Second pass draws the colored fill on top at the same position.
		mTextPaint.setStyle(Paint.Style.FILL);
		mTextPaint.setColor(mColor);
		canvas.drawText(mText, getPaddingLeft() + getTextMargin(), getPaddingTop()-mAscent, mTextPaint);
	}
}
