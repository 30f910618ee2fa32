package com.mivorio.dev728754.app796829;

/**
 * One row of a list, ready to be bound into the views of a holder.
 */
public interface ListItem {
    void bind(ItemViewHolder holder);
}
