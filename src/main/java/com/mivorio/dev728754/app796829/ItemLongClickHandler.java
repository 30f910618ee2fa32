package com.mivorio.dev728754.app796829;

/**
 * Called when a list item is long-pressed; returns true when it handled the press.
 */
public interface ItemLongClickHandler {
    boolean onItemLongClick(ItemViewHolder viewHolder);
}
