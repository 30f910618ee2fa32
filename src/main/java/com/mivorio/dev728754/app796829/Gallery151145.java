/*
 * Shows a swipeable photo gallery whose entries come from string-array resources that name files
 * under a fixed assets folder, and offers share, caption toggle and set-as-wallpaper actions from
 * the options and context menus. onCreate connects the pager to a fragment-state adapter that
 * builds one viewer fragment per photo and keeps weak references to live fragments, so caption
 * visibility can be pushed to them. The wallpaper path runs ensureStoragePermission and then
 * applyWallpaper, which either streams the asset straight into WallpaperManager or exports it to
 * the public pictures folder, finds or inserts its MediaStore row, and offers an attach-data
 * chooser. A broadcast receiver registered in onCreate and unregistered in onDestroy shows a
 * success toast when a wallpaper change arrives while wallpaperPending is set. Caption visibility
 * survives recreation under the "CaptionState" bundle key.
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
import android.support.v7.app.AlertDialog;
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
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery151145 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Request code for the storage permission; onRequestPermissionsResult acts only on results
     * carrying this value.
     */
    private static final int PERMISSION_STORAGE_FOR_WALLPAPER = 2;
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    /**
     * Set in ensureStoragePermission and read later by the rationale dialog's listener when it
     * issues the permission request.
     */
    private int permissionRequestCode;
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    int selectedIndex = -1;
    /**
     * When true, onCreate moves the pager to the page given by the "index_position" intent extra.
     */
    private boolean useIndexExtra = false;
    /**
     * Gates the wallpaper entries in both menus and the whole body of applyWallpaper.
     */
    private boolean wallpaperEnabled = false;
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Set just before a direct WallpaperManager write and cleared on failure or by
     * WallpaperReceiver, so the success toast appears once per write.
     */
    private boolean wallpaperPending = false;
    /**
     * Field initializers run in declaration order, so this starts from captionsEnabled; onCreate
     * then overwrites it from saved state or the default.
     */
    private boolean captionsVisible = captionsEnabled;
    private AppSettings settings = null;

    private Uri exportPhotoToStorage(int position, boolean isWallpaper) {
        String assetPath = getPhotoAssetPath(position);
        if(assetPath != "") {
            Uri assetUri = Uri.parse(assetPath);
            if(assetUri != null) {
                String assetFileName = assetUri.getLastPathSegment();
                // The extension keeps its dot, so "sunset.png" gives ".png", and a name without a
                // dot gives "".
                String fileExtension = (assetFileName.lastIndexOf(".") >= 0) ? assetFileName.substring(assetFileName.lastIndexOf(".")) : "";
                String tempFileName = "image";
                String tempFileExtension = ".jpg";
                // Wallpaper exports are always named with the "wallpaper" prefix, keeping the
                // asset's extension when the asset has a name; the "image" and ".jpg" defaults
                // apply only to non-wallpaper exports of an unnamed asset.
                if(isWallpaper) {
                    if(assetFileName != null && !"".equals(assetFileName)) {
                        tempFileName = "wallpaper";
                        tempFileExtension = fileExtension;
                    } else {
                        tempFileName = "wallpaper";
                    }
                } else if(assetFileName != null && !"".equals(assetFileName)) {
                    tempFileName = assetFileName;
                    tempFileExtension = fileExtension;
                }

                File picturesDirectory;
                // Before API 8 there is no public-directory helper, so the same Pictures path is
                // built by hand from the external storage root.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    picturesDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Tour de France");
                } else {
                    picturesDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Tour de France");
                }

                // Creates the folder and any missing parents on the first export.
                if(!picturesDirectory.exists()) {
                    picturesDirectory.mkdirs();
                }

                String cameraTrackDir = picturesDirectory.getAbsolutePath();
                if(cameraTrackDir != null) {
                    cameraTrackDir = makeUniqueFilePath(cameraTrackDir, tempFileName, tempFileExtension);
                }

                Uri fileUri = null;
                if(cameraTrackDir != null) {
                    fileUri = Uri.parse(cameraTrackDir);
                    File outputFile = null;
                    if(fileUri != null) {
                        outputFile = new File(fileUri.getPath());
                    }

                    if(outputFile != null) {
                        try {
                            AssetFileDescriptor descriptor = this.getResources().getAssets().openFd(assetPath);
                            copyAssetToFile(descriptor, outputFile);
                            // The scan request lets the media store index the new file, which
                            // applyWallpaper then looks up by its path.
                            this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
                        } catch (IOException e) {
                            e.printStackTrace();
                            outputFile.delete();
                        }
                    }
                }

                return fileUri;
            }
        }

        return null;
    }

    // Appends a counter to the name until no file with that name exists in the directory.
    private static String makeUniqueFilePath(String dir, String prefix, String suffix) {
        String actualFileName = prefix + suffix;
        File actualFile = new File(dir, actualFileName);
        int counter = 0;

        // Tries the plain name first, then counters from 1 upward; if image.jpg and image1.jpg
        // already exist, it stops at image2.jpg.
        for(; actualFile.exists(); actualFile = new File(dir, actualFileName)) {
            ++counter;
            actualFileName = prefix + counter + suffix;
        }

        return "file://" + dir + File.separator + actualFileName;
    }

    /**
     * Records the request code, then takes one of three paths: apply the wallpaper for the current
     * page at once, show a rationale dialog, or request the permission directly. A granted request
     * resumes through onRequestPermissionsResult, which applies the wallpaper for the page current
     * at that time.
     */
    private void ensureStoragePermission() {
        this.permissionRequestCode = PERMISSION_STORAGE_FOR_WALLPAPER;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When permission is already held, the wallpaper is applied at once with no request.
        if(result != PackageManager.PERMISSION_GRANTED) {
            String key = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, key)) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        String[] perms = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        switch(which) {
                            // The negative button shares this listener and dismisses without
                            // requesting.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored request code so that onRequestPermissionsResult
                                // recognizes the answer as the wallpaper request.
                                ActivityCompat.requestPermissions(Gallery151145.this, perms, Gallery151145.this.permissionRequestCode);
                            default:
                        }
                    }
                };
                (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
            } else {
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, PERMISSION_STORAGE_FOR_WALLPAPER);
            }

        } else {
            int position = this.pager.getCurrentItem();
            this.applyWallpaper(position);
        }
    }

    /**
     * instantiateItem returns the fragment the adapter already holds for the position, or creates
     * one through getItem, so this call also records the fragment in fragmentRefs. Positions
     * outside the adapter's range, such as position + 1 on the last page, are ignored.
     */
    private void updateFragmentCaptions(int position, boolean visible, boolean animate) {
        if(position >= 0 && position < this.pagerAdapter.getCount()) {
            Object item = this.pagerAdapter.instantiateItem(this.pager, position);
            if(item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)item;
                fragment.setCaptionsVisible(visible, animate);
            }
        }

    }

    /**
     * Copies the asset in 8 KB chunks until read returns -1. Any read, write or close error is
     * printed and rethrown, so exportPhotoToStorage can delete the output file. Closing the
     * buffered output stream flushes its last chunk to disk.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File outputFile) throws IOException {
        byte[] buffer = new byte[8192];

        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;

        InputStream in;
        try {
            in = assetFileDescriptor.createInputStream();
            inputStream = new BufferedInputStream(in);
            FileOutputStream out = new FileOutputStream(outputFile);
            outputStream = new BufferedOutputStream(out);

            int count;
            // Each pass writes only the bytes actually read, so the short last chunk of an
            // 8292-byte asset writes 100 bytes, not the whole buffer.
            for(count = 0; (count = inputStream.read(buffer)) != -1; count = 0) {
                outputStream.write(buffer, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException closeError) {
                closeError.printStackTrace();
                throw closeError;
            }

        }

    }

    /**
     * Returns a chooser wrapping an ACTION_SEND intent for the photo, or null when sharing is off
     * or the position has no asset.
     */
    private Intent createShareIntent(int position) {
        if(this.shareEnabled) {
            Intent shareIntent = null;
            if(this.shareEnabled) {
                Intent shareImageIntent = new Intent(Intent.ACTION_SEND);
                String assetPath = null;
                assetPath = this.getPhotoAssetPath(position);
                if(assetPath != "") {
                    shareImageIntent.setType("image/jpeg");
                    // The Uri carries the full asset path after the provider authority, so the
                    // shared stream names the same file the pager shows.
                    Uri photoUri = Uri.parse("content://com.mivorio.dev728754.app796829.provider.FileAssetProvider/" + assetPath);
                    shareImageIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
                    shareIntent = shareImageIntent;
                }
            }

            if(shareIntent != null) {
                String title = this.getString(R.string.share_using);
                return Intent.createChooser(shareIntent, title);
            }
        }

        return null;
    }

    /**
     * Maps a pager position to its asset path, returning "" for a negative index, an index past
     * the array, or a blank array entry; callers check for "" before using the path.
     */
    private String getPhotoAssetPath(int position) {
        String assetsRoot = "Gallery151145/gallery_796829_728754_151145/";
        Resources resources = this.getResources();
        String[] photoFileNames = resources.getStringArray(R.array.Gallery151145_photo_files);
        if(position >= 0 && position < photoFileNames.length && !"".equals(photoFileNames[position])) {
            return assetsRoot + photoFileNames[position];
        }

        return "";
    }

    /**
     * Does nothing unless wallpaperEnabled. Below API 9, when WallpaperSupport.canUseChooser is
     * false, it streams the asset directly into WallpaperManager. Otherwise it exports the file,
     * resolves a MediaStore content Uri for it and launches an ATTACH_DATA chooser. If no activity
     * handles the chooser, it uses WallpaperSupport.runFallback when available, or else writes the
     * wallpaper directly.
     */
    private void applyWallpaper(int position) {
        if(this.wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.canUseChooser()) {
                String assetPath = this.getPhotoAssetPath(position);
                if(assetPath != "") {
                    try {
                        // Set before setStream so that the WALLPAPER_CHANGED broadcast caused by
                        // the write produces the success toast.
                        this.wallpaperPending = true;
                        InputStream stream = this.getResources().getAssets().open(assetPath);
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                        try {
                            wallpaperManager.setStream(stream);
                        } finally {
                            stream.close();
                        }
                        this.getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        // Clears the flag on failure so that a later wallpaper change made
                        // elsewhere does not show a success toast.
                        this.wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (this.wallpaperEnabled) {
                String assetPath = this.getPhotoAssetPath(position);
                if(assetPath != "") {
                    // wallpaperEnabled is true in this branch, so the exported copy is named
                    // "wallpaper" plus the asset's extension.
                    Uri exportedUri = this.exportPhotoToStorage(position, this.wallpaperEnabled);
                    File imageFile = new File(exportedUri.getPath());
                    String filePath = imageFile.getAbsolutePath();
                    ContentResolver resolver = this.getContentResolver();
                    Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    String[] projection = new String[]{MediaStore.Images.Media._ID};
                    // Looks for an existing MediaStore row whose DATA column equals the exported
                    // absolute path; the "=? " form passes the path as a bound argument.
                    String selection = MediaStore.Images.Media.DATA + "=? ";
                    String[] args = new String[]{filePath};
                    Cursor cursor = resolver.query(imageUri, projection, selection, args, null);
                    if(cursor != null && cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                        int imageId = cursor.getInt(columnIndex);
                        // Builds the row's content Uri from its id; an id of 42 gives the images
                        // content Uri with "/42" appended.
                        imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
                    } else if(imageFile.exists()) {
                        // When the scanner has not yet indexed the file but it exists on disk, a
                        // row is inserted directly, and its returned Uri is used.
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, filePath);
                        imageUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    } else {
                        // With no row and no file, no chooser is offered.
                        imageUri = null;
                    }
                    if(cursor != null) {
                        cursor.close();
                    }

                    if(imageUri != null) {
                        Intent editImageIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                        editImageIntent.setDataAndType(imageUri, "image/*");
                        editImageIntent.putExtra("mimeType", "image/*");
                        // The grant flags let the chosen app open the MediaStore URI.
                        editImageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        String chooserTitle = this.getString(R.string.set_as_chooser_title);
                        Intent chooserIntent = Intent.createChooser(editImageIntent, chooserTitle);
                        // NEW_TASK starts the chosen handler in its own task.
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.getActivityTitleForAnalytics();

                        try {
                            this.startActivity(chooserIntent);
                        } catch (ActivityNotFoundException e) {
                            boolean useFallback = true;
                            // A platform-specific fallback, when WallpaperSupport provides one,
                            // takes the place of the direct write.
                            if(WallpaperSupport.hasFallback()) {
                                WallpaperSupport.runFallback(this);
                                useFallback = false;
                            }

                            // No activity handles the chooser: set the wallpaper directly.
                            if(useFallback) {
                                try {
                                    if(assetPath != "") {
                                        try {
                                            this.wallpaperPending = true;
                                            InputStream stream = this.getResources().getAssets().open(assetPath);
                                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                            try {
                                                wallpaperManager.setStream(stream);
                                            } finally {
                                                stream.close();
                                            }
                                            this.getActivityTitleForAnalytics();
                                        } catch (IOException ioError) {
                                            this.wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException npe) {
                                    ;
                                }
                            }
                        }

                    }
                }
            }

        }
    }

    public final void onPageScrollStateChanged(int state) {
    }

    /**
     * While a swipe is in progress, both the page at position and the next page are visible, so
     * both get the current caption state without animation.
     */
    public final void onPageScrolled(int position, float positionOffset, int offsetPixels) {
        this.updateFragmentCaptions(position, this.captionsVisible, false);
        this.updateFragmentCaptions(position + 1, this.captionsVisible, false);
    }

    public final void onPageSelected(int position) {
        // Drops the pager's reference to the previous page's photo view when a new page becomes
        // current.
        this.pager.currentPhotoView = null;
        // Newly selected pages get the current caption state without animation.
        this.updateFragmentCaptions(position, this.captionsVisible, false);
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery151145_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps each unpinned detail style for its pinned counterpart; any other style from the base
     * class passes through unchanged.
     */
    protected int getDetailOverridesResId() {
        int baseOverridesResId = super.getDetailOverridesResId();
        if(baseOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            baseOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if(baseOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            baseOverridesResId = R.style.DetailOverrides_PinnedNoImage;
        }

        return baseOverridesResId;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * The parent screen is reachable only when the "material" theme is enabled.
     */
    protected boolean isParentReachable() {
        return themeChecker.isThemeEnabled(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Group ids match those added in onCreateContextMenu: group 1 is wallpaper and group 3 is
     * share. Group 2 is consumed with no action, and other groups fall through to the base class.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int position = this.pager.getCurrentItem();
        if(position != -1) {
            switch(item.getGroupId()) {
                case 1:
                    if(this.wallpaperEnabled) {
                        // Wallpaper goes through the permission check first, since the export
                        // writes to shared storage.
                        this.ensureStoragePermission();
                    }

                    return true;
                case 2:
                    return true;
                case 3:
                    if(this.shareEnabled) {
                        Intent shareIntent = this.createShareIntent(position);
                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }

                    return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Gallery151145_activity_title);
        // A saved "CaptionState" value wins over the default; a bundle missing the key yields
        // true.
        if(savedInstanceState != null) {
            this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            this.captionsVisible = this.captionsEnabled;
        }

        this.settings = AppSettings.getInstance(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        this.registerReceiver(this.wallpaperReceiver, filter);
        this.pagerAdapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
        this.pager = this.findViewById(R.id.pager);
        // At density 2.0, 16 dp becomes 32 px, truncated to int.
        int marginPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, this.getResources().getDisplayMetrics());
        this.pager.setPageMargin(marginPx);
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setOnPageChangeListener(this);
        if(this.useIndexExtra) {
            Bundle extras = this.getIntent().getExtras();

            int positionIndex;
            if(extras != null) {
                positionIndex = extras.getInt("index_position", -1);
            } else {
                positionIndex = -1;
            }

            if(positionIndex != -1) {
                // Jumps without a smooth-scroll animation, and only when the extra is present.
                this.pager.setCurrentItem(positionIndex, false);
            }
        }

        // The banner is loaded again from onDelayedAdLoad when the base class calls it.
        AdBannerLoader.loadBanner(this, this.findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
    }

    /**
     * Adds entries only for enabled features, using group ids that onContextItemSelected switches
     * on.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if(this.wallpaperEnabled) {
            menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
        }

        if(this.shareEnabled) {
            menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
        }

    }

    /**
     * Inflates the menu, removes the caption and wallpaper items when those features are off, then
     * adds the share item with its icon.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if(menu != null) {
            if(!this.captionsEnabled) {
                menu.removeItem(R.id.captions);
            }

            if(!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if(this.shareEnabled) {
            MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if(shareItem != null) {
                // Always shown, keeping share on the toolbar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerLoader.loadBanner(this, this.findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
    }

    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(this.wallpaperReceiver);
    }

    /**
     * Handles the caption toggle, wallpaper and share items; any other item falls through to the
     * base class.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int currentIndex = this.pager.getCurrentItem();
        Intent shareIntent = null;
        switch(item.getItemId()) {
            case R.id.captions:
                // XOR with true flips the flag.
                this.captionsVisible ^= true;
                int captionIndex = this.pager.getCurrentItem();
                // Only the current page animates its caption change.
                this.updateFragmentCaptions(captionIndex, this.captionsVisible, true);

                // Update the other pages that are still held by the adapter.
                for(int i = 0; i < this.pagerAdapter.getCount(); ++i) {
                    PhotoViewerFragment fragment = null;
                    WeakReference ref = this.pagerAdapter.fragmentRefs.get(i);
                    if(ref != null) {
                        fragment = (PhotoViewerFragment)ref.get();
                    }

                    // The current page is skipped because it was updated above. Pages whose weak
                    // reference has been cleared by destroyItem return null and are skipped.
                    if(i != captionIndex && fragment != null) {
                        fragment.setCaptionsVisible(this.captionsVisible, false);
                    }
                }

                return true;
            case R.id.set_as_wallpaper:
                this.ensureStoragePermission();
                return true;
            case R.id.share:
                shareIntent = this.createShareIntent(currentIndex);
                this.startActivity(shareIntent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void onPause() {
        super.onPause();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes go to the base class.
        if(requestCode != PERMISSION_STORAGE_FOR_WALLPAPER) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Only the first result is checked; a denial or an empty result does nothing.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            int position = this.pager.getCurrentItem();
            this.applyWallpaper(position);
        }
    }

    /**
     * Reads the saved caption state before the base class restores the view hierarchy.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * The key written here is read back in both onCreate and onRestoreInstanceState.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(savedInstanceState != null) {
            savedInstanceState.putBoolean("CaptionState", this.captionsVisible);
        }

    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        this.setContentView(R.layout.photo_main);
    }

    /**
     * Supplies one PhotoViewerFragment per entry of the photo files array. fragmentRefs maps each
     * position to a weak reference to its fragment, so the map does not keep destroyed fragments
     * alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Clears the reference but leaves the map entry, so a later lookup finds a reference whose
         * get returns null.
         */
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference ref = (WeakReference)this.fragmentRefs.get(Integer.valueOf(position));
            if(ref != null) {
                ref.clear();
            }

        }

        /**
         * The page count is the length of the photo files array, read from resources on each call.
         */
        public final int getCount() {
            return Gallery151145.this.getResources().getStringArray(R.array.Gallery151145_photo_files).length;
        }

        /**
         * Builds a fragment from the same index in three parallel arrays, so the titles and
         * captions arrays need at least as many entries as the files array. The current
         * captionsVisible value is passed so that new pages match the toggle state.
         */
        public final Fragment getItem(int position) {
            Resources resources = Gallery151145.this.getResources();
            if(resources != null) {
                String[] photoFileNames = resources.getStringArray(R.array.Gallery151145_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery151145_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery151145_photo_captions);
                if(photoFileNames != null && photoTitles != null && photoCaptions != null) {
                    String assetPath = "Gallery151145/gallery_796829_728754_151145/" + photoFileNames[position];
                    return PhotoViewerFragment.newInstance(assetPath, photoTitles[position], photoCaptions[position], Gallery151145.this.captionsVisible, Gallery151145.this.settings);
                }
            }

            return null;
        }

        public final Object instantiateItem(ViewGroup container, int position) {
            Object fragmentObject = super.instantiateItem(container, position);
            if(fragmentObject != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)fragmentObject;
                // Any older reference for this position is cleared and replaced, so the map always
                // points at the newest fragment for each page.
                WeakReference ref = (WeakReference)this.fragmentRefs.get(Integer.valueOf(position));
                if(ref != null) {
                    ref.clear();
                }

                this.fragmentRefs.put(Integer.valueOf(position), new WeakReference(fragment));
            }

            return fragmentObject;
        }
    }

    /**
     * Shows the success toast only for a wallpaper change that arrives while a direct write from
     * this activity is pending, then clears the flag.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        private WallpaperReceiver() {
        }

        public final void onReceive(Context context, Intent intent) {
            if(Gallery151145.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery151145.this.wallpaperPending = false;
            }

        }
    }
}
