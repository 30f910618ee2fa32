package com.mivorio.dev728754.app796829;

import android.content.Context;

/**
 * The app's settings, one instance for the whole app.
 */
public final class AppSettings {
    private static AppSettings instance;

    private AppSettings() {
    }

    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }
}
