/*
 * One test walks the galleries in launcher order with the GalleryTest helpers. For each gallery it
 * checks the activity class, the texts and photos of the first two pages, and that the captions
 * item hides and then shows the captions. It checks sharing from the menu and from the context
 * menu where a share item exists, and that Up leads back to the launcher. After destroying the
 * gallery, it checks that no ACTION_WALLPAPER_CHANGED receiver is still registered. Each message
 * starts with the gallery's class name, so a failure names the copy that broke.
 */
package com.mivorio.dev728754.app796829;

import static com.mivorio.dev728754.app796829.GalleryTest.SHARE_URI;
import static com.mivorio.dev728754.app796829.GalleryTest.actionBar;
import static com.mivorio.dev728754.app796829.GalleryTest.captionsShown;
import static com.mivorio.dev728754.app796829.GalleryTest.loadedPhoto;
import static com.mivorio.dev728754.app796829.GalleryTest.openFromLauncher;
import static com.mivorio.dev728754.app796829.GalleryTest.page;
import static com.mivorio.dev728754.app796829.GalleryTest.pager;
import static com.mivorio.dev728754.app796829.GalleryTest.shareFromContextMenu;
import static com.mivorio.dev728754.app796829.GalleryTest.sharedStream;
import static com.mivorio.dev728754.app796829.GalleryTest.swipeLeft;
import static com.mivorio.dev728754.app796829.GalleryTest.tapMenu;
import static com.mivorio.dev728754.app796829.GalleryTest.tapUpAndExpectLauncher;
import static com.mivorio.dev728754.app796829.GalleryTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Walks every gallery from the launcher: each is its own copy of the code, so each can break alone.
 */
@RunWith(RobolectricTestRunner.class)
public class AllGalleriesTest {
    /**
     * Order matters: the entry at index k-1 must be the gallery whose launcher title ends in k,
     * for example "151141" must be "Tour de France, gallery 3".
     */
    static final String[] GALLERIES = {"151122", "151123", "151141", "151144", "151145", "151146", "151147",
            "151148", "151160", "151162", "151163", "151164", "151165", "151166", "151167", "151170", "151172",
            "151177", "151179", "151180"};

    @Test
    public void everyGalleryOpensSwipesTogglesCaptionsSharesAndGoesUp() throws Exception {
        // k counts from 1 because the launcher titles and page texts number galleries from 1.
        for (int k = 1; k <= GALLERIES.length; k++) {
            String id = GALLERIES[k - 1];
            String where = "Gallery" + id + ": ";
            ActivityController<? extends Activity> controller = openFromLauncher("Tour de France, gallery " + k);
            Activity gallery = controller.get();
            assertEquals(where, "Gallery" + id, gallery.getClass().getSimpleName());
            View first = page(gallery);
            assertEquals(where, "Gallery " + k + ", photo 1", text(first, R.id.photo_title));
            assertEquals(where, "Caption of photo 1 in gallery " + k, text(first, R.id.photo_caption));
            loadedPhoto(first);

            // After the swipe, page(gallery) is asked again rather than reusing first, so the
            // checks read the second page.
            swipeLeft(pager(gallery));
            assertEquals(where, "Gallery " + k + ", photo 2", text(page(gallery), R.id.photo_title));
            loadedPhoto(page(gallery));

            // The first tap hides the captions and the second shows them again, so the gallery
            // ends in the state it started in.
            tapMenu(gallery, R.id.captions);
            assertFalse(where, captionsShown(page(gallery)));
            tapMenu(gallery, R.id.captions);
            assertTrue(where, captionsShown(page(gallery)));

            // Share is checked only when the item exists. The else branch requires that only
            // 151122 lacks it, so a share item missing from any other gallery fails the test.
            if (actionBar(gallery).getMenu().findItem(R.id.share) != null) {
                // The expected URI is photo 2's because the pager was swiped there. It is made of
                // SHARE_URI, the gallery's class name and its asset folder.
                Uri photo = Uri.parse(SHARE_URI + "Gallery" + id + "/gallery_796829_728754_" + id + "/photo_2.jpg");
                tapMenu(gallery, R.id.share);
                assertEquals(where, photo, sharedStream(gallery));
                // The context menu must share the same URI as the menu item.
                assertEquals(where, photo, shareFromContextMenu(gallery));
            } else {
                assertEquals(where, "151122", id);
            }

            tapUpAndExpectLauncher(gallery);
            // The activity is taken all the way to destroyed before the receiver check, because a
            // live activity could still hold its receiver.
            controller.pause().stop().destroy();
            assertTrue(where + "receiver left registered", shadowOf(gallery.getApplication())
                    .getReceiversForIntent(new Intent(Intent.ACTION_WALLPAPER_CHANGED)).isEmpty());
        }
    }
}
