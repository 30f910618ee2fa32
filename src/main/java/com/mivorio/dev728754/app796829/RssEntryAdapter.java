/*
 * Turns each cursor row of RSS entries into a square list item with a title, a description, a date
 * and an image. It also routes item clicks and long clicks back to the caller with the row's
 * cursor and adapter position. Rows are read by column name, so the cursor must include title,
 * summary and pubdate. It must also include media_link and thumb whenever hasMediaLinks is set.
 * The publication date serves both as the displayed date and as the image cache signature, so a
 * changed pubdate forces fresh image loads.
 */
package com.mivorio.dev728754.app796829;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.util.DiffUtil;
import android.text.Html;
import android.text.Spanned;
import android.view.View;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.EmptySignature;
import com.bumptech.glide.signature.StringSignature;

import java.util.Date;

public final class RssEntryAdapter extends CursorRecyclerAdapter implements ItemLongClickHandler, ItemClickHandler {

    // Replaces inline images in titles with an empty drawable
    static Html.ImageGetter imageGetter = new Html.ImageGetter() {
        @Override
        public final Drawable getDrawable(String source) {
            return RssEntryAdapter.placeholder;
        }
    };
    /**
     * Color 0 is fully transparent. The one static instance is shared by every adapter and every
     * title image.
     */
    protected static ColorDrawable placeholder = new ColorDrawable(0);
    private int accentColor;
    private ItemClickListener clickListener;
    private int fallbackIconRes;
    /**
     * When false, the media_link and thumb columns are never read and both image URLs stay null.
     */
    protected boolean hasMediaLinks;
    private ItemLongClickListener longClickListener;
    protected boolean selectable;
    /**
     * Defaults to false, so the thumb column supplies the image unless this is set.
     */
    protected boolean useMediaLink;

    public RssEntryAdapter(Context ctx, ItemClickListener clickListener, ItemLongClickListener longClickListener, boolean hasMediaLinks, String imageSignature) {
        super(new ListLayout(R.layout.list_square_title_desc_date_01), imageSignature);
        // Lets the base class call calculateDiff when the cursor changes.
        this.useDiffUtil = true;
        this.itemStyle.setTintColor(AppTheme.primaryColor);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.hasMediaLinks = hasMediaLinks;
        this.selectable = false;
        // Fallback tint, used only when AppTheme.primaryColor is 0.
        this.accentColor = ThemeHelper.resolveColor(ctx, R.attr.colorPrimary);
        this.fallbackIconRes = R.drawable.ic_rss_feed_black_48dp;
    }

    // Image cache key derived from the publication date
    private static Key buildSignature(String ts) {
        // Null or empty dates get EmptySignature.obtain(); otherwise the raw date string is the
        // key, so a changed pubdate gives a new key.
        return (ts == null || ts.equals("")) ? EmptySignature.obtain() : new StringSignature(ts);
    }

    @Override
    protected final DiffUtil.DiffResult calculateDiff(Cursor old, Cursor cur, int oldPos, int curPos) {
        // Passing false turns off move detection, which makes the diff cheaper.
        return DiffUtil.calculateDiff(new CursorDiffCallback(old, cur, oldPos, curPos), false);
    }

    @Override
    public final ListItem createListItem(Context ctx, Cursor curs, int position) {
        if (curs == null) {
            return null;
        }
        String mediaUrl = null;
        String imageUrl = null;
        if (this.hasMediaLinks) {
            mediaUrl = curs.getString(curs.getColumnIndexOrThrow("media_link"));
            // Uses mediaUrl as the image only when useMediaLink is set and mediaUrl is non-empty.
            // For example, with useMediaLink false, the thumb column is used even if media_link
            // holds a URL.
            if (!(!this.useMediaLink || mediaUrl == null || mediaUrl.equals(""))) {
                imageUrl = mediaUrl;
            } else {
                imageUrl = curs.getString(curs.getColumnIndexOrThrow("thumb"));
            }
        }
        int thumbPlaceholder = this.fallbackIconRes;
        int iconRes = this.fallbackIconRes;
        Spanned title = Html.fromHtml(curs.getString(curs.getColumnIndexOrThrow("title")), imageGetter, null);
        String desc = curs.getString(curs.getColumnIndexOrThrow("summary"));
        // Drops a summary that is empty or repeats the plain-text title. For example, the title
        // "<b>News</b>" renders as "News", so the summary "News" is removed.
        if (desc != null && (desc.equals(title.toString()) || desc.equals(""))) {
            desc = null;
        } else if (desc != null) {
            // Strips leading whitespace only; trailing whitespace is kept.
            desc = desc.replaceAll("^\\s+", "");
        }
        String dateStr = curs.getString(curs.getColumnIndexOrThrow("pubdate"));
        Date date = null;
        // Null or empty dates are not parsed, so the date stays null.
        if (dateStr != null && !dateStr.equals("")) {
            date = DateParser.parse(dateStr);
        }
        Key sig = buildSignature(dateStr);
        // Both images share the date-based signature and the fallback icon. AppTheme.primaryColor
        // wins as the tint when it is non-zero.
        SquareListItem.ListItemBuilder b = new SquareListItem.ListItemBuilder().title(title).description(desc).date(date).image(imageUrl, sig, iconRes).mediaImage(mediaUrl, sig, thumbPlaceholder).imageOptions(this.imageOptions).textOptions(this.textOptions).layoutSpec(this.layout.spec).context(ctx).position(position).longClickHandler(this).clickHandler(this).tintColor(AppTheme.primaryColor != 0 ? AppTheme.primaryColor : this.accentColor);
        return b.build();
    }

    @Override
    public final boolean onItemLongClick(ItemViewHolder viewHolder) {
        // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while a layout is pending.
        int pos = viewHolder.getAdapterPosition();
        Cursor cur = getItemCursor(pos);
        if (this.longClickListener == null) {
            // Returning false leaves the long click unconsumed when nobody listens.
            return false;
        }
        this.longClickListener.onLongClick(cur, pos);
        return true;
    }

    @Override
    public final void onItemClick(View view, ItemViewHolder viewHolder) {
        int pos = viewHolder.getAdapterPosition();
        Cursor cur = getItemCursor(pos);
        if (this.clickListener != null) {
            this.clickListener.onClick(cur, pos);
        }
    }

    public interface ItemClickListener {
        void onClick(Cursor cursor, int i);
    }

    public interface ItemLongClickListener {
        void onLongClick(Cursor cursor, int i);
    }
}
