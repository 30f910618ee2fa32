/*
 * Shows a swipeable gallery of photos that are packaged as app assets, one fragment page per entry
 * in the photo-files string array, and lets the user toggle captions, share the current photo or
 * set it as wallpaper. The pager adapter builds each page from the parallel file, title and
 * caption arrays, and keeps weak references so caption changes can be pushed into pages that are
 * already loaded. Sharing hands out a content URI under the app's file-asset provider. Setting a
 * wallpaper first checks storage permission, then copies the asset into the public Pictures
 * folder, registers it in the MediaStore and opens the system "set as" chooser, with direct
 * WallpaperManager fallbacks. A broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, reports success only while a wallpaper change started here is pending.
 */
package com.mivorio.dev728754.app796829;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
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

/**
 * Detail activity that owns the pager, the caption state and the wallpaper receiver, and listens
 * to its own pager's page changes.
 */
public class Gallery151148 extends MivorioActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it whether the
     * "material" theme is enabled.
     */
    private final static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    /**
     * Set to 2 before each wallpaper permission request; the rationale dialog reads it later, and
     * onRequestPermissionsResult only acts on code 2.
     */
    private int permissionRequestCode;

    int lastIndex = -1;
    /**
     * Both are assigned in onCreate; the page listeners, menu handlers and permission callback all
     * assume onCreate has already run.
     */
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    /**
     * Starts false; only when true does onCreate jump to the "index_position" extra from the
     * launching intent.
     */
    private boolean hasStartIndex = false;
    /**
     * Starts false; it gates the wallpaper context-menu entry, the options-menu item and every
     * path through setAsWallpaper.
     */
    private boolean wallpaperEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Initial caption state when no saved state exists; when false, the captions toggle is also
     * removed from the options menu.
     */
    private boolean captionsDefault = true;

    /**
     * Registered for ACTION_WALLPAPER_CHANGED in onCreate and unregistered in onDestroy, so it
     * lives exactly as long as the activity.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Set true just before this activity calls setStream and cleared by the receiver or on
     * failure, so only changes caused here produce a success toast.
     */
    private boolean wallpaperPending = false;

    /**
     * Current caption state; it is restored from "CaptionState", handed to new fragments in
     * getItem and pushed to loaded ones by the toggle.
     */
    private boolean captionsVisible = captionsDefault;
    /**
     * Filled in onCreate before the adapter exists, because getItem passes it into each new
     * PhotoViewerFragment.
     */
    private AppSettings viewerSettings = null;

    // copy the specified asset photo file to the public Pictures folder
    // returns a Uri of the saved image file, or null if no target path could be built.
    private Uri copyPhotoToPictures(int index, boolean isWallpaper) {
        // An empty path means the index is out of range or its asset name is blank, and then
        // nothing is copied.
        String path = getPhotoAssetPath(index);
        if (path == "") return null;

        Uri uri = Uri.parse(path);
        File outfile;

        if (uri != null) {
            // name the copy after the asset file, or "wallpaper" when it is saved as a wallpaper
            String fileName = uri.getLastPathSegment();
            String extension = ".jpg";
            if (fileName == null || "".equals(fileName)) {
                fileName = isWallpaper ? "wallpaper" : "image";
            } else {
                int extLocation = fileName.lastIndexOf(".");
                extension = (extLocation >= 0) ? fileName.substring(extLocation) : "";
                fileName = isWallpaper ? "wallpaper" : fileName;
            }
            // create the output folder if we need it:
            String folderPath;
            // API 8 and later use the public Pictures directory; older versions build the same
            // Pictures path by hand under the external storage root, and both end in the same
            // fixed subfolder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) { // 2.2 (FROYO) and above
                folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "Tour de France";
            } else {
                folderPath = Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Tour de France";
            }

            File folder = new File(folderPath);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            folderPath = folder.getAbsolutePath();
            if (folderPath != null) {
                String filePath = buildUniqueFilePath(folderPath, fileName, extension);
                if (filePath != null) {
                    uri = Uri.parse(filePath);
                } else {
                    uri = null;
                }
            } else {
                uri = null;
            }

            outfile = uri != null ? new File(uri.getPath()) : null;

            if (outfile != null) {
                try {
                    // AssetManager.openFd only works for assets stored uncompressed in the
                    // package; otherwise it throws IOException, which goes to the catch below.
                    copyAssetToFile(getResources().getAssets().openFd(path), outfile);
                    // inform the media scanner:
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                } catch (IOException e) {
                    e.printStackTrace();
                    // The partly written file is removed, but the uri is still returned, so
                    // setAsWallpaper checks imageFile.exists() before it inserts a MediaStore row.
                    outfile.delete();
                }
            }
        } else {
            uri = null;
        }
        return uri;
    }

    // Create a unique file name for a file in the specified directory.
    // If a file with the same base filename and extension exists, then append a number at the end of the base name until the filename is unique.
    // returns the full file:// path.
    private static String buildUniqueFilePath(String directory, String baseName, String extension) {
        // Tries the plain name first, then appends 1, 2, 3 and so on: if "wallpaper.jpg" and
        // "wallpaper1.jpg" both exist, the result ends in "wallpaper2.jpg". It only checks
        // existence and creates nothing.
        String fileName = baseName + extension;
        File file = new File(directory, fileName);

        if (file.exists()) {
            int idx = 0;
            do {
                idx++;
                fileName = baseName + idx + extension;
                file = new File(directory, fileName);
            } while (file.exists());
        }

        return "file://" + directory + File.separator + fileName;
    }


    /**
     * Sets the wallpaper at once when WRITE_EXTERNAL_STORAGE is already granted. Otherwise it asks
     * for the permission, either after an explanation dialog or directly, and
     * onRequestPermissionsResult finishes the job once the user grants it.
     */
    private void setWallpaperWithPermission() {
        // Must equal the case label in onRequestPermissionsResult, or a grant from the dialog path
        // would fall through to super and never set the wallpaper.
        permissionRequestCode = 2;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested again
                // once the user confirms it.
                String message = getString(R.string.file_save_permission_request);

                // One listener serves both dialog buttons: positive starts the system permission
                // request, and negative drops the action without retrying.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int btn) {
                        switch (btn) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery151148.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Gallery151148.this.permissionRequestCode);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // do nothing
                                break;
                        }
                    }
                };

                // Uses the support AlertDialog; the request is made only from the listener, after
                // the user taps OK.
                new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2); // the number must match the one in onRequestPermissionsResult
            }
        } else {
            // Permission has already been granted
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only code 2, the wallpaper request, is handled here; any other code is passed to the
        // base activity.
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, set the wallpaper now
                    setAsWallpaper(pager.getCurrentItem());

                }
                // Returning here keeps a handled wallpaper result away from super; a denial or an
                // empty result array does nothing.
                return;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Indices outside 0..count-1 are ignored, so callers may pass position + 1 on the last page.
     * instantiateItem returns the existing fragment or creates one through getItem, and records it
     * in the adapter's weak-reference map.
     */
    private void updateFragmentAt(int index, boolean visible, boolean animate) {
        if (index < 0 || index >= pagerAdapter.getCount()) {
            return;
        }
        PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, index); // triggers a fragment load or creation if needed.
        if (fragment != null) {
            fragment.setCaptionsVisible(visible, animate);
        }
    }

    /**
     * Copies in 8 KB chunks through buffered streams; the finally block closes both streams, and
     * any IOException is logged and rethrown so copyPhotoToPictures can delete the partial file.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFD, File outfile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            int read;
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(assetFD.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(outfile));

            // read returns -1 only at end of stream; each pass writes exactly the bytes just read.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Returns a chooser wrapping an ACTION_SEND intent, or null when sharing is off or the index
     * has no asset; the options-menu path passes the result straight to startActivity.
     */
    private Intent createShareIntent(int index) {
        if (!shareEnabled) {
            return null;
        }

        Intent shareIntent = null;

        if (shareEnabled) {
            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            // The MIME type is fixed at image/jpeg whatever the asset's extension.
            shareIntent.setType("image/jpeg");

            String path = getPhotoAssetPath(index);
            if (path != "") {
                // share the asset through the app's content provider
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.mivorio.dev728754.app796829.provider.FileAssetProvider/" + path));
            } else {
                return null;
            }
        }

        if (shareIntent != null)
            return Intent.createChooser(shareIntent, getString(R.string.share_using));

        return null;
    }


    /**
     * Maps a pager index to the asset path, or to "" when the index is outside the files array or
     * that entry is blank; callers test for the empty result before using it.
     */
    private String getPhotoAssetPath(int index) {
        String path = "";

        Resources res = getResources();
        String[] assetNames = res.getStringArray(R.array.Gallery151148_photo_files);
        if (index < 0 || index >= assetNames.length || "".equals(assetNames[index])) {
            return path;
        }
        // For an entry "a.jpg" this gives "Gallery151148/gallery_796829_728754_151148/a.jpg";
        // getItem builds the same prefix inline, so the two must stay in step.
        path = "Gallery151148" + "/" + "gallery_796829_728754" + "_" + "151148" + "/" + assetNames[index];

        return path;
    }


    /**
     * Does nothing unless wallpaper support is enabled. Before API 9 without chooser support, it
     * streams the asset straight into WallpaperManager. Otherwise it copies the photo to Pictures,
     * gets a MediaStore URI for it and offers the system "set as" chooser, falling back to
     * WallpaperSupport or to setStream when no activity can handle it.
     */
    private void setAsWallpaper(int index) {
        if (!wallpaperEnabled) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.canUseChooser()) // android prior to 2.3 without chooser support
        {
            if (wallpaperEnabled) {
                String path = getPhotoAssetPath(index);
                // Stops early for an index with no asset, before the pending flag is raised.
                if (path == "") return;

                try {
                    wallpaperPending = true; // only report a 'wallpaper set' change that was caused by our user action.
                    InputStream instr = getResources().getAssets().open(path);
                    try {
                        WallpaperManager.getInstance(this).setStream(instr);
                    } finally {
                        instr.close();
                    }
                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperPending = false; // call back won't happen on setStream() failure, so turn off the flag
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        } else if (wallpaperEnabled) {
            String path = getPhotoAssetPath(index);
            if (path == "") {
                return;
            }

            // wallpaperEnabled is true on this path, so the copy is named "wallpaper" plus the
            // asset's extension, with a number added if that name is taken.
            Uri photoURI = copyPhotoToPictures(index, wallpaperEnabled); // a storage path that can be registered in the MediaStore
            File imageFile = new File(photoURI.getPath());
            String absolutePath = imageFile.getAbsolutePath();

            ContentResolver resolver = getContentResolver();
            Uri uri;

            // Looks up an existing MediaStore row whose DATA column equals the copy's absolute
            // path; a match with _ID 42 gives EXTERNAL_CONTENT_URI/42.
            Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{absolutePath}, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idcol = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                int targetId = cursor.getInt(idcol);
                uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(targetId));
            } else if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, absolutePath);
                uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                uri = null;
            }
            // Closed after both branches, because the cursor is opened before the existence check
            // and may be non-null even when it has no rows.
            if (cursor != null) {
                cursor.close();
            }

            if (uri != null) {
                // ATTACH_DATA is the system "set as" action; the extra "mimeType" and the URI
                // grants let the chosen app read the MediaStore image.
                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                intent.setDataAndType(uri, "image/*");
                intent.putExtra("mimeType", "image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                // NEW_TASK lets the chooser start as a separate task from this activity.
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Actually start the activity; the rest of this method is error handling.
                getActivityTitleForAnalytics();
                try {
                    startActivity(chooserIntent);
                } catch (ActivityNotFoundException e) {
                    // if there's no 'set as' option, and we have Wallpaper Support code available, then go to that...
                    if (WallpaperSupport.hasFallback()) {
                        // Delegates to the WallpaperSupport fallback, which receives this
                        // activity.
                        WallpaperSupport.runFallback(this);
                    } else {
                        // ... and if not, then set the wallpaper itself.
                        try {
                            // Last resort when no activity handles ATTACH_DATA and no fallback
                            // exists: the same direct setStream path as on older Android,
                            // including its pending-flag handling.
                            String assetpath = getPhotoAssetPath(index);
                            if (assetpath != "") {
                                try {
                                    wallpaperPending = true; // only report a 'wallpaper set' change that was caused by our user action.
                                    InputStream instr = getResources().getAssets().open(assetpath);
                                    try {
                                        WallpaperManager.getInstance(this).setStream(instr);
                                    } finally {
                                        instr.close();
                                    }
                                    getActivityTitleForAnalytics();
                                } catch (IOException ioe) {
                                    wallpaperPending = false; // call back won't happen on setStream() failure, so turn off the flag
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NullPointerException npe) {
                        }
                    }
                }
            }
        }
    }


    /**
     * Inner class, so it reads and clears the activity's wallpaperPending flag.
     */
    private class WallpaperSetReceiver extends BroadcastReceiver {
        private WallpaperSetReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Ignores wallpaper changes made elsewhere; the flag is cleared after one toast, so
            // each user action reports at most once.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // View pager change listeners
    @Override
    public final void onPageScrollStateChanged(int state) {
        // don't care?
    }

    // called while the pager scrolls, with the current position
    @Override
    public final void onPageScrolled(int position, float positionOffset, int offsetPixels) {
        // trigger loading of the current and next page fragments as we approach a page
        updateFragmentAt(position, captionsVisible, false);
        // On the last page position + 1 is out of range and updateFragmentAt ignores it.
        updateFragmentAt(position + 1, captionsVisible, false);
    }

    // called when the selected page changes
    @Override
    public final void onPageSelected(int position) {
        this.pager.currentPhotoView = null; // clear the pager's pending callback
        // Applies the current caption state to the newly selected page without animation.
        updateFragmentAt(position, captionsVisible, false);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected String getActivityTitleForAnalytics() {
        // Returns the activity title resource string.
        return getString(R.string.Gallery151148_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported for this activity.
        return "Photo";
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected int getDetailOverridesResId() {
        // Swaps each unpinned detail style for its pinned counterpart; any other style from the
        // base class is returned unchanged.
        int resId = super.getDetailOverridesResId();

        // use the pinned variants of the unpinned detail styles
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }

        return resId;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a resource array, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        // Marks this as a detail screen for the base activity.
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Menu options

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first; content setup through setContentView() and the toolbar are
        // handled there.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery151148_activity_title);

        // A missing "CaptionState" key defaults to true; this must run before the adapter is
        // created, because getItem reads captionsVisible.
        captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsDefault;
        viewerSettings = AppSettings.getInstance(this);

        // Listen for all changes so we can filter them and only respond to ones we're waiting for
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Listens for every wallpaper change; the receiver itself filters by wallpaperPending.
        registerReceiver(wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.pager = findViewById(R.id.pager);
        // Converts 16dp to pixels for the gap between pages, for example 32 px at a density of
        // 2.0.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, getResources().getDisplayMetrics());
        pager.setPageMargin(margin);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        // -1 stands for "no start index"; a valid extra jumps there without a scroll animation.
        if (hasStartIndex) {
            Bundle extras = getIntent().getExtras();
            int index = -1;

            if (extras != null) {
                index = extras.getInt("index_position", -1);
            }

            if (index != -1) {
                this.pager.setCurrentItem(index, false);
            }
        }

        // load the content ad banner
        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
    } // end onCreate()

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        // The group ids 1 and 3 are what onContextItemSelected switches on; the item ids are all
        // Menu.NONE.
        if (wallpaperEnabled) {
            menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        // Removes inflated items whose feature is off, so the menu only offers available actions.
        if (menu != null) {
            if (!captionsDefault) {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        // show share as an action button
        if (shareEnabled) {
            // The share item is added in code with R.id.share, which is the id
            // onOptionsItemSelected matches, and is always shown on the action bar.
            MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // load the content ad banner
        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items are told apart by group id, because onCreateContextMenu gives them all the
        // item id Menu.NONE.
        int groupId = item.getGroupId();
        int curItem = pager.getCurrentItem();
        // A current item of -1 skips the handlers and goes to super.
        if (curItem != -1) {
            switch (groupId) {
                case 1: // Wallpaper
                    if (wallpaperEnabled) {
                        // Goes through the permission check rather than calling setAsWallpaper
                        // directly.
                        setWallpaperWithPermission();
                    }
                    return true;
                case 2:
                    // Group 2 is consumed without any action; onCreateContextMenu adds no item in
                    // that group.
                    return true;
                case 3: // Share
                    if (shareEnabled) {
                        // createShareIntent may return null, so it is checked before starting.
                        Intent shareIntent = createShareIntent(curItem);

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.set_as_wallpaper:
                // Runs the permission check first, like the context-menu path.
                setWallpaperWithPermission();
                return true;
            case R.id.share:
                Intent shareIntent = createShareIntent(pager.getCurrentItem());
                startActivity(shareIntent);
                return true;
            case R.id.captions:
                // The new state is also what onSaveInstanceState stores and what getItem gives to
                // pages created later.
                captionsVisible = !captionsVisible; // toggle
                int selectedIndex = pager.getCurrentItem(); // keep identity of current selected index

                // refresh the current page (with animation)
                updateFragmentAt(selectedIndex, captionsVisible, true);

                // refresh the other loaded pages (without animation)
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment loaded = null;
                    // References cleared in destroyItem return null here, so only pages still held
                    // are updated, and the selected index is skipped because it was handled above.
                    WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
                    if (ref != null) {
                        loaded = ref.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) loaded;
                    if (i != selectedIndex && fragment != null) {
                        fragment.setCaptionsVisible(captionsVisible, false);
                    }
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        if (savedState != null) {
            // Reads the same key as onCreate, with true when it is missing.
            captionsVisible = savedState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is killed and restarted.
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // The key must match the one read in onCreate and onRestoreInstanceState.
            savedInstanceState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only when the shared checker reports the "material" theme as
        // enabled.
        return themeChecker.isThemeEnabled(this, "material");
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void setContentView() {
        // Inflates the photo_main layout that supplies R.id.pager and R.id.contentAdLayout.
        setContentView(R.layout.photo_main);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Position to fragment map; the references are weak, so fragments the state adapter drops
         * can still be collected, and the captions toggle reads it to reach loaded pages.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // Clears the reference after the base class removes the fragment, so this position's
            // entry returns null until instantiateItem runs again.
            super.destroyItem(container, position, object);

            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null) ref.clear();
        }

        @Override
        public final int getCount() {
            // Re-reads the resource array on each call; the photo-files array alone sets the page
            // count.
            return getResources().getStringArray(R.array.Gallery151148_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Resources res = getResources();

            if (res != null) {
                String[] names = res.getStringArray(R.array.Gallery151148_photo_files);
                String[] titles = res.getStringArray(R.array.Gallery151148_photo_titles);
                String[] associatedText = res.getStringArray(R.array.Gallery151148_photo_captions);

                if (names != null && titles != null && associatedText != null) {
                    // Indexes the title and caption arrays by the same position, so all three
                    // arrays must be the same length and order.
                    String path = "Gallery151148" + "/" + "gallery_796829_728754" + "_" + "151148" + "/" + names[position];
                    // New pages start with the current captionsVisible, so pages created after a
                    // toggle match it without needing an update.
                    return PhotoViewerFragment.newInstance(path, titles[position], associatedText[position], captionsVisible, viewerSettings);
                }
            }

            // Reached only when resources or an array are unavailable.
            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // this is called when a fragment enters the active state.
            Object fragment = super.instantiateItem(container, position);
            if (fragment != null) {
                PhotoViewerFragment pvf = (PhotoViewerFragment) fragment;

                // Clears the earlier reference for this position before the new one replaces it.
                WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (ref != null) ref.clear();

                fragmentRefs.put(position, new WeakReference<Fragment>(pvf));
            }
            return fragment;
        }
    }
}
