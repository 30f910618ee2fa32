/*
 * Presents two cursors to DiffUtil as lists that skip their first rows, so list position p is
 * cursor row start + p. Every comparison moves both cursors to the rows it reads, so after a diff
 * each cursor is left on whatever row was compared last.
 */
package com.mivorio.dev728754.app796829;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.v7.util.DiffUtil;
import android.text.TextUtils;

/**
 * Diffs two cursors read from their start positions on: rows are the same item when their _id
 * matches and have the same contents when every column holds the same value.
 */
public class CursorDiffCallback extends DiffUtil.Callback {
    private final Cursor oldCursor;
    private final Cursor newCursor;
    private final int oldStart;
    private final int newStart;

    public CursorDiffCallback(Cursor oldCursor, Cursor newCursor, int oldStart, int newStart) {
        this.oldCursor = oldCursor;
        this.newCursor = newCursor;
        this.oldStart = oldStart;
        this.newStart = newStart;
    }

    @Override
    public int getOldListSize() {
        // Counts only the rows from the start on, clamped at zero: 10 rows with oldStart 3 give 7,
        // and oldStart 12 gives 0 rather than -2.
        return Math.max(0, oldCursor.getCount() - oldStart);
    }

    @Override
    public int getNewListSize() {
        return Math.max(0, newCursor.getCount() - newStart);
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Both cursors are moved on every call because DiffUtil asks about positions in no fixed
        // order.
        oldCursor.moveToPosition(oldStart + oldItemPosition);
        newCursor.moveToPosition(newStart + newItemPosition);
        // getColumnIndexOrThrow throws IllegalArgumentException when either cursor lacks an _id
        // column.
        return oldCursor.getLong(oldCursor.getColumnIndexOrThrow(BaseColumns._ID))
                == newCursor.getLong(newCursor.getColumnIndexOrThrow(BaseColumns._ID));
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        oldCursor.moveToPosition(oldStart + oldItemPosition);
        newCursor.moveToPosition(newStart + newItemPosition);
        // Columns are looked up by name in the new cursor, so the same columns in another order
        // still compare equal. Values are compared as strings, and TextUtils.equals counts two
        // nulls as equal. A different column count, or a name the new cursor lacks (index -1),
        // makes the rows differ.
        String[] columns = oldCursor.getColumnNames();
        if (columns.length != newCursor.getColumnCount()) {
            return false;
        }
        for (int i = 0; i < columns.length; i++) {
            int j = newCursor.getColumnIndex(columns[i]);
            if (j < 0 || !TextUtils.equals(oldCursor.getString(i), newCursor.getString(j))) {
                return false;
            }
        }
        return true;
    }
}
