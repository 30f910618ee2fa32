package com.mivorio.dev728754.app796829;

/**
 * App-wide theme values; a primaryColor of 0 means unset, so lists use the theme's colorPrimary.
 */
public final class AppTheme {
    public static int primaryColor;

    private AppTheme() {
    }
}
