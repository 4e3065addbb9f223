/*
 * Renders card images with rounded corners and a border, and caches them. The single enum instance
 * holds two caches keyed by index: one over the symbol drawables, drawn tinted, and one over the
 * card backs. Each cache is emptied when the card size or border color changes. All rendering ends
 * in drawRoundBorderedBitmap, which also draws the cardset previews: it cuts one cell from a sheet
 * bitmap, masks it to a rounded rectangle and strokes the border. Its Paint, RectF and Rect
 * scratch objects are fields reused by every call.
 */
package com.quameto.android.solitaires;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.util.SparseArray;

import com.quameto.android.russiancell.R;

enum RoundedBitmap {
    roundedBitmap;

    private final int[] backs = new int[]{
            R.drawable.back0,
            R.drawable.back1,
            R.drawable.back2,
            R.drawable.back3,
            R.drawable.back4,
            R.drawable.back5,
            R.drawable.back6,
            R.drawable.back7,
            R.drawable.back8,
            R.drawable.back9,
            R.drawable.back10};

    /**
     * Indexes 0 and 1 both map to symbol1, so symbolN sits at index N.
     */
    private final int[] symbols = new int[]{
            R.drawable.symbol1,
            R.drawable.symbol1,
            R.drawable.symbol2,
            R.drawable.symbol3,
            R.drawable.symbol4,
            R.drawable.symbol5,
            R.drawable.symbol6,
            R.drawable.symbol7,
            R.drawable.symbol8,
            R.drawable.symbol9,
            R.drawable.symbol10,
            R.drawable.symbol11,
            R.drawable.symbol12,
            R.drawable.symbol13,
            R.drawable.symbol14,
            R.drawable.symbol15,
            R.drawable.symbol16,
            R.drawable.symbol17};

    /**
     * Decodes and rounds one drawable per index on first request at the current card size, and
     * keeps the result until the size or border color changes.
     */
    private class RoundedIndexedBitmap {
        private int cachedCard_w = 0;
        private int cachedCard_h = 0;
        private int cachedBorderColor = 0;
        private final SparseArray<Bitmap> cachedBitmaps = new SparseArray<>();
        private final int[] resourceArray;
        final boolean tinted;

        RoundedIndexedBitmap(int[] resourceArray, boolean tinted) {
            this.resourceArray = resourceArray;
            this.tinted = tinted;
        }

        private void clearCache() {
            cachedBitmaps.clear();
        }

        Bitmap getRoundBorderedBitmapFromSheetByIndex(int index) {
            Bitmap img = null;
            CardsParameters cardsParameters = CardsParameters.cardsParameters;
            int currentBorderColor = cardsParameters.getBorderColor();
            int card_w = cardsParameters.getCardWidth();
            int card_h = cardsParameters.getCardHeight();
            // The cached card size starts at 0x0, so the first call always clears the cache and
            // decodes; a size change also records the new border color.
            if (cachedCard_h != card_h || cachedCard_w != card_w) {
                cachedCard_h = card_h;
                cachedCard_w = card_w;
                cachedBorderColor = currentBorderColor;
                clearCache();
                Log.v("::RoundIndexedBitmap::", "Cache cleared since size/color changed");
            } else if (currentBorderColor != cachedBorderColor) {
                cachedBorderColor = currentBorderColor;
                Log.v("::RoundIndexedBitmap::", "Cache cleared since color changed");
                clearCache();
            } else {
                // The cache is consulted only when size and color are unchanged; after a clear the
                // lookup is skipped because it would miss.
                img = cachedBitmaps.get(index);
                if (img != null) {
                    return img;
                }
            }
            Log.v("::RoundIndexedBitmap::", "Symbols collection cache miss, decoding #" + index);
            Bitmap symbols = MyBitmap.decodeScaledResource(resourceArray[index], card_w, card_h);
            // A failed decode is not cached, so the next call for this index tries again.
            if (symbols == null) return null;
            // Tinted symbols get a border of card_h / 80 + 1 pixels, for example 2 for a 150 px
            // card; backs use getBorderWidth.
            img = getRoundBorderedBitmap(symbols, tinted ? card_h / 80 + 1 : getBorderWidth(card_h), currentBorderColor, tinted);
            if (img != null) {
                cachedBitmaps.put(index, img);
            }
            return img;
        }
    }

    private final RoundedIndexedBitmap roundedDecks = new RoundedIndexedBitmap(symbols, true);
    /**
     * Exists only when the build has card backs, so getRoundedBack needs
     * BuildConfig.IsCardBackPresent to be true.
     */
    private final RoundedIndexedBitmap roundedBacks = BuildConfig.IsCardBackPresent ? new RoundedIndexedBitmap(backs, false) : null;

    Bitmap getRoundedBack(int index) {
        return roundedBacks.getRoundBorderedBitmapFromSheetByIndex(index);
    }

    Bitmap getRoundedGBBitmap(int index) {
        return roundedDecks.getRoundBorderedBitmapFromSheetByIndex(index);
    }

