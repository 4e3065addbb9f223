/*
 * Draws one card as a View placed by AbsoluteLayout parameters: either a card face cut from a
 * sprite sheet, or the shared back bitmap, or a replacement bitmap set through setUnfacedBitmap.
 * Its size comes only from applyDimensions, and onMeasure reports that size back. One Paint serves
 * every draw, so the color filter set by the AnimatedHighlight animator tints whatever is drawn.
 * AnimatedAlpha fades the whole view to give the inactive look. A touch is only recorded on the
 * activity as the clicked view and is otherwise left to other handlers.
 */
package com.quameto.android.solitaires;

import android.animation.ArgbEvaluator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.util.HashMap;

@SuppressLint("ViewConstructor")
public class SolitaireImageView extends View {

    final SolitaireCardRef _cardRef;
    final transient CardGameActivity _activity;
    private final Rect viewableRect = new Rect();
    final SolitaireDeckRef _deckOnlyRef;
    final AbsoluteLayout.LayoutParams _params;
    private Bitmap unfacedBitmap;
    final Paint _paint = new Paint();

    public SolitaireImageView(SolitaireCardRef cardRef, SolitaireDeckRef deckRef, CardGameActivity activity) {
        super(CardGameApplication.getAppContext());
        _cardRef = cardRef;
        _deckOnlyRef = deckRef;
        _activity = activity;
        _params = new AbsoluteLayout.LayoutParams(0, 0, 0, 0);
        setLayoutParams(_params);
        setDrawingCacheEnabled(false);
        setWillNotCacheDrawing(true);
        applyDimensions(_activity.cardWidth, _activity.cardHeight);
    }

    public void applyDimensions(final int width, final int height) {
        setMeasuredDimension(width, height);
        _params.width = width;
        _params.height = height;
        viewableRect.set(0, 0, width, height);
        requestLayout();
    }

    public void setUnfacedBitmap(Bitmap unfacedBitmap_) {
        unfacedBitmap = unfacedBitmap_;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (_activity.rootLayout.isGuiUpdatePending()) return;
        // The replacement bitmap takes priority over the card. A null _cardRef or an invisible
        // card draws nothing.
        if (unfacedBitmap != null) {
            canvas.drawBitmap(unfacedBitmap, 0.f, 0.f, _paint);
        } else if (_cardRef != null && _cardRef._visible) {
            if (_cardRef._shownFacedUp)
                drawFacedUpCardToCanvas(canvas, viewableRect, _paint);
            else {
                // The back bitmap is drawn unscaled at the origin, unlike the face, which is
                // stretched into viewableRect. A missing back bitmap leaves the view blank.
                Bitmap bmp = CardsParameters.cardsParameters.getBackBitmap();
                if (bmp != null) {
                    canvas.drawBitmap(bmp, 0.f, 0.f, _paint);
                }
            }
        }
    }

    /**
     * Every instance shares this rectangle and each face lookup overwrites it, so it only holds
     * the source area for the draw in progress.
     */
    private static final Rect facedSheetRect = new Rect();

    public void drawFacedUpCardToCanvas(Canvas c, Rect dstRect, Paint paint) {
        CardsParameters cardParams = CardsParameters.cardsParameters;
        // getSheetIndexAndRect fills facedSheetRect with the card's area on a sheet and returns
        // which sheet holds it. This drawBitmap overload then scales that area into dstRect.
        int idx = cardParams.getSheetIndexAndRect(facedSheetRect, _cardRef._suit, _cardRef._value);
        final Bitmap bm = cardParams.getSheetByIndex(idx);
        if (bm != null) {
            c.drawBitmap(bm, facedSheetRect, dstRect, paint);
        }

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While interaction is disabled or a visual move is running, the touch is consumed and
        // ignored, so no new drag starts from this view.
        if (_activity._isInteractionDisabled || _activity.visualMoveTransaction.inProgress())
            return true;
        // The first touched view is kept until clickedView is cleared. Returning false leaves the
        // event unconsumed, so handlers further up the view tree still process it.
        if (_activity.clickedView == null)
            _activity.clickedView = this;
        return false;
    }

    /**
     * The rectangle comes from the layout parameters, not the laid-out position, so it reflects
     * the latest assigned x, y and size. Example: x 10, y 20 and size 90 by 120 give 10, 20, 100,
     * 140.
     */
    public void getScreenRect(Rect outRect) {
        outRect.left = _params.x;
        outRect.top = _params.y;
        outRect.right = outRect.left + _params.width;
        outRect.bottom = outRect.top + _params.height;
    }

    /**
     * Keeps the current alpha next to the animator so each new fade starts from wherever the
     * previous one left the view.
     */
    static class AnimatedAlpha extends ValueAnimator {

        private float alpha = 1.f;
        static FloatEvaluator alphaEvaluator = new FloatEvaluator();

        AnimatedAlpha(AnimatorUpdateListener listener) {
            addUpdateListener(listener);
        }

        void setAlpha(float a) {
            alpha = a;
        } // set without animation

        float getAlpha() {
            return alpha;
        } // get current alpha

        @SuppressWarnings("SameParameterValue")
        void animateTo(float newAlpha, long duration) {
            setObjectValues((Float) alpha, (Float) newAlpha);
            setEvaluator(alphaEvaluator);
            setDuration(duration);
            setRepeatCount(0);
            start();
        }
    }

