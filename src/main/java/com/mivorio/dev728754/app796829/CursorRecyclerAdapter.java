package com.mivorio.dev728754.app796829;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * A RecyclerView adapter over the rows of a Cursor: each row becomes a ListItem that is bound into
 * a view inflated from the adapter's layout.
 */
public abstract class CursorRecyclerAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    /**
     * When set, a cursor that replaces another is diffed against it, so only the rows that changed
     * are notified.
     */
    protected boolean useDiffUtil;
    protected final ItemStyle itemStyle = new ItemStyle();
    protected int imageOptions;
    protected int textOptions;
    protected final ListLayout layout;
    /**
     * Kept for subclasses that sign their images with it.
     */
    protected final String imageSignature;
    private Cursor cursor;

    public CursorRecyclerAdapter(ListLayout layout, String imageSignature) {
        this.layout = layout;
        this.imageSignature = imageSignature;
    }

    public abstract ListItem createListItem(Context ctx, Cursor cursor, int position);

    /**
     * Compares the rows of old from oldPos on with the rows of cur from curPos on.
     */
    protected abstract DiffUtil.DiffResult calculateDiff(Cursor old, Cursor cur, int oldPos, int curPos);

    /**
     * The cursor moved to position, or null when there is no cursor or no such row.
     */
    public Cursor getItemCursor(int position) {
        return cursor != null && cursor.moveToPosition(position) ? cursor : null;
    }

    /**
     * Shows the rows of newCursor and returns the cursor it replaces, which the caller closes
     * (null when newCursor is already shown).
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return null;
        }
        Cursor old = cursor;
        cursor = newCursor;
        if (useDiffUtil && old != null && newCursor != null) {
            calculateDiff(old, newCursor, 0, 0).dispatchUpdatesTo(this);
        } else {
            notifyDataSetChanged();
        }
        return old;
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout.getLayoutId(), parent, false));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        ListItem item = createListItem(holder.itemView.getContext(), getItemCursor(position), position);
        if (item != null) {
            item.bind(holder);
        }
    }

    /**
     * Style shared by the adapter's items.
     */
    public static class ItemStyle {
        public int tintColor;

        public void setTintColor(int tintColor) {
            this.tintColor = tintColor;
        }
    }
}
