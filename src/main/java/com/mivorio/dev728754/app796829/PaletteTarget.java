package com.mivorio.dev728754.app796829;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.f.b.a;

/**
 * Hands the loaded resource to a PaletteListener rather than drawing it.
 */
public final class PaletteTarget extends a {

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
    public final void a(Drawable placeholder) {
        super.a(placeholder);
    }

    @Override
    public final void a(com.bumptech.glide.f.b.g cb) {
        // The callback gets both sizes only when this check accepts them; otherwise the call
        // throws, naming the values.
        if (com.bumptech.glide.h.h.a(this.width, this.height)) {
            cb.a(this.width, this.height);
            return;
        }
        throw new IllegalArgumentException(
                "Width and height must both be > 0 or Target#SIZE_ORIGINAL, but given width: " + this.width
                        + " and height: " + this.height
                        + ", either provide dimensions in the constructor or call override()");
    }

    @Override
    public final void a(Exception e, Drawable errorDrawable) {
        super.a(e, errorDrawable);
    }

    @Override
    public final void a(Object resource, com.bumptech.glide.f.a.c transition) {
        // Unchecked cast: any other resource type throws ClassCastException. A null listener
        // silently drops the result.
        android.support.v7.d.b p = (android.support.v7.d.b) resource;
        if (this.listener != null) {
            this.listener.onPaletteReady(p);
        }
    }
}
