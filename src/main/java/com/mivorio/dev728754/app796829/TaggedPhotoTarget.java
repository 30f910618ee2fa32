/*
 * Image-load callback that sets the result on a PhotoView only while the view still carries a
 * String tag equal, ignoring case, to this target's tag. Because the view is held softly, a
 * collected view turns the callback into a no-op.
 */
package com.mivorio.dev728754.app796829;

import android.graphics.drawable.BitmapDrawable;

import com.github.chrisbanes.photoview.PhotoView;

import java.lang.ref.SoftReference;

public final class TaggedPhotoTarget implements ImageLoader.ImageLoadCallback {

    private final String tag;
    private final SoftReference<PhotoView> viewRef;

    public TaggedPhotoTarget(PhotoView target, String tag) {
        this.viewRef = new SoftReference<>(target);
        this.tag = tag;
    }

    @Override
    public final void onImageLoaded(BitmapDrawable bitmap) {
        PhotoView view = this.viewRef.get();
        if (view != null) {
            // Only apply the image if the view still expects this source
            Object oTag = view.getTag();
            if (oTag != null && (oTag instanceof String)) {
                String str = (String) oTag;
                if (str == null ? true : str.equalsIgnoreCase(this.tag)) {
                    view.setImageDrawable(bitmap);
                    // Clearing the tag makes later callbacks for this view skip it.
                    view.setTag(null);
                }
            }
        }
    }
}
