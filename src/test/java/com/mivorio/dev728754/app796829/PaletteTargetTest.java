package com.mivorio.dev728754.app796829;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.graphics.Palette;

import com.bumptech.glide.request.target.Target;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaletteTargetTest {

    @Test
    public void asksForOriginalSizeAndHandsThePaletteToItsListener() {
        final Palette[] received = new Palette[1];
        PaletteTarget target = new PaletteTarget(palette -> received[0] = palette);
        final int[] size = new int[2];
        target.getSize((width, height) -> {
            size[0] = width;
            size[1] = height;
        });
        assertArrayEquals(new int[] {Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL}, size);

        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Palette palette = Palette.from(bitmap).generate();
        target.onResourceReady(palette, null);
        assertSame(palette, received[0]);
    }
}
