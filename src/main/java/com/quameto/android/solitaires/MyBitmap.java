/*
 * Wraps bitmap creation and decoding so memory or argument failures become reports and fallbacks,
 * not crashes. The create wrappers reject non-positive sizes first. They then retry with garbage
 * collection between attempts and fall back to the shared one-pixel emptyBitmap. The decode
 * wrappers return null on repeated failure instead. The scaled-decode helpers run BitmapFactory
 * twice: a bounds-only pass, then setScaleOptions turns those bounds into sampling and density
 * options for the real decode. The geometry helpers compute aspect-preserving scales, center-crops
 * and centered rectangles for drawing backgrounds and drawables.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.russiancell.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public class MyBitmap {
    /**
     * Shared by every resizeBitmap call and reset before each use, so no earlier scale carries
     * over.
     */
    private static final Matrix helperMatrix = new Matrix();

    /**
     * A single shared instance, so every create fallback hands back this same object.
     */
    public static final Bitmap emptyBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

    /**
     * Posts to the UI thread so it can be called from worker threads. A failure to build the
     * dialog ends the activity instead. The OK button finishes the activity only when withExit is
     * set.
     */
    public static void showNoMemoryAlert(final Activity activity, final boolean withExit) {
        activity.runOnUiThread(() -> {
            try {
                AlertDialog.Builder builder = new MyAlertDialogBuilder(activity, null);
                builder.setMessage(R.string.outOfMem);
                builder.setPositiveButton(activity.getString(R.string.okBut), (dialog, which) -> {
                    if (withExit) activity.finish();
                });
                builder.show();
            } catch (Exception ignored) {
                activity.finish();
            } catch (OutOfMemoryError e) {
                System.gc();
                Toast.makeText(CardGameApplication.getAppContext(), R.string.outOfMem, Toast.LENGTH_LONG).show();
                activity.finish();
            }
        });
    }

    /**
     * Returns true and files a report when either side is zero or negative, e.g. 0 x 50, so
     * callers skip the platform call.
     */
    private static boolean catchInvalidDimensions(int width, int height) {
        if (width > 0 && height > 0) {
            return false;
        }

        String errorMessage = "Invalid width/height for bitmap, W x H is "
                + width + " x " + height;
        AdWhirlUtil.NonFatalError.collectReport(errorMessage);

        return true;
    }

    /**
     * Callers pass markers as the size in the report: -1, -2 and -3 mark stream, Uri and resource
     * decoding.
     */
    private static Bitmap handleBitmapError(int width, int height, Throwable e) {
        String errorMessage = "Error creating bitmap, returning default. Requested W x H is "
                + width + " x " + height;
        AdWhirlUtil.NonFatalError.collectReport(errorMessage, e);
        return emptyBitmap;
    }

    // The wrappers below retry after garbage collection and fall back to emptyBitmap (or null) on repeated failure.
    public static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height,
                               Matrix m, boolean filter) {
        if (catchInvalidDimensions(width, height)) {
            return emptyBitmap;
        }

        int count = 0;
        while (true) {
            try {
                return Bitmap.createBitmap(source, x, y, width, height, m, filter);
            } catch (Throwable th) {
                System.gc();
                // The counter is tested after each failure and passes 10 only on the twelfth, so
                // up to twelve attempts are made.
                if (count++ > 10) {
                    return handleBitmapError(width, height, th);
                }
            }
        }
    }

    public static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height) {
        if (catchInvalidDimensions(width, height)) {
            return emptyBitmap;
        }

        int count = 0;
        while (true) {
            try {
                return Bitmap.createBitmap(source, x, y, width, height);
            } catch (Throwable th) {
                System.gc();
                if (count++ > 10) {
                    return handleBitmapError(width, height, th);
                }
            }
        }
    }

    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        if (catchInvalidDimensions(width, height)) {
            return emptyBitmap;
        }

        int count = 0;
        while (true) {
            try {
                return Bitmap.createBitmap(width, height, config);
            } catch (Throwable th) {
                System.gc();
                if (count++ > 10) {
                    return handleBitmapError(width, height, th);
                }
            }
        }
    }

    /**
     * Retries the decode on the same stream object and returns null after twelve failures.
     */
    public static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
        int count = 0;
        while (true) {
            try {
                return BitmapFactory.decodeStream(is, outPadding, opts);
            } catch (Throwable th) {
                System.gc();
                if (count++ > 10) {
                    handleBitmapError(-1, -1, th);
                    return null;
                }
            }
        }
    }

    /**
     * Any failure, including failing to open the file, is reported and yields null.
     * Try-with-resources closes the stream either way.
     */
    static Bitmap decodeFile(Context context, String fname, BitmapFactory.Options options) {
        try (FileInputStream in = context.openFileInput(fname)) {
            return MyBitmap.decodeStream(in, null, options);
        } catch (Throwable th) {
            String errorMessage = "decodeFile failed";
            AdWhirlUtil.NonFatalError.collectReport(errorMessage, th);
            return null;
        }
    }

    static Bitmap decodeFile(Context context, String fname) {
        return decodeFile(context, fname, null);
    }

    /**
     * I/O and permission errors go back to the caller unchanged. Other throwables, such as running
     * out of memory, cause a retry. The stream is reopened on each attempt because the
     * try-with-resources sits inside the loop.
     */
    public static Bitmap decodeUri(Context context, Uri uri, BitmapFactory.Options options)
            throws IOException, SecurityException {
        int count = 0;
        while (true) {
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            } catch (Throwable th) {
                if (th instanceof IOException || th instanceof SecurityException) {
                    throw th;
                }
                System.gc();
                if (count++ > 10) {
                    handleBitmapError(-2, -2, th);
                    return null;
                }
            }
        }
    }


    static Bitmap decodeResource(Resources res, int id) {
        return decodeResource(res, id, null);
    }


    static Bitmap decodeResource(Resources res, int id, BitmapFactory.Options options) {
        int count = 0;
        while (true) {
            try {
                return BitmapFactory.decodeResource(res, id, options);
            } catch (Throwable th) {
                System.gc();
                if (count++ > 10) {
                    handleBitmapError(-3, -3, th);
                    return null;
                }
            }
        }
    }

    /**
     * Center-crops src so that, after scaling by resizer, it covers at most width x height.
     * Example: src 2000x1000, target 500x500, resizer 0.5 gives left 1000 and top 0. The crop
     * starts at x 500, is 1000x1000, and scales to 500x500. Negative excess is clamped to 0, so a
     * short side is kept whole.
     */
    static Bitmap resizeBitmap(Bitmap src, float height, float width, float resizer) {
        float w = src.getWidth();
        float h = src.getHeight();
        float left = w - width / resizer, top = h - height / resizer;
        if (left < 0) left = 0;
        if (top < 0) top = 0;
        helperMatrix.reset();
        helperMatrix.preScale(resizer, resizer);
        return MyBitmap.createBitmap(src, (int) (left / 2), (int) (top / 2), (int) (w - left), (int) (h - top), helperMatrix, true);
    }

    /**
     * Takes the smaller of the two fit ratios, so both sides fit. Example: raw 200x100 into
     * 100x100 gives min(0.5, 1.0) = 0.5, then times additionalScale.
     */
    static float getProportionalScale(int rawWidth, int rawHeight, int maxWidth, int maxHeight, float additionalScale) {
        float scaleWidth = (float) maxWidth / rawWidth;
        float scaleHeight = (float) maxHeight / rawHeight;
        float scale = Math.min(scaleWidth, scaleHeight);
        return scale * additionalScale;
    }

    /**
     * Shrinks maxRect in place to the scaled content size, centered in its old bounds. Example:
     * content 200x100 in (0,0,100,100) with scale 1 gives 100x50 and the rect (0,25,100,75).
     */
    static void fitDimesionsInRect(int contentWidth, int contentHeight, Rect maxRect, float additionalScale) {
        int maxWidth = maxRect.width();
        int maxHeight = maxRect.height();
        float scale = MyBitmap.getProportionalScale(contentWidth, contentHeight, maxWidth, maxHeight, additionalScale);
        int width = (int) (contentWidth * scale);
        int height = (int) (contentHeight * scale);
        maxRect.left += (maxWidth - width) / 2;
        maxRect.top += (maxHeight - height) / 2;
        maxRect.right = maxRect.left + width;
        maxRect.bottom = maxRect.top + height;
    }

    /**
     * Draws over the existing pixels of bitmapTo, centered and aspect-preserving. Throws if the
     * drawable id does not resolve.
     */
    public static void drawDrawableToBitmapCenter(Context context, int id, Bitmap bitmapTo, float scale) {
        Drawable drawableFrom = AppCompatResources.getDrawable(context, id);
        Objects.requireNonNull(drawableFrom);
        Rect maxRect = new Rect(0, 0, bitmapTo.getWidth(), bitmapTo.getHeight());
        Canvas canvas = new Canvas(bitmapTo);
        MyBitmap.fitDimesionsInRect(drawableFrom.getIntrinsicWidth(), drawableFrom.getIntrinsicHeight(), maxRect, scale);
        drawableFrom.setBounds(maxRect);
        drawableFrom.draw(canvas);
    }

    /**
     * Expects outWidth/outHeight from a bounds-only decode. Picks the axis with the smaller
     * image-to-target ratio. It rounds that ratio down to a sample size of 1, 2, 4 or 8, using
     * strict comparisons, so exactly 2 gives 1. inDensity and inTargetDensity then scale the
     * sampled image so that axis lands on the target. Example: image 2000x1000 to 500x500 uses the
     * vertical ratio 2, sample 1, density 1000 to 500, giving 1000x500.
     */
    private static void setScaleOptions(BitmapFactory.Options optionsIn, int width, int height) {
        int imageWidth = optionsIn.outWidth;
        int imageHeight = optionsIn.outHeight;
        float scaleHorizontal = (float) imageWidth / (float) width;
        float scaleVertical = (float) imageHeight / (float) height;
        boolean prop = (scaleHorizontal < scaleVertical);
        int inSampleSizeOpt = (int) (prop ? scaleHorizontal : scaleVertical);
        if (inSampleSizeOpt > 8) {
            inSampleSizeOpt = 8;
        } else if (inSampleSizeOpt > 4) {
            inSampleSizeOpt = 4;
        } else if (inSampleSizeOpt > 2) {
            inSampleSizeOpt = 2;
        } else {
            inSampleSizeOpt = 1;
        }
        optionsIn.inJustDecodeBounds = false;
        optionsIn.inScaled = true;
        optionsIn.inSampleSize = inSampleSizeOpt;
        optionsIn.inDensity = (prop ? imageWidth : imageHeight);
        optionsIn.inTargetDensity = (prop ? width : height) * inSampleSizeOpt;
    }

    /**
     * The first decode only fills the bounds, since inJustDecodeBounds is set. The same options
     * object, rewritten by setScaleOptions, drives the second, real decode.
     */
    static Bitmap decodeScaledResource(int id, int width, int height) {
        BitmapFactory.Options optionsIn = new BitmapFactory.Options();
        optionsIn.inJustDecodeBounds = true;
        Context context = CardGameApplication.getAppContext();
        Resources res = context.getResources();
        MyBitmap.decodeResource(res, id, optionsIn);
        MyBitmap.setScaleOptions(optionsIn, width, height);
        return MyBitmap.decodeResource(res, id, optionsIn);
    }

    /**
     * Same two-pass scheme as decodeScaledResource, reading from the app's private files.
     */
    static Bitmap decodeScaledFile(String fname, int width, int height) {
        BitmapFactory.Options optionsIn = new BitmapFactory.Options();
        optionsIn.inJustDecodeBounds = true;
        Context context = CardGameApplication.getAppContext();
        MyBitmap.decodeFile(context, fname, optionsIn);
        MyBitmap.setScaleOptions(optionsIn, width, height);
        return MyBitmap.decodeFile(context, fname, optionsIn);
    }
}
