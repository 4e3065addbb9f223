/*
 * Shows a grid of card-back choices and saves the one the user taps. The grid first fills with
 * eleven placeholder items that share one progress image. A background thread then replaces each
 * item with a rounded back bitmap, and a notify is posted to the UI thread after each one. Tapping
 * an item clears cached and custom backs, stores the new index, marks settings as changed with
 * flag 16 and closes the screen.
 */
package com.quameto.android.solitaires;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quameto.android.russiancell.R;

import java.util.ArrayList;
import java.util.List;

public class RecyclerCardBacks extends AppCompatActivity implements RecyclerViewAdapter.OnItemSelected {

    private int itemWidth;
    private int itemHeight;
    private RecyclerView containerView;

    @Override
    public boolean onSupportNavigateUp(){
        // The toolbar's up arrow behaves like the back key and counts as handled.
        onBackPressed();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycler_grid);

        Toolbar toolbar = findViewById(R.id.solitaireToolbar);
        setSupportActionBar(toolbar);

        containerView = findViewById(R.id.recycler_view);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        final CardsParameters cardsParameters = CardsParameters.cardsParameters;
        itemWidth = cardsParameters.getCardWidth();
        itemHeight = cardsParameters.getCardHeight();
        // Column count is the deck area width divided by 1.4, then by the card width. For example,
        // 1080 / 1.4 is about 771, divided by 150 gives 5 columns.
        GridLayoutManager layoutManager = new GridLayoutManager(this,
                (int)(cardsParameters.getDecksAreaScreenWidth() / 1.4 / itemWidth));
        containerView.setHasFixedSize(true);
        containerView.setLayoutManager(layoutManager);

        List<RecyclerItemObject> mData = getAllItemsPendingList();
        RecyclerViewAdapter adapter = new RecyclerViewAdapter(mData, this);

        containerView.setAdapter(adapter);

        // Opens the grid at the back already in use.
        layoutManager.scrollToPosition(cardsParameters.getCardBackIndex());
        populateListAsync(mData);
    }

    private void populateListAsync(List<RecyclerItemObject> mData) {
        new Thread(() -> {
            // Replaces entries in the list the adapter already holds, so each notify shows the new
            // bitmap.
            for(int i = 0; i < mData.size(); i++) {
                mData.set(i, new RecyclerItemObject(RoundedBitmap.roundedBitmap.getRoundedBack(i)));
                postAndNotifyAdapter(containerView);
            }
        }).start();
    }

    private List<RecyclerItemObject> getAllItemsPendingList() {
        // One placeholder bitmap is shared by all eleven entries.
        Bitmap waitUpdateBmp = MyBitmap.createBitmap(itemWidth, itemHeight, Bitmap.Config.ARGB_8888);
        MyBitmap.drawDrawableToBitmapCenter(this, R.drawable.ic_progress_wait,
                waitUpdateBmp, 0.5f);
        List<RecyclerItemObject> imageList = new ArrayList<>(11);
        for(int i = 0; i < 11; i++) {
            imageList.add(new RecyclerItemObject(waitUpdateBmp));
        }

        return imageList;
    }

    @Override
    public void onItemSelected(int selectedItemIndex) {
        final CardsParameters cardsParameters = CardsParameters.cardsParameters;
        cardsParameters.groupDeleteCachedBacks();
        Utils.deleteSilently(cardsParameters.customCardsBackFileName);
        cardsParameters.setCardBackIndex(selectedItemIndex);
        CardGameApplication.setModifiedState(16);
        finish();
    }

    private void postAndNotifyAdapter(final RecyclerView recyclerView) {
        recyclerView.post(() -> {
            if (!recyclerView.isComputingLayout()) {
                // RecyclerView rejects change notifications while it is computing layout, so the
                // notify is posted again until layout finishes.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                postAndNotifyAdapter(recyclerView);
            }
        });
    }
}
