package com.mivorio.dev728754.app796829;

/**
 * Where the app places its ads.
 */
public final class AdSettings {
    public enum AdConfig {
        CONTENT
    }
}
