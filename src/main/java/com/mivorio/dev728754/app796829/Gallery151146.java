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
 * Pager activity that shows the gallery's photo assets one per page, with share, set-as-wallpaper
 * and a caption toggle whose state survives recreation.
 */
public class Gallery151146 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    private static MivorioActivity.ThemeChecker navHelper = new MivorioActivity.ThemeChecker();
    PhotoPagerAdapter adapter;
    PhotoViewPager pager;
    int lastPosition = -1;
    private boolean useIndexExtra = false;
    private boolean wallpaperEnabled = false;
    private boolean shareEnabled = true;
    private boolean captionsEnabledByDefault = true;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    private boolean wallpaperPending = false;
    private boolean captionState = captionsEnabledByDefault;
    private AppSettings photoSettings = null;

    /**
     * Exports a photo from the package to external storage and returns
     * a Uri pointing to the exported photo.
     *
     * @param photo_index index of the photo in the gallery
     * @param isForWallpaper whether the export uses the default wallpaper filename
     * @return the Uri of the exported photo, or null on failure
     */
    private Uri exportPhoto(int photo_index, boolean isForWallpaper) {
        // get the path to the photo asset file within the assets directory
        String photo_path = getPhotoPath(photo_index);
        if (photo_path != "") {
            Uri source_photo_uri = Uri.parse(photo_path);
            if (source_photo_uri != null) {
                // get the filename and its extension
                String filename = source_photo_uri.getLastPathSegment();
                String extension = (filename.lastIndexOf(".") >= 0) ? filename.substring(filename.lastIndexOf(".")) : "";

                // use a default name for the export filenames of wallpapers.
                if (isForWallpaper) {
                    if (filename == null || "".equals(filename)) {
                        filename = "wallpaper";
                        extension = ".jpg";
                    } else {
                        // Wallpaper exports keep the source extension but take a fixed base name.
                        // For example, photo7.png is exported as wallpaper.png and later exports
                        // become wallpaper1.png, wallpaper2.png and so on.
                        extension = (filename.lastIndexOf(".") >= 0) ? filename.substring(filename.lastIndexOf(".")) : "";
                        filename = "wallpaper";
                    }
                } else {
                    if (filename == null || "".equals(filename)) {
                        filename = "image";
                        extension = ".jpg";
                    }
                }
                // create a directory for exporting the photo
                File sharePhotoDir;
                // Both branches name the same album folder under the shared Pictures directory.
                // The public-directory call exists only from API 8, so older builds assemble the
                // path by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    sharePhotoDir = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), File.separator + "Tour de France");
                } else {
                    sharePhotoDir =  new File(Environment.getExternalStorageDirectory() +
                            File.separator + "Pictures" + File.separator + "Tour de France");
                }
                if (!sharePhotoDir.exists()) {
                    sharePhotoDir.mkdirs();
                }
                // create a unique filename
                String targetFileUri = sharePhotoDir.getAbsolutePath();
                if (targetFileUri != null) {
                    targetFileUri = buildUniqueFileUri(targetFileUri, filename, extension);
                }

                //noinspection ConstantConditions
                Uri targetUri = (targetFileUri != null) ? Uri.parse(targetFileUri) : null;
                //noinspection ConstantConditions
                File targetFile = (targetUri != null) ? new File(targetUri.getPath()) : null;
                if (targetFile != null) {

                    // openFd only works for assets stored uncompressed in the package. A
                    // compressed asset throws an IOException, which the catch below turns into a
                    // returned Uri with no copied file behind it.
                    try {
                        // open as an asset
                        AssetFileDescriptor afd = getResources().getAssets().openFd(photo_path);

                        // copy the asset to a file
                        copyAssetToFile(afd, targetFile);

                        // announce the existence of the new photo
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                targetUri);
                        // The scan broadcast lets the new file appear in MediaStore and gallery
                        // apps. Without it, the lookup by DATA path in setAsWallpaper may find no
                        // row and insert one instead.
                        sendBroadcast(mediaScanIntent);
                        return targetUri;
                    } catch (IOException e) {
                        e.printStackTrace();
                        targetFile.delete();
                        // The target Uri is returned even when the copy failed, so a non-null
                        // result does not prove the file exists. setAsWallpaper checks
                        // file.exists() before it inserts a MediaStore row.
                        return targetUri;
                    }
                } else {
                    return targetUri;
                }
            }
        }

        // on failure return null
        return null;
    }


    private static String buildUniqueFileUri(String targetFileUri, String filename,
                                             String extension) {
        int uniqueNumber = 0;
        File targetFile = new File(targetFileUri, filename + extension);
        while (targetFile.exists()) {
            uniqueNumber++;
            //noinspection ConstantConditions
            targetFile = new File(targetFileUri, filename + uniqueNumber + extension);
        }

        // return a string uri in expected format
        targetFileUri = "file://" + targetFileUri + File.separator + targetFile.getName();
        return targetFileUri;
    }

    /**
     * An identifier used to disambiguate a set of permission
     * requests.
     */
    private int permissionRequestCode;

    /**
     * Checks for the storage permission before setting the current photo
     * as wallpaper, requesting it (with a rationale if needed) when missing.
     */
    private void checkStoragePermission() {
        // disambiguate this request from others
        permissionRequestCode = 2;
        // The request code 2 set above must match the case in onRequestPermissionsResult. That
        // case is the only path that resumes the wallpaper action after the user grants storage
        // access.
        final String S_FILE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, S_FILE_PERMISSION);
        // When access is already granted, the wallpaper is set at once. Otherwise the work resumes
        // asynchronously in onRequestPermissionsResult, which reads the pager position again at
        // that point, so a page swiped to meanwhile is the one used.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // check if the current app requires a permission rationale
            // if true, show an explanation dialog box. If false,
            // simply request a permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, S_FILE_PERMISSION)) {
                // explain to the user why file access is needed
                // and prompt to permit or deny
                String explanation = getString(R.string.file_save_permission_request);
                // One listener serves both dialog buttons and tells them apart by which. Declining
                // leaves the permission unrequested.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // user acknowledges the request
                                ActivityCompat.requestPermissions(Gallery151146.this,
                                        new String[]{S_FILE_PERMISSION},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // user declines the request
                                // do nothing
                                break;
                        }
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(this).
                        setMessage(explanation).
                        setPositiveButton(android.R.string.ok, clickListener).
                        setNegativeButton(android.R.string.cancel, clickListener).
                        create().
                        show();
            } else {
                // request the permission - no rationale required
                String[] requestPermissionsList =
                        {
                                S_FILE_PERMISSION
                        };
                ActivityCompat.requestPermissions(this, requestPermissionsList,
                        permissionRequestCode);
            }
        } else {
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Updates the caption state of the fragment at the given position.
     *
     * @param position position of the photo
     */
    private void refreshFragment(int position, boolean visible, boolean animate) {
        // Out-of-range positions are ignored, so callers may pass -1, or position + 1 on the last
        // page, without checking. instantiateItem returns the live fragment for the page or
        // creates one, and in doing so records it in fragmentRefs.
        if (position >= 0 && position < adapter.getCount()) {
            PhotoViewerFragment curFrag = (PhotoViewerFragment)
                    adapter.instantiateItem(pager, position);
            if (curFrag != null) {
                curFrag.setCaptionsVisible(visible, animate);
            }
        }
    }

    /**
     * Copies the specified asset to the target file location.
     *
     * @param afd the source asset
     * @param targetFile the target file
     * @throws IOException on file IO errors
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File targetFile) throws IOException {
        InputStream assetInputStream = null;
        OutputStream targetStream = null;
        try {
            // buffer for transferring bytes from input to output
            byte[] buffer = new byte[8192];

            // initialize the streams
            assetInputStream = new BufferedInputStream(afd.createInputStream());
            targetStream = new BufferedOutputStream(new FileOutputStream(targetFile));

            int bytesRead;
            while((bytesRead = assetInputStream.read(buffer)) != -1) {
                // Only bytesRead bytes are written because the last read usually fills the buffer
                // partly. read returns -1 only at end of stream.
                targetStream.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            // The error is logged and rethrown so the caller's catch still runs.
            e.printStackTrace();
            throw e;
        } finally {
            try {
                // close the streams
                if (assetInputStream != null) {
                    assetInputStream.close();
                }

                if (targetStream != null) {
                    // Closing the buffered output stream flushes its final partial buffer. Without
                    // the close, up to 8192 bytes would stay unwritten.
                    targetStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Builds a chooser intent for sharing a photo via apps on the device.
     */
    private Intent createShareIntent(int photo_index) {
        // Returns null when sharing is off or the index has no photo path.
        Intent sendIntent = null;
        Intent returnIntent = null;
        if (shareEnabled) {
            if (shareEnabled) {
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("image/jpeg");
                String photo_path = getPhotoPath(photo_index);
                if (photo_path != "") {
                    // The asset is shared through the app's FileAssetProvider content Uri. Unlike
                    // the wallpaper path, nothing is copied to external storage and no storage
                    // permission is requested.
                    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(
                              "content://com.mivorio.dev728754.app796829.provider.FileAssetProvider/"
                                    + photo_path));
                } else {
                    sendIntent = null;
                }
            }
            // if the intent is valid, then share the photo
            if (sendIntent != null) {
                returnIntent = Intent.createChooser(sendIntent, getString(R.string.share_using));
            }
        }
        return returnIntent;
    }

    private String getPhotoPath(int photo_index) {
        Resources res = getResources();
        String[] photo_files = res.getStringArray(R.array.Gallery151146_photo_files);
        // An out-of-range index yields an empty path rather than an exception. The folder prefix
        // must match the one used in PhotoPagerAdapter.getItem.
        if (photo_index >= 0 && photo_index < photo_files.length && !"".equals(photo_files[photo_index])) {
            return "Gallery151146/gallery_796829_728754_151146/" +  photo_files[photo_index];
        } else {
            return "";
        }
    }

    private void setAsWallpaper(int photo_index) {
        if (wallpaperEnabled) {
            // On API 9 and later, or when WallpaperSupport.canUseChooser() allows it, the photo is
            // exported and handed to another app through ACTION_ATTACH_DATA. Otherwise the asset
            // is streamed straight into WallpaperManager with no export.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ||
                    WallpaperSupport.canUseChooser()) {
                if (wallpaperEnabled) {
                    String photo_path = getPhotoPath(photo_index);
                    if (photo_path != "") {
                        // wallpaperEnabled is true on this path, so the export always uses the
                        // fixed wallpaper base name.
                        Uri saveUri = exportPhoto(photo_index, wallpaperEnabled);
                        File file = new File(saveUri.getPath());
                        String absPath = file.getAbsolutePath();

                        // we need to save this photo in the MediaStore so that it may
                        // be offered as a choice with the ATTACH_DATA intent
                        final String[] imageColumns = {MediaStore.Images.Media._ID};
                        final String imageOrderBy = null;
                        final String imageWhere = MediaStore.Images.Media.DATA + "=? ";
                        final String[] imageArguments = {absPath};
                        Cursor imageCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                imageColumns,
                                imageWhere,
                                imageArguments,
                                imageOrderBy
                        );

                        Uri savedImageURI = null;
                        // An existing MediaStore row for the exported path is reused. A new row,
                        // holding only the DATA path, is inserted only when none is found and the
                        // file is on disk.
                        if (imageCursor != null && imageCursor.moveToFirst()) {
                            int id = imageCursor.getInt
                                    (imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
                            // The returned Uri = content://media/external/images/100, etc.
                            savedImageURI = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    String.valueOf(id));
                        } else if (file.exists()) {
                            ContentValues image = new ContentValues();

                            image.put(MediaStore.Images.ImageColumns.DATA, absPath);
                            savedImageURI = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    image);
                        }
                        if (imageCursor != null) {
                            imageCursor.close();
                        }
                        if (savedImageURI != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(savedImageURI, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // These grants let the app picked in the chooser open the MediaStore
                            // Uri.
                            intent.addFlags(
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                            Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            String chooserTitle = getString(R.string.set_as_chooser_title);
                            Intent chooserIntent = Intent.createChooser(intent, chooserTitle);
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            getActivityTitleForAnalytics();
                            try {
                                startActivity(chooserIntent);
                            } catch (ActivityNotFoundException e) {
                                if (WallpaperSupport.hasFallback()) {
                                    WallpaperSupport.runFallback(this);
                                } else {
                                    // fire the old setStream method
                                    try {
                                        if (photo_path != "") {
                                            // flag that the wallpaper is pending so that we can display
                                            // a confirmation toast when it completes
                                            wallpaperPending = true;

                                            // open as an asset
                                            InputStream asset = getResources().getAssets().open(photo_path);

                                            // apply the asset as the wallpaper
                                            getActivityTitleForAnalytics();
                                            // wallpaperPending was set before setStream so that
                                            // the WALLPAPER_CHANGED broadcast that follows finds
                                            // it true and shows the success toast.
                                            try {
                                                WallpaperManager.getInstance(this).setStream(asset);
                                            } finally {
                                                asset.close();
                                            }
                                        }
                                    } catch (IOException ex) {
                                        wallpaperPending = false;
                                        Toast.makeText(this,R.string.failed_to_set_wallpaper,Toast.LENGTH_LONG).show();
                                    } catch (NullPointerException npe) {
                                        // ignored
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                String photo_path = getPhotoPath(photo_index);
                try {
                    if (photo_path != "") {
                        // flag that the wallpaper is pending so that we can display
                        // a confirmation toast when it completes
                        wallpaperPending = true;

                        // open as an asset
                        InputStream asset = getResources().getAssets().open(photo_path);

                        // apply the asset as the wallpaper
                        try {
                            WallpaperManager.getInstance(this).setStream(asset);
                        } finally {
                            asset.close();
                        }

                        getActivityTitleForAnalytics();
                    }
                } catch (IOException ex) {
                    // Clearing the flag on failure keeps a later wallpaper change made elsewhere
                    // from showing a success toast.
                    wallpaperPending = false;
                    Toast.makeText(this,R.string.failed_to_set_wallpaper,Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        // refresh the new photo view
        this.pager.currentPhotoView = null;
        // Re-applies the current caption state to the newly selected page, without animation.
        refreshFragment(position, this.captionState, false);
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
        // While scrolling, both the page at position and the one after it can be on screen, so
        // both get the current caption state. On the last page the second call falls outside the
        // range and does nothing.
        this.refreshFragment(position, this.captionState, false);
        this.refreshFragment(position + 1, this.captionState, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery151146_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        int detailOverrideResId = super.getDetailOverridesResId();

        // the photo viewer always uses the pinned variants
        if (detailOverrideResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            detailOverrideResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (detailOverrideResId == R.style.DetailOverrides_UnpinnedNoImage) {
            detailOverrideResId = R.style.DetailOverrides_PinnedNoImage;
        }

        return detailOverrideResId;
    }

    /**
     * Shows the success toast only for a wallpaper change this activity started, as marked by
     * wallpaperPending. Changes made elsewhere are ignored, and clearing the flag limits the toast
     * to one per request.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(
                        context,
                        R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG)
                        .show();
                wallpaperPending = false;
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int currentPhoto = this.pager.getCurrentItem();
        if (currentPhoto != -1) {
            // These group ids must match the ones given to menu.add in onCreateContextMenu: 1 for
            // wallpaper, 3 for share. Group 2 is consumed without action.
            switch (item.getGroupId()) {
                case 3:
                    if (shareEnabled) {
                        Intent shareIntent = createShareIntent(currentPhoto);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    // indicate that this item has been handled
                    return true;
                case 1:
                    if (wallpaperEnabled) {
                        checkStoragePermission();
                    }
                    // indicate that this item has been handled
                    return true;
                case 2:
                    // nothing to do, but the item counts as handled
                    return true;
                default:
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set the toolbar title here once the content view has been set
        setToolbarTitle(R.string.Gallery151146_activity_title);

        // initialize the caption state from the saved instance state, if any
        // A restored instance defaults to captions on when the key is missing, while a fresh start
        // uses captionsEnabledByDefault. The key must match the one written in
        // onSaveInstanceState.
        this.captionState = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : this.captionsEnabledByDefault;
        this.photoSettings = AppSettings.getInstance(this);

        // register the broadcast receiver
        IntentFilter wallpaperChangedFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // This registration must stay paired with unregisterReceiver in onDestroy. Unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        registerReceiver(wallpaperReceiver, wallpaperChangedFilter);

        // Setup the ViewPager and attach the adapter
        adapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.pager = findViewById(R.id.pager);

        // convert 16dp to pixels
        int intPageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        // applyDimension converts the 16dp gap to pixels for the screen density, for example 32 px
        // at density 2.0. The cast drops any fraction.
        this.pager.setPageMargin(intPageMargin);
        this.pager.setAdapter(adapter);

        this.pager.setOnPageChangeListener(this);

        if (useIndexExtra) {
            Bundle extras = getIntent().getExtras();
            // See whether we should be starting by displaying a particular photo
            int index = -1;
            if (extras != null) {
                // -1 means no starting photo was requested, so the pager stays on its first page.
                // This branch runs only when useIndexExtra is set.
                index = extras.getInt("index_position", -1);
            }
            if (index != -1)
                this.pager.setCurrentItem(index, false);
        }

        // configure the banner ad
        LinearLayout bannerAdLayout = findViewById(R.id.contentAdLayout);
        AdBannerLoader.loadBanner(this, bannerAdLayout, AdSettings.AdConfig.CONTENT);

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // The captions and wallpaper items come from the menu resource and are removed when
            // their feature is off. Share is added in code with R.id.share so that
            // onOptionsItemSelected handles it like the others.
            if (!captionsEnabledByDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            MenuItem shareMenu = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout bannerAdLayout = findViewById(R.id.contentAdLayout);
        AdBannerLoader.loadBanner(this, bannerAdLayout, AdSettings.AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.share:
                // fire the share intent to send the photo
                Intent shareIntent = createShareIntent(this.pager.getCurrentItem());
                startActivity(shareIntent);
                // indicate that this item has been handled
                return true;
            case R.id.set_as_wallpaper:
                // fire the Intent to set the wallpaper
                checkStoragePermission();
                // indicate that this item has been handled
                return true;
            case R.id.captions:
                // Only the visible page animates the toggle; the loop updates other live pages
                // without animation. Pages whose weak reference was cleared by destroyItem or by
                // garbage collection are skipped. A page recreated later picks up the new state
                // from getItem through captionState.
                this.captionState = !this.captionState;
                int position = this.pager.getCurrentItem();
                refreshFragment(position, this.captionState, true);

                // refresh all other fragments to ensure we do not get
                //   stale caption views
                for (int i=0;i < this.adapter.getCount();i++) {
                    Fragment fragment = null;
                    WeakReference<Fragment> fragmentRef = this.adapter.fragmentRefs.get(i);
                    if (fragmentRef != null) {
                        fragment = fragmentRef.get();
                    }
                    PhotoViewerFragment curFrag = (PhotoViewerFragment) fragment;
                    if (i != position && curFrag != null) {
                        curFrag.setCaptionsVisible(this.captionState, false);
                    }
                }

                // indicate that this item has been handled
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // An empty grantResults array means the request was interrupted, so the length is
            // checked before indexing. A denial simply ends the wallpaper action.
            case 2:
                // check for a valid grantResults response
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // storage permission has been granted - continue with export operation
                    setAsWallpaper(this.pager.getCurrentItem());
                }
                return;
            default:
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Reads the same key that onSaveInstanceState writes, and also defaults to true when
            // it is absent.
            this.captionState = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            outState.putBoolean("CaptionState", this.captionState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * Keeps weak references to created fragments, keyed by position, so the activity can reach
     * live pages for caption updates without keeping them alive past the state adapter's own
     * lifecycle.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        // weak references to the instantiated fragments, keyed by position
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The reference is cleared but its map entry stays; instantiateItem replaces the entry
            // when the position is shown again.
            WeakReference<Fragment> oldRef = this.fragmentRefs.get(position);
            if (oldRef != null) {
                oldRef.clear();
            }
        }

        @Override
        public int getCount() {
            Resources res = getResources();
            // The page count follows the photo_files array. The titles and captions arrays must be
            // at least as long, or getItem fails at the first missing position.
            return res.getStringArray(R.array.Gallery151146_photo_files).length;
        }

        @Override
        public Fragment getItem(int position) {
            PhotoViewerFragment result;
            Resources res = getResources();
            if (res != null) {
                // get the photo filename, title and caption
                String[] photo_files = res.getStringArray(R.array.Gallery151146_photo_files);
                String[] photo_titles = res.getStringArray(R.array.Gallery151146_photo_titles);
                String[] photo_captions = res.getStringArray(R.array.Gallery151146_photo_captions);
                if (photo_files != null && photo_titles != null &&
                        photo_captions != null) {
                    String photoFile = "Gallery151146/gallery_796829_728754_151146/" +
                        photo_files[position];
                    String photoTitle = photo_titles[position];
                    String photoCaption = photo_captions[position];
                    // Passing captionState at creation makes pages built after a toggle start in
                    // the current state.
                    result = PhotoViewerFragment.newInstance(photoFile, photoTitle, photoCaption,
                            captionState, photoSettings);
                } else {
                    // return a null result
                    result = null;
                }
            } else {
                // return a null result if we cannot get the resources for the activity
                result = null;
            }
            return result;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) obj;
                WeakReference<Fragment> oldRef = this.fragmentRefs.get(position);
                if (oldRef != null) {
                    oldRef.clear();
                }
                this.fragmentRefs.put(position, new WeakReference<>(fragment));
            }
            return obj;
        }
    }
}
