/*
 * Glide target that receives a loaded resource, casts it to a Palette and passes it to a listener.
 * It asks for the source image's own size rather than a measured view size. Both dimensions are
 * fixed at Integer.MIN_VALUE, which Glide's Util.isValidDimensions accepts as the original-size
 * marker. With those values, getSize goes straight to onSizeReady.
 */
package com.mivorio.dev728754.app796829;

import android.graphics.drawable.Drawable;
import android.support.v7.graphics.Palette;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BaseTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.util.Util;

public final class PaletteTarget extends BaseTarget {

    /**
     * May be null, in which case a ready palette is dropped without notice.
     */
    PaletteListener listener;
    private final int height;
    private final int width;

    public PaletteTarget(PaletteListener listener) {
        super();
        this.listener = listener;
        // Integer.MIN_VALUE requests the original size
        this.width = Integer.MIN_VALUE;
        this.height = Integer.MIN_VALUE;
    }

    @Override
    public final void onLoadStarted(Drawable placeholder) {
        super.onLoadStarted(placeholder);
    }

    @Override
    public final void getSize(SizeReadyCallback cb) {
        if (Util.isValidDimensions(this.width, this.height)) {
            cb.onSizeReady(this.width, this.height);
            return;
        }
        throw new IllegalArgumentException(
                "Width and height must both be > 0 or Target#SIZE_ORIGINAL, but given width: " + this.width
                        + " and height: " + this.height
                        + ", either provide dimensions in the constructor or call override()");
    }

    @Override
    public final void onLoadFailed(Exception e, Drawable errorDrawable) {
        super.onLoadFailed(e, errorDrawable);
    }

    @Override
    public final void onResourceReady(Object resource, GlideAnimation transition) {
        // The cast throws ClassCastException unless the request was set up to decode a Palette.
        Palette p = (Palette) resource;
        if (this.listener != null) {
            this.listener.onPaletteReady(p);
        }
    }
}
