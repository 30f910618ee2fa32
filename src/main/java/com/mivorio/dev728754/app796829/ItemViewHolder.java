package com.mivorio.dev728754.app796829;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holds the view of one list item.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {
    public ItemViewHolder(View itemView) {
        super(itemView);
    }
}
