/*
 * A root layout that paints a full-screen background, either a bitmap or a plain color, behind its
 * children. It withholds all drawing while a counter of pending GUI updates is above zero.
 * updateBackground picks the mode from preferences and, for an image, raises the counter and
 * builds the bitmap on a worker thread. The worker loads a cached JPEG or scales the bundled
 * resource, swaps it in, lowers the counter and caches newly generated images. Once the counter
 * drops to zero, the whole view tree is invalidated on the main loop. Size changes are sent out as
 * a local broadcast intent.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;
import com.quameto.android.russiancell.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class MyCoordinatorLayout extends CoordinatorLayout {
    /**
     * Read once per class load and shared by all instances.
     */
    private final static CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();

    /**
     * Atomic because updates start on the UI thread and can finish on the background worker.
     */
    private final AtomicInteger pendingGuiUpdates = new AtomicInteger(0);


    public MyCoordinatorLayout(final Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        this.context = context;
        // setWillNotDraw(true) skips onDraw only. The background is painted in dispatchDraw, which
        // still runs.
        setWillNotDraw(true);
        setWillNotCacheDrawing(true);
        setDrawingCacheEnabled(false);
    }

    public MyCoordinatorLayout(Context context) {
        this(context, null);
    }

    public MyCoordinatorLayout(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public boolean isGuiUpdatePending() {
        return pendingGuiUpdates.get() > 0;
    }

    public void startGuiUpdate() {
        String message = "startGuiUpdate(), count = " + pendingGuiUpdates.incrementAndGet();
        Log.v("::CoordinatorLayout::", message);
    }


    /**
     * Only the call that brings the count to zero, or below, triggers a redraw. A negative count
     * is reported but still redraws. The invalidation is posted to the main loop because this runs
     * on the worker thread too.
     */
    public void finishGuiUpdate() {
        int count = pendingGuiUpdates.decrementAndGet();
        String message = "finishGuiUpdate(), count = " + count;
        Log.v("::CoordinatorLayout::", message);
        if (count > 0) return;

        AdWhirlUtil.NonFatalError.checkAndReportIf(count < 0, "GUI update counter underflow");
        DeviceInfoUtils.executeOnMainLoop(() -> invalidateRecursive(this));
    }

    /**
     * Depth-first: invalidates leaf views from the last child back, then the group itself after
     * its children.
     */
    public void invalidateRecursive(ViewGroup vg) {
        View child;
        for (int i = vg.getChildCount() - 1; i >= 0; i--) {
            child = vg.getChildAt(i);
            if (child instanceof ViewGroup) {
                invalidateRecursive((ViewGroup) child);
            } else {
                child.invalidate();
            }
        }
        vg.invalidate();
    }

    /**
     * Power saving turns off the image and uses black. An enabled image also sets black, which
     * shows until a bitmap is ready. Otherwise the stored color is used, green by default. The
     * screen size is copied into fields before the thread starts, and Thread.start makes those
     * writes visible to the worker.
     */
    public void updateBackground() {
        CardGameApplication.SolitairePreferences prefs = MyCoordinatorLayout.prefs;
        boolean powerSavingMode = prefs.getBoolean("powSave", false),
                paintBackground = !powerSavingMode && prefs.getBoolean("backgroundOn", true);
        backgroundColor = powerSavingMode || paintBackground ?
                Color.BLACK : prefs.getInt("russiancellbackGroundColor", 0xFF007000);
        if (paintBackground) {
            CardsParameters params = CardsParameters.cardsParameters;
            imageWidth = params.getScreenWidth();
            imageHeight = params.getScreenHeight();
            // Raised here so dispatchDraw skips frames until the worker calls finishGuiUpdate.
            startGuiUpdate();
            new Thread(this::updateBackgroundAsync).start();
        } else {
            currentBitmap = null;
            invalidate();
        }
    }

    private void updateBackgroundAsync() {
        Log.v("::CoordinatorLayout::", "Starting background generation: " + imageWidth + " x " + imageHeight);

        // Portrait and landscape each keep their own cached file.
        String imageFileName = imageHeight > imageWidth ? "VcustomBackground.jpg" : "customBackground.jpg";

        Bitmap newBitmap = null;
        File localFile = context.getFileStreamPath(imageFileName);
        boolean saveNewBitmap = true;
        // An existing cache is never rewritten, even if decoding it fails and the default is used.
        if (localFile.exists()) {
            newBitmap = MyBitmap.decodeScaledFile(imageFileName, imageWidth, imageHeight);
            saveNewBitmap = false;
        }
        if (newBitmap == null) newBitmap = fitDefaultBitmap(imageWidth, imageHeight);

        // Assigned before finishGuiUpdate so the redraw it triggers already sees the new bitmap. A
        // failed load keeps the previous one.
        if (newBitmap != null) currentBitmap = newBitmap;
        finishGuiUpdate();

        // Saving comes after the redraw request, so JPEG compression does not hold back the first
        // frame.
        if (newBitmap != null && saveNewBitmap) {
            Log.v("::CoordinatorLayout::", "Saving generated background");
            try (FileOutputStream out = context.openFileOutput(imageFileName, Context.MODE_PRIVATE)) {
                newBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (Throwable th) {
                String message = "Unable to save background bitmap cache";
                AdWhirlUtil.NonFatalError.collectReport(message, th);
            }
        }

        Log.v("::CoordinatorLayout::", "Background generation: finished");
    }

    /**
     * Bounds-only decode first, then a sampled decode, then resizeBitmap crops to fill the content
     * area. Example: image 2000x1000 into 500x1000 has content ratio 0.5 below 2, so height
     * decides. Scale is 1, sample 1, and the crop keeps a 500-wide strip from x 750, giving
     * 500x1000. Any failure is reported and gives null.
     */
    private Bitmap fitDefaultBitmap(float contentWidth, float contentHeight) {
        int imageWidth, imageHeight;
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options optionsIn = new BitmapFactory.Options();
            optionsIn.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), R.drawable.background, optionsIn);

            imageWidth = optionsIn.outWidth;
            imageHeight = optionsIn.outHeight;

            float scaleContent = contentWidth / contentHeight,
                    scaleImage = (float) imageWidth / imageHeight,
                    scale = scaleContent < scaleImage ?
                            ((float) imageHeight) / contentHeight :
                            ((float) imageWidth) / contentWidth;
            optionsIn.inJustDecodeBounds = false;
            optionsIn.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Unlike MyBitmap.setScaleOptions, these thresholds are inclusive: a scale of exactly
            // 2 samples at 2.
            optionsIn.inSampleSize = scale >= 8 ? 8 : scale >= 4 ? 4 : scale >= 2 ? 2 : 1;
            bitmap = MyBitmap.decodeResource(getResources(), R.drawable.background, optionsIn);

            // Recomputed against the actual decoded size, since sampling changed it.
            scale = scaleContent < scaleImage ? contentHeight / bitmap.getHeight() : contentWidth / bitmap.getWidth();
            bitmap = MyBitmap.resizeBitmap(bitmap, contentHeight, contentWidth, scale);
        } catch (Throwable th) {
            String message = "Default background init failed";
            AdWhirlUtil.NonFatalError.collectReport(message, th);
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Empty on purpose: no children are offered to accessibility services.
     */
    @Override
    public void addChildrenForAccessibility(ArrayList<View> childrenForAccessibility) {
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return false;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Returning before super.dispatchDraw hides the children too, not only the background.
        if (isGuiUpdatePending()) return; // Skip drawing while GUI updates are pending.
        // Read once into a local so the worker swapping the field mid-draw cannot split the null
        // check from the draw.
        Bitmap bitmap = currentBitmap;
        if (bitmap == null) {
            canvas.drawColor(backgroundColor);
        } else {
            getDrawingRect(outRect);
            canvas.drawBitmap(bitmap, null, outRect, null);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        // Ignore zero sizes and unchanged dimensions.
        if (width != 0 && height != 0 && (width != oldw || height != oldh)) {
            // Broadcast the new screen size to listeners
            broadcastScreenChanged(width, height);
            
            String message = "onSizeChanged: (" + width + " x " + height + "), was (" + oldw + " x " + oldh + ")";
            Log.v("::CoordinatorLayout::", message);
        } else {
            Log.v("::CoordinatorLayout::", "onSizeChanged: ignoring zero dimensions or no changes");
        }
    }

    /**
     * Broadcasts a message that the screen size has changed.
     */
    private void broadcastScreenChanged(int width, int height) {
        // Any failure to build or send the intent is swallowed, so a size change never throws from
        // layout.
        try {
            Intent intent = new Intent("com.quameto.solitaires.ScreenSize.changed");
            intent.putExtra("width", width);
            intent.putExtra("height", height);
            CardGameApplication.getLbm().sendBroadcast(intent);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Used only while no bitmap is set. Set together with currentBitmap in updateBackground.
     */
    private int backgroundColor;
    private Bitmap currentBitmap;
    private int imageWidth, imageHeight;
    private final Context context;
    /**
     * Reused on every draw to avoid allocating a Rect per frame.
     */
    final Rect outRect = new Rect();
}
