package com.mivorio.dev728754.app796829;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.github.chrisbanes.photoview.PhotoView;

/**
 * The galleries' pager; the galleries clear {@link #currentPhotoView} when another page is selected.
 */
public class PhotoViewPager extends ViewPager {
    PhotoView currentPhotoView;

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
