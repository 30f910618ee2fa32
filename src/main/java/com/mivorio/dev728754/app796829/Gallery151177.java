/*
 * Shows a swipeable gallery of bundled asset photos, one PhotoViewerFragment per page, with
 * actions to toggle captions, share a photo and set it as wallpaper. The pager adapter builds each
 * page from three parallel string arrays of file names, titles and captions, and keeps weak
 * references to its fragments so that a caption toggle can reach every live page. A wallpaper
 * request first passes a storage-permission check. It then either streams the asset straight into
 * WallpaperManager or copies it to the public Pictures folder and hands a MediaStore Uri to a
 * chooser. A receiver registered in onCreate and unregistered in onDestroy shows a message when
 * the system reports a wallpaper change that this activity started.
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

public class Gallery151177 extends MivorioActivity implements ViewPager.OnPageChangeListener
{
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" theme is on, which
     * decides if the parent screen can be reached.
     */
    private static MivorioActivity.ThemeChecker parentHelper = new MivorioActivity.ThemeChecker();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;
    /**
     * Starts at -1, meaning no page has been chosen yet.
     */
    int currentIndex = -1;
    /**
     * When true, onCreate reads the "index_position" extra to choose the first page; when false,
     * the pager opens at its first page.
     */
    private boolean openAtIndex = false;
    private boolean wallpaperEnabled = false;
    private boolean shareEnabled = true;
    private boolean captionsEnabledByDefault = true;
    /**
     * Request code for the storage permission, set to 2 in checkStoragePermission;
     * onRequestPermissionsResult matches the literal 2.
     */
    private int storagePermissionRequest;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Set true just before this activity writes a wallpaper, so the receiver's success message
     * appears only for changes it started. A failed write resets it, and the receiver clears it
     * after showing the message.
     */
    private boolean wallpaperPending = false;
    /**
     * Starts from the default, but onCreate and onRestoreInstanceState replace it with the saved
     * "CaptionState" value.
     */
    private boolean captionsVisible = this.captionsEnabledByDefault;
    private AppSettings settings = null;

    private Uri copyPhotoToStorage(int position, boolean wallpaper) {
        String photoPath = this.getPhotoPath(position);
        File file = null;
        if (photoPath != "") {
            Uri uri = Uri.parse(photoPath);
            if (uri != null) {
                String fileName = uri.getLastPathSegment();
                // The extension keeps its leading dot, so "photo.png" gives ".png". A name without
                // a dot gives an empty extension.
                String extension = (fileName.lastIndexOf(".") >= 0) ? fileName.substring(fileName.lastIndexOf(".")) : "";
                if (wallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        extension = (fileName.lastIndexOf(".") >= 0) ? fileName.substring(fileName.lastIndexOf(".")) : "";
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        extension = ".jpg";
                    }
                } else if (fileName == null || "".equals(fileName)) {
                    fileName = "image";
                    extension = ".jpg";
                }
                File directory;
                // getExternalStoragePublicDirectory exists only from API 8, so older systems build
                // the same Pictures path by hand from the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Tour de France");
                } else {
                    directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Tour de France");
                }
                // mkdirs also creates any missing parent folders; its result is not checked, so a
                // failure shows up later as an IOException while copying.
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                String absolutePath = directory.getAbsolutePath();
                if (absolutePath != null) {
                    absolutePath = Gallery151177.uniqueFileUri(absolutePath, fileName, extension);
                }
                Uri fileUri;
                if (absolutePath != null) {
                    fileUri = Uri.parse(absolutePath);
                    if (fileUri != null) {
                        file = new File(fileUri.getPath());
                    }
                } else {
                    fileUri = null;
                }
                if (file != null) {
                    try {
                        // If the asset cannot be opened or copied, the IOException is swallowed,
                        // any partial file is deleted and the planned Uri is still returned. The
                        // file behind it is then missing, which is why setAsWallpaper checks
                        // file.exists() before inserting into MediaStore.
                        Gallery151177.copyAssetToFile(this.getResources().getAssets().openFd(photoPath), file);
                        this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
                        return fileUri;
                    }
                    catch (IOException iOException) {
                        iOException.printStackTrace();
                        file.delete();
                        return fileUri;
                    }
                }
                return fileUri;
            }
        }
        return null;
    }

    private static String uniqueFileUri(String directoryPath, String baseName, String extension) {
        int counter = 0;
        String fileName = baseName + extension;
        File file = new File(directoryPath, fileName);
        while (file.exists()) {
            fileName = baseName + ++counter + extension;
            file = new File(directoryPath, fileName);
        }
        return "file://" + directoryPath + File.separator + fileName;
    }

    /**
     * Sets the wallpaper at once when write access is already granted. Otherwise it asks for the
     * permission and lets onRequestPermissionsResult finish the job. When the system says a
     * rationale is due, a dialog explains the need first, and only its OK button goes on to the
     * request.
     */
    private void checkStoragePermission() {
        this.storagePermissionRequest = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Any button but the positive one just closes the dialog without asking
                        // for the permission.
                        if (which != DialogInterface.BUTTON_POSITIVE) {
                            return;
                        }
                        ActivityCompat.requestPermissions(Gallery151177.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Gallery151177.this.storagePermissionRequest);
                    }
                };
                new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).create().show();
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            return;
        }
        this.setAsWallpaper(this.viewPager.getCurrentItem());
    }

    /**
     * Positions outside the adapter's range are ignored, which covers position + 1 on the last
     * page during a scroll. instantiateItem returns the fragment already held for that position
     * when one exists, so only its caption state changes.
     */
    private void refreshFragment(int position, boolean visible, boolean animate) {
        if (position >= 0 && position < this.pagerAdapter.getCount()) {
            PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment)this.pagerAdapter.instantiateItem(this.viewPager, position);
            if (photoViewerFragment != null) {
                photoViewerFragment.setCaptionsVisible(visible, animate);
            }
        }
    }

    /**
     * Copies the asset's stream into the file in 8 KB chunks until read returns -1. Both streams
     * are closed in finally, even after an error. A close failure is rethrown and can replace an
     * earlier copy error.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File file) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
            throw iOException;
        }
        finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
                throw iOException;
            }
        }
    }

    /**
     * Builds a chooser for an ACTION_SEND intent. The photo is passed as a content Uri under the
     * app's FileAssetProvider authority, followed by the asset path, so the receiving app reads it
     * through that provider. Returns null when sharing is off or the position has no photo. The
     * type is fixed as image/jpeg, whatever the file's extension.
     */
    private Intent createShareIntent(int position) {
        if (this.shareEnabled) {
            Intent intent;
            if (this.shareEnabled) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("image/jpeg");
                String photoPath = this.getPhotoPath(position);
                if (photoPath != "") {
                    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.mivorio.dev728754.app796829.provider.FileAssetProvider/" + photoPath));
                    intent = sendIntent;
                } else {
                    intent = null;
                }
            } else {
                intent = null;
            }
            if (intent != null) {
                return Intent.createChooser(intent, this.getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Turns a pager position into an asset path inside the gallery's asset folder. It returns an
     * empty string for an out-of-range position or a blank array entry. For example, entry "a.jpg"
     * at position 0 gives "Gallery151177/gallery_796829_728754_151177/a.jpg".
     */
    private String getPhotoPath(int position) {
        String[] photoFiles = this.getResources().getStringArray(R.array.Gallery151177_photo_files);
        if (position < 0 || position >= photoFiles.length || "".equals(photoFiles[position])) {
            return "";
        }
        return "Gallery151177/gallery_796829_728754_151177/" + photoFiles[position];
    }

    /**
     * Takes one of two routes. Below Gingerbread, when WallpaperSupport offers no chooser, it
     * streams the asset straight into WallpaperManager. Otherwise it copies the photo to storage,
     * gets a MediaStore Uri for it and offers ACTION_ATTACH_DATA through a chooser. If no app
     * handles that intent, it uses WallpaperSupport's fallback when there is one, or else streams
     * the asset directly. A failed direct write clears wallpaperPending and shows a failure
     * message.
     */
    private void setAsWallpaper(int position) {
        if (this.wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.canUseChooser()) {
                String photoPath = this.getPhotoPath(position);
                if (photoPath != "") {
                    try {
                        // Set before setStream, because the wallpaper-changed broadcast the
                        // receiver waits for can arrive as soon as the wallpaper is written.
                        this.wallpaperPending = true;
                        InputStream inputStream = this.getResources().getAssets().open(photoPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(inputStream);
                        } finally {
                            inputStream.close();
                        }
                        this.getActivityTitleForAnalytics();
                        return;
                    }
                    catch (IOException iOException) {
                        this.wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            if (this.wallpaperEnabled) {
                String photoPath = this.getPhotoPath(position);
                if (photoPath != "") {
                    Uri uri = this.copyPhotoToStorage(position, this.wallpaperEnabled);
                    File file = new File(uri.getPath());
                    String filePath = file.getAbsolutePath();
                    String[] projection = new String[]{MediaStore.Images.Media._ID};
                    String[] selectionArgs = new String[]{filePath};
                    // Looks for an existing MediaStore row whose DATA column equals the copied
                    // file's absolute path. When one is found, the content Uri is built from its
                    // _ID, for example ".../images/media/42". When none is found and the file
                    // exists, a new row is inserted instead.
                    Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media.DATA + "=? ", selectionArgs, null);
                    Uri contentUri;
                    if (cursor != null && cursor.moveToFirst()) {
                        contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID))));
                    } else if (file.exists()) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(MediaStore.Images.Media.DATA, filePath);
                        contentUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    } else {
                        contentUri = null;
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (contentUri != null) {
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(contentUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        // The grant flags let the receiving app open the content Uri.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(intent, this.getString(R.string.set_as_chooser_title));
                        // The chooser is started with NEW_TASK so the wallpaper picker runs in its
                        // own task.
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.getActivityTitleForAnalytics();
                        try {
                            this.startActivity(chooser);
                            return;
                        }
                        catch (ActivityNotFoundException activityNotFoundException) {
                            // This handler runs only when no app answers the attach-data chooser.
                            if (WallpaperSupport.hasFallback()) {
                                WallpaperSupport.runFallback(this);
                            } else {
                                try {
                                    if (photoPath != "") {
                                        try {
                                            this.wallpaperPending = true;
                                            InputStream inputStream = this.getResources().getAssets().open(photoPath);
                                            try {
                                                WallpaperManager.getInstance(this).setStream(inputStream);
                                            } finally {
                                                inputStream.close();
                                            }
                                            this.getActivityTitleForAnalytics();
                                        }
                                        catch (IOException iOException) {
                                            this.wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    return;
                                }
                                catch (NullPointerException nullPointerException) {
                                    // ignored: nothing more to try
                                }
                            }
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Lets the receiver reset the pending flag after it has shown its message; the returned false
     * is not read.
     */
    static boolean clearWallpaperPending(Gallery151177 activity) {
        activity.wallpaperPending = false;
        return false;
    }

    // Page scroll state changed
    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    // Page scrolled: refresh the current and the next page
    @Override
    public final void onPageScrolled(int position, float positionOffset, int offsetPixels) {
        // During a swipe, the page at position and the one after it can both be on screen, so both
        // get the current caption state.
        this.refreshFragment(position, this.captionsVisible, false);
        this.refreshFragment(position + 1, this.captionsVisible, false);
    }

    // Page selected
    @Override
    public final void onPageSelected(int position) {
        // Clears the pager's reference to the previous page's photo view before the newly selected
        // page is refreshed.
        this.viewPager.currentPhotoView = null;
        this.refreshFragment(position, this.captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery151177_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps each unpinned detail style for its pinned counterpart, so the toolbar on this screen
     * uses the pinned style. Any other style passes through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }
        return resId;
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
        return Gallery151177.parentHelper.isThemeEnabled(this, "material");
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
     * Group ids match those added in onCreateContextMenu: 1 sets the wallpaper and 3 shares. Group
     * 2 is consumed with no action. Other groups, and a pager with no current item, go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = this.viewPager.getCurrentItem();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case 1: {
                    if (this.wallpaperEnabled) {
                        this.checkStoragePermission();
                    }
                    break;
                }
                case 2: {
                    break;
                }
                case 3: {
                    if (this.shareEnabled) {
                        Intent intent = this.createShareIntent(position);
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Order matters here. Caption state is restored before the adapter is built, because getItem
     * passes captionsVisible to each new fragment. The receiver is registered here, and onDestroy
     * unregisters it. A missing "CaptionState" key counts as true.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Gallery151177_activity_title);
        boolean captionState = this.captionsEnabledByDefault;
        if (bundle != null) {
            captionState = bundle.getBoolean("CaptionState", true);
        }
        this.captionsVisible = captionState;
        this.settings = AppSettings.getInstance(this);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        this.registerReceiver(this.wallpaperReceiver, intentFilter);
        this.pagerAdapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
        this.viewPager = this.findViewById(R.id.pager);
        // Converts a 16 dp gap between pages to pixels; at a density of 2.0 this gives 32 px.
        this.viewPager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, this.getResources().getDisplayMetrics()));
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setOnPageChangeListener(this);
        if (this.openAtIndex) {
            int position;
            Bundle extras = this.getIntent().getExtras();
            position = extras != null ? extras.getInt("index_position", -1) : -1;
            if (position != -1) {
                // Jumps to the requested page without a scroll animation; -1 means no index was
                // supplied.
                this.viewPager.setCurrentItem(position, false);
            }
        }
        AdBannerLoader.loadBanner(this, this.findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
    }

    /**
     * Adds the wallpaper and share entries only when each feature is enabled, using group ids 1
     * and 3, which onContextItemSelected switches on.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.wallpaperEnabled) {
            contextMenu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
        }
        if (this.shareEnabled) {
            contextMenu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
        }
    }

    /**
     * Removes the captions and wallpaper items from the inflated menu when those features are off.
     * The share item is added in code rather than inflated.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem menuItem;
        this.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!this.captionsEnabledByDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (this.shareEnabled && (menuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share)) != null) {
            // Share always shows as a toolbar icon.
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content banner again once the superclass has run its delayed ad load.
        AdBannerLoader.loadBanner(this, this.findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(this.wallpaperReceiver);
    }

    /**
     * Captions toggles the state for every live page. The current page changes with animation.
     * Each other page still held by a weak reference changes without animation, and pages whose
     * fragment is gone are skipped. New pages pick up the state from captionsVisible in getItem.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
            case R.id.share: {
                // Passes the share chooser to startActivity without a null check, unlike the
                // context-menu path.
                this.startActivity(this.createShareIntent(this.viewPager.getCurrentItem()));
                break;
            }
            case R.id.captions: {
                this.captionsVisible = !this.captionsVisible;
                int currentPosition = this.viewPager.getCurrentItem();
                this.refreshFragment(currentPosition, this.captionsVisible, true);
                for (int i = 0; i < this.pagerAdapter.getCount(); ++i) {
                    Fragment fragment = null;
                    WeakReference<Fragment> weakReference = this.pagerAdapter.fragmentRefs.get(i);
                    if (weakReference != null) {
                        fragment = weakReference.get();
                    }
                    PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment)fragment;
                    if (i == currentPosition || photoViewerFragment == null) continue;
                    photoViewerFragment.setCaptionsVisible(this.captionsVisible, false);
                }
                return true;
            }
            case R.id.set_as_wallpaper: {
                this.checkStoragePermission();
                break;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 2, the storage request from checkStoragePermission, is handled here;
        // any other code goes to the superclass.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // A denial, or an empty result from a cancelled request, leaves
        // the wallpaper unset without any message.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // On a grant, the wallpaper is set for whichever page is current now, not necessarily
            // the page shown when the request began.
            this.setAsWallpaper(this.viewPager.getCurrentItem());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        // A missing key counts as true, the same default that onCreate uses.
        if (bundle != null) {
            this.captionsVisible = bundle.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the caption state under "CaptionState", the key that onCreate and
     * onRestoreInstanceState read back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (bundle != null) {
            bundle.putBoolean("CaptionState", this.captionsVisible);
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
        this.setContentView(R.layout.photo_main);
    }

    /**
     * FragmentStatePagerAdapter over the photo arrays. Besides the fragments the base class keeps,
     * it stores weak references by position so the activity can reach live pages without keeping
     * destroyed ones alive.
     */
    public final class PhotoPagerAdapter
    extends FragmentStatePagerAdapter {
        /**
         * Keys are pager positions. A destroyed page keeps its key but holds a cleared reference,
         * so readers must check for null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Clears the weak reference after the base class removes the fragment, so the caption
         * toggle skips that page.
         */
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> weakReference = this.fragmentRefs.get(position);
            if (weakReference != null) {
                weakReference.clear();
            }
        }

        @Override
        public final int getCount() {
            // The count is the length of the photo-file array, read again on each call.
            return Gallery151177.this.getResources().getStringArray(R.array.Gallery151177_photo_files).length;
        }

        /**
         * Reads the file, title and caption at the same index, so the title and caption arrays
         * must be at least as long as the file array. The fragment gets the current caption state
         * and the shared settings.
         */
        @Override
        public final Fragment getItem(int position) {
            Resources resources = Gallery151177.this.getResources();
            if (resources != null) {
                String[] photoFiles = resources.getStringArray(R.array.Gallery151177_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery151177_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery151177_photo_captions);
                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    String path = "Gallery151177/gallery_796829_728754_151177/" + photoFiles[position];
                    return PhotoViewerFragment.newInstance(path, photoTitles[position], photoCaptions[position], Gallery151177.this.captionsVisible, Gallery151177.this.settings);
                }
                return null;
            }
            return null;
        }

        /**
         * Records the fragment the base class returns, whether new or already held, and replaces
         * any earlier reference for that position.
         */
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                object = (PhotoViewerFragment)object;
                WeakReference<Fragment> weakReference = this.fragmentRefs.get(position);
                if (weakReference != null) {
                    weakReference.clear();
                }
                this.fragmentRefs.put(position, new WeakReference<Fragment>((Fragment)object));
                return object;
            }
            return object;
        }
    }

    /**
     * Listens for ACTION_WALLPAPER_CHANGED. It shows the success message only when
     * wallpaperPending shows that this activity started the change, then resets the flag. Changes
     * made by other apps are ignored.
     */
    private final class WallpaperReceiver
    extends BroadcastReceiver {
        private WallpaperReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (Gallery151177.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery151177.clearWallpaperPending(Gallery151177.this);
            }
        }
    }

}
