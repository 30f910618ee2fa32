/*
 * Displays a swipeable set of photos bundled as app assets, with titles and captions taken from
 * three parallel string-array resources indexed by page position. PhotoPagerAdapter builds one
 * PhotoViewerFragment per position and keeps weak references to the live ones, so caption
 * visibility can be pushed to every loaded page when it is toggled from the options menu or while
 * swiping. The options and context menus offer sharing through a content URI and setting the
 * current photo as wallpaper. Wallpaper requests first pass a write-storage permission check, then
 * either stream the asset straight into WallpaperManager or copy it into the public Pictures
 * directory, register it with MediaStore and hand it to a set-as chooser. A broadcast receiver is
 * registered in onCreate and unregistered in onDestroy, and caption visibility survives recreation
 * under the "CaptionState" key.
 */
package com.mivorio.dev728754.app796829;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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
import android.widget.LinearLayout;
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
 * Activity that shows the photos of a gallery
 */
public class Gallery151165 extends MivorioActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static helper shared by all instances; isParentReachable asks it whether the "material"
     * theme is enabled for this activity.
     */
    private static MivorioActivity.ThemeChecker navigationHelper = new MivorioActivity.ThemeChecker();

    /**
     * Pager view adapter for photos
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Maps a page position to a weak reference to the fragment last returned by
         * instantiateItem, so the map never keeps a fragment alive by itself. Entries are cleared
         * but never removed, so a lookup can yield null, or a reference whose get() is null;
         * callers must check both.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * After the superclass drops the fragment, its cached reference is cleared so the caption
         * toggle loop skips the destroyed page.
         */
        public final void destroyItem(ViewGroup viewGroup, int position, Object object) {
            super.destroyItem(viewGroup, position, object);
            WeakReference weakReference = fragmentCache.get(position);
            if (weakReference != null) {
                weakReference.clear();
            }
        }

        public final int getCount() {
            // The page count is the length of the file-name array alone; getItem indexes the title
            // and caption arrays with the same position, so they need at least as many entries.
            return Gallery151165.this.getResources().getStringArray(R.array.Gallery151165_photo_files).length;
        }

        public final Fragment getItem(int position) {
            // Returns null when resources are unavailable; otherwise the fragment is created with
            // the current captionsVisible value and the shared settings.
            Fragment fragment = null;
            Resources resources = Gallery151165.this.getResources();
            if (resources != null) {
                String[] photoFiles = resources.getStringArray(R.array.Gallery151165_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery151165_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery151165_photo_captions);
                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    // Example: position 2 takes the third entry of each array, with the file name
                    // appended to the fixed asset folder. captionsVisible is captured only at
                    // creation, so later toggles must reach existing fragments through
                    // setCaptionsVisible.
                    fragment = PhotoViewerFragment.newInstance("Gallery151165/gallery_796829_728754_151165/" + photoFiles[position], photoTitles[position], photoCaptions[position], captionsVisible, settings);
                }
            }
            return fragment;
        }

        public final Object instantiateItem(ViewGroup viewGroup, int position) {
            // The superclass returns the fragment it already holds for this position or creates
            // one through getItem. refreshFragment also calls this method just to obtain the
            // fragment at a position.
            Object instantiateItem = super.instantiateItem(viewGroup, position);
            if (instantiateItem != null) {
                // The cast relies on getItem producing only PhotoViewerFragment instances.
                PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) instantiateItem;
                WeakReference weakReference = fragmentCache.get(position);
                if (weakReference != null) {
                    weakReference.clear();
                }
                // The old reference is cleared and replaced on every call, so the cache always
                // points at the fragment currently bound to this position.
                fragmentCache.put(position, new WeakReference(photoViewerFragment));
            }
            return instantiateItem;
        }
    }

    /**
     * Receives ACTION_WALLPAPER_CHANGED broadcasts, registered in onCreate.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        private WallpaperReceiver() {
        }

        public final void onReceive(Context context, Intent intent) {
            // The flag lets only wallpaper changes started by this activity's setStream path raise
            // the toast, and resetting it limits the toast to one per request.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }


    /**
     * The pager which displays photos
     */
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    /**
     * Gates reading the "index_position" extra in onCreate.
     */
    private boolean hasIndexExtra = false;
    int selectedIndex = -1;

    /**
     * Feature switches read by both menus and by the action handlers. Wallpaper starts disabled,
     * so its menu entries are removed or never added unless this value changes.
     */
    private boolean wallpaperEnabled = false;
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;
    private final WallpaperReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Set true just before WallpaperManager.setStream and set back to false when that fails or
     * once the receiver has shown its toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Starts from captionsEnabled; onCreate and onRestoreInstanceState overwrite it from the saved
     * bundle, defaulting to true.
     */
    private boolean captionsVisible = captionsEnabled;
    private AppSettings settings = null;
    /**
     * Set to 2 by checkStoragePermission and passed from the rationale dialog;
     * onRequestPermissionsResult handles only request code 2.
     */
    private int permissionRequestCode;

    /**
     * Copies and adds a photo in the user photos dir so it can be seen in the gallery
     * and used elsewhere. Typically invoked to support wallpaper setting
     * @param index the index of the photo
     * @param isWallpaper if the file is meant to be used as a wallpaper
     * @return File uri or null
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private Uri copyPhotoToPictures(int index, boolean isWallpaper) {
        Uri fileUri = null;
        String assetFileName = getPhotoAssetPath(index);
        if (assetFileName != "") {
            // Get asset uri to find asset name
            Uri uri = Uri.parse(assetFileName);
            if (uri != null) {
                // Find file name and extension
                String fileName = uri.getLastPathSegment();
                // The extension keeps its dot: "sunset.jpg" gives ".jpg", and a name with no dot
                // gives "".
                String extension = (fileName.lastIndexOf(".") >= 0) ? fileName.substring(fileName.lastIndexOf(".")) : "";

                // Wallpaper specific names for unambiguous wallpaper handling
                if (isWallpaper) {
                    // For wallpaper the base name becomes "wallpaper" while the original extension
                    // is kept, so "sunset.png" is copied as "wallpaper.png", or as
                    // "wallpaper1.png" if that name is already taken.
                    if (fileName != null && !"".equals(fileName)) {
                        extension = (fileName.lastIndexOf(".") >= 0) ? fileName.substring(fileName.lastIndexOf(".")) : "";
                        fileName = "wallpaper";
                    }
                    else {
                        fileName = "wallpaper";
                        extension = ".jpg";
                    }
                }
                else if (fileName == null || "".equals(fileName)) {
                    fileName = "image";
                    extension = ".jpg";
                }

                // Find device picture root dir-ish
                File fileDir;
                // getExternalStoragePublicDirectory exists only from API 8 (Froyo); older builds
                // compose the same Pictures subfolder from the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    fileDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Tour de France");
                } else {
                    fileDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Tour de France");
                }

                // Ensure existence
                if (!fileDir.exists()) {
                    // mkdirs also creates any missing parent directories.
                    fileDir.mkdirs();
                }

                // Create photo folder and copy photo from assets
                String filePath = null;

                String dir = fileDir.getAbsolutePath();
                if (dir != null) {
                    filePath = uniqueFilePath(dir, fileName, extension);
                }

                File file = null;
                if (filePath != null) {
                    uri = Uri.parse(filePath);

                    if (uri != null) {
                        file = new File(uri.getPath());
                        fileUri = uri;
                    }
                }

                if (file != null) {
                    try {
                        Resources resources = getResources();
                        AssetManager assetManager = resources.getAssets();
                        // AssetManager.openFd works only for assets stored uncompressed in the
                        // APK; a compressed asset makes it throw an IOException, which the catch
                        // below handles.
                        AssetFileDescriptor desc = assetManager.openFd(assetFileName);
                        copyAssetToFile(desc, file);

                        // Force media update
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
                        // The scan broadcast asks the media scanner to index the new file;
                        // applyWallpaper later looks the file up in MediaStore by its path.
                        sendBroadcast(intent);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        // Removes the partly written copy so a failed copy does not leave a
                        // truncated image in the Pictures folder.
                        file.delete();
                    }


                }
            }
        }

        return fileUri;
    }

    private static String uniqueFilePath(String dir, String fileName, String extension) {
        String unique = fileName + extension;

        File file = new File(dir, unique);
        int appendix = 0;
        while (file.exists()) {
            unique = fileName + (++appendix) + extension;
            file = new File(dir, unique);
        }

        return "file://" + dir + File.separator + unique;

    }

    //region Options Menu and Context Menu

    /**
     * On creating context menu
     * @param contextMenu the menu to hold context menu entries
     * @param view the view to add menu options to
     * @param contextMenuInfo information about the menu to assist menu generation
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        // Every item is added with Menu.NONE as its item id, so the group id carries the action:
        // group 1 is wallpaper and group 3 is share. onContextItemSelected switches on these group
        // ids.
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);

        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            contextMenu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            contextMenu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
        }
    }

    /**
     * Invoked to handle context menu item selection
     * @param item the selected item
     * @return the handling result
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // Any result other than -1 takes the switch; -1 falls through to the superclass.
        int position = pager.getCurrentItem();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        // Wallpaper goes through the permission check, which applies the wallpaper
                        // to the current page once access is granted.
                        checkStoragePermission();
                    }
                    handled = true;
                    break;
                case 2:
                    // Group 2 is consumed with no action.
                    handled = true;
                    break;
                case 3:
                    if (shareEnabled) {
                        // createShareIntent returns null when sharing is disabled or the page has
                        // no asset path, so the null check prevents an empty start.
                        Intent intent = createShareIntent(position);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Invoked to create an options menu for the action bar
     * @param menu The options menu in which you place your items
     * @return the creation result
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu resource is inflated first, and entries for disabled features are removed
        // afterwards; share is added in code with R.id.share so onOptionsItemSelected can match
        // it.
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        // Modify according to options
        if (menu != null) {
            // Remove specific options if not enabled
            if (!this.captionsEnabled) {
                menu.removeItem(R.id.captions);
            }

            if (!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        // Dynamically add options
        if (this.shareEnabled) {
            MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (item != null) {
                // SHOW_AS_ACTION_ALWAYS keeps the share icon in the action bar instead of the
                // overflow menu.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Invoked to handle an options menu item selection
     * @param item (the user selected)
     * @return the handling result
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.captions:
                // The current page changes with animation and every other loaded page changes
                // without it, so all pages agree on the new state.
                captionsVisible = !captionsVisible;
                int position = pager.getCurrentItem();
                refreshFragment(position, captionsVisible, true);
                // Only fragments still referenced from the cache are updated. Pages not yet
                // created pick up the new state through getItem, which reads captionsVisible.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment fragment = pagerAdapter.fragmentCache.get(i) != null ? pagerAdapter.fragmentCache.get(i).get() : null;
                    PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) fragment;
                    if (i != position && photoViewerFragment != null) {
                        photoViewerFragment.setCaptionsVisible(captionsVisible, false);
                    }
                }
                handled = true;
                break;
            case R.id.set_as_wallpaper:
                // Same path as the context menu wallpaper entry: permission first, then
                // applyWallpaper on the current page.
                checkStoragePermission();
                handled = true;
                break;
            case R.id.share:
                // Opens the share chooser for the page showing when the item is tapped.
                startActivity(createShareIntent(pager.getCurrentItem()));
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int offsetPixels) {
        // Refreshes both page position and page position + 1, so the two pages visible while
        // swiping show the same caption state. refreshFragment ignores position + 1 past the
        // last page.
        refreshFragment(position, this.captionsVisible, false);
        refreshFragment(position + 1, this.captionsVisible, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageSelected(int position) {
        // Clears the pager's currentPhotoView before refreshing page position.
        this.pager.currentPhotoView = null;
        refreshFragment(position, this.captionsVisible, false);
    }

    private void refreshFragment(int position, boolean visible, boolean animate) {
        // The bounds check keeps out-of-range positions, such as position + 1 on the last page,
        // away from the adapter.
        if (position >= 0 && position < this.pagerAdapter.getCount()) {
            // instantiateItem returns the fragment already bound to this position, creating one if
            // needed, and refreshes its weak cache entry.
            PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (photoViewerFragment != null) {
                photoViewerFragment.setCaptionsVisible(visible, animate);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
               // The grant array is empty when the request is interrupted, so the length check
               // comes before reading the first result.
               if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                   // We can write
                   applyWallpaper(pager.getCurrentItem());
               }
                // The wallpaper is applied to the page current when the result arrives, which can
                // differ from the page shown when it was requested.
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    // Sets the current photo as wallpaper, requesting storage permission first if needed
    private void checkStoragePermission(){
        // The rationale dialog reads this field, and onRequestPermissionsResult handles only this
        // code.
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) // check if we have storage permission
                != PackageManager.PERMISSION_GRANTED) { // if result is NOT GRANTED
            // The rationale is shown only when the platform says an explanation is due. OK then
            // requests the permission, and Cancel leaves the wallpaper unchanged.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE://Yes button clicked
                                ActivityCompat.requestPermissions(Gallery151165.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE://No button clicked
                                //do nothing
                                break;
                        }
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg)
                        .setPositiveButton(android.R.string.ok, onClickListener) // Yes button
                        .setNegativeButton(android.R.string.cancel, onClickListener) // No   button
                        .create()
                        .show();
            } else {
                // Uses the same request code 2 as the dialog path.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else { // Permission has already been granted
            // With the permission already held, no request is made and the wallpaper is applied
            // immediately.
            applyWallpaper(pager.getCurrentItem());
        }
    }

    // Builds a chooser for sharing the photo at the given position
    private Intent createShareIntent(int position) {
        // Returns null when sharing is disabled or the position has no asset. Otherwise it returns
        // an ACTION_SEND chooser titled with share_using, whose MIME type is fixed to image/jpeg
        // whatever the file's extension.
        Intent intent = null;
        if (shareEnabled) {
            intent = null;
            if (shareEnabled) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                String fileName = getPhotoAssetPath(position);
                if (fileName != "") {
                    // The URI path is the full asset path placed after the provider authority, for
                    // example the authority followed by "Gallery151165/…/a.jpg".
                    Uri fileUri = Uri.parse("content://com.mivorio.dev728754.app796829.provider.FileAssetProvider/" + fileName);
                    intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                }
                else {
                    intent = null;
                }
            }
            if (intent != null) {
                intent = Intent.createChooser(intent, getString(R.string.share_using));
            }
        }
        return intent;
    }

    private String getPhotoAssetPath(int index) {
        // The empty string means "no photo" to every caller, which compares against it before
        // using the result.
        String assetFileName = "";

        // Get asset name
        String[] assetFileNames = getResources().getStringArray(R.array.Gallery151165_photo_files);
        // Out-of-range indexes and empty array entries both yield "". Example: index 1 with entry
        // "b.jpg" gives the fixed asset folder plus "/b.jpg".
        if (index >= 0 && index < assetFileNames.length) {
            String fileName = assetFileNames[index];
            if (!"".equals(fileName)) {
                assetFileName = "Gallery151165/gallery_796829_728754_151165/" + fileName;
            }
        }

        return assetFileName;
    }

    private void applyWallpaper(int position) {
        // Nothing happens unless wallpaper is enabled.
        if (wallpaperEnabled) {

            // Pre-Gingerbread
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !WallpaperSupport.canUseChooser()) {
                // This direct path runs only below API 9 (Gingerbread) when WallpaperSupport
                // reports that no chooser can be used, and it always returns afterwards.
                String assetFileName = getPhotoAssetPath(position);
                if (assetFileName != "") {
                    try {
                        // Raised before setStream so the wallpaper-changed broadcast is recognised
                        // as this activity's request.
                        wallpaperPending = true;
                        Resources resources = getResources();
                        AssetManager assetManager = resources.getAssets();
                        InputStream inputStream = assetManager.open(assetFileName);
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                        try {
                            // setStream consumes the asset stream; the finally closes it whether
                            // or not setting succeeds.
                            wallpaperManager.setStream(inputStream);
                        } finally {
                            inputStream.close();
                        }

                        // Analytics title lookup
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }

            // Gingerbread and later
            if (wallpaperEnabled) {
                // Later platforms go through a copy on external storage, because other apps cannot
                // open the APK's assets.
                String assetFileName = getPhotoAssetPath(position);
                if (assetFileName != "") {
                    // The copy uses wallpaper naming, so it lands in the Pictures subfolder as
                    // "wallpaper" plus the asset's extension, numbered if that name is taken.
                    Uri fileUri = copyPhotoToPictures(position, wallpaperEnabled);
                    File file = new File(fileUri.getPath());

                    // Build intent with wallpaper chooser
                    String filePath = file.getAbsolutePath();
                    // Looks up an existing MediaStore row whose DATA column equals the copy's
                    // absolute path; the scan broadcast runs asynchronously, so the row may not
                    // exist yet.
                    Cursor cursor = getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[] { MediaStore.Images.Media._ID },
                            MediaStore.Images.Media.DATA + "=? ",
                            new String[] { filePath }, null );

                    Uri uri = null;
                    if (cursor != null && cursor.moveToFirst()) {
                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        // Builds a content URI for the row, the images collection URI followed by
                        // "/<id>".
                        uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else if (file.exists()) {
                        // When the scanner has not indexed the file yet, a row is inserted
                        // directly with only its path, giving a content URI anyway.
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, filePath);
                        uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                    if (uri != null) {
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(uri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        // The grant flags let the app chosen in the chooser open the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);  // 3

                        // Perform set-as
                        Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // Analytics title lookup
                        getActivityTitleForAnalytics();

                        try {
                            // ActivityNotFoundException means no installed app handles
                            // ACTION_ATTACH_DATA.
                            startActivity(chooser);
                        } catch (ActivityNotFoundException anfe) {
                            // Set-as handler missing
                            if (WallpaperSupport.hasFallback()) {
                                // A WallpaperSupport fallback, when available, replaces the direct
                                // setStream attempt below.
                                WallpaperSupport.runFallback(this);
                                return;
                            }

                            // Try setting it the old way as a fallback
                            try {
                                // Falls back to the same direct WallpaperManager path as on older
                                // platforms, raising the pending flag so the receiver shows its
                                // toast.
                                if (assetFileName != "") {
                                    wallpaperPending = true;
                                    Resources resources = getResources();
                                    AssetManager assetManager = resources.getAssets();
                                    InputStream inputStream = assetManager.open(assetFileName);
                                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                    try {
                                        wallpaperManager.setStream(inputStream);
                                    } finally {
                                        inputStream.close();
                                    }

                                    // Analytics title lookup
                                    getActivityTitleForAnalytics();
                                }
                            } catch (IOException ioe) {
                                wallpaperPending = false;
                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            } catch (NullPointerException npe) {

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setToolbarTitle(R.string.Gallery151165_activity_title);

        // A non-null bundle means the activity is being recreated, so the saved caption state
        // wins, defaulting to true. A fresh launch starts from captionsEnabled.
        captionsVisible = bundle != null ? bundle.getBoolean("CaptionState", true) : captionsEnabled;
        // The same settings object is handed to every fragment the adapter creates.
        this.settings = AppSettings.getInstance(this);

        // Wallpaper change listener
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Must stay paired with the unregisterReceiver call in onDestroy; unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        registerReceiver(wallpaperReceiver, filter);

        // Viewpager
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);
        // Converts 16dp to pixels for the gap between pages; at a display density of 2.0 this
        // gives 32 pixels.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        // This activity receives the scroll and selection callbacks that keep caption state in
        // step across pages.
        pager.setOnPageChangeListener(this);

        // Jump to correct photo
        if (hasIndexExtra) {
            Bundle extras = getIntent().getExtras();
            // -1 marks a missing extra, in which case the pager stays on its first page; false
            // jumps without animating.
            int position = extras != null ? extras.getInt("index_position", -1) : -1;
            if (position != -1) {
                pager.setCurrentItem(position, false);
            }
        }

        // Ads
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        // Loads the content banner into the layout's ad container.
        AdBannerLoader.loadBanner(this, contentAdLayout, AdSettings.AdConfig.CONTENT);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        // Repeats the banner load into the same container when the delayed load fires.
        AdBannerLoader.loadBanner(this, contentAdLayout, AdSettings.AdConfig.CONTENT);
    }

    /**
     * Invoked when the Activity is resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Invoked when the Activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Invoked before the Activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Balances the registration made in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
        // The photo_main layout must contain the pager and the contentAdLayout views that onCreate
        // looks up.
        setContentView(R.layout.photo_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Reuses the toolbar title resource as the analytics title.
        return getString(R.string.Gallery151165_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // Switches the two unpinned detail styles to their pinned counterparts and passes any
        // other style through unchanged.
        int overrides = super.getDetailOverridesResId();

        int photoOverrides;
        switch (overrides) {
            case R.style.DetailOverrides_UnpinnedWithBackgroundImage:
                photoOverrides = R.style.DetailOverrides_PinnedWithBackgroundImage;
                break;
            case R.style.DetailOverrides_UnpinnedNoImage:
                photoOverrides = R.style.DetailOverrides_PinnedNoImage;
                break;
            default:
                photoOverrides = overrides;
                break;
        }

        return photoOverrides;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is offered only when the helper reports the "material" theme as
        // enabled.
        return navigationHelper.isThemeEnabled(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Fetch default activity mapping from localized resources
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Reads the same key and default as onCreate, so both restore paths agree.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (bundle != null) {
            // Written under "CaptionState", the key read back by onCreate and
            // onRestoreInstanceState.
            bundle.putBoolean("CaptionState", captionsVisible);
        }
    }

//endregion

    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File targetFile) throws IOException {
        // Copies the asset into the target file through an 8192-byte buffer until read returns -1,
        // then closes both streams in the finally. Any IOException is printed and rethrown so
        // copyPhotoToPictures can delete the partial file.
        InputStream in = null;
        OutputStream out = null;
        try {
            // Transfer bytes from in to out
            byte[] buf = new byte[8192];
            in = new BufferedInputStream(assetFileDescriptor.createInputStream());
            // FileOutputStream creates the target file or truncates an existing one.
            out = new BufferedOutputStream(new FileOutputStream(targetFile));

            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrowing after the trace keeps the failure visible to the caller instead of
            // reporting a successful copy.
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    // Closing the buffered output stream flushes its remaining buffered bytes to
                    // the file.
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }
}
