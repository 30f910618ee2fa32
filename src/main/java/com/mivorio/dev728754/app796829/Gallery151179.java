package com.mivorio.dev728754.app796829;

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

public class Gallery151179 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    private static MivorioActivity.ThemeChecker helper = new MivorioActivity.ThemeChecker();
    PhotoPagerAdapter adapter;
    PhotoViewPager pager;
    int positionIndex = -1;
    private int storagePermissionRequestCode;
    private boolean useIndexExtra = false;
    private boolean wallpaperEnabled = false;
    private boolean shareEnabled = true;
    private boolean captionsDefault = true;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    private boolean wallpaperPending = false;
    /**
     * Field initialisers run in textual order, so this reads captionsDefault only because that
     * field is declared above; moving it higher would read false.
     */
    private boolean captionsVisible = captionsDefault;
    private AppSettings settings = null;

    private Uri exportPhoto(int i, boolean z) {
        String photoPath = getPhotoPath(i);
        File file2 = null;
        if (photoPath != "") {
            Uri parse = Uri.parse(photoPath);
            if (parse != null) {
                String lastPathSegment = parse.getLastPathSegment();
                String substring = (lastPathSegment.lastIndexOf(".") >= 0) ? lastPathSegment.substring(lastPathSegment.lastIndexOf(".")) : "";
                if (z) {
                    if (lastPathSegment != null && !"".equals(lastPathSegment)) {
                        substring = (lastPathSegment.lastIndexOf(".") >= 0) ? lastPathSegment.substring(lastPathSegment.lastIndexOf(".")) : "";
                        lastPathSegment = "wallpaper";
                    } else {
                        lastPathSegment = "wallpaper";
                        substring = ".jpg";
                    }
                } else if (lastPathSegment == null || "".equals(lastPathSegment)) {
                    lastPathSegment = "image";
                    substring = ".jpg";
                }
                // API 8 and later use the platform's public Pictures directory. Earlier versions
                // build the same "Pictures" path under the external storage root.
                File file = Build.VERSION.SDK_INT >= 8 ?
                        new File (Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES),
                                File.separator + "Tour de France") :
                        new File(Environment.getExternalStorageDirectory() + File.separator
                                + "Pictures"
                                + File.separator + "Tour de France");
                if (!file.exists()) {
                    file.mkdirs();
                }
                String absolutePath = file.getAbsolutePath();
                if (absolutePath != null) {
                    absolutePath = uniqueFileUri(absolutePath, lastPathSegment, substring);
                }
                Uri parse2;
                if (absolutePath != null) {
                    parse2 = Uri.parse(absolutePath);
                    if (parse2 != null) {
                        file2 = new File(parse2.getPath());
                    }
                } else {
                    parse2 = null;
                }
                if (file2 != null) {
                    try {
                        copyAsset(getResources().getAssets().openFd(photoPath), file2);
                        // Asks the media scanner to index the new file so gallery apps and
                        // MediaStore can see it.
                        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", parse2));
                    } catch (IOException e) {
                        e.printStackTrace();
                        file2.delete();
                    }
                }
                return parse2;
            }
        }
        return null;
    }

    private static String uniqueFileUri(String str, String str2, String str3) {
        String str4 = str2 + str3;
        File file = new File(str, str4);
        int i = 0;
        while (file.exists()) {
            i++;
            file = new File(str, str2 + i+str3);
        }
        Object[] objArr = new Object[4];
        objArr[0] = "file://";
        objArr[1] = str;
        objArr[2] = File.separator;
        objArr[3] = i > 0 ? str2+i+str3 : str2+str3;
        return String.format("%s%s%s%s", objArr);
    }

    /**
     * Wallpaper export writes to shared storage, so write permission is checked first. When it is
     * already granted, this proceeds straight to setAsWallpaper. Otherwise the work resumes in
     * onRequestPermissionsResult.
     */
    private void ensureStoragePermission() {
        // Must match the case label in onRequestPermissionsResult.
        storagePermissionRequestCode = 2;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {  // 0 is PERMISSION_GRANTED
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            // -1 is DialogInterface.BUTTON_POSITIVE. Any other button dismisses
                            // without requesting.
                            case -1:
                                ActivityCompat.requestPermissions(Gallery151179.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, storagePermissionRequestCode);
                                return;
                            default:
                                return;
                        }
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
                return;
            }
            // The result arrives in onRequestPermissionsResult with this request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, storagePermissionRequestCode);
            return;
        }
        // Permission already granted
        setAsWallpaper(pager.getCurrentItem());
    }

    /**
     * Indices outside the adapter's range are ignored, so callers may pass a neighbour past the
     * last page. instantiateItem returns the existing fragment for that position or creates one.
     */
    private void setFragmentCaptions(int i, boolean z, boolean z2) {
        if (i >= 0 && i < adapter.getCount()) {
            PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) adapter.instantiateItem(pager, i);
            if (photoViewerFragment != null) {
                photoViewerFragment.setCaptionsVisible(z, z2);
            }
        }
    }

    /**
     * Streams the asset to the file in 8 KB chunks until read returns -1. IO errors are logged and
     * then rethrown to the caller.
     */
    private static void copyAsset(AssetFileDescriptor assetFileDescriptor, File file) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                outputStream.write(buffer, 0, read);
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
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Returns null when sharing is off or the index has no photo. The stream is a content URI
     * served by the app's FileAssetProvider authority, followed by the asset path. The type is
     * always image/jpeg, whatever the file's extension.
     */
    private Intent createShareIntent(int i) {
        if (shareEnabled) {
            Intent createShareIntent = null;
            if (shareEnabled) {
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("image/jpeg");
                String photoPath = getPhotoPath(i);
                if (!(photoPath == "")) {
                    intent.putExtra("android.intent.extra.STREAM", Uri.parse("content://com.mivorio.dev728754.app796829.provider.FileAssetProvider/" + photoPath));
                    createShareIntent = intent;
                }
            }
            if (createShareIntent != null) {
                return Intent.createChooser(createShareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Returns an empty string for an out-of-range index or an empty array entry. Otherwise it
     * returns the path inside the assets folder, built with the same prefix used by
     * PhotoPagerAdapter.getItem.
     */
    private String getPhotoPath(int i) {
        String[] strArr = getResources().getStringArray(R.array.Gallery151179_photo_files);
        if (i < 0 || i >= strArr.length || "".equals(strArr[i])) {
            return "";
        }
        return "Gallery151179/gallery_796829_728754_151179/" + strArr[i];
    }

    /**
     * Two routes. Before API 9, when no chooser is supported, the asset is streamed straight into
     * WallpaperManager. Otherwise the photo is exported, given a MediaStore entry, and handed to a
     * "set as" chooser.
     */
    private void setAsWallpaper(int i) {
        if (wallpaperEnabled) {
            // Older platforms set the wallpaper directly from the asset
            if (Build.VERSION.SDK_INT < 9 && !WallpaperSupport.canUseChooser()) {
                String photoPath = getPhotoPath(i);
                if (photoPath != "") {
                    try {
                        // Set before setStream so WallpaperChangeReceiver can show the success
                        // toast when WALLPAPER_CHANGED arrives. It is cleared again on failure.
                        wallpaperPending = true;
                        InputStream inputStream = getResources().getAssets().open(photoPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(inputStream);
                        } finally {
                            inputStream.close();
                        }
                        getActivityTitleForAnalytics();
                        return;
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, 1).show();
                        return;
                    }
                }
                return;
            }
            if (wallpaperEnabled) {
                String photoPath = getPhotoPath(i);
                if (photoPath != "") {
                    Uri exported = exportPhoto(i, wallpaperEnabled);
                    File file = new File(exported.getPath());
                    String absolutePath = file.getAbsolutePath();
                    Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{"_id"}, "_data=? ", new String[]{absolutePath}, null);
                    Uri contentUri;
                    if (cursor != null && cursor.moveToFirst()) {
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else if (file.exists()) {
                        ContentValues values = new ContentValues();
                        values.put("_data", absolutePath);
                        contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    } else {
                        contentUri = null;
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (contentUri != null) {
                        Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                        intent.setDataAndType(contentUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        // 3 is FLAG_GRANT_READ_URI_PERMISSION | FLAG_GRANT_WRITE_URI_PERMISSION,
                        // so the receiving app can open the image.
                        intent.addFlags(3);
                        Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        // 268435456 is FLAG_ACTIVITY_NEW_TASK.
                        chooser.addFlags(268435456);
                        getActivityTitleForAnalytics();
                        try {
                            startActivity(chooser);
                            return;
                        } catch (ActivityNotFoundException e) {
                            if (WallpaperSupport.hasFallback()) {
                                WallpaperSupport.runFallback(this);
                                return;
                            }
                            try {
                                if (photoPath != "") {
                                    try {
                                        wallpaperPending = true;
                                        InputStream inputStream = getResources().getAssets().open(photoPath);
                                        try {
                                            WallpaperManager.getInstance(this).setStream(inputStream);
                                        } finally {
                                            inputStream.close();
                                        }
                                        getActivityTitleForAnalytics();
                                        return;
                                    } catch (IOException e2) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, 1).show();
                                        return;
                                    }
                                }
                                return;
                            } catch (NullPointerException e2) {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int i) {
    }

    /**
     * During a scroll both the current page and the next one are visible, so both receive the
     * caption state. For the last page, i + 1 is out of range and is ignored.
     */
    @Override
    public final void onPageScrolled(int i, float f, int offsetPixels) {
        setFragmentCaptions(i, this.captionsVisible, false);
        setFragmentCaptions(i + 1, this.captionsVisible, false);
    }

    /**
     * Clears pager.currentPhotoView and then reapplies the caption state to the newly settled page.
     */
    @Override
    public final void onPageSelected(int i) {
        this.pager.currentPhotoView = null;
        setFragmentCaptions(i, this.captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery151179_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps the unpinned detail styles for their pinned counterparts. Any other style id is
     * returned unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();
        return detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage ? R.style.DetailOverrides_PinnedWithBackgroundImage : detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage ? R.style.DetailOverrides_PinnedNoImage : detailOverridesResId;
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
        return helper.isThemeEnabled(this, "material");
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
    public boolean onContextItemSelected(MenuItem menuItem) {
        // -1 falls through to the default handling.
        int currentItem = pager.getCurrentItem();
        if (currentItem == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // Group ids must match those added in onCreateContextMenu: 1 for wallpaper and 3 for
        // share. Group 2 is consumed without action.
        switch (menuItem.getGroupId()) {
            case 1:
                if (wallpaperEnabled) {
                    ensureStoragePermission();
                }
                return true;
            case 2:
                return true;
            case 3:
                if (shareEnabled) {
                    Intent createShareIntent = createShareIntent(currentItem);
                    if (createShareIntent != null) {
                        startActivity(createShareIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Gallery151179_activity_title);
        if (bundle != null) {
            // Caption state survives recreation under the "CaptionState" key. Without saved state,
            // captionsDefault applies.
            this.captionsVisible = bundle.getBoolean("CaptionState", true);
        } else {
            this.captionsVisible = this.captionsDefault;
        }
        this.settings = AppSettings.getInstance(this);
        IntentFilter intentFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        registerReceiver(this.wallpaperReceiver, intentFilter);
        this.adapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.pager = (PhotoViewPager) findViewById(R.id.pager);
        // Unit 1 is COMPLEX_UNIT_DIP: 16 dp becomes 32 px at density 2.0.
        this.pager.setPageMargin((int) TypedValue.applyDimension(1, 16.0f, getResources().getDisplayMetrics()));
        this.pager.setAdapter(this.adapter);
        this.pager.setOnPageChangeListener(this);
        // While useIndexExtra stays false, the "index_position" extra is ignored and the pager
        // opens on its first page.
        if (this.useIndexExtra) {
            int i = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                i = extras.getInt("index_position", -1);
            }
            if (i != -1) {
                // Jumps to the requested page without a smooth scroll. -1 means no index was
                // supplied.
                this.pager.setCurrentItem(i, false);
            }
        }
        AdBannerLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            contextMenu.add(1, 0, 0, (int) R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            contextMenu.add(3, 0, 0, (int) R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // The captions toggle is offered only when captions are shown by default.
            if (!this.captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            MenuItem add = menu.add(0, R.id.share, 0, (int) R.string.options_menu_share);
            if (add != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS, which keeps Share in the toolbar rather than the
                // overflow.
                add.setShowAsAction(2);
                if (add != null) {
                    add.setShowAsAction(2);
                    add.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(this.wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.captions:
                // The current page is updated with the second flag set. Other live fragments
                // tracked by the adapter are updated without it. Fragments already released pick
                // up captionsVisible when getItem recreates them.
                this.captionsVisible = !this.captionsVisible;
                int currentItem = this.pager.getCurrentItem();
                setFragmentCaptions(currentItem, this.captionsVisible, true);
                for (int i = 0; i < this.adapter.getCount(); i++) {
                    Fragment fragment = null;
                    WeakReference<Fragment> weakReference = this.adapter.fragments.get(i);
                    if (weakReference != null) {
                        fragment = weakReference.get();
                    }
                    PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) fragment;
                    if (!(i == currentItem || photoViewerFragment == null)) {
                        photoViewerFragment.setCaptionsVisible(this.captionsVisible, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                ensureStoragePermission();
                return true;
            case R.id.share:
                startActivity(createShareIntent(this.pager.getCurrentItem()));
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // Only one permission is requested, so only the first result is checked. A denial
                // or an empty (cancelled) result does nothing.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsWallpaper(pager.getCurrentItem());
                        return;
                    }
                    return;
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        if (bundle != null) {
            this.captionsVisible = bundle.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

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
        setContentView((int) R.layout.photo_main);
    }

    /**
     * WALLPAPER_CHANGED fires for any wallpaper change. The toast appears only while this activity
     * has a set pending, and clearing the flag limits it to one toast per set.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        private WallpaperChangeReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, (int) R.string.wallpaper_set_successfully, 1).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Tracks created fragments through weak references so the map never keeps alive a page the
     * state adapter has destroyed. Entries can therefore be null or cleared at any time.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final void destroyItem(ViewGroup viewGroup, int i, Object obj) {
            super.destroyItem(viewGroup, i, obj);
            // The reference is cleared but the key stays. Readers must treat a cleared reference
            // as absent.
            WeakReference<Fragment> weakReference = this.fragments.get(i);
            if (weakReference != null) {
                weakReference.clear();
            }
        }

        @Override
        public final int getCount() {
            // Re-reads the resource array on every call. The photo count is the length of the
            // files array.
            return getResources().getStringArray(R.array.Gallery151179_photo_files).length;
        }

        @Override
        public final Fragment getItem(int i) {
            Resources resources = getResources();
            if (resources != null) {
                // The three arrays are indexed in parallel. Titles and captions need at least as
                // many entries as files.
                String[] stringArray = resources.getStringArray(R.array.Gallery151179_photo_files);
                String[] stringArray2 = resources.getStringArray(R.array.Gallery151179_photo_titles);
                String[] stringArray3 = resources.getStringArray(R.array.Gallery151179_photo_captions);
                if (!(stringArray == null || stringArray2 == null || stringArray3 == null)) {
                    return PhotoViewerFragment.newInstance("Gallery151179/gallery_796829_728754_151179/" + stringArray[i], stringArray2[i], stringArray3[i], Gallery151179.this.captionsVisible, settings);
                }
            }
            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup viewGroup, int i) {
            Object instantiateItem = super.instantiateItem(viewGroup, i);
            if (instantiateItem != null) {
                PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) instantiateItem;
                // Replaces any earlier reference for this position, so the map always points at
                // the fragment most recently returned.
                WeakReference<Fragment> weakReference = this.fragments.get(i);
                if (weakReference != null) {
                    weakReference.clear();
                }
                this.fragments.put(i, new WeakReference<Fragment>(photoViewerFragment));
            }
            return instantiateItem;
        }
    }
}