    /**
     * Each animation frame goes through applyAlpha, which stores the value back into animatedAlpha
     * and applies it to the view.
     */
    final AnimatedAlpha animatedAlpha = new AnimatedAlpha(animator -> applyAlpha((Float) animator.getAnimatedValue()));

    private void applyAlpha(final float alpha_) {
        animatedAlpha.setAlpha(alpha_);
        setAlpha(alpha_);
    }

    static class AnimatedHighlight extends ValueAnimator {

        private int argb = 0; //no highlighting. 0xff_00_00_ff - for full blue highlighting.

        static class SimpleArgbEvaluator extends ArgbEvaluator {
            static final Integer argbTransparent = 0x00_00_00_00;

            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                // Any color whose alpha byte is zero is normalized to fully transparent black, so
                // 0x00ff0000 and 0 behave the same. Fades to or from "no highlight" therefore
                // interpolate toward zero channels.
                startValue = ((((Integer) startValue) & 0xff_000000) == 0) ? argbTransparent : startValue;
                endValue = ((((Integer) endValue) & 0xff_000000) == 0) ? argbTransparent : endValue;
                return super.evaluate(fraction, startValue, endValue);
            }
        }

        /**
         * Holds one filter per distinct ARGB value and is shared by all views. Intermediate colors
         * produced during animations are cached as well.
         */
        static final HashMap<Integer, PorterDuffColorFilter> cachedFilters = new HashMap<>(512, 0.75f);
        static final SimpleArgbEvaluator highlightAnimationEvaluator = new SimpleArgbEvaluator();

        AnimatedHighlight(AnimatorUpdateListener listener) {
            // REVERSE mode makes a repeat run back from the target to the start color, and blink
            // relies on this.
            setRepeatMode(ValueAnimator.REVERSE);
            addUpdateListener(listener);
        }

        void setColor(int argb_) { // set without animation
            argb = argb_;
        }

        int getColor() {
            return argb;
        } // get current color

        PorterDuffColorFilter getFilterByColor(int clr) {
            // Color 0 yields null, which removes the filter from the paint.
            if (clr == 0) return null;
            PorterDuffColorFilter pdCFptr = cachedFilters.get(clr);
            if (pdCFptr == null) {
                // SRC_ATOP paints the color only over the bitmap's existing pixels, so transparent
                // areas stay transparent.
                pdCFptr = new PorterDuffColorFilter(clr, PorterDuff.Mode.SRC_ATOP);
                cachedFilters.put(clr, pdCFptr);
            }
            return pdCFptr;
        }

        @SuppressWarnings("SameParameterValue")
        void animateTo(int newColor, long duration) {
            animateTo(newColor, duration, 0);
        }

        @SuppressWarnings("unused")
        void blink(int clr) {
            animateTo(clr, D.MOVE_DURATION, 1);
        }

        @SuppressWarnings("SameParameterValue")
        void animateTo(int newColor, long duration, int repeatCount) {
            setObjectValues(argb, newColor);
            setEvaluator(highlightAnimationEvaluator);
            // ValueAnimator applies the duration to each pass. With blink's repeatCount of 1, each
            // of the two passes lasts twice the given duration.
            setDuration(duration * (repeatCount + 1));
            setRepeatCount(repeatCount);
            start();
        }
    }

    final AnimatedHighlight overlayHighlight = new AnimatedHighlight(animator -> applyHighlightFilter((Integer) animator.getAnimatedValue()));

    private void applyHighlightFilter(final int argb_) { // can be called by animation
        overlayHighlight.setColor(argb_);
        PorterDuffColorFilter pdCFptr = overlayHighlight.getFilterByColor(argb_);
        // Filters are cached by color, so an unchanged color returns the same instance and the
        // redraw is skipped.
        if (pdCFptr == _paint.getColorFilter()) return;
        _paint.setColorFilter(pdCFptr);
        invalidate();
    }

    public void highlightImageView(int color) {
        if ((overlayHighlight.getColor() == color) && !overlayHighlight.isStarted())
            return;
        if (!_activity._canAnimate) {
            // end() jumps the animator to its final value and fires the listener once. The
            // requested color is then applied directly.
            if (overlayHighlight.isStarted())
                overlayHighlight.end();
            applyHighlightFilter(color);
        } else
            overlayHighlight.animateTo(color, D.MOVE_DURATION);
    }

    public void setInactive(boolean inactive) {
        float newAlpha = inactive ? 0.37647f : 1.0f;
        // Follows the same pattern as highlightImageView: do nothing when already at the target
        // and idle, jump straight to it when animations are off, and animate otherwise.
        if (animatedAlpha.getAlpha() == newAlpha && !animatedAlpha.isStarted())
            return;
        if (!_activity._canAnimate) {
            if (animatedAlpha.isStarted())
                animatedAlpha.end();
            applyAlpha(newAlpha);
        } else
            animatedAlpha.animateTo(newAlpha, D.MOVE_DURATION);
    }

    public void resetViewAppearance() {
        highlightImageView(0); // no highlighting
        setVisibility(VISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(_params.width, _params.height); // size is set explicitly by applyDimensions()
    }

}
