/*
 * Holds, as a process-wide singleton, the screen size, the chosen card dimensions and the card
 * sheet bitmaps used to draw cards. Its static initializer reads display metrics and preferences
 * through CardGameApplication, so the application's onCreate must have run before the enum is
 * first touched. Card sizes come from parallel width, height and rounding tables. The index into
 * them is built from the deck-area width and a user size shift stored separately for portrait and
 * landscape. It also maps a card rank and column to a pixel rectangle on one of the sheet images,
 * and builds file names and preference keys for cardsets and backs.
 */
package com.quameto.android.solitaires;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Pair;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.russiancell.R;

public enum CardsParameters {
    cardsParameters;

    /**
     * The three tables are parallel with 18 entries each; index 8 gives a 150x225 card with radius
     * 13.155. From index 4 up, entries come in equal pairs, so one size-shift step (two entries)
     * moves to the next distinct size.
     */
    private static final int[] cardWidthForResolution = new int[]   {37, 40, 56, 60, 90, 90, 120, 120, 150, 150, 180, 180, 195, 195, 250, 250, 300, 300};
    private static final int[] cardHeightForResolution = new int[]  {57, 60, 86, 90, 135, 135, 180, 180, 225, 225, 270,  270, 292, 292, 375, 375, 450, 450};
    private static final float[] roundingForResolution = new float[]{3.08F, 3.08F, 4.8F, 4.8F, 6.79F, 6.79F, 9.72F, 9.72F, 13.155F, 13.155F, 15.f, 15.f, 16.51F, 16.51F, 18.55F, 18.55F, 25.125F, 25.125F};

    /**
     * These map ranks 0 to 12 to sheet cells. For widths over 195 the ranks are spread over four
     * sheets, so rank 5 goes to sheet 1, row 1. For widths 91 to 195, ranks 0 to 6 take rows 0 to
     * 6, and ranks 7 to 12 take rows 0 to 5 shifted four columns right; rank 9 goes to column
     * offset 4, row 2.
     */
    private static final int [] rankToYCellIndexed    =   new int [] {0, 1, 2, 3, 0, 1, 2, 0, 1, 2, 3, 0, 1};
    private static final int [] rankToSheetIndexed    =   new int [] {0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3};
    private static final int [] rankToYCell2Column    =   new int [] {0, 1, 2, 3, 4, 5, 6, 0, 1, 2, 3, 4, 5};
    private static final int [] rankToXCell2Column    =   new int [] {0, 0, 0, 0, 0, 0, 0, 4, 4, 4, 4, 4, 4};

    /**
     * Six built-in sheets match the first six width entries (37 to 90), which is how
     * loadBuiltInCardset indexes them.
     */
    private static final int [] cardResIdForResolution =   new int [] {
            R.drawable.cards5, R.drawable.cards4, R.drawable.cards3, R.drawable.cards2, R.drawable.cards0, R.drawable.cards0};

    public final String customCardsBackFileName;

    private final CharSequence backsFileSuffix = "customBack.png";

    private Bitmap backBitmap;
    private PorterDuffColorFilter deckBorderColorFilter;
    private int screenWidth;
    private int screenHeight;

    private int decksAreaScreenWidth;

    /**
     * Null until a design with sheets is set, and getSheetByIndex returns null in that state.
     */
    private Bitmap[] sheetBitmaps;

    private int sizeIndexByResolution;
    /**
     * The user size correction from prefs. Values of 2 or more lift the widescreen cap and count
     * as 0 when choosing the card size.
     */
    private int sizeShift;

    private int viewableCardWidth;
    private int viewableCardHeight;

    private float roundingRadius;
    private int borderColor;

    private int designedCardWidth;
    private int designedCardHeight;

