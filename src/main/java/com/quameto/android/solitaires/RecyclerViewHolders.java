/*
 * Holds the views of one grid cell and reports taps on the whole cell to its adapter, which passes
 * them on to the activity.
 */
package com.quameto.android.solitaires;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.mopub.mobileads.base.R;

public class RecyclerViewHolders extends RecyclerView.ViewHolder implements View.OnClickListener {
    public final ImageView image;
    public final TextView name;
    public final ImageView markImage;
    public final ProgressBar processingProgress;
    CardView containerView;
    private final RecyclerViewAdapter listener;

    public RecyclerViewHolders(View itemView, RecyclerViewAdapter listener) {
        super(itemView);
        this.listener = listener;
        itemView.setOnClickListener(this);
        image = itemView.findViewById(R.id.image);
        name = itemView.findViewById(com.quameto.android.russiancell.R.id.name);
        markImage = itemView.findViewById(com.quameto.android.russiancell.R.id.mark);
        processingProgress = itemView.findViewById(com.quameto.android.russiancell.R.id.wait);
        // The inflated root must be a CardView, since its background color shows the selection.
        containerView = (CardView) itemView;
    }

    @Override
    public void onClick(View view) {
        // getAdapterPosition returns RecyclerView.NO_POSITION, which is -1, while the cell's
        // position is pending a layout, and that value is passed on unchanged.
        listener.onItemSelected(getAdapterPosition());
    }
}
