/*
 * Shows a swipeable pager of photos whose asset files, titles and captions come from three
 * parallel string arrays, with one PhotoViewerFragment per page. The activity keeps one
 * caption-visibility flag, saved across recreation under "CaptionState". It pushes that flag to
 * pages as they scroll, settle or are toggled from the options menu, and the adapter keeps weak
 * references to built fragments so the toggle can reach them. Wallpaper requests go through
 * ensureStoragePermission, then setAsWallpaper, which exports the asset, finds or inserts its
 * MediaStore row and opens a "set as" chooser, falling back to WallpaperManager. A registered
 * wallpaper-changed receiver shows a success toast only while wallpaperPending is set.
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
import android.support.v4.view.ViewPager;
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

public class Gallery151179 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Shared by every instance; read only by isParentReachable to test whether the "material"
     * theme is enabled.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    PhotoPagerAdapter adapter;
    PhotoViewPager pager;
    int positionIndex = -1;
    /**
     * Assigned 2 in ensureStoragePermission, and onRequestPermissionsResult matches the literal 2,
     * so the two values must stay equal.
     */
    private int storagePermissionRequestCode;
    /**
     * When true, onCreate opens the pager at the "index_position" extra; with false the extra is
     * never read.
     */
    private boolean useIndexExtra = false;
    /**
     * Gates the wallpaper menu and context items and setAsWallpaper itself, so both entry points
     * and the action agree.
     */
    private boolean wallpaperEnabled = false;
    /**
     * Gates the share options item, the share context item and createShareIntent.
     */
    private boolean shareEnabled = true;
    /**
     * Caption state used when there is no saved state; when false the captions toggle is removed
     * from the options menu.
     */
    private boolean captionsDefault = true;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * Set only on the direct WallpaperManager route, so the chooser route never produces the
     * receiver's success toast.
     */
    private boolean wallpaperPending = false;
    private boolean captionsVisible = captionsDefault;
    /**
     * Fetched in onCreate and handed to each fragment built by the adapter's getItem.
     */
    private AppSettings settings = null;

    private Uri exportPhoto(int position, boolean isWallpaper) {
        String photoPath = getPhotoPath(position);
        File exportFile = null;
        if (photoPath != "") {
            Uri parse = Uri.parse(photoPath);
            if (parse != null) {
                String lastPathSegment = parse.getLastPathSegment();
                // Extension runs from the last dot and includes it: "beach.png" gives ".png", and
                // a name with no dot gives "".
                String extension = (lastPathSegment.lastIndexOf(".") >= 0) ? lastPathSegment.substring(lastPathSegment.lastIndexOf(".")) : "";
                if (isWallpaper) {
                    if (lastPathSegment != null && !"".equals(lastPathSegment)) {
                        extension = (lastPathSegment.lastIndexOf(".") >= 0) ? lastPathSegment.substring(lastPathSegment.lastIndexOf(".")) : "";
                        lastPathSegment = "wallpaper";
                    } else {
                        lastPathSegment = "wallpaper";
                        extension = ".jpg";
                    }
                } else if (lastPathSegment == null || "".equals(lastPathSegment)) {
                    lastPathSegment = "image";
                    extension = ".jpg";
                }
                // FROYO and later use the platform's public Pictures directory; older builds build
                // the same "Pictures" path under the external storage root.
                File file = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ?
                        new File (Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES),
                                File.separator + "Tour de France") :
                        new File(Environment.getExternalStorageDirectory() + File.separator
                                + "Pictures"
                                + File.separator + "Tour de France");
                // Created on first export so the copy below has a parent directory to write into.
                if (!file.exists()) {
                    file.mkdirs();
                }
                String absolutePath = file.getAbsolutePath();
                if (absolutePath != null) {
                    absolutePath = uniqueFileUri(absolutePath, lastPathSegment, extension);
                }
                Uri fileUri;
                if (absolutePath != null) {
                    fileUri = Uri.parse(absolutePath);
                    if (fileUri != null) {
                        exportFile = new File(fileUri.getPath());
                    }
                } else {
                    fileUri = null;
                }
                if (exportFile != null) {
                    try {
                        copyAsset(getResources().getAssets().openFd(photoPath), exportFile);
                        // Asks the media scanner to index the new file so later MediaStore
                        // queries, such as the one in setAsWallpaper, can find it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Removes the partly written copy when copying fails.
                        exportFile.delete();
                    }
                }
                return fileUri;
            }
        }
        return null;
    }

    private static String uniqueFileUri(String dir, String name, String extension) {
        String fileName = name + extension;
        File file = new File(dir, fileName);
        int counter = 0;
        while (file.exists()) {
            counter++;
            file = new File(dir, name + counter+extension);
        }
        return String.format("%s%s%s%s", "file://", dir, File.separator,
                counter > 0 ? name+counter+extension : name+extension);
    }

    /**
     * Writing the export to public storage needs WRITE_EXTERNAL_STORAGE. There are three outcomes:
     * already granted runs setAsWallpaper at once, a denied-before state shows a rationale dialog
     * first, and otherwise the system prompt is requested directly.
     */
    private void ensureStoragePermission() {
        storagePermissionRequestCode = 2;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the user has refused before; both dialog buttons share one listener and
            // only OK goes on to the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Any other button dismisses without requesting.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery151179.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequestCode);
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
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequestCode);
            return;
        }
        // Permission already granted
        setAsWallpaper(pager.getCurrentItem());
    }

    /**
     * Positions outside the adapter range are ignored, which lets onPageScrolled pass position + 1
     * on the last page. instantiateItem hands back the adapter's existing fragment for the
     * position or builds one through getItem, and the cast assumes every page is a
     * PhotoViewerFragment.
     */
    private void setFragmentCaptions(int position, boolean visible, boolean animate) {
        if (position >= 0 && position < adapter.getCount()) {
            PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) adapter.instantiateItem(pager, position);
            if (photoViewerFragment != null) {
                photoViewerFragment.setCaptionsVisible(visible, animate);
            }
        }
    }

    /**
     * Streams the asset into the file in 8192-byte chunks until read returns -1. Both streams are
     * closed in finally, and an IOException from reading, writing or closing is logged and
     * rethrown to the caller.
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
     * Returns a chooser wrapping ACTION_SEND, or null when sharing is off or the position has no
     * file. The stream extra is a content URI under the app's FileAssetProvider authority with the
     * asset-relative path appended. The MIME type is declared as image/jpeg for every photo.
     */
    private Intent createShareIntent(int position) {
        if (shareEnabled) {
            Intent shareIntent = null;
            if (shareEnabled) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                String photoPath = getPhotoPath(position);
                if (!(photoPath == "")) {
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.mivorio.dev728754.app796829.provider.FileAssetProvider/" + photoPath));
                    shareIntent = intent;
                }
            }
            if (shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Returns "" for a position outside the array or an empty entry, and callers test for "" to
     * skip work. Otherwise the entry gets the gallery's asset folder as a prefix, so entry "a.jpg"
     * becomes that folder plus "/a.jpg".
     */
    private String getPhotoPath(int position) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery151179_photo_files);
        if (position < 0 || position >= photoFiles.length || "".equals(photoFiles[position])) {
            return "";
        }
        return "Gallery151179/gallery_796829_728754_151179/" + photoFiles[position];
    }

    /**
     * Does nothing unless wallpaperEnabled. Before GINGERBREAD, and when WallpaperSupport reports
     * no chooser, the asset is streamed straight into WallpaperManager. Otherwise the photo is
     * exported, given a MediaStore content URI and offered to other apps through an
     * ACTION_ATTACH_DATA chooser.
     */
    private void setAsWallpaper(int position) {
        if (wallpaperEnabled) {
            // Older platforms set the wallpaper directly from the asset
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.canUseChooser()) {
                String photoPath = getPhotoPath(position);
                if (photoPath != "") {
                    try {
                        // Set before setStream so the wallpaper-changed broadcast that follows
                        // finds it set and shows the success toast.
                        wallpaperPending = true;
                        InputStream inputStream = getResources().getAssets().open(photoPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(inputStream);
                        } finally {
                            // Closes the asset stream even when setStream throws.
                            inputStream.close();
                        }
                        getActivityTitleForAnalytics();
                        return;
                    } catch (IOException e) {
                        // Reset so a later, unrelated wallpaper change does not show a success
                        // toast.
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                return;
            }
            if (wallpaperEnabled) {
                String photoPath = getPhotoPath(position);
                if (photoPath != "") {
                    // wallpaperEnabled is true on this route, so the export is named "wallpaper"
                    // with the source extension kept.
                    Uri exported = exportPhoto(position, wallpaperEnabled);
                    File file = new File(exported.getPath());
                    String absolutePath = file.getAbsolutePath();
                    // Looks for an existing row whose DATA column equals the export's absolute
                    // path, for example one the scanner broadcast already created.
                    Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{absolutePath}, null);
                    Uri contentUri;
                    if (cursor != null && cursor.moveToFirst()) {
                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else if (file.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, absolutePath);
                        contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    } else {
                        contentUri = null;
                    }
                    // The cursor is closed on every branch before the intent is built.
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (contentUri != null) {
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(contentUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        // The grant flags let the receiving app open the image.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        // Required when the chooser starts from a context that may not be an
                        // activity task, and harmless from an activity.
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        try {
                            startActivity(chooser);
                            return;
                        } catch (ActivityNotFoundException e) {
                            // When nothing handles the chooser, WallpaperSupport's fallback runs
                            // first if it has one; otherwise the direct WallpaperManager route
                            // below is used.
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
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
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
    public final void onPageScrollStateChanged(int state) {
    }

    /**
     * During a scroll both the current page and the next one are visible, so both receive the
     * caption state. For the last page, position + 1 is out of range and is ignored.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int offsetPixels) {
        setFragmentCaptions(position, this.captionsVisible, false);
        setFragmentCaptions(position + 1, this.captionsVisible, false);
    }

    /**
     * Clears pager.currentPhotoView and then reapplies the caption state to the newly settled page.
     */
    @Override
    public final void onPageSelected(int position) {
        this.pager.currentPhotoView = null;
        setFragmentCaptions(position, this.captionsVisible, false);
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
     * Maps the unpinned detail styles to their pinned counterparts and leaves any other style
     * unchanged; for example UnpinnedNoImage becomes PinnedNoImage.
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
        // The up/parent navigation is reachable only when the "material" theme is enabled.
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // A current item of -1 defers to the superclass instead of acting on a page.
        int currentItem = pager.getCurrentItem();
        if (currentItem == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share. Group
        // 2 is consumed without any action.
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
                    Intent shareIntent = createShareIntent(currentItem);
                    if (shareIntent != null) {
                        startActivity(shareIntent);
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
            // A saved bundle without the key falls back to true. The flag is set before the
            // adapter exists because getItem reads it when building each fragment.
            this.captionsVisible = bundle.getBoolean("CaptionState", true);
        } else {
            this.captionsVisible = this.captionsDefault;
        }
        this.settings = AppSettings.getInstance(this);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered for the activity's whole lifetime so the toast can appear even after the
        // chooser route leaves this screen.
        registerReceiver(this.wallpaperReceiver, intentFilter);
        this.adapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.pager = findViewById(R.id.pager);
        // 16 dp becomes 32 px at density 2.0.
        this.pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
        this.pager.setAdapter(this.adapter);
        // This listener drives the caption sync in onPageScrolled and onPageSelected.
        this.pager.setOnPageChangeListener(this);
        if (this.useIndexExtra) {
            int position = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                position = extras.getInt("index_position", -1);
            }
            // -1 marks an absent extra, so the pager stays on its first page.
            if (position != -1) {
                this.pager.setCurrentItem(position, false);
            }
        }
        // The same banner load repeats in onDelayedAdLoad.
        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            contextMenu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            contextMenu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu carries the captions and wallpaper items, which are removed according
        // to the flags, while Share is added in code.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!this.captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (shareItem != null) {
                // Always shown, which keeps Share in the toolbar rather than the overflow.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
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
                // The current page animates to the new state, and every other live fragment
                // reached through the weak references switches without animation. The loop skips
                // the current page so a second, non-animated call does not cut the animation
                // short. Pages not yet built get the new state from getItem.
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
                // The item is removed when wallpaper is disabled, and setAsWallpaper checks the
                // flag again.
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
        // Case 2 matches storagePermissionRequestCode. Only the first result is read because
        // exactly one permission is requested, and an empty result array, as after a cancelled
        // prompt, does nothing.
        switch (requestCode) {
            case 2:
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
            // Runs after onCreate and re-reads the same key; it is set before super so any restore
            // work in the superclass sees the saved state.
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
            // Written after super so the key joins the state the superclass already saved.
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
        setContentView(R.layout.photo_main);
    }

    /**
     * Receives every wallpaper change on the device but reacts only while wallpaperPending is set,
     * clearing it so the toast shows once.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        private WallpaperChangeReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Maps each position to a weak reference of its fragment so the activity can reach live pages
     * without keeping destroyed ones in memory. Entries are replaced in instantiateItem and
     * cleared in destroyItem, but never removed, so readers must handle a reference whose get
     * returns null.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final void destroyItem(ViewGroup viewGroup, int position, Object object) {
            super.destroyItem(viewGroup, position, object);
            // Clearing the reference stops the caption toggle from reaching a fragment the pager
            // has released.
            WeakReference<Fragment> weakReference = this.fragments.get(position);
            if (weakReference != null) {
                weakReference.clear();
            }
        }

        @Override
        public final int getCount() {
            // Page count follows the files array, and getItem indexes the titles and captions
            // arrays by the same position, so those arrays must be at least as long.
            return getResources().getStringArray(R.array.Gallery151179_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Resources resources = getResources();
            if (resources != null) {
                String[] photoFiles = resources.getStringArray(R.array.Gallery151179_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery151179_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery151179_photo_captions);
                if (!(photoFiles == null || photoTitles == null || photoCaptions == null)) {
                    // Each new fragment gets the activity's current caption state, so pages built
                    // after a toggle already match it.
                    return PhotoViewerFragment.newInstance("Gallery151179/gallery_796829_728754_151179/" + photoFiles[position], photoTitles[position], photoCaptions[position], Gallery151179.this.captionsVisible, settings);
                }
            }
            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup viewGroup, int position) {
            Object instantiateItem = super.instantiateItem(viewGroup, position);
            if (instantiateItem != null) {
                PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) instantiateItem;
                // Any older reference for this position is cleared before the one for the fragment
                // just returned replaces it.
                WeakReference<Fragment> weakReference = this.fragments.get(position);
                if (weakReference != null) {
                    weakReference.clear();
                }
                this.fragments.put(position, new WeakReference<Fragment>(photoViewerFragment));
            }
            return instantiateItem;
        }
    }
}
