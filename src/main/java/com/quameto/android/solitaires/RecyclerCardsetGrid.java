/*
 * Shows a grid of six cardset previews and lets the user pick one. onCreate sizes the grid from
 * the screen width and fills the adapter with six identical waiting placeholders. fillList then
 * replaces them one by one on a background thread, posting an adapter refresh after each, and
 * finally marks the list full so selection marks can appear. A tap comes through
 * RecyclerViewAdapter into onItemSelected, which scrolls to the item, records it as the requested
 * cardset in CardsetProvider, and clears that request when the provider's callback returns. Every
 * adapter refresh goes through postAndNotifyAdapter, so it runs on the UI thread outside a layout
 * pass.
 */
package com.quameto.android.solitaires;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.russiancell.R;

import java.util.ArrayList;
import java.util.List;

public class RecyclerCardsetGrid extends AppCompatActivity implements RecyclerViewAdapter.OnItemSelected {

    /**
     * Preview drawable for each list position and screen size, laid out as six blocks of eighteen
     * entries in list order. fillList reads it as getSizeIndexByResolution() + getCardsetSizes() *
     * position, and only for positions 1 to 4. The first and last blocks hold -1 because positions
     * 0 and 5 are drawn by createPreview instead. In the first three filled blocks, the lowest
     * four size indexes get the 40x60 or 60x90 image and the rest get the 195x292 one. The last
     * filled block is 195x292 throughout.
     */
    private static final int[] previewForResolution = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            R.drawable.previewleg40x60, R.drawable.previewleg40x60, R.drawable.previewleg60x90, R.drawable.previewleg60x90,
            R.drawable.previewleg195x292, R.drawable.previewleg195x292, R.drawable.previewleg195x292, R.drawable.previewleg195x292, R.drawable.previewleg195x292, R.drawable.previewleg195x292, R.drawable.previewleg195x292, R.drawable.previewleg195x292, R.drawable.previewleg195x292,
            R.drawable.previewleg195x292, R.drawable.previewleg195x292, R.drawable.previewleg195x292, R.drawable.previewleg195x292, R.drawable.previewleg195x292,
            R.drawable.previewshp40x60, R.drawable.previewshp40x60, R.drawable.previewshp60x90, R.drawable.previewshp60x90,
            R.drawable.previewshp195x292, R.drawable.previewshp195x292, R.drawable.previewshp195x292, R.drawable.previewshp195x292, R.drawable.previewshp195x292, R.drawable.previewshp195x292, R.drawable.previewshp195x292, R.drawable.previewshp195x292, R.drawable.previewshp195x292,
            R.drawable.previewshp195x292, R.drawable.previewshp195x292, R.drawable.previewshp195x292, R.drawable.previewshp195x292, R.drawable.previewshp195x292,
            R.drawable.previewthn40x60, R.drawable.previewthn40x60, R.drawable.previewthn60x90, R.drawable.previewthn60x90, R.drawable.previewthn195x292, R.drawable.previewthn195x292, R.drawable.previewthn195x292, R.drawable.previewthn195x292, R.drawable.previewthn195x292, R.drawable.previewthn195x292, R.drawable.previewthn195x292, R.drawable.previewthn195x292, R.drawable.previewthn195x292, R.drawable.previewthn195x292, R.drawable.previewthn195x292, R.drawable.previewthn195x292, R.drawable.previewthn195x292, R.drawable.previewthn195x292,
            R.drawable.previewxxl195x292, R.drawable.previewxxl195x292, R.drawable.previewxxl195x292, R.drawable.previewxxl195x292, R.drawable.previewxxl195x292, R.drawable.previewxxl195x292,
            R.drawable.previewxxl195x292, R.drawable.previewxxl195x292, R.drawable.previewxxl195x292, R.drawable.previewxxl195x292, R.drawable.previewxxl195x292, R.drawable.previewxxl195x292,
            R.drawable.previewxxl195x292, R.drawable.previewxxl195x292, R.drawable.previewxxl195x292, R.drawable.previewxxl195x292, R.drawable.previewxxl195x292, R.drawable.previewxxl195x292,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Grid manager whose span count is fixed once in onCreate from the screen width.
     */
    GridLayoutManager lLayout;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 0 is built, as a progress dialog that is indeterminate, cannot be cancelled and
        // shows the downloading message; any other id yields null.
        switch (id) {
            case 0:
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.downloading));
                dialog.setCancelable(false);
                dialog.setIndeterminate(true);
                return dialog;
        }
        return null;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back button.
        this.onBackPressed();
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycler_grid);

        Toolbar myToolbar = findViewById(R.id.solitaireToolbar);
        setSupportActionBar(myToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Each preview is a strip of three cards side by side, so one grid cell needs three card
        // widths.
        int cardWidth = CardsParameters.cardsParameters.getCardWidth() * 3;

        List<RecyclerItemObject> rowListItem = getAllItemList();
        // Span count is the screen width, less a 10% margin, divided by the strip width: a 1080 px
        // screen with 100 px cards gives 1080 / 1.1 / 300 = 3.27, which truncates to 3 columns.
        lLayout = new GridLayoutManager(RecyclerCardsetGrid.this, (int) (dm.widthPixels / 1.1 / cardWidth));

        RecyclerView rView = findViewById(R.id.recycler_view);
        rView.setHasFixedSize(true);
        rView.setLayoutManager(lLayout);
        RecyclerViewAdapter rcAdapter = new RecyclerViewAdapter(rowListItem, this);
        // The adapter holds the same list object that fillList later changes in place, so each of
        // fillList's set calls is what the grid shows after the next refresh.
        rView.setAdapter(rcAdapter);
        fillList(rowListItem);
    }

    @Override
    public void onItemSelected(final int position) {
        final RecyclerView rView = findViewById(R.id.recycler_view);
        // The scroll is posted so it runs after any pending layout; SNAP_TO_START brings the
        // tapped item to the top of the grid rather than just into view.
        rView.post(() -> {
            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(CardGameApplication.getAppContext()) {
                @Override
                protected int getVerticalSnapPreference() {
                    return LinearSmoothScroller.SNAP_TO_START;
                }
            };
            smoothScroller.setTargetPosition(position);
            rView.getLayoutManager().startSmoothScroll(smoothScroller);
        });
        // The requested index is set before the refresh so that onBindViewHolder shows the spinner
        // on this item instead of the check mark.
        CardsetProvider.setRequestedCardsetIndex(position);
        postAndNotifyAdapter(rView);
        // When the callback reports -1, the position is saved as the selected cardset. In every
        // case the request is then cleared and the grid redrawn, which removes the spinner and
        // lets the check mark show on whichever cardset is now selected.
        CardsetProvider.updateCurrentCardset(this, code -> {
            if (code == -1) {
                CardsParameters.cardsParameters.setSelectedCardset(position);
            }
            CardsetProvider.setRequestedCardsetIndex(-1);
            postAndNotifyAdapter(rView);
        });
    }

    private List<RecyclerItemObject> getAllItemList() {
        CardsParameters cardsParameters = CardsParameters.cardsParameters;
        int cardWidth = cardsParameters.getCardWidth() * 3;
        int cardHeight = cardsParameters.getCardHeight();

        // One bitmap, three card widths by one card height, with the progress drawable centred at
        // half scale, is shared by all six placeholders.
        Bitmap previewBitmap = MyBitmap.createBitmap(cardWidth, cardHeight, Bitmap.Config.ARGB_8888);
        MyBitmap.drawDrawableToBitmapCenter(RecyclerCardsetGrid.this, R.drawable.ic_progress_wait, previewBitmap, 0.5f);

        List<RecyclerItemObject> allItem = new ArrayList<>(6);
        for (int i = 0; i < 6; i++) {
            allItem.add(new RecyclerItemObject(previewBitmap));
        }
        return allItem;
    }

    private void fillList(final List<RecyclerItemObject> rowListItem) {
        // Decoding and compositing previews run off the UI thread; results reach the grid only
        // through posted refreshes.
        new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < 6; i++) {
                    // Positions 1 to 4 take their image from previewForResolution; positions 0 and
                    // 5 are composited by createPreview.
                    if (i > 0 && i < 5) {
                        int preview = previewForResolution[CardsParameters.cardsParameters.getSizeIndexByResolution() + CardsParameters.cardsParameters.getCardsetSizes() * i];
                        switch (preview) {
                            // The 195x292 images are treated as a sheet with one row of three
                            // cards and are redrawn as a three-card strip at the current card
                            // size; the smaller images are decoded as they are.
                            case R.drawable.previewleg195x292:
                            case R.drawable.previewshp195x292:
                            case R.drawable.previewthn195x292:
                            case R.drawable.previewxxl195x292:
                                int[] localDeckRow = {0, 0, 0};
                                int[] localDeckColumn = {0, 1, 2};
                                rowListItem.set(i, new RecyclerItemObject(createPreviewParametrized(preview, localDeckRow, localDeckColumn, 1, 3)));
                                break;
                            default:
                                rowListItem.set(i, new RecyclerItemObject(MyBitmap.decodeResource(getResources(), preview)));
                        }
                    } else {
                        rowListItem.set(i, new RecyclerItemObject(createPreview(i)));
                    }
                    // Refreshing after each item lets previews appear one at a time instead of all
                    // at the end.
                    postAndNotifyAdapter((RecyclerView) findViewById(R.id.recycler_view));
                }
                final RecyclerView rView = findViewById(R.id.recycler_view);
                final RecyclerViewAdapter adapter = (RecyclerViewAdapter) rView.getAdapter();
                // listFull is set only after all six previews are in place, so selection marks and
                // spinners stay hidden until then.
                rView.post(() -> {
                    adapter.setListFull(true);
                    adapter.notifyDataSetChanged();
                });
            }
        }.start();
    }

    private void postAndNotifyAdapter(final RecyclerView view) {
        view.post(() -> {
            // notifyDataSetChanged must not be called while RecyclerView is computing a layout, so
            // the call re-posts itself until that layout pass is over.
            if (!view.isComputingLayout()) {
                view.getAdapter().notifyDataSetChanged();
            } else {
                postAndNotifyAdapter(view);
            }
        });
    }

    private Bitmap createPreview(int cardsetIndex) {
        int symbolsId;
        // Only positions 0 and 5 have a source sheet here; any other index returns null.
        switch (cardsetIndex) {
            case 0:
                symbolsId = R.drawable.sourcecardset300x450;
                break;
            case 5:
                symbolsId = R.drawable.largecardset300x450;
                break;
            default:
                return null;
        }
        // Picks three cells of a sheet with 13 rows and 4 columns: row 9 column 1, row 11 column 0
        // and row 12 column 2, drawn left to right in that order.
        int[] localDeckRow = {9, 11, 12};
        int[] localDeckColumn = {1, 0, 2};
        return createPreviewParametrized(symbolsId, localDeckRow, localDeckColumn, 13, 4);
    }

    private Bitmap createPreviewParametrized(int symbolsId, int[] localDeckRow, int[] localDeckColumn, int totalRows, int totalColumns) {
        CardsParameters cardsParameters = CardsParameters.cardsParameters;
        int cardWidth = cardsParameters.getCardWidth();
        int cardHeight = cardsParameters.getCardHeight();

        // The sheet is scaled so each cell is exactly one card: with 100x150 cards, a sheet of 4
        // columns and 13 rows becomes 400x1950.
        Bitmap localBackImage = MyBitmap.decodeScaledResource(symbolsId, cardWidth * totalColumns, cardHeight * totalRows);
        // A decode failure is reported as a non-fatal error and the preview becomes
        // MyBitmap.emptyBitmap, so the list still gets an entry.
        if (localBackImage == null) {
            AdWhirlUtil.NonFatalError.collectReport("unable to decode preview for cardset: " + symbolsId);
            return MyBitmap.emptyBitmap;
        }
        // The strip is always three cards wide, so the row and column arrays are expected to hold
        // three entries each.
        Bitmap bitmap = MyBitmap.createBitmap(cardWidth * 3, cardHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int borderWidth = RoundedBitmap.roundedBitmap.getBorderWidth(cardHeight);
        float roundingRadius = cardsParameters.getRoundingRadius();

        Rect destRect = new Rect();
        for (int i = 0; i < localDeckRow.length; i++) {
            // Slot i spans card widths i to i+1: with 100 px cards, slot 1 covers x 100 to 200.
            destRect.set(cardWidth * i, 0, cardWidth * (i + 1), cardHeight);
            RoundedBitmap.roundedBitmap.drawRoundBorderedBitmap(canvas, destRect, localBackImage, totalColumns, totalRows, localDeckColumn[i], localDeckRow[i], borderWidth, roundingRadius, 0xffc8c8c8, false);
        }

        return bitmap;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Applies fade animations to the transition away from this activity.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // When the download activity returns, any pending request is cleared and the grid
            // redrawn so the spinner goes away, whatever the result code.
            case DownloadFile.REQUEST_DOWNLOAD:
                CardsetProvider.setRequestedCardsetIndex(-1);
                postAndNotifyAdapter((RecyclerView) findViewById(R.id.recycler_view));
                break;
        }
    }
}
