/*
 * Loads one asset image per call. The decode runs on one shared background thread, so loads run
 * one at a time in call order. The drawable is then posted to the main looper, and the callback
 * runs there. If the asset cannot be opened or read, only a warning is logged and the callback is
 * never called.
 */
package com.mivorio.dev728754.app796829;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Decodes asset images off the main thread and hands each to its callback on the main thread.
 */
public final class ImageLoader {
    /**
     * With a single worker, one slow decode holds up every load queued behind it.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    private ImageLoader() {
    }

    public static void load(Context context, final String assetPath, final ImageLoadCallback callback) {
        // The queued task keeps only the application context, so a waiting load does not hold on
        // to an activity.
        final Context appContext = context.getApplicationContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = appContext.getAssets().open(assetPath)) {
                    final BitmapDrawable drawable = new BitmapDrawable(appContext.getResources(),
                            BitmapFactory.decodeStream(in));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onImageLoaded(drawable);
                        }
                    });
                } catch (IOException e) {
                    Log.w("ImageLoader", "cannot load " + assetPath, e);
                }
            }
        });
    }

    public interface ImageLoadCallback {
        void onImageLoaded(BitmapDrawable bitmap);
    }
}
