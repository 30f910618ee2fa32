package com.mivorio.dev728754.app796829;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Gallery151146 used as a person would: opened from the launcher, swiped, its menus tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    static final String SHARE_URI = FileAssetProviderTest.AUTHORITY;

    /** Taps the gallery's title on the launcher and starts the activity that the tap asks for. */
    static ActivityController<? extends Activity> openFromLauncher(String title) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(items.getItem(i).toString())) {
                list.performItemClick(null, i, i);
            }
        }
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull("no gallery titled " + title, started);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static ViewPager pager(Activity activity) {
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    /** The view of the page on screen. */
    static View page(Activity activity) {
        ViewPager pager = pager(activity);
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    static boolean captionsShown(View page) {
        return page.findViewById(R.id.caption_panel).getVisibility() == View.VISIBLE;
    }

    /** Waits for the photo that ImageLoader decodes off the main thread. */
    static PhotoView loadedPhoto(View page) throws InterruptedException {
        PhotoView photo = (PhotoView) page.findViewById(R.id.photo);
        for (int i = 0; i < 500 && photo.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("photo not loaded", photo.getDrawable());
        return photo;
    }

    static void swipeLeft(View view) {
        float y = view.getHeight() / 2f;
        float x = view.getWidth() * 0.9f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            x -= view.getWidth() * 0.08f;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Toolbar actionBar(Activity activity) {
        return (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
    }

    /** Taps an item of the action bar's menu, as built by the activity. */
    static void tapMenu(Activity activity, int id) {
        Menu menu = actionBar(activity).getMenu();
        assertNotNull("no menu item " + id, menu.findItem(id));
        menu.performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the photo on screen, checks its context menu holds Share alone and taps it. */
    static Uri shareFromContextMenu(Activity activity) throws InterruptedException {
        loadedPhoto(page(activity)).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("no context menu", menu.isShowing());
        ListAdapter items = menu.getListView().getAdapter();
        assertEquals(1, items.getCount());
        assertEquals("Share", items.getItem(0).toString());
        menu.getListView().performItemClick(null, 0, 0);
        return sharedStream(activity);
    }

    /** Taps the Up arrow of the action bar; the launcher must start and the gallery finish. */
    static void tapUpAndExpectLauncher(Activity activity) {
        Toolbar bar = actionBar(activity);
        assertNotNull("no Up arrow", bar.getNavigationIcon());
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i).getContentDescription() != null
                    && bar.getChildAt(i).getContentDescription().equals(bar.getNavigationContentDescription())) {
                bar.getChildAt(i).performClick();
            }
        }
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    static Uri sharedStream(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void opensOnFirstPhotoWithTitleAndCaption() throws Exception {
        Activity gallery = openFromLauncher("Tour de France, gallery 6").get();
        assertTrue(gallery instanceof Gallery151146);
        assertEquals("Tour de France, gallery 6", gallery.getTitle().toString());
        View page = page(gallery);
        assertEquals("Gallery 6, photo 1", text(page, R.id.photo_title));
        assertEquals("Caption of photo 1 in gallery 6", text(page, R.id.photo_caption));
        assertTrue(captionsShown(page));
        loadedPhoto(page);
    }

    @Test
    public void swipeShowsTheSecondPhoto() throws Exception {
        Activity gallery = openFromLauncher("Tour de France, gallery 6").get();
        swipeLeft(pager(gallery));
        assertEquals(1, pager(gallery).getCurrentItem());
        assertEquals("Gallery 6, photo 2", text(page(gallery), R.id.photo_title));
        loadedPhoto(page(gallery));
    }

    @Test
    public void captionsToggleOnEveryLivePageAndSurviveRecreation() throws Exception {
        ActivityController<? extends Activity> controller = openFromLauncher("Tour de France, gallery 6");
        tapMenu(controller.get(), R.id.captions);
        View second = ((Fragment) pager(controller.get()).getAdapter().instantiateItem(pager(controller.get()), 1)).getView();
        assertTrue(!captionsShown(page(controller.get())) && !captionsShown(second));

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!captionsShown(page(controller.get())));
        swipeLeft(pager(controller.get()));
        assertTrue(!captionsShown(page(controller.get())));

        tapMenu(controller.get(), R.id.captions);
        assertTrue(captionsShown(page(controller.get())));
    }

    @Test
    public void shareSendsThePhotoOnScreenThroughTheProvider() throws Exception {
        Activity gallery = openFromLauncher("Tour de France, gallery 6").get();
        swipeLeft(pager(gallery));
        tapMenu(gallery, R.id.share);
        assertEquals(Uri.parse(SHARE_URI + "Gallery151146/gallery_796829_728754_151146/photo_2.jpg"),
                sharedStream(gallery));
    }

    @Test
    public void longPressOnPhotoOpensContextMenuWithShare() throws Exception {
        Activity gallery = openFromLauncher("Tour de France, gallery 6").get();
        assertEquals(Uri.parse(SHARE_URI + "Gallery151146/gallery_796829_728754_151146/photo_1.jpg"),
                shareFromContextMenu(gallery));
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception {
        Activity gallery = openFromLauncher("Tour de France, gallery 6").get();
        tapUpAndExpectLauncher(gallery);
    }

    @Test
    public void bannerShowsOnceAfterTheDelayedLoad() throws Exception {
        Activity gallery = openFromLauncher("Tour de France, gallery 6").get();
        LinearLayout ads = (LinearLayout) gallery.findViewById(R.id.contentAdLayout);
        assertEquals(1, ads.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MivorioActivity.AD_LOAD_DELAY_MS));
        assertEquals(1, ads.getChildCount());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ad_placeholder),
                ((TextView) ads.getChildAt(0)).getText().toString());
        assertTrue(ads.getChildAt(0).isShown());
    }
}
