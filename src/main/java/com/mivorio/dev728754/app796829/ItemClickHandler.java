package com.mivorio.dev728754.app796829;

import android.view.View;

/**
 * Called when a list item is tapped.
 */
public interface ItemClickHandler {
    void onItemClick(View view, ItemViewHolder viewHolder);
}
