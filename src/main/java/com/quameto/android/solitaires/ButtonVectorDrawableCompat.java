/*
 * A button that reads four custom drawable attributes from XML and sets them as its left, top,
 * right and bottom compound drawables at their intrinsic sizes. On API 21 and above the TypedArray
 * loads the drawables directly. Below that, resource IDs are resolved through AppCompatResources,
 * which can inflate vector drawables on older platforms.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatButton;

public class ButtonVectorDrawableCompat extends AppCompatButton {

    public ButtonVectorDrawableCompat(Context context, AttributeSet attrs) {
        // Passes defStyleAttr 0, so both constructors end in initAttrs.
        this(context, attrs, 0);
    }

    public ButtonVectorDrawableCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
    }
    private void initAttrs(Context context, AttributeSet attrs) {
        // With null attrs nothing is read or set.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ButtonVectorDrawableCompat);
            Drawable drawableLeft = null;
            Drawable drawableRight = null;
            Drawable drawableBottom = null;
            Drawable drawableTop = null;

            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                drawableLeft = typedArray.getDrawable(
                        R.styleable.ButtonVectorDrawableCompat_drawableLeftCompat);
                drawableTop = typedArray.getDrawable(
                        R.styleable.ButtonVectorDrawableCompat_drawableTopCompat);
                drawableRight = typedArray.getDrawable(
                        R.styleable.ButtonVectorDrawableCompat_drawableRightCompat);
                drawableBottom = typedArray.getDrawable(
                        R.styleable.ButtonVectorDrawableCompat_drawableBottomCompat);
            } else {

                // -1 is the default returned when the attribute is absent, and only in that case
                // is the side left null.
                int drawableLeftId = typedArray.getResourceId(
                        R.styleable.ButtonVectorDrawableCompat_drawableLeftCompat,-1);
                if(drawableLeftId != -1)
                    drawableLeft = AppCompatResources.getDrawable(context,
                            drawableLeftId);

                int drawableTopId = typedArray.getResourceId(
                        R.styleable.ButtonVectorDrawableCompat_drawableTopCompat,-1);
                if(drawableTopId != -1)
                    drawableTop = AppCompatResources.getDrawable(context,
                            drawableTopId);

                int drawableRightId = typedArray.getResourceId(
                        R.styleable.ButtonVectorDrawableCompat_drawableRightCompat,-1);
                if(drawableRightId != -1)
                    drawableRight = AppCompatResources.getDrawable(context,
                            drawableRightId);

                int drawableBottomId = typedArray.getResourceId(
                        R.styleable.ButtonVectorDrawableCompat_drawableBottomCompat,-1);
                if(drawableBottomId != -1)
                    drawableBottom = AppCompatResources.getDrawable(context,
                            drawableBottomId);
            }
            // A null entry leaves that side with no drawable; the argument order is left, top,
            // right, bottom.
            setCompoundDrawablesWithIntrinsicBounds(drawableLeft,
                    drawableTop, drawableRight, drawableBottom);
            // The TypedArray is recycled once all four reads are done and is not touched
            // afterwards.
            typedArray.recycle();
        }
    }

}
