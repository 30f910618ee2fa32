package com.mivorio.dev728754.app796829;

import android.content.Context;
import android.util.TypedValue;

/**
 * Reads values from a context's theme.
 */
public final class ThemeHelper {

    private ThemeHelper() {
    }

    /**
     * The colour the theme gives attr, or 0 when the theme does not set it.
     */
    public static int resolveColor(Context ctx, int attr) {
        TypedValue value = new TypedValue();
        return ctx.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }
}