    CardsParameters() {
        customCardsBackFileName = "russiancell"
                + backsFileSuffix;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    boolean isPortrait(){
        return screenWidth < screenHeight;
    }

    public int getDecksAreaScreenWidth() {
        return decksAreaScreenWidth;
    }

    public int getCardWidth() {
        return viewableCardWidth;
    }

    public int getCardHeight() {
        return viewableCardHeight;
    }

    public int getSizeIndexByResolution() {
        return sizeIndexByResolution;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public float getRoundingRadius() {
        return roundingRadius;
    }

    public Bitmap getBackBitmap() {
        return backBitmap;
    }

    public void setBackBitmap(Bitmap bitmap) {
        backBitmap = bitmap;
    }

    public PorterDuffColorFilter getDeckBorderColorFilter() {
        return deckBorderColorFilter;
    }

    public int getCardsetSizes() {
        return cardWidthForResolution.length;
    }

    static {
        // Runs on first access to the enum and needs CardGameApplication's context and prefs to be
        // ready.
        cardsParameters.updateAll();
    }

    private void updateAll() {
        DisplayMetrics dm = CardGameApplication.getAppContext().getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        updateCardsMetrics();
        updateCardsDecorations();
        // The starting design uses the computed card size with no sheets loaded.
        setCardsDesign(viewableCardWidth, viewableCardHeight, null);
    }

    public void updateScreenMetrics(int width, int height){
        screenWidth = checkCorrectDimension(width);
        screenHeight = checkCorrectDimension(height);
        updateScreenMetrics();
    }

    public boolean isWideScreen(){
        return  ((float)screenWidth / (float)screenHeight) > (16.0f/9.0f);
    }

    public void updateScreenMetrics() {
        // On screens wider than 16:9 the deck area is capped to a 16:9 width of the same height,
        // unless sizeShift is 2 or more. For 2400x1080 the ratio is 2.22, so the area becomes
        // (int)(1080*16/9) = 1920.
        decksAreaScreenWidth = sizeShift < 2 && isWideScreen() ? (int) ((float) screenHeight * (16.0f/9.0f)) : screenWidth;
        sizeIndexByResolution = calculateSizeIndexByResolution(decksAreaScreenWidth, screenHeight);
    }

    public void updateCardsMetrics() {
        sizeShift = loadSizeShiftForOrientation();
        updateScreenMetrics();

        // With sizeShift 0 and a 1920x1080 deck area the index is 12, giving 195x292 with radius
        // 16.51. Shift 1 gives 12+2 = 14, which is 250x375.
        int indexByResolution = sizeShift >= 2?0:sizeShift;
        indexByResolution = getCorrectedIndex(indexByResolution);
        viewableCardWidth = cardWidthForResolution[indexByResolution];
        viewableCardHeight = cardHeightForResolution[indexByResolution];
        roundingRadius = roundingForResolution[indexByResolution];
    }

    public void updateCardsDecorations(){
        borderColor = CardGameApplication.getAppPrefs().getInt("russiancell"
                + "borderColor", -6234101);
        // The stored border colour, or the default, multiplies deck-border pixels to tint them.
        deckBorderColorFilter = new PorterDuffColorFilter(borderColor, PorterDuff.Mode.MULTIPLY);
    }

    public void setCardsDesign(int cardWidth, int cardHeight, Bitmap[] sheetBitmaps) {
        this.designedCardWidth = checkCorrectDimension(cardWidth);
        this.designedCardHeight = checkCorrectDimension(cardHeight);
        setSheets(sheetBitmaps);
    }

    private void setSheets(Bitmap[] sheetBitmaps) {
        Bitmap[] previousBitmaps = this.sheetBitmaps;
        // The new array is published before the old one goes to recycleSheets, so a reader sees
        // either the old or the new array.
        this.sheetBitmaps = sheetBitmaps;
        recycleSheets(previousBitmaps);
    }

    public Bitmap getSheetByIndex(int sheetIndex){
        // A local copy keeps the null check and the indexed read on the same array if setSheets
        // runs between them.
        Bitmap[] sheetBitmaps = this.sheetBitmaps;
        return sheetBitmaps == null ? null : sheetBitmaps[sheetIndex];
    }

    /**
     * Fills rect with pixel bounds and returns the sheet index. For 250x375, rank 5, column 2 it
     * gives sheet 1 and (500,375)-(750,750). For 150x225, rank 9, column 1 it gives x=5, y=2,
     * (750,450)-(900,675). Widths of 90 or less use column and rank directly on sheet 0.
     */
    public static int getSheetIndexAndRect(Rect rect, int sheetCol, int rank, int cardWidth, int cardHeight){
        int sheetX = sheetCol;
        int sheetY = rank;
        int sheetIndex = 0;
        if(cardWidth > 195){
            sheetY = rankToYCellIndexed[sheetY];
            sheetIndex = rankToSheetIndexed[rank];
        }else if(cardWidth > 90){
            sheetX += rankToXCell2Column[rank];
            sheetY = rankToYCell2Column[rank];
        }
        rect.left = sheetX * cardWidth;
        rect.top = sheetY * cardHeight;
        rect.right = rect.left + cardWidth;
        rect.bottom = rect.top + cardHeight;
        return sheetIndex;
    }

    public int getSheetIndexAndRect(Rect rect, int sheetCol, int rank){
        return getSheetIndexAndRect(rect, sheetCol, rank, designedCardWidth, designedCardHeight);
    }

    public String getCorrectionPrefKey(){
        return isPortrait()?"cardsVCorrection":"cardsCorrection";
    }

    private int loadSizeShiftForOrientation() {
        try
        {
            // The value is stored as a string; anything unparsable falls back to 0, and negative
            // values are kept, shrinking cards.
            return Integer.parseInt(CardGameApplication.getAppPrefs().getString(getCorrectionPrefKey(), "0"));
        }
        catch (Throwable t)
        {
            return 0;
        }
    }

    private int checkCorrectDimension(int dimWidth) {
        if (dimWidth <= 0) {
            throw new IllegalArgumentException("dimension is invalid");
        }
        return dimWidth;
    }

    private int calculateSizeIndexByResolution(int decksAreaScreenWidth, int height) {
        // Thresholds apply to the deck-area width, and the 1280 and 1024 steps also need a minimum
        // height. For 1280x720 the height is below 721, so it falls to 6. Widths of 305 or less
        // are reported and mapped to 0.
        if (decksAreaScreenWidth > 2699) {
            return 16;
        }else if (decksAreaScreenWidth > 2300) {
            return 14;
        }else if (decksAreaScreenWidth > 1559) {
            return 12;
        }else if (decksAreaScreenWidth > (BuildConfig.IsFreecellDeck?1455:1439)) {
            return 10;
        }else if (decksAreaScreenWidth > 1279 && height >= 721) {
            return 8;
        }else if (decksAreaScreenWidth > 1023 && height >= 601) {
            return 6;
        }else if (decksAreaScreenWidth > 730) {
            return 4;
        }else if (decksAreaScreenWidth > 490) {
            return 3;
        }else if (decksAreaScreenWidth > 457) {
            return 2;
        }else if (decksAreaScreenWidth > 330) {
            return 1;
        }else if (decksAreaScreenWidth > 305) {
            return 0;
        }else{
            AdWhirlUtil.NonFatalError.collectReport("Invalid layout size: "
                    + decksAreaScreenWidth + "x" + height);
            return 0;
        }
    }

    public String getCardsetTypePrefKey(){
        return isPortrait()?"cardset_portrait":"cardset";
    }

    public int getSelectedCardset(){
        // Defaults to cardset 5 in portrait and 0 in landscape.
        return CardGameApplication.getAppPrefs().
                getInt(getCardsetTypePrefKey(),isPortrait()?5:0);
    }

    public void setSelectedCardset(int idx){
        CardGameApplication.getAppPrefsEditor().
                putInt(getCardsetTypePrefKey(), idx).apply();
    }

    public static void recycleSheets(Bitmap[] bitmaps) {
    }

    public String getCardsetSuffix(int sheetWidth, int sheetHeight) {
        // 150x225 gives "150x225n.png"; 250x375 gives "250x375n.zip" because that width uses four
        // sheets.
        StringBuilder result = new StringBuilder(16);
        result.append(sheetWidth).append('x').append(sheetHeight);
        if(sheetWidth > 90)
            result.append('n');
        return result.append(getSheetsCountForWidth(sheetWidth)>1?".zip":".png").toString();
    }

    public static String getSavedSheetFileName(int sheetIndex, int sheetWidth, int sheetHeight){
        // Sheet 2 at 250x375 gives "cards250x375n-2.png"; 60x90 gives "cardset60x90.png".
        StringBuilder result = new StringBuilder(24);
        int sheetCount = getSheetsCountForWidth(sheetWidth);
        result.append(sheetCount > 1 ? "cards" : "cardset").append(sheetWidth).append("x").append(sheetHeight);
        if (sheetWidth > 90) {
            result.append('n');
        }
        if(sheetCount > 1)
            result.append('-').append(sheetIndex);
        return result.append(".png").toString();
    }

    public String getCardsetFileURLPrefix(int cardsetType) {
        // cardsetType must be a valid index into D.cardsetURLForType.
        return D.cardsetURLForType[cardsetType] + "cards";
    }

    public int getCardsWidth(int shiftIndex) {
        return cardWidthForResolution[getCorrectedIndex(shiftIndex)];
    }

    public int getCardsHeight(int shiftIndex) {
        return cardHeightForResolution[getCorrectedIndex(shiftIndex)];
    }

    private int getCorrectedIndex(int shiftIndex) {
        // Each shift step moves two entries. Results below 0 become 0, and results past the end
        // become 16, so index 16 with shift 1 stays 16. With no shift, index 3 on a deck area at
        // least 640 wide jumps to 5, which is 90x135 instead of 60x90.
        int result = sizeIndexByResolution + (shiftIndex<<1);
        if(result<0)
            result = 0;
        else if(result >= cardWidthForResolution.length)
            result = cardWidthForResolution.length - 2;
        if(shiftIndex == 0 && sizeIndexByResolution == 3 && decksAreaScreenWidth >= 640)
            result = 5;
        return result;
    }

    public void applyBuiltInCardset(Bitmap bitmap, int index) {
        Bitmap[] bitmaps = new Bitmap[]{bitmap};
        // index must be a valid table index, such as the second value returned by
        // loadBuiltInCardset.
        setCardsDesign(cardWidthForResolution[index], cardHeightForResolution[index], bitmaps);
    }

    public static Pair<Bitmap,Integer> loadBuiltInCardset(int cardWidth) {
        int sheetIndex = 0;
        int size = cardResIdForResolution.length;
        // Picks the first built-in sheet at least as wide as requested, or the last one (90) when
        // none is. A request of 58 selects index 3 (60).
        while (cardWidthForResolution[sheetIndex] < cardWidth && sheetIndex < size-1) {
            ++sheetIndex;
        }
        Bitmap bitmap = MyBitmap.decodeResource(
                CardGameApplication.getAppContext().getResources(),
                cardResIdForResolution[sheetIndex]);
        return new Pair<>(bitmap,sheetIndex);
    }

    public void groupDeleteCachedBacks() {
        // Deletes cached back files whose names match "russiancell<W>x<H>customBack.png".
        Utils.deleteFilesByMatch("^russiancell[0-9]+x[0-9]+" + backsFileSuffix + "$");
    }

    public static int getSheetColumnsCountForWidth(int cardBackWidth) {
        int sheetColumns;
        // Widths 91 to 195 use two column groups per sheet; all other widths use one.
        if(cardBackWidth > 90 && cardBackWidth <= 195){
            sheetColumns = 2;
        }else{
            sheetColumns = 1;
        }
        return sheetColumns;
    }

    public static int getSheetsCountForWidth(int cardBackWidth) {
        int count;
        // Widths over 195 are split across four sheets.
        if (cardBackWidth > 195) {
            count = 4;
        } else {
            count = 1;
        }
        return count;
    }

    public String getCustomBackgroundFileName(){
        StringBuilder result = new StringBuilder(24);
        // Portrait uses a separate file, marked with a leading 'V'.
        if(isPortrait())
            result.append('V');
        result.append("customBackground.jpg");
        return result.toString();
    }

    public void getMaxCardDimensionForDevice(Point size) {
        DisplayMetrics dm = CardGameApplication.getAppContext().getResources().getDisplayMetrics();
        int w = dm.widthPixels;
        int h = dm.heightPixels;
        // The longer side is passed as the width, so the result does not depend on orientation.
        // Two is then added (one size step up), capped at 17; 2400x1080 gives 14, then 16, which
        // is 300x450.
        w = w>h?calculateSizeIndexByResolution(w, h):calculateSizeIndexByResolution(h, w);
        w += 2;
        if (w >= cardWidthForResolution.length)
            w = cardWidthForResolution.length - 1;
        size.x = cardWidthForResolution[w];
        size.y = cardHeightForResolution[w];
    }

    public int getCardBackIndex() {
        int result = CardGameApplication.getAppPrefs().getInt("russiancell"
                + "backIndex", 10);
        // A stored -1 is treated like a missing value and gives 10.
        return result != -1 ? result : 10;
    }

    public void setCardBackIndex(int backIndex) {
        CardGameApplication.getAppPrefsEditor().putInt("russiancell"
                + "backIndex", backIndex).apply();
    }
}
