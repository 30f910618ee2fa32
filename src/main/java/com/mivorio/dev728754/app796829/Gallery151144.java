/*
 * Shows a swipeable pager of photos bundled as app assets, with captions that can be toggled,
 * sharing through a content URI, and setting the current photo as wallpaper. PhotoPagerAdapter
 * builds one PhotoViewerFragment per entry of the photo file array and keeps weak references so
 * the activity can push the shared captionState to live fragments. Setting a wallpaper first
 * passes the storage permission check, then copies the asset into the public Pictures folder,
 * registers it with the media store and offers an attach-data chooser, with WallpaperManager as
 * the fallback. wallpaperPending links that path to a broadcast receiver that onCreate registers
 * and onDestroy unregisters.
 */
package com.mivorio.dev728754.app796829;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery151144 extends MivorioActivity implements ViewPager.OnPageChangeListener  {
    /**
     * This one receiver instance is registered in onCreate and unregistered in onDestroy, so both
     * calls must receive the same object.
     */
    private final BroadcastReceiver wallpaperReceiver = new Gallery151144.WallpaperReceiver();
    /**
     * Set to true just before this screen writes a wallpaper itself and reset when that write
     * fails, so the receiver reports success only for changes this screen started.
     */
    private boolean wallpaperPending = false;

    /**
     * Loaded in onCreate and handed to each PhotoViewerFragment that getItem creates.
     */
    private AppSettings settings = null;

    /**
     * Reacts to ACTION_WALLPAPER_CHANGED broadcasts by showing a success toast only while
     * wallpaperPending is set, then clears the flag so later changes stay silent.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                // The flag is cleared after the first matching broadcast, so a second wallpaper
                // change made by another app shows no toast.
                wallpaperPending = false;
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same container that onCreate fills, so a delayed load
        // refreshes the content ad slot.
        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
    }

    /**
     * Supplies one PhotoViewerFragment per photo asset and records each live fragment by position
     * so that the captions menu action can reach it later.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps a page position to its last instantiated fragment; weak references let destroyed
         * fragments be collected instead of being held by this map.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final Fragment getItem(int position) {
			// Reads three parallel string arrays and uses the same position in each, so the title
			// and caption arrays need at least as many entries as the file array that getCount
			// uses.
			Resources res = getResources();
            if (res != null) {
                String[] photos = res.getStringArray(R.array.Gallery151144_photo_files);
                String[] titles = res.getStringArray(R.array.Gallery151144_photo_titles);
                String[] captions = res.getStringArray(R.array.Gallery151144_photo_captions);
                if (photos != null && titles != null && captions != null) {
                    // The asset path is the fixed folder prefix plus the file entry, so an entry
                    // "a.jpg" becomes "Gallery151144/gallery_796829_728754_151144/a.jpg";
                    // getPhotoAssetPath builds the same prefix, and the two must change together.
                    String photo = "Gallery151144/" + "gallery_796829_728754_151144" + "/" + photos[position];
					// The fragment receives the current captionState, so a page that is recreated
					// after being destroyed starts with the latest caption setting.
					return PhotoViewerFragment.newInstance(photo, titles[position], captions[position], captionState, settings);
                }
            }
            // Reached only when resources or one of the arrays is unavailable.
            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // FragmentStatePagerAdapter returns the fragment it already holds for this position or
            // else calls getItem, so this method is also used by updatePhotoFragment as a lookup.
            final Object o = super.instantiateItem(container, position);

            if (o != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)o;

                // Any earlier reference for this position is cleared before the new fragment
                // replaces it.
                WeakReference<Fragment> weak_ref = fragmentRefs.get(position);
                if (weak_ref != null) {
                    weak_ref.clear();
                }

                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }

            return o;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            // The reference is cleared but the map entry stays, so later lookups for this position
            // find a reference whose get() returns null.
            final WeakReference<Fragment> weak_ref = fragmentRefs.get(position);
            if (weak_ref != null) {
                weak_ref.clear();
            }
        }

        @Override
        public final int getCount() {
            // The file array alone sets the page count; with no resources or no array the pager
            // shows zero pages.
            Resources res = getResources();
            int count = 0;
            if (res != null) {
                String[] photos = res.getStringArray(R.array.Gallery151144_photo_files);
                count = (photos != null ? photos.length : 0);
            }
            return count;
        }
    }

    /**
     * Copies the asset for the given page into a fixed subfolder of the public Pictures directory
     * under a name that does not collide with existing files, asks the media scanner to index it,
     * and returns its file URI. In wallpaper mode the base name becomes "wallpaper" while the
     * asset's extension is kept.
     */
    private Uri copyPhotoToPictures(int item, boolean wallpaper) {
        String photo = getPhotoAssetPath(item);
        Uri photo_url = null;
        if (photo != "") {
            Uri photo_uri = Uri.parse(photo);
            if (photo_uri != null) {
                File photo_file = null;

                String file_name = photo_uri.getLastPathSegment();
                // The extension includes the dot; for "photo_01.jpg" it is ".jpg", and a name
                // without a dot gives an empty extension.
                String file_ext = (file_name.lastIndexOf(".") >= 0) ? file_name.substring(file_name.lastIndexOf(".")) : "";
                final String file_prefix_bad = "image";
                final String file_prefix_wallpaper = "wallpaper";

                // In wallpaper mode "photo_01.jpg" becomes base "wallpaper" with extension ".jpg";
                // an empty name falls back to ".jpg".
                if (wallpaper) {
                    if (file_name != null && !"".equals(file_name)) {
                        file_ext = (file_name.lastIndexOf(".") >= 0) ? file_name.substring(file_name.lastIndexOf(".")) : "";
                        file_name = file_prefix_wallpaper;
                    } else {
                        file_name = file_prefix_wallpaper;
                        file_ext = ".jpg";
                    }
                } else {
                    // Outside wallpaper mode the asset's own name is kept, and only an empty name
                    // is replaced by "image" with ".jpg".
                    if (file_name == null || "".equals(file_name)) {
                        file_name = file_prefix_bad;
                        file_ext = ".jpg";
                    }
                }

                File photo_dir = null;
                // From FROYO on, the platform call returns the public Pictures directory; older
                // releases build the same folder by hand under external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    photo_dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Tour de France");
                } else
                    photo_dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Tour de France");

                // The result of mkdirs is not checked; if the folder cannot be created, opening
                // the output stream throws an IOException that the catch below handles.
                if (!photo_dir.exists()) {
                    photo_dir.mkdirs();
                }

                String dir = photo_dir.getAbsolutePath();
                photo_url = null;
                if (dir != null) {
                    photo_url = Uri.parse(uniqueFileUrl(dir, file_name, file_ext));
                    if (photo_url != null) {
                        photo_file = new File(photo_url.getPath());
                    }
                }

                if (photo_file != null)
                {
                    try {
                        // The asset is opened as a file descriptor and copied byte for byte into
                        // the chosen file.
                        AssetFileDescriptor afd = getResources().getAssets().openFd(photo);
                        copyAssetToFile(afd, photo_file);
                        // Scanning the new file lets the media store index it so that gallery apps
                        // and the MediaStore lookup in setAsWallpaper can find it.
                        sendBroadcast(new android.content.Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photo_url));
                    }
                    catch(IOException ioe) {
                        ioe.printStackTrace();
                        // On any copy failure the destination file is deleted so that no partial
                        // image remains.
                        photo_file.delete();
                    }
                }
            }
        }
        // The URL is returned even when the copy failed, so setAsWallpaper checks that the file
        // exists before inserting a media store row; it is null only when the asset path is empty
        // or no URL was built.
        return photo_url;
    }

    /**
     * Appends an increasing counter until the name is free: with "wallpaper.jpg" and
     * "wallpaper1.jpg" already present, it returns a URL ending in "wallpaper2.jpg".
     */
    private static String uniqueFileUrl(String dir, String filename, String ext) {
        String name = filename + ext;
        File file = new File(dir, name);
        int count = 0;
        while (file.exists()) {
            ++count;
            name = filename + count + ext;
            file = new File(dir, name);
        }
        return "file://" + dir + File.separator + name;
    }

    /**
     * Request code for the storage permission; it must match the case handled in
     * onRequestPermissionsResult.
     */
    private int permissionRequestCode;

    /**
     * Check to see we have the necessary permissions for this app.
     */
    private void checkStoragePermission() {

        // The value 2 here and the literal 2 used in the direct request below both have to equal
        // the case label in onRequestPermissionsResult.
        this.permissionRequestCode = 2;
        // When the permission is already granted, the current page goes straight to
        // setAsWallpaper; otherwise the wallpaper flow resumes only from
        // onRequestPermissionsResult.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                String rationale = this.getString(R.string.file_save_permission_request);
                // Only the positive button leads to a request; cancel just closes the dialog, and
                // no wallpaper is set.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Positive button clicked
                                ActivityCompat.requestPermissions(Gallery151144.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            }
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setMessage(rationale)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener);
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        } else
            setAsWallpaper(pager.getCurrentItem());
    }

    /**
     * Resumes the wallpaper flow for whichever page is current when the result arrives, which can
     * differ from the page shown when the request began.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A denied or cancelled request does nothing, so the user can try again from
                    // the menu.
                    setAsWallpaper(pager.getCurrentItem());
                }

                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Streams the asset into dst through an 8192-byte buffer, writing only the bytes returned by
     * each read. Errors are printed and rethrown, so the caller's catch can delete the file.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File dst) throws IOException {
        int buf_len = 8192;
        InputStream in = null;
        OutputStream out = null;

		try {
            byte[] buffer = new byte[buf_len];

			in = new BufferedInputStream(afd.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(dst));

            int read = 0;
            // read returns -1 at end of stream; the last chunk is usually shorter than the buffer,
            // so the write uses the read count and not the buffer length.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
		catch (IOException ioe)
        {
            ioe.printStackTrace();
            throw ioe;
        }
		finally {
            // Both streams are closed even after a copy error; closing the buffered output stream
            // flushes the last chunk to the file.
            try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                throw ioe;
            }
            // The caller is responsible for closing the file descriptor.
        }
    }

    /**
     * Builds an ACTION_SEND chooser for the page's asset as image/jpeg, pointing at a content URI
     * made of the app's provider authority plus the asset path. Returns null when sharing is off
     * or the page has no asset path.
     */
    private Intent createShareIntent(int item) {
        Intent intent = null;

        if (canShare) {
            if (canShare) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                String photo = getPhotoAssetPath(item);
                if (photo != "") {
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.mivorio.dev728754.app796829.provider.FileAssetProvider/" + photo));
                } else
                    intent = null;
            }

            if (intent != null)
                intent = Intent.createChooser(intent, getString(R.string.share_using));
        }

        return intent;
    }

    /**
     * Returns the asset path for a page, or "" for an index outside the file array or an empty
     * entry; every caller tests the result against "" before using it.
     */
    private String getPhotoAssetPath(int item) {
        String photo = "";

        Resources res = getResources();
        String[] photoAssets = res.getStringArray(R.array.Gallery151144_photo_files);
        if (photoAssets != null && item >= 0 && item < photoAssets.length) {
            if (!"".equals(photoAssets[item]))
                photo = "Gallery151144/" + "gallery_796829_728754_151144" + "/" + photoAssets[item];
        }

        return photo;
    }

    /**
     * Sets the given page as wallpaper when canSetWallpaper is true. On GINGERBREAD or later, or
     * when a chooser is supported, the photo is copied to Pictures, mapped to a media store
     * content URI and offered to other apps through ACTION_ATTACH_DATA; if no app accepts it, the
     * fallback or WallpaperManager is used. Other devices write the asset straight to
     * WallpaperManager.
     */
    private void setAsWallpaper(int item) {
        if (canSetWallpaper) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.canUseChooser()) {
                if (canSetWallpaper) {
                    String photo = getPhotoAssetPath(item);
                    if (photo != "") {
                        // The copy is made in wallpaper mode because canSetWallpaper is true here,
                        // so the file gets the "wallpaper" base name.
                        Uri uri = copyPhotoToPictures(item, canSetWallpaper);
                        File photo_file = new File(uri.getPath());
                        Uri photo_uri = null;
                        String photo_file_path = photo_file.getAbsolutePath();
                        ContentResolver contentResolver = getContentResolver();
                        // Looks for an existing media store row whose DATA column equals the
                        // copied file's absolute path.
                        Cursor cursor = contentResolver
                                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        new String[]{MediaStore.Images.Media._ID},
                                        MediaStore.Images.Media.DATA + "=? ",
                                        new String[]{photo_file_path}, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor
                                    .getInt(cursor
                                            .getColumnIndex(MediaStore.MediaColumns._ID));
                            // An existing row is reused by appending its _ID to the images content
                            // URI, for example ".../images/media/42".
                            photo_uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else {
                            if (photo_file.exists()) {
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.DATA, photo_file_path);

                                // When no row matches and the copy exists, a new row is inserted
                                // that holds only the file path.
                                photo_uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            }
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (photo_uri != null) {
                            final String mimeType = "image/*";
                            // ACTION_ATTACH_DATA with an image type lets apps such as launchers
                            // offer "set as"; the read and write grant flags give the chosen app
                            // access to the content URI.
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(photo_uri, mimeType);
                            intent.putExtra("mimeType", mimeType);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            // The new-task flag starts the chooser in its own task.
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();
                            try {
                                startActivity(chooser);
                            } catch (ActivityNotFoundException anfe) {
                                // No application supported the SET_AS intent, fall back to the home screen
                                // wallpaper manager.
                                if (WallpaperSupport.hasFallback()) {
                                    WallpaperSupport.runFallback(this);
                                } else {
                                    try {
                                        if (photo != "") {
                                            try {
                                                // The flag is set before setStream, so the receiver
                                                // sees it when the change broadcast arrives.
                                                wallpaperPending = true;
                                                InputStream imageStream = getResources().getAssets().open(photo);
                                                WallpaperManager wm = WallpaperManager.getInstance(this);
                                                try {
                                                    // The asset stream is closed in finally whether
                                                    // setStream succeeds or throws.
                                                    wm.setStream(imageStream);
                                                } finally {
                                                    imageStream.close();
                                                }
                                                getActivityTitleForAnalytics();
                                            } catch (IOException e) {
                                                // A failed write clears the flag so that a later
                                                // unrelated change does not show a success toast.
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException e) {
                                        // Ignore and leave the wallpaper unchanged.
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Devices on this path skip the copy and the chooser and write the asset directly
                // as the wallpaper, using the same pending-flag handling as the fallback above.
                try {
                    String photo = getPhotoAssetPath(item);
                    if (photo != "") {
                        wallpaperPending = true;
                        InputStream imageStream = getResources().getAssets().open(photo);
                        WallpaperManager wm = WallpaperManager.getInstance(this);
                        try {
                            wm.setStream(imageStream);
                        } finally {
                            imageStream.close();
                        }
                        getActivityTitleForAnalytics();
                    }
                } catch (IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() { return true; }

    @Override
    public final void onPageScrolled(int pageIndex, float positionOffset, int offsetPixels) {
        // While dragging, both the page being left and the next one are on screen, so both receive
        // the current caption state without animation.
        updatePhotoFragment(pageIndex, captionState, false);
        updatePhotoFragment(pageIndex + 1, captionState, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageSelected(int pageIndex) {
        // The pager's stored photo view is reset before the newly selected page's captions are
        // refreshed.
        this.pager.currentPhotoView = null;
        updatePhotoFragment(pageIndex, captionState, false);
    }

    /**
     * Ignores indexes outside the page count, which covers the pageIndex + 1 from onPageScrolled
     * on the last page.
     */
    private void updatePhotoFragment(int pageIndex, boolean visible, boolean animate) {
        if (pageIndex >= 0 && pageIndex < this.adapter.getCount()) {
            // instantiateItem returns the fragment the adapter already holds, or creates one
            // through getItem, so the page has a fragment to update.
            PhotoViewerFragment fragment = (PhotoViewerFragment)this.adapter.instantiateItem(this.pager, pageIndex);
            if (fragment != null)
                fragment.setCaptionsVisible(visible, animate);
        }
    }

    int selectedIndex = -1;
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Gallery151144_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Photo"; }

    /**
     * Feature switches read by onCreate and the menus; with these values the intent index is
     * ignored and only sharing is offered, because the wallpaper items are removed or never added.
     */
    private boolean useIntentIndex = false;
    private boolean canSetWallpaper = false;
    private boolean canShare = true;
    
    PhotoViewPager pager;
    PhotoPagerAdapter adapter;

    /**
     * Provides a design variant at runtime based on the getDetailOverridesResId() base resource.
     */
    @Override
    protected int getDetailOverridesResId() {
        // Swaps each unpinned detail style for its pinned variant; any other base style is
        // returned unchanged.
        final int baseResId = super.getDetailOverridesResId();
        int resId = baseResId;
        switch (baseResId)
        {
            case R.style.DetailOverrides_UnpinnedWithBackgroundImage:
            {
                resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
                break;
            }

            case R.style.DetailOverrides_UnpinnedNoImage: {
                resId = R.style.DetailOverrides_PinnedNoImage;
                break;
            }
        }

        return resId;
    }

    /**
     * One checker is shared by all instances of this activity.
     */
    static private MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    @Override
    protected boolean isParentReachable() {
        // The Up navigation target is reachable only when the "material" theme is enabled.
        return themeChecker.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery151144_activity_title);

        // A saved state keeps the user's last toggle (true if the key is missing); a fresh start
        // uses captionsDefault.
        this.captionState = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : this.captionsDefault;

        this.settings = AppSettings.getInstance(this);

        // Registered here and unregistered in onDestroy; the two lifecycle calls form the
        // receiver's lifetime.
        if (wallpaperReceiver != null) {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
            registerReceiver(wallpaperReceiver, intentFilter);
        }

        adapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);
        // The 16dp page margin is converted to pixels for the current density, so a density of 2.0
        // gives 32 pixels between pages.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(this);

        // Only when useIntentIndex is true, an "index_position" extra opens the pager on that page
        // without animation; -1 or a missing extra keeps the first page.
        if (this.useIntentIndex == true) {
            Bundle extras = getIntent().getExtras();
            int index = (extras != null) ? extras.getInt("index_position", -1) : -1;
            if (index != -1)
                pager.setCurrentItem(index, false);
        }

        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);

    }//end void onCreate(Bundle savedInstanceState)

    /**
     * When false, onCreateOptionsMenu removes the captions toggle, and it also sets the initial
     * state for a fresh start.
     */
    private boolean captionsDefault = true;
    /**
     * Shared caption visibility for all pages; the menu toggle flips it, and getItem and
     * updatePhotoFragment pass it to fragments.
     */
    private boolean captionState = captionsDefault;
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreate and onRestoreInstanceState read.
        if (outState != null)
            outState.putBoolean("CaptionState", this.captionState);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null)
        {
            // Reads the key with the same default of true that onCreate uses.
            this.captionState = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering balances the registration in onCreate so the receiver is not leaked past
        // the activity.
        if (wallpaperReceiver != null) {
            unregisterReceiver(wallpaperReceiver);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {

            // Items the feature switches turn off are removed from the inflated menu rather than
            // hidden.
            if (!captionsDefault)
                menu.removeItem(R.id.captions);
            if (!canSetWallpaper)
                menu.removeItem(R.id.set_as_wallpaper);
        }

        if (canShare) {
            // The share action is added in code and kept on the toolbar with its icon.
            MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (item != null)
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.set_as_wallpaper:
                checkStoragePermission();
                return true;

            case R.id.captions: {
                // The current page is updated with animate true. Other live fragments get the
                // new state without forcing. Fragments already collected are skipped and pick up
                // captionState when getItem recreates them.
                captionState = !captionState;
                int pageIndex = this.pager.getCurrentItem();
                updatePhotoFragment(pageIndex, this.captionState, true);
                // The loop skips the current page, which was already updated with animation above.
                for (int i = 0; i < adapter.getCount(); ++i) {
                    Fragment cached = null;
                    WeakReference<Fragment> weak_ref = adapter.fragmentRefs.get(i);
                    if (weak_ref != null)
                        cached = weak_ref.get();
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
                    if (i != pageIndex && fragment != null)
                        fragment.setCaptionsVisible(this.captionState, false);
                }

                return true;
            }

            case R.id.share: {
                // Shares the page shown at the moment the menu item is tapped.
                startActivity(createShareIntent(pager.getCurrentItem()));
                    return true;
                }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        // The group ids 1 and 3 are the values onContextItemSelected switches on, so the numbers
        // must stay in step.
        if (canSetWallpaper)
            menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
        if (canShare)
            menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
   }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pageIndex = this.pager.getCurrentItem();
        // A page index of -1 passes the item to the superclass instead of acting on it.
        if (pageIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Set as wallpaper
                    if (canSetWallpaper)
                        checkStoragePermission();
                    return true;

                case 2:
                    return true;

                case 3:
                    if (canShare) {
                        Intent intent = createShareIntent(pageIndex);
                        if (intent != null)
                            startActivity(intent);
                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
    }
}