    public Bitmap getRoundBorderedCustomBack(Bitmap back) {
        // The border width follows the custom image's own height, while the result is card sized.
        return getRoundBorderedBitmap(back, getBorderWidth(back.getHeight()), CardsParameters.cardsParameters.getBorderColor(), false);
    }

    private final RectF roundRect = new RectF();
    private final Paint roundPaint = new Paint();
    private final PorterDuffXfermode roundXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

    private Bitmap getRoundBorderedBitmap(final Bitmap source, int borderWidth, int borderColor, boolean tint) {
        CardsParameters cardsParameters = CardsParameters.cardsParameters;
        int card_w = cardsParameters.getCardWidth();
        int card_h = cardsParameters.getCardHeight();
        Bitmap targetBitmap = MyBitmap.createBitmap(card_w, card_h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(targetBitmap);
        dstRect.set(0, 0, card_w, card_h);
        // Treats the whole source as a 1 by 1 sheet, so it is scaled into the full card.
        drawRoundBorderedBitmap(canvas, dstRect, source, 1, 1, 0, 0, borderWidth, cardsParameters.getRoundingRadius(), borderColor, tint);
        return targetBitmap;
    }

    private final Rect sheetRect = new Rect();
    private final Rect dstRect = new Rect();

    public void drawRoundBorderedBitmap(Canvas canvas, Rect dstRect, Bitmap source, int total_colimns, int total_rows, int pos_x, int pos_y, int borderWidth, float roundingRadius, int borderColor, boolean tint) {
        int source_w = source.getWidth();
        int source_h = source.getHeight();
        // Cell bounds come from integer division of the source size: a 400x1950 sheet with 4
        // columns and 13 rows gives cell (1, 9) as x 100 to 200 and y 1350 to 1500.
        sheetRect.set(pos_x * source_w / total_colimns, pos_y * source_h / total_rows, (pos_x + 1) * source_w / total_colimns, (pos_y + 1) * source_h / total_rows);

        roundPaint.setFilterBitmap(true);
        // Antialiasing is off for the mask and the hairline strokes and is only turned on for the
        // wide stroke; it is reset here because a previous call may have left it on.
        roundPaint.setAntiAlias(false);
        roundPaint.setColor(Color.WHITE);
        roundPaint.setStyle(Paint.Style.FILL);
        // A white rounded rectangle inset 0.75 px is drawn first as the mask; SRC_IN then keeps
        // only the source pixels inside it, which cuts off the corners.
        roundRect.set(dstRect);
        roundRect.inset(0.75f, 0.75f);
        canvas.drawRoundRect(roundRect, roundingRadius, roundingRadius, roundPaint);
        roundPaint.setXfermode(roundXfermode);
        if (tint) {
            //noinspection ConstantConditions
            roundPaint.setColorFilter(CardsParameters.cardsParameters.getDeckBorderColorFilter());
        }
        canvas.drawBitmap(source, sheetRect, dstRect, roundPaint);
        roundPaint.setXfermode(null);
        // The color filter is cleared after the draw because roundPaint is shared with later
        // calls.
        if (tint) {
            roundPaint.setColorFilter(null);
        }
        roundPaint.setColor(borderColor);
        roundPaint.setStyle(Paint.Style.STROKE);
        // A border of width 1 is a single 0.95 px stroke 0.5 px inside the destination.
        if (borderWidth > 0) {
            roundRect.inset(-0.25f, -0.25f);
            roundPaint.setStrokeWidth(0.95f);
            canvas.drawRoundRect(roundRect, roundingRadius, roundingRadius, roundPaint);
        }
        if (borderWidth > 1) {
            // Strokes the outline again narrowed by one pixel on the left and right, then on the
            // top and bottom, then back at the 0.5 px inset.
            roundRect.inset(1, 0);
            canvas.drawRoundRect(roundRect, roundingRadius, roundingRadius, roundPaint);
            roundRect.inset(-1, 1);
            canvas.drawRoundRect(roundRect, roundingRadius, roundingRadius, roundPaint);
            roundRect.inset(0, -1);
            canvas.drawRoundRect(roundRect, roundingRadius, roundingRadius, roundPaint);
            roundPaint.setAntiAlias(true);
            roundPaint.setStrokeWidth(borderWidth);
            // Moving on from the 0.5 px inset, this places the rect borderWidth / 2 from the edge,
            // so a stroke of borderWidth fills exactly from the destination edge inward. For width
            // 3, the rect sits 1.5 px in and the stroke covers 0 to 3.
            float inset = -0.5f + borderWidth / 2f;
            roundRect.inset(inset, inset);
            canvas.drawRoundRect(roundRect, roundingRadius, roundingRadius, roundPaint);
        }
    }

    public int getBorderWidth(int card_h) {
        // Card heights of 450 and above get 3 px, heights of 270 to 449 get 2 px, and smaller
        // cards get 1 px.
        if (card_h >= 450) {
            return 3;
        } else if (card_h >= 270) {
            return 2;
        } else {
            return 1;
        }
    }
}
