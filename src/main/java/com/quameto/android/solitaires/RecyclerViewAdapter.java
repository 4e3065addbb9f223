/*
 * Binds the cardset preview list to grid cells and draws each cell's selection state from two
 * shared values: the selected cardset in CardsParameters and the requested cardset in
 * CardsetProvider. Clicks arrive from RecyclerViewHolders and are forwarded to the activity
 * through OnItemSelected.
 */
package com.quameto.android.solitaires;

import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quameto.android.russiancell.R;

import java.util.List;

class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewHolders> {

    final int backColorDeselected = ActivityX.getColorCompat(R.color.cardBackgroundColor);
    final int backColorSelected = ActivityX.getColorCompat(R.color.colorPrimaryDark);

    private final List<RecyclerItemObject> itemList;
    private final OnItemSelected listener;
    /**
     * Stays false until the activity has filled every preview; while it is false, no cell shows a
     * spinner or a check mark.
     */
    boolean listFull = false;

    interface OnItemSelected {
        void onItemSelected(int position);
    }

    RecyclerViewAdapter(List<RecyclerItemObject> itemList, OnItemSelected listener) {
        this.itemList = itemList;
        this.listener = listener;
    }

    @Override
    public RecyclerViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_list, null);
        return new RecyclerViewHolders(layoutView, this);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolders holder, final int position) {
        int currentIndex = CardsParameters.cardsParameters.getSelectedCardset();
        int requestedIndex = CardsetProvider.getRequestedCardsetIndex();

        Bitmap img = itemList.get(position).getImage();
        holder.image.setImageBitmap(img);
        holder.name.setText(itemList.get(position).getName());

        // The requested cell shows a spinner while it differs from the current cell, and the
        // current cell shows a check mark only when nothing is requested. With current 2 and
        // requested 4, cell 4 spins and cell 2 is plain. If both are 2, every cell is plain until
        // the request is cleared back to -1.
        if (listFull && position == requestedIndex && currentIndex != requestedIndex && requestedIndex > -1) {
            holder.processingProgress.setVisibility(View.VISIBLE);
            holder.markImage.setVisibility(View.GONE);
            holder.containerView.setCardBackgroundColor(backColorDeselected);
        } else if (listFull && position == currentIndex && requestedIndex == -1) {
            holder.processingProgress.setVisibility(View.GONE);
            holder.markImage.setVisibility(View.VISIBLE);
            Drawable drawable = holder.markImage.getDrawable();
            // The mark's drawable may be animated; starting it replays the animation each time the
            // cell is bound as selected.
            if (drawable instanceof Animatable) {
                ((Animatable) drawable).start();
            }
            holder.containerView.setCardBackgroundColor(backColorSelected);
        } else {
            holder.processingProgress.setVisibility(View.GONE);
            holder.markImage.setVisibility(View.GONE);
            holder.containerView.setCardBackgroundColor(backColorDeselected);
        }
    }

    @Override
    public int getItemCount() {
        return this.itemList.size();
    }

    void onItemSelected(int position) {
        listener.onItemSelected(position);
    }

    public void setListFull(boolean value) { listFull = value; }
}
