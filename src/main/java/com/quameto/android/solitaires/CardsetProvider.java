package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Pair;

import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;
import com.quameto.android.russiancell.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class CardsetProvider {

    /**
     * -1 means no cardset was requested, so updateCurrentCardset falls back to the one stored in
     * CardsParameters.
     */
    private static int requestedCardsetIndex = -1;

    interface OnCompleteListener {
        void onComplete(int result);
    }

    interface OnCardsReadyListener {
        boolean onCardsReady(int w, int h, Bitmap[] sheets);
    }

    /**
     * Cardsets 0 and 5 are drawn locally from bundled resources; any other index goes to
     * DownloadFile, and this method never calls the listener for it.
     */
    public static void updateCurrentCardset(Activity context, OnCompleteListener listener) {
        // mark the modified state for the duration of the cardset update
        CardGameApplication.setModifiedState(2);
        // get our desired cardset index and pick a reasonable path. if we don't have a user preference, take the one from previous cards params
        int usedCardsetIndex = getRequestedCardsetIndex();
        if (usedCardsetIndex < 0)
            usedCardsetIndex = CardsParameters.cardsParameters.getSelectedCardset();
        switch (usedCardsetIndex) {
            case 0:
            case 5:
                new CardsetGenerator(context, usedCardsetIndex, listener);
                break;
            default:
                DownloadFile.startForResult(context, usedCardsetIndex);
        }
    }

    static int getRequestedCardsetIndex() {
        return requestedCardsetIndex;
    }
    static void setRequestedCardsetIndex(int requestedCardsetIndex) {
        CardsetProvider.requestedCardsetIndex = requestedCardsetIndex;
    }

    /**
     * Turns a 4-suit by 13-rank source image into rounded, bordered card sheets on a worker
     * thread, then reports back on the main loop. Only one generation runs at a time.
     */
    static final class CardsetGenerator {
        private static boolean generateInProgress = false;
        private final OnCompleteListener onCompleteListener;
        final int cardW, cardH;
        final float roundingRadius;
        private int type;
        private int rank = 0, suit = 0;
        private int borderWidth;
        private Bitmap[] sheets;
        private Bitmap destSheetBitmap;
        private Canvas destSheetCanvas;
        private Rect destSheetRect;
        private Bitmap srcSheet;
        private Pair<Bitmap, Integer> builtIn;

        CardsetGenerator(Activity context, int type, OnCompleteListener listener) {
            this.onCompleteListener = listener;
            CardsParameters createParams = CardsParameters.cardsParameters;
            cardW = createParams.getCardWidth();
            cardH = createParams.getCardHeight();
            roundingRadius = createParams.getRoundingRadius();
            this.type = type;
            boolean pending = generateInProgress;
            AdWhirlUtil.NonFatalError.checkAndReportIf(pending);
            // A request made while another generation is running is reported and dropped, and its
            // listener is never called.
            if (pending)
                return;
            generateInProgress = true;
            new Thread(() -> {
                int srcSheetId = type == 5? R.drawable.largecardset300x450 : R.drawable.sourcecardset300x450;
                // The source is scaled to one column per suit and one row per rank, so each source
                // cell is exactly cardW by cardH.
                srcSheet = MyBitmap.decodeScaledResource(srcSheetId, 4*cardW, 13*cardH);
                // allocate new rect
                destSheetRect = new Rect();
                sheets = new Bitmap[CardsParameters.getSheetsCountForWidth(cardW)];
                // generate; -1 means done, 0 means failed
                int result = doGeneration(srcSheetId);
                // recycle source
                if (srcSheet != null)
                    srcSheet.recycle();
                // preread builtin cardset, if needed
                if (result != -1)
                    builtIn = CardsParameters.loadBuiltInCardset(cardW);
                DeviceInfoUtils.executeOnMainLoop(() -> onPostExecute(result));
            }).start();
        }

        private int doGeneration(int srcSheetId) {
            if (srcSheet == null) {
                AdWhirlUtil.NonFatalError.collectReport("failed to decode built-in cardset resource: " + srcSheetId);
                return 0;
            }

            borderWidth = RoundedBitmap.roundedBitmap.getBorderWidth(cardH);

            // number of ranks placed on each sheet
            int[] pages;
            // The split 4+3+4+2 places all 13 ranks on four sheets, so a multi-sheet layout needs
            // exactly four sheet slots.
            if (sheets.length == 1)
                pages = new int[] {13};
            else
                pages = new int[] {4, 3, 4, 2};

            int columns = CardsParameters.getSheetColumnsCountForWidth(cardW);
            // Each rank takes a row of four suits, and 'columns' ranks sit side by side.
            int sheetWidth = 4*cardW * columns;
            // process pages
            suit = 0; rank = 0;
            for (int pageSheetIndex = 0; pageSheetIndex < pages.length; pageSheetIndex++) {
                // This is a ceiling division: 13 ranks in 2 columns give 7 rows, and 3 ranks in 2
                // columns give 2 rows.
                int rows = (pages[pageSheetIndex] + columns - 1) / columns;
                int sheetHeight = cardH * rows;
                // create sheet and canvas; if failed, break
                if (!createSheetAndCanvas(sheetWidth, sheetHeight))
                    return 0;
                // process cards from source
                for (int cardNo = 0; cardNo < pages[pageSheetIndex]; ) {
                    // process one card and get 'iterations' result
                    int iterations = doCardRoundingIteration();
                    // evaluate result and break if is error
                    if (iterations < 0)
                        return 0;
                    // advance cardNo
                    cardNo += iterations;
                }
                // if succeeded, set the sheet
                sheets[pageSheetIndex] = destSheetBitmap;
            }
            return -1;
        }

        /**
         * Runs on the main loop. Card size may have changed during generation, so sheets are
         * applied only when the size still matches.
         */
        private void onPostExecute(int result) {
            // do deferred recycle if generation has failed
            if (result != -1)
                CardsParameters.recycleSheets(sheets);

            // check if the current card parameters are as requested to modify, raise this flag
            CardsParameters createdFor = CardsParameters.cardsParameters;
            boolean equalsToPending = (createdFor.getCardWidth() == cardW && createdFor.getCardHeight() == cardH);
            // if we need to save generated cards, do this from non-ui thread
            if (result == -1) {
                // Saving runs on its own thread and reads the same bitmaps the main loop may
                // install below. Sheets that are not applied are recycled only after saving.
                new Thread(() -> {
                    // save sheets to file cache
                    for (int sheetNo = 0; sheetNo < sheets.length; sheetNo++) {
                        // The first sheet that fails to save stops the loop; sheets saved before
                        // it are kept.
                        if (!saveCurrentSheet(sheetNo))
                            break;
                    }
                    // sheets that are not applied to the current parameters are recycled after saving
                    if (!equalsToPending)
                        CardsParameters.recycleSheets(sheets);
                }).start();
            }
            // if parameters are matched, apply sheets
            if (equalsToPending) {
                // if generation has finished, put successfully-made images into the cards parameters
                if (result == -1)
                    createdFor.setCardsDesign(cardW, cardH, sheets);
                else  {
                    // if generation was not performed ok but requested size matches current params, attempt loading the builtin images
                    AdWhirlUtil.NonFatalError.checkAndReportIfNot(builtIn != null);
                    if (builtIn != null)
                        result = useBuiltInCardset(builtIn);
                }
            }
            // The flag is cleared before the listener runs, so the listener can start another
            // generation.
            generateInProgress = false;
            if (onCompleteListener != null) {
                onCompleteListener.onComplete(result);
            }
        }

        private boolean createSheetAndCanvas(int sheetWidth, int sheetHeight) {
            destSheetBitmap = MyBitmap.createBitmap(sheetWidth, sheetHeight, Bitmap.Config.ARGB_8888);
            // Failure shows up as the shared emptyBitmap rather than null, so identity is the
            // test.
            if (destSheetBitmap == MyBitmap.emptyBitmap) {
                // sheet creation error, cancel processing
                AdWhirlUtil.NonFatalError.collectReport("failed to create generated card sheet: " + sheetWidth + "x" + sheetHeight);
                return false;
            }
            destSheetCanvas = new Canvas(destSheetBitmap);
            return true;
        }

        /**
         * Suit advances fastest. This returns 1 after the fourth suit of a rank and 0 otherwise,
         * so the caller counts ranks, not cards.
         */
        int doCardRoundingIteration() {
            // calculate card's index coordinates on the output bitmap sheet and set the rect as draw destination
            CardsParameters.getSheetIndexAndRect(destSheetRect, suit, rank, cardW, cardH);
            // actually perform this card
            RoundedBitmap.roundedBitmap.drawRoundBorderedBitmap(destSheetCanvas, destSheetRect, srcSheet, 4, 13, suit, rank,
                    borderWidth, roundingRadius, 0xFFC8C8C8,
                    false);
            // update index coordinates for next iteration; returns 1 when a whole rank is done
            suit++;
            int iterations = 0;
            if (suit == 4) {
                rank ++;
                suit = 0;
                iterations ++;
            }
            return iterations;
        }

        private boolean saveCurrentSheet(int sheetNo) {
            boolean success = true;
            String sheetFilename = CardsParameters.getSavedSheetFileName(sheetNo, cardW, cardH);
            Throwable failure = null;
            // openFileOutput creates the file even when there is no bitmap, so any failure below
            // has to delete it.
            try (FileOutputStream fout = CardGameApplication.getAppContext().openFileOutput(sheetFilename, Context.MODE_PRIVATE)){
                if (sheets[sheetNo] != null)
                    success = sheets[sheetNo].compress(Bitmap.CompressFormat.PNG, 100, fout);
                else
                    success = false;
            } catch (Throwable th) {
                success = false;
                failure = th;
            }
            if (failure != null) {
                AdWhirlUtil.NonFatalError.collectReport("failed to save generated cardset, index " + sheetNo, failure);
            }
            // Removing a partial or empty file stops CardsetLoader from finding it as a valid
            // cache entry.
            if (!success)
                CardGameApplication.getAppContext().deleteFile(sheetFilename);
            return success;
        }

        private int useBuiltInCardset(Pair<Bitmap, Integer> builtIn) {
            int processedPending = 0;
            if (builtIn.first != null) {
                // apply loaded cards param to cache the builtin design
                CardsParameters.cardsParameters.applyBuiltInCardset(builtIn.first, builtIn.second);
                // consider it done
                processedPending = -1;
            }
            // The result is -1 when the built-in design was applied and 0 otherwise, matching the
            // generation result codes.
            return processedPending;
        }
    }

    /**
     * Loads cached sheets from private files on a worker thread. On the main loop it hands them to
     * the listener, recycles them if they are not taken, and runs cancelListener on failure.
     */
    static final class CardsetLoader {
        final int cardW, cardH;
        Bitmap[] sheets;
        CardsetLoader(int w, int h, OnCardsReadyListener listener, Runnable cancelListener) {
            this.cardW = w;
            this.cardH = h;
            new Thread(() -> {
                boolean success = (sheets = new Bitmap[CardsParameters.getSheetsCountForWidth(w)]).length == 1?
                        loadSingleSheet(0) : loadMultipleSheets();
                DeviceInfoUtils.executeOnMainLoop(() -> {
                    boolean applied = false;
                    if (success)
                        applied = listener == null || listener.onCardsReady(w, h, sheets);
                    if (!applied) {
                        CardsParameters.recycleSheets(sheets);
                    }
                    if (!success && cancelListener != null) {
                        cancelListener.run();
                    }
                });
            }).start();
        }

        private boolean loadSingleSheet(int checkSheetIndex) {
            Context context = CardGameApplication.getAppContext();
            String sheetFileName = CardsParameters.getSavedSheetFileName(checkSheetIndex, cardW, cardH);
            if (context.getFileStreamPath(sheetFileName).exists()) {
                // determine whether this image is made as one sheet or two sheets in height
                if (CardsParameters.getSheetColumnsCountForWidth(cardW) == 2) {
                    try (FileInputStream fin = context.openFileInput(sheetFileName)) {
                        BitmapRegionDecoder regionDecoder = BitmapRegionDecoder.newInstance(fin, false);
                        sheets[checkSheetIndex] = regionDecoder.decodeRegion(new Rect(0, 0, regionDecoder.getWidth(), 14 * cardH / 2), null);
                        regionDecoder.recycle();
                    } catch (Throwable th) {
                        // Any decoder failure is reported and falls through to decoding the whole
                        // file.
                        AdWhirlUtil.NonFatalError.collectReport("regionDecoder failed", th);
                    }
                    if (sheets[checkSheetIndex] != null)
                        return true;
                }
                // attempt decoding as a whole one-per-image file
                sheets[checkSheetIndex] = MyBitmap.decodeFile(context, sheetFileName);
            }
            return sheets[checkSheetIndex] != null;
        }

        /**
         * Each thread writes only its own slot, and join makes those writes visible before the
         * null check.
         */
        private boolean loadMultipleSheets() {
            // load each sheet in its own thread
            Thread[] loaders = new Thread[sheets.length];
            for (int s = 0; s < sheets.length; s++) {
                int checkSheetIndex = s;
                loaders[s] = new Thread(() -> loadSingleSheet(checkSheetIndex));
                loaders[s].start();
            }

            for (int s = 0; s < sheets.length; s++)
                try {
                    loaders[s].join();
                } catch (InterruptedException ignored) {}

            boolean success = true;
            for (Bitmap s : sheets) {
                if (s == null) {
                    success = false;
                    break;
                }
            }
            return success;
        }
    }

}
