/*
 * Shows a swipeable gallery of photos bundled as app assets and lets the user toggle captions,
 * share the current photo, or set it as the wallpaper. The pager adapter builds one
 * PhotoViewerFragment per position from three parallel string-array resources: files, titles and
 * captions. The shared captionsVisible flag is pushed to pages on selection and scrolling, toggled
 * from the options menu, and kept across recreation under the "CaptionState" key. Setting a
 * wallpaper runs from the permission check, possibly through the permission callback, to
 * setWallpaperFromPhoto. That method copies the asset to public storage, resolves a MediaStore
 * content URI and opens a "set as" chooser, or falls back to WallpaperManager. A receiver
 * registered in onCreate and unregistered in onDestroy shows a toast when a wallpaper change this
 * activity started completes.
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

public class Gallery151123 extends MivorioActivity implements ViewPager.OnPageChangeListener {

    /**
     * Created in onCreate; the captions menu handler reads its pageFragments map directly to reach
     * live pages.
     */
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    int selectedIndex = -1;
    /**
     * When true, onCreate opens the pager at the "index_position" intent extra instead of the
     * first page.
     */
    private boolean useIntentIndex = false;
    /**
     * Gates the wallpaper entries in both the options menu and the context menu, and every branch
     * of setWallpaperFromPhoto.
     */
    private boolean wallpaperEnabled = false;
    /**
     * Gates the share menu entries and makes createShareIntent return null when false.
     */
    private boolean shareEnabled = true;
    private boolean captionsEnabledByDefault = true;

    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    /**
     * Registered for ACTION_WALLPAPER_CHANGED in onCreate and unregistered in onDestroy; the two
     * calls must stay paired.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperResultReceiver();
    /**
     * Set to true just before WallpaperManager.setStream, so the receiver only reports wallpaper
     * changes this activity started; cleared again after the toast or when setting fails.
     */
    private boolean wallpaperPending = false;

    /**
     * Assigned 2 in checkStoragePermissionThenSet; onRequestPermissionsResult matches the literal
     * case 2, so the two values must stay equal.
     */
    private int permissionRequestCode;
    /**
     * Field initializers run in declaration order, so this reads captionsEnabledByDefault after it
     * is set; onCreate overwrites it from saved state anyway.
     */
    private boolean captionsVisible = captionsEnabledByDefault;

    /**
     * Null until onCreate fetches it; getItem passes it into every fragment, so pages must not be
     * built before onCreate.
     */
    private AppSettings viewerSettings = null;

    private final class WallpaperResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without this flag, any wallpaper change made elsewhere while the activity lives
            // would also show the success toast.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Copies a photo from the app asset folder to the default photo storage location and returns
     * the new file path as a Uri.
     */
    private Uri exportPhoto(int index, boolean wallpaper) {
        // An empty asset path means the index is out of range or the entry is blank, so there is
        // nothing to copy and null is returned. destPath is returned even when the copy fails; the
        // file is deleted then, which is why setWallpaperFromPhoto checks dest.exists() before
        // inserting into MediaStore.
        String filePath = getPhotoAssetPath(index);
        if (filePath == "") {
            return null;
        } else {
            Uri path = Uri.parse(filePath);
            File dest = null;
            Uri destPath = null;
            String fileName = "", ext = "";

            if (path != null) {
                fileName = path.getLastPathSegment();
                // The extension keeps its dot: for "Gallery151123/.../sunset.jpg" the last segment
                // is "sunset.jpg" and ext becomes ".jpg"; a name with no dot gets an empty
                // extension.
                ext = (fileName.lastIndexOf(".") >= 0) ? fileName.substring(fileName.lastIndexOf(".")) : "";
                // Wallpaper exports keep the extension but replace the base name, so "sunset.jpg"
                // is saved as "wallpaper.jpg", or "wallpaper1.jpg" and so on once that exists.
                if (wallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        ext = (fileName.lastIndexOf(".") >= 0) ? fileName.substring(fileName.lastIndexOf(".")) : "";
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        ext = ".jpg";
                    }
                } else {
                    // A plain export keeps the asset's own name and only substitutes "image.jpg"
                    // when no name could be read.
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "image";
                        ext = ".jpg";
                    }
                }

                File storageRoot;
                // Both branches point at the same subfolder of the public Pictures directory;
                // older builds have no getExternalStoragePublicDirectory, so the path is assembled
                // by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    storageRoot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Tour de France");
                } else {
                    storageRoot = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Tour de France");
                }

                if (!storageRoot.exists()) {
                    // The mkdirs result is not checked; if the folder still does not exist,
                    // opening the output stream throws and the catch below handles it.
                    storageRoot.mkdirs();
                }

                // Find a unique file name by appending a number to the name if needed
                String destPathStr = storageRoot.getAbsolutePath();
                if (destPathStr != null) {
                    destPathStr = uniqueFileUri(destPathStr, fileName, ext);
                }

                if (destPathStr != null) {
                    destPath = Uri.parse(destPathStr);

                    if (destPath != null) {
                        dest = new File(destPath.getPath());
                    }
                }

                if (dest != null) {
                    try {
                        // openFd throws IOException when the asset cannot be opened as a
                        // descriptor, for example when it is stored compressed; that lands in the
                        // catch below.
                        copyAssetToFile(getResources().getAssets().openFd(filePath), dest);
                        // Asks the media scanner to index the new file so gallery apps and
                        // MediaStore can see it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destPath));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Removes a partly written file so a broken copy is not left in the user's
                        // Pictures folder.
                        dest.delete();
                    }
                }
            }

            return destPath;
        }
    }

    private static String uniqueFileUri(String dirPath, String fileName, String fileExt) {
        File tempDest;
        String testFileName = fileName + fileExt;
        tempDest = new File(dirPath, testFileName);
        int number = 0;

        while (tempDest.exists()) {
            number++;
            testFileName = fileName + number + fileExt;
            tempDest = new File(dirPath, testFileName);
        }

        return "file://" + dirPath + File.separator + testFileName;
    }

    /**
     * Has three outcomes: if the permission is held, sets the wallpaper at once. If a rationale
     * should be shown, displays a dialog and returns. Otherwise requests the permission, and
     * onRequestPermissionsResult continues the flow.
     */
    private void checkStoragePermissionThenSet() {
        permissionRequestCode = 2;

        // Check for the storage permission before setting the wallpaper
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // True after the user has denied the permission once without choosing not to be asked
            // again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need to write to storage
                String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener permissionClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel uses the same listener but has no case here, so it just closes
                        // the dialog and no request is made.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK button pushed; request the permission
                                ActivityCompat.requestPermissions(Gallery151123.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                        }
                    }
                };

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, permissionClickListener);
                builder.setNegativeButton(android.R.string.cancel, permissionClickListener);

                builder.create().show();

                // Returns so the permission is requested only from the dialog's OK button, never
                // twice.
                return;
            }

            // Request the permission. The result will be received in onRequestPermissionsResult()
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestCode);
        } else {
            // We already have the permission, so set the wallpaper
            setWallpaperFromPhoto(pager.getCurrentItem());
        }
    }

    /**
     * Copies in 8 KB chunks and rethrows any IOException after logging it, so exportPhoto can
     * delete the destination file.
     */
    private static void copyAssetToFile(AssetFileDescriptor source, File dest) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(source.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dest));

            int read;
            // read returns -1 only at end of stream; a short read writes just the bytes actually
            // read.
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
                    // Closing the buffered output stream flushes its last buffered bytes; skipping
                    // it would truncate the copied image.
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 2, the storage request, is handled here; any other code is passed to
        // the superclass.
        switch (requestCode) {
            case 2: {
                // Was the permission granted?
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Yes, so set the wallpaper
                    setWallpaperFromPhoto(pager.getCurrentItem());
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void applyCaptionState(int index, boolean visible, boolean animate) {
        // The bounds check lets callers pass neighbours such as position + 1 from the last page
        // without crashing.
        if (index >= 0 && index < pagerAdapter.getCount()) {
            // Goes through the overridden instantiateItem, which returns the fragment already held
            // for this position or creates one, and records it in pageFragments. The cast assumes
            // every page is a PhotoViewerFragment, which getItem guarantees.
            PhotoViewerFragment page = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, index);

            if (page != null) {
                page.setCaptionsVisible(visible, animate);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Clears the pager's currentPhotoView before the newly selected page gets the caption
        // state.
        pager.currentPhotoView = null;

        // Animation is off because the page is already settling into view.
        applyCaptionState(position, captionsVisible, false);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int offsetPixels) {
        // While dragging, position is the page on the left and position + 1 is the one coming into
        // view; both are updated so the incoming page already shows the current caption state. On
        // the last page position + 1 equals getCount and is skipped.
        applyCaptionState(position, captionsVisible, false);
        applyCaptionState(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Do nothing.
    }

    /**
     * pageFragments maps position to a weak reference, so the map never keeps a fragment alive
     * after the state adapter drops it.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> pageFragments = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            // The page count comes only from the files array; getItem indexes the titles and
            // captions arrays at the same position, so they must be at least as long.
            return getResources().getStringArray(R.array.Gallery151123_photo_files).length;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f = null;

            Resources res = getResources();

            if (res != null) {
                String imageFiles[] = res.getStringArray(R.array.Gallery151123_photo_files);
                String imageTitles[] = res.getStringArray(R.array.Gallery151123_photo_titles);
                String imageCaptions[] = res.getStringArray(R.array.Gallery151123_photo_captions);

                if (imageFiles != null && imageTitles != null && imageCaptions != null) {
                    // Passes captionsVisible so a page created later starts with the current
                    // toggle state instead of needing an update afterwards.
                    f = PhotoViewerFragment.newInstance("Gallery151123/gallery_796829_728754_151123/" + imageFiles[position], imageTitles[position], imageCaptions[position], captionsVisible, viewerSettings);
                }
            }

            return f;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Lets the superclass save and remove the fragment first, then clears the tracked
            // reference.
            super.destroyItem(container, position, object);

            // Clean up the reference we have to the page (if one exists)
            WeakReference<Fragment> fragRef = pageFragments.get(position);

            if (fragRef != null) {
                // The map entry stays, but its referent is now null, so the caption loop skips
                // this position.
                fragRef.clear();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass either returns a fragment it already holds for this position or calls
            // getItem to make a new one.
            Object f = super.instantiateItem(container, position);

            if (f != null) {
                // Maintain a reference to the currently active fragment so it can be cleaned up
                // when the adapter destroys it.
                PhotoViewerFragment frag = (PhotoViewerFragment) f;

                // Null out any old fragment (this shouldn't really get called, but just in case...)
                WeakReference<Fragment> fragRef = pageFragments.get(position);

                if (fragRef != null) {
                    fragRef.clear();
                }

                // Add the new fragment to the tracking map
                pageFragments.put(position, new WeakReference<Fragment>(frag));
            }

            return f;
        }
    }

    private Intent createShareIntent(int index) {
        Intent shareIntent = null;

        // Returns null when sharing is off or the index has no asset; otherwise it returns a
        // chooser wrapping an ACTION_SEND intent.
        if (shareEnabled) {
            // Create a share intent.
            if (shareEnabled) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                String filePath = getPhotoAssetPath(index);
                if (filePath != "") {
                    // The stream is a content URI for the app's asset provider with the asset path
                    // appended, so receiving apps read the photo straight from the assets and no
                    // copy to storage is needed.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.mivorio.dev728754.app796829.provider.FileAssetProvider/" + filePath));
                } else {
                    shareIntent = null;
                }
            }
        }

        if (shareIntent != null) {
            // Wraps the intent in a chooser, so the system always lists the target apps under the
            // share_using title.
            shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
        }

        return shareIntent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // The captions toggle is removed entirely when captions are not on by default.
            if (!captionsEnabledByDefault) {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            // The share item is added in code rather than in the inflated menu, so its ID must
            // match the R.id.share case in onOptionsItemSelected.
            MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                    //noinspection deprecation
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content banner into the same layout slot that onCreate fills.
        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.set_as_wallpaper:
                checkStoragePermissionThenSet();
                break;
            case R.id.share:
                startActivity(createShareIntent(pager.getCurrentItem()));
                break;
            case R.id.captions:
                // The global flag is flipped first, so pages created from now on through getItem
                // or scrolling pick up the new state.
                captionsVisible = !captionsVisible;
                int curItem = pager.getCurrentItem();

                // Only the visible page fades; off-screen pages switch instantly in the loop
                // below.
                applyCaptionState(curItem, captionsVisible, true);

                // Now update all the other pages
                for (int index = 0; index < pagerAdapter.getCount(); index++) {
                    Fragment fragment = null;
                    // Positions never instantiated, or already destroyed, yield no fragment; they
                    // read the flag when they are next built.
                    WeakReference<Fragment> fragRef = pagerAdapter.pageFragments.get(index);

                    if (fragRef != null) {
                        fragment = fragRef.get();
                    }

                    // Casting null is allowed, so a missing fragment just leaves frag null.
                    PhotoViewerFragment frag = (PhotoViewerFragment) fragment;

                    if (index != curItem && frag != null) {
                        // Update the caption state for other pages after starting the fade of the current page (to avoid
                        // any possible problems with threading).
                        frag.setCaptionsVisible(captionsVisible, false);
                    }
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        // Returns true for the three handled items; other items are delegated to the superclass.
        return true;
    }

    private String getPhotoAssetPath(int index) {
        // Returns the empty string for an out-of-range index or a blank entry; the callers use
        // that as their "no photo" signal.
        String filePath = "";
        String[] files = getResources().getStringArray(R.array.Gallery151123_photo_files);

        if (index >= 0 && index < files.length) {
            if (!"".equals(files[index])) {
                // Uses the same asset folder prefix as getItem, so the shared, exported and
                // displayed files all match.
                filePath = "Gallery151123/gallery_796829_728754_151123/" + files[index];
            }
        }

        return filePath;
    }

    private void setWallpaperFromPhoto(int index) {
        if (wallpaperEnabled) {
            // If Build.VERSION.SDK_INT < 9, we use the old way to set the wallpaper ('wallpaper' will always be false if we are on API 8 or lower).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.canUseChooser()) {
                if (wallpaperEnabled) {
                    String filePath = getPhotoAssetPath(index);

                    if (filePath != "") {
                        // The photo is copied to public storage first because the "set as"
                        // handlers work on a MediaStore entry, not on an app asset.
                        Uri destPath = exportPhoto(index, wallpaperEnabled);
                        File dest = new File(destPath.getPath());

                        // Convert a "file://..." URI into a "content://..." URI (the wallpaper picker likes to work on indexed media). Check
                        // if there's already a content URI and if not, create one.

                        Uri contentUri = null;
                        String absPath = dest.getAbsolutePath();

                        // See if we can find a match in the EXTERNAL_CONTENT_URI
                        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{absPath}, null);

                        if (cursor != null && cursor.moveToFirst()) {
                            // We found a match, so use that URI
                            int imageID = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                            // The row ID is appended to the collection URI: an ID of 42 yields
                            // EXTERNAL_CONTENT_URI + "/42".
                            contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(imageID));
                        } else {
                            // No match, so insert the content. If successful, the URI returned by the insert will be the new content URI.
                            if (dest.exists()) {
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.DATA, absPath);

                                // Insert the new content into the relevant URI
                                contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            }
                        }
                        // Closed in both branches, since the cursor is opened before the match
                        // test.
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (contentUri != null) {
                            // ACTION_ATTACH_DATA is the system "set as" action; the flags let the
                            // chosen app read the content URI.
                            Intent wallpaperPickerIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                            wallpaperPickerIntent.setDataAndType(contentUri, "image/*");
                            wallpaperPickerIntent.putExtra("mimeType", "image/*");
                            wallpaperPickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            Intent chooser = Intent.createChooser(wallpaperPickerIntent, getString(R.string.set_as_chooser_title));
                            // The chooser runs in a new task.
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            getActivityTitleForAnalytics();

                            try {
                                startActivity(chooser);
                            } catch (ActivityNotFoundException e) {
                                // Fall back to using the wallpaper manager
                                if (WallpaperSupport.hasFallback()) {
                                    WallpaperSupport.runFallback(this);
                                } else {
                                    try {
                                        if (filePath != "") {
                                            // Set before setStream, so the broadcast that follows
                                            // a successful change triggers the success toast.
                                            wallpaperPending = true;
                                            InputStream stream = getResources().getAssets().open(filePath);
                                            WallpaperManager manager;
                                            manager = WallpaperManager.getInstance(this);
                                            try {
                                                manager.setStream(stream);
                                            } finally {
                                                stream.close();
                                            }

                                            getActivityTitleForAnalytics();
                                        }
                                    } catch (IOException e2) {
                                        // Resets the flag so a later, unrelated wallpaper change
                                        // does not show a stale success toast.
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    } catch (NullPointerException e2) {
                                        // Resources exception
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // We're on API 8 or lower and we want to set the wallpaper from the current photo, so set it using the Wallpaper Manager
                String filePath = getPhotoAssetPath(index);

                if (filePath != "") {
                    try {
                        wallpaperPending = true;
                        InputStream stream = getResources().getAssets().open(filePath);
                        WallpaperManager manager = WallpaperManager.getInstance(this);
                        try {
                            manager.setStream(stream);
                        } finally {
                            stream.close();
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery151123_activity_title);

        // Restores the caption flag before the adapter exists, so the first pages are built with
        // it; a state bundle without the key defaults to visible.
        captionsVisible = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabledByDefault;

        viewerSettings = AppSettings.getInstance(this);

        // Register to receive notification from the system wallpaper manager when the wallpaper has actually been set
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // The matching unregisterReceiver call is in onDestroy.
        registerReceiver(wallpaperReceiver, intentFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);

        final float dpMargin = 16.0f;
        // Converts 16 dp to pixels for the current screen: at a density of 2.0 this gives 32 px
        // between pages.
        int pageMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpMargin, getResources().getDisplayMetrics());

        pager.setPageMargin(pageMarginPx);

        pager.setAdapter(pagerAdapter);
        // The activity itself receives the page callbacks that keep captions in sync.
        pager.setOnPageChangeListener(this);

        int index = -1;

        if (useIntentIndex) {
            Intent intent = getIntent();
            Bundle intentExtras = intent.getExtras();

            if (intentExtras != null) {
                // -1 means no index was supplied, and the pager then stays on its first page.
                index = intentExtras.getInt("index_position", -1);
            }

            if (index != -1) {
                // Jumps without a scroll animation, since the activity is just opening.
                pager.setCurrentItem(index, false);
            }
        }

        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled) {
            // Context items are told apart by group ID, 1 for wallpaper and 3 for share, because
            // each item ID is Menu.NONE.
            menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
        }

        if (shareEnabled) {
            menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = pager.getCurrentItem();

        if (index != -1) {
            // Dispatches on the group ID that onCreateContextMenu assigned.
            switch (item.getGroupId()) {
                case 1:
                    // Set as wallpaper
                    if (wallpaperEnabled) {
                        checkStoragePermissionThenSet();
                    }
                    break;
                case 2:
                    // Group 2 is consumed without any action.
                    break;
                case 3:
                    // Share
                    if (shareEnabled) {
                        Intent shareIntent = createShareIntent(index);

                        // Null when sharing is off or the index has no asset, so startActivity is
                        // skipped.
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
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery151123_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen is reachable depends on the "material" theme being enabled.
        return themeChecker.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected int getDetailOverridesResId() {
        // Swaps each unpinned detail style for its pinned counterpart, keeping the with-image or
        // no-image choice; any other style passes through unchanged.
        int retVal = super.getDetailOverridesResId();

        if (retVal == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            retVal = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else {
            if (retVal == R.style.DetailOverrides_UnpinnedNoImage) {
                retVal = R.style.DetailOverrides_PinnedNoImage;
            }
        }

        return retVal;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // Saved under the same key that onCreate and onRestoreInstanceState read.
            savedInstanceState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restored before the superclass call, so the flag is already current if restoring the
            // pager state creates fragments.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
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
    public void onDestroy() {
        super.onDestroy();
        // Must be paired with the registerReceiver call in onCreate, because unregisterReceiver
        // throws IllegalArgumentException for a receiver that is not registered.
        unregisterReceiver(wallpaperReceiver);
    }
}
