/*
 * Holds the values its builder sets and writes them into a holder's views in bind. bind sets every
 * view, including both listeners, so a recycled holder keeps nothing from its previous item. The
 * context must be set before bind, because bind passes it to Glide and to the date format. The
 * builder fills one instance and returns that same instance, so a setter called after build
 * changes the built item.
 */
package com.mivorio.dev728754.app796829;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Key;

import java.util.Date;

/**
 * A list row of R.layout.list_square_title_desc_date_01: an image beside a title, a description
 * and a date; an empty description or a missing date is hidden.
 */
public class SquareListItem implements ListItem {
    private CharSequence title;
    private String description;
    private Date date;
    private String imageUrl;
    private Key imageSignature;
    private int imagePlaceholder;
    /**
     * bind uses this for the locale's date format and as Glide's context.
     */
    private Context context;
    private ItemClickHandler clickHandler;
    private ItemLongClickHandler longClickHandler;

    @Override
    public void bind(final ItemViewHolder holder) {
        View view = holder.itemView;
        ((TextView) view.findViewById(R.id.title)).setText(title);
        setOptionalText((TextView) view.findViewById(R.id.description), description);
        // The date is shown in the locale's medium form, for example "Jun 10, 2003" in US English.
        // A null date passes null, which hides the view.
        setOptionalText((TextView) view.findViewById(R.id.date),
                date == null ? null : DateFormat.getMediumDateFormat(context).format(date));
        // A null URL fails at once and leaves the placeholder showing
        Glide.with(context).load(imageUrl).signature(imageSignature).placeholder(imagePlaceholder)
                .into((ImageView) view.findViewById(R.id.image));
        // Setting null when no handler is given removes a listener left on a recycled view.
        view.setOnClickListener(clickHandler == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder is passed on rather than a position, so the handler can ask it which
                // row was tapped at tap time.
                clickHandler.onItemClick(v, holder);
            }
        });
        view.setOnLongClickListener(longClickHandler == null ? null : new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return longClickHandler.onItemLongClick(holder);
            }
        });
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so either hides the view.
     */
    private static void setOptionalText(TextView view, CharSequence text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds a SquareListItem. The square layout has no media image and no options, so mediaImage,
     * imageOptions, textOptions, layoutSpec, position and tintColor are accepted and ignored.
     */
    public static class ListItemBuilder {
        private final SquareListItem item = new SquareListItem();

        public ListItemBuilder title(CharSequence title) {
            item.title = title;
            return this;
        }

        public ListItemBuilder description(String description) {
            item.description = description;
            return this;
        }

        public ListItemBuilder date(Date date) {
            item.date = date;
            return this;
        }

        /**
         * The signature goes to Glide with the URL, and the placeholder shows until the image
         * arrives.
         */
        public ListItemBuilder image(String url, Key signature, int placeholderRes) {
            item.imageUrl = url;
            item.imageSignature = signature;
            item.imagePlaceholder = placeholderRes;
            return this;
        }

        public ListItemBuilder mediaImage(String url, Key signature, int placeholderRes) {
            return this;
        }

        public ListItemBuilder imageOptions(int options) {
            return this;
        }

        public ListItemBuilder textOptions(int options) {
            return this;
        }

        public ListItemBuilder layoutSpec(int spec) {
            return this;
        }

        public ListItemBuilder context(Context context) {
            item.context = context;
            return this;
        }

        public ListItemBuilder position(int position) {
            return this;
        }

        public ListItemBuilder longClickHandler(ItemLongClickHandler handler) {
            item.longClickHandler = handler;
            return this;
        }

        public ListItemBuilder clickHandler(ItemClickHandler handler) {
            item.clickHandler = handler;
            return this;
        }

        public ListItemBuilder tintColor(int color) {
            return this;
        }

        /**
         * Returns the instance being filled, not a copy.
         */
        public SquareListItem build() {
            return item;
        }
    }
}
