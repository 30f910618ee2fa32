package com.mivorio.dev728754.app796829;

/**
 * The layout a list inflates for its items; spec is its layout resource ID.
 */
public class ListLayout implements LayoutProvider {
    public final int spec;

    public ListLayout(int layoutResId) {
        this.spec = layoutResId;
    }

    @Override
    public int getLayoutId() {
        return spec;
    }
}
