/*
 * Shows a swipeable pager of photos bundled as app assets, where each page is a
 * PhotoViewerFragment built from three parallel string arrays of file names, titles and captions.
 * One captionsVisible flag is shared by every page. It is passed to fragments when they are built,
 * pushed to live pages on swipes and on the captions menu toggle, and kept across recreation under
 * the "CaptionState" key. Options and context menus can share the current photo through a content
 * Uri chooser, or set it as wallpaper after a write-storage permission check. The wallpaper path
 * copies the asset into the public Pictures folder, finds or inserts its MediaStore row and offers
 * an attach-data chooser, with WallpaperManager streaming as a fallback. A registered broadcast
 * receiver shows a success toast once the wallpaper change arrives.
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
import android.support.v4.content.ContextCompat;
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

/**
 * The activity is its own page-change listener, so swipes and page selections refresh caption
 * visibility on the pages they touch. It supplies its layout, title and detail style through the
 * overridden hooks below.
 */
public class Gallery151167 extends MivorioActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so one checker is shared by every instance; only isParentReachable uses it.
     */
    private static ThemeChecker themeChecker = new ThemeChecker();

    // Permission request
    private int permissionRequestCode;

    // Page Adapter
    PhotoPagerAdapter pagerAdapter;

    // The layout pager
    PhotoViewPager photoPager;
    int currentPage = -1;

    // Has start index
    private boolean hasStartIndex = false;

    // Features
    private boolean wallpaperEnabled = false;
    /**
     * Gates the share entries in both menus and also createShareIntent itself.
     */
    private boolean shareEnabled = true;
    /**
     * Starting caption state; when false, the captions toggle is also removed from the options
     * menu.
     */
    private boolean captionsDefault = true;

    // Wallpaper support
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * Set just before a WallpaperManager stream and cleared on failure or by the receiver, so only
     * wallpaper changes started here produce the success toast.
     */
    private boolean wallpaperPending = false;

    // Captions
    private boolean captionsVisible = captionsDefault;
    /**
     * Stays null until onCreate fills it; getItem hands it to every fragment it builds.
     */
    private AppSettings captionSettings = null;

    private Uri copyPhotoToPictures(int position, boolean isWallpaper) {
        Uri returnUri = null;
        String filename = "file";
        String extension = ".jpg";
        String photoPath = getPhotoPath(position);
        if (photoPath != "") {
            Uri uri = Uri.parse(photoPath);
            if (uri != null) {
                filename = uri.getLastPathSegment();
                // The extension includes the dot: "beach.png" gives ".png", and a name with no dot
                // gives "".
                extension = (filename.lastIndexOf(".") >= 0) ? filename.substring(filename.lastIndexOf(".")) : "";
                // In wallpaper mode the extension is kept but the base name is replaced, so
                // "beach.png" is saved as "wallpaper.png", or "wallpaper1.png" if that name is
                // taken.
                if (isWallpaper) {
                    if (filename == null || "".equals(filename)) {
                        filename = "wallpaper";
                        extension = ".jpg";
                    } else {
                        extension = (filename.lastIndexOf(".") >= 0) ? filename.substring(filename.lastIndexOf(".")) : "";
                        filename = "wallpaper";
                    }
                } else {
                    if (filename == null || "".equals(filename)) {
                        filename = "image";
                        extension = ".jpg";
                    }
                }
                File saveDir;
                // From Froyo onward the public Pictures directory comes from the platform API;
                // older builds join the external storage root with "Pictures" by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    saveDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Tour de France");
                } else {
                    saveDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Tour de France");
                }
                if (!saveDir.exists()) {
                    saveDir.mkdirs();
                }
                String folder = saveDir.getAbsolutePath();
                if (folder != null) {
                    // Finds a name that does not yet exist in the folder, so earlier copies are
                    // never overwritten.
                    String fullPath = nextFreeFileUri(folder, filename, extension);
                    if (fullPath != null) {
                        File saveFile;
                        returnUri = Uri.parse(fullPath);
                        if (returnUri != null) {
                            saveFile = new File(returnUri.getPath());
                        } else {
                            saveFile = null;
                        }
                        if (saveFile != null) {
                            try {
                                // openFd takes the path relative to the assets root, the same path
                                // that sharing and WallpaperManager use.
                                copyAssetFile(getResources().getAssets().openFd(photoPath), saveFile);
                                // The scan request is a broadcast that completes asynchronously,
                                // so setPhotoAsWallpaper may query MediaStore before the row
                                // exists; that is why it can insert the row itself.
                                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                mediaScanIntent.setData(returnUri);
                                sendBroadcast(mediaScanIntent);

                            } catch (IOException e) {
                                e.printStackTrace();
                                // Removes the partly written file when the copy fails.
                                saveFile.delete();
                            }
                        }
                    }
                }
            }
        }
        return returnUri;
    }

    private static String nextFreeFileUri(String folder, String filename, String extension) {
        String aFilename = filename + extension;
        File file = new File(folder, aFilename);
        int i=0;
        while (file.exists()) {
            i++;
            aFilename = filename + i + extension;
            file = new File(folder, aFilename);
        }
        return "file://" + folder + File.separator + aFilename;
    }

    /**
     * Starts the wallpaper action for the current page. If permission is already granted it calls
     * setPhotoAsWallpaper at once. Otherwise it shows a rationale dialog whose OK button sends the
     * request, or it requests directly. The grant then arrives in onRequestPermissionsResult under
     * code 2, which performs the same step. Cancelling the dialog or denying the request leaves
     * the wallpaper unchanged.
     */
    private void ensureWritePermission() {
        permissionRequestCode = 2;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case AlertDialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery151167.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case AlertDialog.BUTTON_NEGATIVE:
                                break;
                            default:
                                break;
                        }
                    }
                };
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .create();
                dialog.show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        } else {
            // Permission is already held, so no callback will come and the action runs here.
            setPhotoAsWallpaper(photoPager.getCurrentItem());
        }
    }

    /**
     * The bounds check drops -1 and positions past the last page, such as position + 1 during a
     * swipe on the last page. instantiateItem returns the adapter's existing fragment, or builds
     * one through getItem, and also refreshes that position's weak reference.
     */
    private void updatePhotoCaptions(int position, boolean visible, boolean animate) {
        if ((position >= 0) && (position < pagerAdapter.getCount())) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(photoPager, position);
            if (fragment != null) {
                fragment.setCaptionsVisible(visible, animate);
            }
        }
    }

    /**
     * Required by OnPageChangeListener; the scroll state needs no handling.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Refreshes captions on both pages visible during a swipe, position and position + 1, without
     * animation.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int offsetPixels) {
        // position is the left-hand page of the swipe, so both pages on screen mid-swipe show the
        // same caption state.
        updatePhotoCaptions(position, captionsVisible, false);
        updatePhotoCaptions(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        // Resets the pager's currentPhotoView before the newly selected page's captions are updated.
        photoPager.currentPhotoView = null;
        // Applied without animation so the selected page simply reflects the shared flag.
        updatePhotoCaptions(position, captionsVisible, false);
    }

    /**
     * Streams the asset into target through 8 KB buffers. Both streams are closed on success and
     * again in finally, so a failure at any step still releases them. IOException is rethrown so
     * copyPhotoToPictures can delete the target.
     */
    private static void copyAssetFile(AssetFileDescriptor assetFd, File target) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(assetFd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(target));
            byte[] buf = new byte[8192];
            int len;
            // read returns -1 at end of stream, and a short read writes only len bytes, so the
            // final partial buffer is copied exactly.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery151167_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps each unpinned detail style for its pinned counterpart; every other style id passes
     * through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int styleId = super.getDetailOverridesResId();
        if (styleId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            styleId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (styleId == R.style.DetailOverrides_UnpinnedNoImage) {
            styleId = R.style.DetailOverrides_PinnedNoImage;
        }
        return styleId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation to the parent is offered only when the "material" theme is enabled.
        return themeChecker.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on group id rather than item id, because onCreateContextMenu adds its items with
     * Menu.NONE ids. Group 1 is wallpaper and 3 is share; group 2 is consumed with no action. Any
     * other group, or the case where no page is current, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int currentPosition = photoPager.getCurrentItem();
        if (currentPosition != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (wallpaperEnabled) {
                        ensureWritePermission();
                    }
                    break;

                case 2:
                    break;

                case 3:
                    if (shareEnabled) {
                        Intent shareIntent = createShareIntent(currentPosition);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery151167_activity_title);

        // Starts from the default, then a saved state overrides it; if the key is missing, true is
        // used.
        captionsVisible = captionsDefault;
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        captionSettings = AppSettings.getInstance(this);

        // Listen for wallpaper changes
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(wallpaperReceiver, filter);

        // Uses the support fragment manager because the adapter hosts support fragments.
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        photoPager = findViewById(R.id.pager);

        // Converts a 16 dp gap between pages into pixels; at a density of 2.0 this gives 32 px.
        float dp = 16.0f;
        int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
        photoPager.setPageMargin(pixel);

        photoPager.setAdapter(pagerAdapter);
        photoPager.setOnPageChangeListener(this);

        // The "index_position" extra picks the first page shown; -1, a missing extra or missing
        // extras keep page 0. The jump is made without animation.
        if (hasStartIndex) {
            Bundle bundle = getIntent().getExtras();
            int startIndex = -1;
            if (bundle != null) {
                startIndex = bundle.getInt("index_position", -1);
            }
            if (startIndex != -1) {
                photoPager.setCurrentItem(startIndex, false);
            }
        }

        // Loads the content banner once the layout exists; onDelayedAdLoad repeats the same call.
        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
    }

    @Override
    public void onCreateContextMenu(
            ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // The group ids 1 and 3 used below must match the cases in onContextItemSelected.
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The inflated menu is pruned afterwards, so the XML can stay the same whatever the
        // feature flags are.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        // The share item is added in code under R.id.share, which onOptionsItemSelected handles.
        if (shareEnabled) {

            MenuItem shareMenuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the same banner when the superclass signals a delayed ad load.
        super.onDelayedAdLoad();

        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; otherwise the receiver would outlive the
        // activity.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Goes through the permission check first; the copy into Pictures needs write access.
            case R.id.set_as_wallpaper:
                ensureWritePermission();
                return true;
            case R.id.captions:
                // The current page is updated with animation. Every other live page is updated at
                // once through the adapter's weak references. Pages whose fragment was destroyed
                // or collected are skipped; they pick up captionsVisible when getItem rebuilds
                // them.
                captionsVisible = !captionsVisible;
                int currentItem = photoPager.getCurrentItem();
                updatePhotoCaptions(currentItem, captionsVisible, true);
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment fragment = null;
                    // Keys are the page positions stored by instantiateItem. A missing key, or a
                    // reference cleared by destroyItem or the garbage collector, leaves fragment
                    // null.
                    WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
                    if (ref != null) {
                        fragment = ref.get();
                    }
                    PhotoViewerFragment f = (PhotoViewerFragment) fragment;
                    if ((i != currentItem) && (f != null)) {
                        f.setCaptionsVisible(captionsVisible, false);
                    }
                }
                return true;
            case R.id.share:
                startActivity(createShareIntent(photoPager.getCurrentItem()));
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
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Code 2 matches the request sent by ensureWritePermission; other codes are passed to the
        // superclass.
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, yay! Do the required task.
                    setPhotoAsWallpaper(photoPager.getCurrentItem());
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Reads the same key and default as onCreate before the superclass restores views, so the flag
     * matches what onSaveInstanceState stored.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves only the caption flag; page position and fragment state are left to the superclass
        // and the pager.
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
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
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    private Intent createShareIntent(int position) {
        if (shareEnabled) {
            Intent shareIntent = null;
            if (shareEnabled) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                String photoPath = getPhotoPath(position);
                if (photoPath != "") {
                    Uri shareUri = Uri.parse("content://com.mivorio.dev728754.app796829." + "provider.FileAssetProvider" + "/" + photoPath);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                } else {
                    shareIntent = null;
                }
            }
            if (shareIntent != null) {
                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
            return shareIntent;
        }
        return null;
    }

    /**
     * Returns "" for a position outside the array or an empty entry. Otherwise it returns the
     * gallery's asset folder prefix plus the file name, so entry "a.jpg" gives "<prefix>/a.jpg".
     */
    private String getPhotoPath(int position) {
        Resources resources = getResources();
        String photoPath = "";
        String[] photoFiles = resources.getStringArray(
                R.array.Gallery151167_photo_files);
        if ((position >= 0) && (position < photoFiles.length)) {
            String photoFile = photoFiles[position];
            if (!"".equals(photoFile)) {
                photoPath = "Gallery151167/gallery_796829_728754_151167/" + photoFile;
            }
        }
        return photoPath;
    }

    /**
     * On Gingerbread or later, or when WallpaperSupport allows the chooser, the asset is copied to
     * Pictures and its MediaStore Uri is offered through an ACTION_ATTACH_DATA chooser. If no
     * activity handles the chooser, the WallpaperSupport fallback runs when one exists; otherwise
     * the asset is streamed straight into WallpaperManager. Older builds without the chooser take
     * the direct stream path at once.
     */
    private void setPhotoAsWallpaper(int position) {

        if (wallpaperEnabled) {

            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || WallpaperSupport.canUseChooser()) {

                // Do nothing if wallpaper is not enabled
                if (wallpaperEnabled) {

                    String photoPath = getPhotoPath(position);
                    if (photoPath != "") {
                        Uri copiedUri = copyPhotoToPictures(position, wallpaperEnabled);
                        File targetFile = new File(copiedUri.getPath());

                        // Find the current path of the file
                        String path = targetFile.getAbsolutePath();

                        // Find the current Uri of the file
                        Cursor cursor = getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Images.ImageColumns._ID},
                                MediaStore.Images.ImageColumns.DATA + "=? ",
                                new String[]{path},
                                null);

                        Uri itemUri = null;
                        // The first row whose DATA column equals the copied path supplies the id,
                        // so id 42 gives EXTERNAL_CONTENT_URI with "/42" appended.
                        if (cursor != null && cursor.moveToFirst()) {
                            int idIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                            int id = cursor.getInt(idIndex);
                            itemUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (targetFile.exists()) {
                            // The file is not in the content provider - so we'll need to add it
                            ContentValues values = new ContentValues();
                            // Used when the scan has not indexed the copy yet; the row is inserted
                            // with only its path. If insert returns null, no chooser is shown.
                            values.put(MediaStore.Images.Media.DATA, path);
                            ContentResolver resolver = getContentResolver();
                            itemUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        // Closed only after both lookup branches finish, so the cursor is released
                        // whether or not a row was found.
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (itemUri != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(itemUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // The grants let the receiving app read and write the MediaStore item
                            // without holding storage permission itself.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();

                            try {
                                startActivity(chooser);
                            } catch (ActivityNotFoundException e) {
                                // Reached only when no activity can handle the chooser intent.
                                if (WallpaperSupport.hasFallback()) {
                                    WallpaperSupport.runFallback(this);
                                } else {
                                    try {
                                        // Call the wallpaper service
                                        if (photoPath != "") {
                                            try {
                                                // Set before setStream, so the WALLPAPER_CHANGED
                                                // broadcast caused by this call finds it true and
                                                // shows the success toast.
                                                wallpaperPending = true;
                                                InputStream in = getResources().getAssets().open(photoPath);
                                                WallpaperManager wpm = WallpaperManager.getInstance(this);
                                                try {
                                                    wpm.setStream(in);
                                                } finally {
                                                    // The asset stream is closed in finally, whether or
                                                    // not setStream succeeds.
                                                    in.close();
                                                }
                                                getActivityTitleForAnalytics();
                                            } catch (IOException e1) {
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (java.lang.NullPointerException ex) {
                                        // Ignore failures from the wallpaper service
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Call the wallpaper service
                String photoPath = getPhotoPath(position);
                if (photoPath != "") {
                    try {
                        wallpaperPending = true;
                        InputStream in = getResources().getAssets().open(photoPath);
                        WallpaperManager wpm = WallpaperManager.getInstance(this);
                        try {
                            wpm.setStream(in);
                        } finally {
                            in.close();
                        }
                        getActivityTitleForAnalytics();
                    } catch (IOException e1) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Pages are fragments that are destroyed when off screen and rebuilt by getItem. The map of
     * weak references by position lets the captions toggle reach live pages without keeping
     * destroyed ones alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        Map<Integer, WeakReference<Fragment>> fragmentRefs;

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
        }

        /**
         * Clears the reference but keeps the map entry, so later lookups find a reference whose
         * get() returns null.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        /**
         * Re-reads the file array on each call; with no resources the pager shows zero pages.
         */
        @Override
        public int getCount() {
            int count = 0;
            Resources resources = getResources();
            if (resources != null) {
                String[] photoFiles = resources.getStringArray(
                        R.array.Gallery151167_photo_files);
                count = photoFiles.length;
            }
            return count;
        }

        /**
         * Reads the three arrays in parallel, so titles and captions need at least as many entries
         * as files. Each new fragment gets the current captionsVisible, so a page rebuilt after a
         * toggle starts in the new state.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            Resources resources = getResources();
            if (resources != null) {
                String[] photoFiles = resources.getStringArray(
                        R.array.Gallery151167_photo_files);
                String[] photoTitles = resources.getStringArray(
                        R.array.Gallery151167_photo_titles);
                String[] photoCaptions = resources.getStringArray(
                        R.array.Gallery151167_photo_captions);
                if ((photoFiles != null) && (photoTitles != null) && (photoCaptions != null)) {
                    String photoPath = "Gallery151167/gallery_796829_728754_151167/" + photoFiles[position];
                    fragment = PhotoViewerFragment.newInstance(photoPath, photoTitles[position],
                            photoCaptions[position], captionsVisible, captionSettings);
                }
            }
            return fragment;
        }

        /**
         * Returns the existing fragment for position, or one created through getItem, and replaces
         * any earlier weak reference for that position with one to this fragment.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (fragment != null) {
                PhotoViewerFragment aFragment = (PhotoViewerFragment) fragment;
                WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (ref != null) {
                    ref.clear();
                }
                fragmentRefs.put(Integer.valueOf(position), new WeakReference<Fragment>(fragment));
            }
            return fragment;
        }
    }

    /**
     * Receives every WALLPAPER_CHANGED broadcast, but only a pending change started by this
     * activity produces the toast; the flag is then reset so later outside changes stay silent.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

}
