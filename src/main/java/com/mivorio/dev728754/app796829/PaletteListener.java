package com.mivorio.dev728754.app796829;

import android.support.v7.graphics.Palette;

/**
 * Receives the Palette generated from a loaded image.
 */
public interface PaletteListener {
    void onPaletteReady(Palette palette);
}
