/*
 * Shows a swipeable gallery of photos stored as app assets, with one fragment per page and menus
 * to toggle captions, share the current photo and set it as wallpaper. The activity is its own
 * page-change listener, so each scroll or selection pushes the shared captionState into the
 * visible fragments through applyCaptionState. The adapter keeps weak references to the fragments
 * it has built, so the caption toggle can reach existing pages without creating new ones. Setting
 * a wallpaper first passes through ensureStoragePermission and onRequestPermissionsResult. Then
 * exportPhoto copies the asset to public storage, and setAsWallpaper hands a media-store URI to a
 * chooser, with a direct WallpaperManager path as the fallback.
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
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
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

/**
 * Pager activity over the gallery's asset photos with caption toggling, sharing and
 * set-as-wallpaper. It registers itself with setOnPageChangeListener in onCreate, so
 * onPageScrolled and onPageSelected below are driven by the pager.
 */
public class Gallery151172 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    PhotoViewPager pager;
    PhotoPagerAdapter adapter;

    /**
     * Static, so every instance of this activity shares one checker; only isParentReachable uses
     * it.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    int lastPosition = -1;
    /**
     * When true, onCreate opens the pager at the intent extra index_position instead of the first
     * page.
     */
    private boolean openAtIndex = false;
    /**
     * Gates the wallpaper entries in both menus and the whole body of setAsWallpaper.
     */
    private boolean wallpaperEnabled = false;
    /**
     * Gates the share entries; createShareIntent returns null when this is false.
     */
    private boolean shareEnabled = true;
    /**
     * Caption visibility for a fresh launch; when false, the captions menu item is removed.
     */
    private boolean captionsEnabledByDefault = true;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
     * activity.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Set just before a direct WallpaperManager.setStream call, so the receiver toasts only for
     * wallpaper changes started here; cleared after the toast or on IOException.
     */
    private boolean wallpaperPending = false;
    /**
     * Caption visibility shared by every page; onCreate and onRestoreInstanceState overwrite this
     * initial copy from the saved bundle.
     */
    private boolean captionState = captionsEnabledByDefault;
    /**
     * Fetched in onCreate and passed to every fragment that getItem builds, so it must be set
     * before the pager asks for pages.
     */
    private AppSettings settings = null;

    /**
     * The state adapter may destroy fragments that move away from the current page and rebuild
     * them later, so the fragments map tracks which fragments currently exist.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
      public PhotoPagerAdapter(FragmentManager fm) {
        super(fm);
      }

      @Override
      public Fragment getItem(int position) {
        Resources res = getResources();
        if (res != null) {
          // The three arrays are read again on every call rather than cached.
          String[] photoFiles = res.getStringArray(R.array.Gallery151172_photo_files);
          String[] photoTitles = res.getStringArray(R.array.Gallery151172_photo_titles);
          String[] captions = res.getStringArray(R.array.Gallery151172_photo_captions);
          if (photoFiles != null && photoTitles != null && captions != null) {
            // All three arrays are indexed by the same position, but getCount uses only
            // photo_files, so titles and captions must be at least as long as photo_files. The path
            // prefix must match the one in getPhotoPath.
            return PhotoViewerFragment.newInstance("Gallery151172/gallery_796829_728754_151172/" + photoFiles[position], photoTitles[position], captions[position], captionState, settings);
          }
        }
        // Reached when resources or one of the arrays is unavailable; no fragment is produced for
        // the page.
        return null;
      }

      @Override
      public int getCount() {
        // The page count comes only from photo_files, e.g. five file names give pages 0 to 4.
        return getResources().getStringArray(R.array.Gallery151172_photo_files).length;
      }

      /**
       * Maps each position to the latest fragment instantiated there. destroyItem clears the
       * reference but keeps the key, so a lookup can return a reference whose get yields null.
       */
      Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

      @Override
      public Object instantiateItem(ViewGroup container, int position) {
        // The superclass returns the fragment it still holds for this position or builds one
        // through getItem; the cast below expects getItem to produce only PhotoViewerFragment.
        Object object = super.instantiateItem(container, position);
        if (object != null) {
          PhotoViewerFragment fragment = (PhotoViewerFragment)object;
          WeakReference<Fragment> reference = fragments.get(position);
          // Clearing the old reference before replacing it keeps a position from pointing at an
          // earlier fragment.
          if (reference != null) {
            reference.clear();
          }
          fragments.put(position, new WeakReference<Fragment>(fragment));
        }
        return object;
      }

      @Override
      public void destroyItem (ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // The map entry stays in place; only its referent is dropped, and the caption loop treats
        // that as no fragment.
        WeakReference<Fragment> reference = fragments.get(position);
        if (reference != null) {
          reference.clear();
        }
      }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int offsetPixels) {
      // During a drag, the page at position and the one to its right can both be on screen, so
      // both get the current state without animation. On the last of five pages, position 4 also
      // tries 5, which applyCaptionState ignores.
      applyCaptionState(position, captionState, false);
      applyCaptionState(position + 1, captionState, false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
      pager.currentPhotoView = null;
      // The newly selected page gets the shared caption state in case it was built before the last
      // toggle.
      applyCaptionState(position, captionState, false);
    }

    private void applyCaptionState(int position, boolean visible, boolean animated) {
      // Positions outside 0 to count-1, such as -1, are skipped. instantiateItem returns the
      // existing fragment or builds one, and it records the fragment in the fragments map either
      // way.
      if (position >= 0 && position < adapter.getCount()) {
        PhotoViewerFragment fragment = (PhotoViewerFragment)adapter.instantiateItem(pager, position);
        if (fragment != null) {
          fragment.setCaptionsVisible(visible, animated);
        }
      }
    }

    private final class WallpaperReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
        // The wallpaper-changed broadcast fires for any wallpaper change; the flag limits the
        // toast to changes started here, and resetting it gives one toast per attempt.
        if (wallpaperPending) {
          Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
          wallpaperPending = false;
        }
      }
    }

  public Gallery151172() {
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Pairs with registerReceiver in onCreate.
    unregisterReceiver(wallpaperReceiver);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.photo_main);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Gallery151172_activity_title);
  }

  @Override
  protected  String getActivityTypeForAnalytics() {
    return "Photo";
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
  protected boolean isParentReachable() {
    // The parent activity is reachable only when the "material" theme is enabled.
    return themeChecker.isThemeEnabled(this, "material");
  }

  @Override
  protected int getDetailOverridesResId() {
    // Maps each unpinned detail style to its pinned counterpart, e.g. UnpinnedNoImage becomes
    // PinnedNoImage; any other style is returned unchanged.
    int resid = super.getDetailOverridesResId();
    if (resid == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
      return R.style.DetailOverrides_PinnedWithBackgroundImage;
    }
    if (resid == R.style.DetailOverrides_UnpinnedNoImage) {
      return R.style.DetailOverrides_PinnedNoImage;
    }
    return resid;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Gallery151172_activity_title);
    // On recreation the saved value is used, and true if the key is absent; on a fresh start the
    // default applies.
    captionState = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabledByDefault;
    settings = AppSettings.getInstance(this);

      IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    // Listens for ACTION_WALLPAPER_CHANGED so WallpaperReceiver can confirm a wallpaper set
    // through WallpaperManager.
    registerReceiver(wallpaperReceiver, filter);

    // Setup the adapter
    adapter = new PhotoPagerAdapter(this.getSupportFragmentManager());

    pager = findViewById(R.id.pager);
    // 16dp is converted to pixels for the current screen, e.g. 32 px at density 2.0.
    pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
    pager.setAdapter(adapter);

    pager.setOnPageChangeListener(this);
    // index stays -1 when there are no extras or the key is missing, which leaves the pager on
    // page 0.
    if (openAtIndex) {
      int index = -1;
      Bundle extras = getIntent().getExtras();
      if (extras != null) {
        index = extras.getInt("index_position", -1);
      }
      if (index != -1) {
        pager.setCurrentItem(index, false);
      }
    }

    AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      // Runs after onCreate and re-reads the same key, so both places must agree on
      // "CaptionState".
      captionState = savedInstanceState.getBoolean("CaptionState", true);
    }
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (savedInstanceState != null) {
      // The key written here must match the one read in onCreate and onRestoreInstanceState.
      savedInstanceState.putBoolean("CaptionState", captionState);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
    // The inflated captions and wallpaper items are removed according to the flags; share is added
    // in code with an icon and always shown as an action.
    if (menu != null) {
      if (!captionsEnabledByDefault) {
        menu.removeItem(R.id.captions);
      }
      if (!wallpaperEnabled) {
        menu.removeItem(R.id.set_as_wallpaper);
      }
    }
    if (shareEnabled) {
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
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.set_as_wallpaper:
      // The wallpaper is not set here; ensureStoragePermission calls setAsWallpaper either at once
      // or after the permission result arrives.
      ensureStoragePermission();
        return true;
      case R.id.captions:
        // The current page animates its change, while every other built page switches instantly.
        captionState = !captionState;
        int current = pager.getCurrentItem();
        applyCaptionState(current, captionState, true);
        // Reads the weak map directly instead of calling instantiateItem, so pages that were never
        // built or were destroyed are skipped and pick up the state when they are next shown.
        for (int position = 0; position < adapter.getCount(); ++position) {
          // Only update fragments that already exist; do not create new ones
          Fragment fragment = null;
          WeakReference<Fragment> reference = adapter.fragments.get(position);
          if (reference != null) {
            fragment = reference.get();
          }
          PhotoViewerFragment f = (PhotoViewerFragment)fragment;
          // The current page is skipped because it was already updated with animation above.
          if (position != current && f != null) {
            f.setCaptionsVisible(captionState, false);
          }
        }
        return true;
      case R.id.share:
          // Shares the page shown now through the chooser built by createShareIntent.
          startActivity(createShareIntent(pager.getCurrentItem()));
          return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Read by the rationale dialog's OK handler, which runs after this method returns; it holds 2,
   * the code onRequestPermissionsResult checks.
   */
  private int permissionRequestCode;

  /**
   * With permission already granted, the wallpaper is set at once. Otherwise a rationale dialog is
   * shown first when the platform asks for one, or the request is made directly; the grant then
   * arrives in onRequestPermissionsResult.
   */
  private void ensureStoragePermission() {
    int requestCode = 2;
    permissionRequestCode = requestCode;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Display a message explaining to the user why the app needs permission
        // Show the prompt when the user selects OK from the dialog

        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dlg, int btn) {
            // Only OK requests the permission; Cancel closes the dialog and nothing more happens.
            if (btn == DialogInterface.BUTTON_POSITIVE) {
              ActivityCompat.requestPermissions(Gallery151172.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  permissionRequestCode);
            }
          }
        };

        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .create();
        dialog.show();
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      setAsWallpaper(pager.getCurrentItem());
    }

  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {

    // Code 2 is the one both request paths use; any other code goes to the superclass.
    if (requestCode == 2) {
      // Request for read & write permission.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        // Permission Granted
        setAsWallpaper(pager.getCurrentItem());
      }
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  private Uri exportPhoto(int position, boolean useAsWallpaper) {
    String photoPath = getPhotoPath(position);
    Uri uri = null;
    if (photoPath != "") {
      // The asset path parses as a relative URI, so the last segment is the bare file name, e.g.
      // "a.png".
      uri = Uri.parse(photoPath);
      if (uri != null) {
        File targetFile;
        String fileName = uri.getLastPathSegment();
        // The extension keeps its dot, e.g. "a.jpg" gives ".jpg". A file name without a dot
        // gives "".
        String extension = (fileName.lastIndexOf(".") >= 0) ? fileName.substring(fileName.lastIndexOf(".")) : "";
        // In wallpaper mode the name becomes "wallpaper" and the original extension is kept, e.g.
        // "a.png" gives "wallpaper.png"; with no usable name it falls back to "wallpaper.jpg".
        if (useAsWallpaper) {
          if (fileName != null && !"".equals(fileName)) {
            extension = (fileName.lastIndexOf(".") >= 0) ? fileName.substring(fileName.lastIndexOf(".")) : "";
            fileName = "wallpaper";
          } else {
            fileName = "wallpaper";
            extension = ".jpg";
          }
        } else {
          // Otherwise the original name is kept, falling back to "image.jpg" only when there is no
          // name.
          if (fileName == null || "".equals(fileName)) {
            fileName = "image";
            extension = ".jpg";
          }
        }
        File photoDirectory;
        // Chooses the public Pictures directory through the API when the SDK level allows it, or
        // builds the same location by hand below that level.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
          photoDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Tour de France");
        } else {
          photoDirectory = new File (Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Tour de France");
        }
        if (!photoDirectory.exists()) {
          photoDirectory.mkdirs();
        }

        String path = photoDirectory.getAbsolutePath();
        if (path != null) {
          path = uniqueFilePath(path, fileName, extension);
        }

        if (path != null) {
          uri = Uri.parse(path);
          if (uri != null) {
            targetFile = new File(uri.getPath());
          } else {
            targetFile = null;
          }
        } else {
          uri = null;
          targetFile = null;
        }
        if (targetFile != null) {
          try {
            AssetManager am = getResources().getAssets();
            // openFd throws an IOException for an asset stored compressed in the package; that
            // lands in the catch below.
            AssetFileDescriptor afd = am.openFd(photoPath);
            copyAsset(afd, targetFile);
            // The scan runs in the background, so setAsWallpaper also inserts a media row itself
            // when its query finds none yet.
            Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScannerIntent.setData(uri);
            this.sendBroadcast(mediaScannerIntent);
          }
          catch (IOException ex) {
            ex.printStackTrace();
            // Removes a partly written copy so a broken file is not left in the pictures folder.
            targetFile.delete();
          }
        }
      }
    }
    return uri;
  }

  private static String uniqueFilePath(String directory, String fileName, String extension) {
    String uniqueName = fileName + extension;
    File destFile = new File(directory, uniqueName);
    int fileCount = 0;
    while (destFile.exists()) {
      fileCount++;
      uniqueName = fileName + fileCount + extension;
      destFile = new File(directory, uniqueName);
    }
    return "file://" + directory + File.separator + uniqueName;
  }

  /**
   * Streams the asset through an 8 KB buffer. Errors are logged and rethrown, so exportPhoto can
   * delete the target file, and both streams are closed in finally.
   */
  private static void copyAsset(AssetFileDescriptor assetDescriptor, File destFile) throws IOException {
    byte[] buffer = new byte[8192];
    InputStream in = null;
    OutputStream out = null;
    try {
      in = new BufferedInputStream(assetDescriptor.createInputStream());
      out = new BufferedOutputStream(new FileOutputStream(destFile));
      int len;
      while ((len = in.read(buffer)) != -1) {
        out.write(buffer, 0, len);
      }
    } catch (IOException ex) {
      ex.printStackTrace();
      throw ex;
    } finally {
      try {
        if (in != null) {
          in.close();
        }
        if (out != null) {
          out.close();
        }
      } catch (IOException ex) {
        ex.printStackTrace();
        throw ex;
      }
    }
  }

  /**
   * Returns the asset path with the same prefix getItem uses, or "" for an out-of-range position
   * or an empty entry; each caller tests for "" before going on.
   */
  private String getPhotoPath(int position) {
    String[] photoArray = getResources().getStringArray(R.array.Gallery151172_photo_files);
    if (!(position < 0 || position >= photoArray.length) && !"".equals(photoArray[position])) {
      return "Gallery151172/gallery_796829_728754_151172/" + photoArray[position];
    }
    return "";
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    menu.setHeaderTitle(R.string.photo_context_menu_title);
    if (wallpaperEnabled) {
      // Context items are told apart by group id, 1 for wallpaper and 3 for share, not by item id.
      menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
    }
    if (shareEnabled) {
      menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = pager.getCurrentItem();
    if (position != -1) {
      // Group 2 is consumed with no action; any other group goes to the superclass.
      switch (item.getGroupId()) {
        case 1:
          if (wallpaperEnabled) {
            ensureStoragePermission();
          }
          return true;
        case 2:
          return true;
        case 3:
          if (shareEnabled) {
            Intent intent = createShareIntent(position);
            if (intent != null) {
              startActivity(intent);
            }
          }
          return true;
      }
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Builds a content URI from the provider authority plus the asset path, e.g.
   * ".../Gallery151172/.../a.jpg", with the MIME type fixed to image/jpeg, then wraps it in a
   * chooser. It returns null when sharing is disabled or the path is empty.
   */
  private Intent createShareIntent(int position) {
    Intent intent = null;
    if (shareEnabled) {
      if (shareEnabled) {
        intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        String photoPath = getPhotoPath(position);
        if (photoPath != "") {
          Uri uri = Uri.parse("content://com.mivorio.dev728754.app796829.provider.FileAssetProvider" + "/" + photoPath);
          intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        } else {
          intent = null;
        }
      }
      if (intent != null) {
        intent = Intent.createChooser(intent, getString(R.string.share_using));
      }
    }
    return intent;
  }

  /**
   * On newer SDKs, or when a chooser can be used, it exports a copy, resolves a media-store URI
   * for it and offers an attach-data chooser, falling back when no activity handles that. Older
   * devices stream the asset straight into WallpaperManager.
   */
  private void setAsWallpaper(int position) {
    if (wallpaperEnabled) {
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.canUseChooser()) {
        if (wallpaperEnabled) {
          String filePath = getPhotoPath(position);
          if (filePath != "") {
            Uri uri = exportPhoto(position, wallpaperEnabled);
            File file = new File(uri.getPath());

            String absolutePath = file.getAbsolutePath();
            ContentResolver contentResolver = getContentResolver();
            // Looks for an existing media row whose DATA column equals the exported file's
            // absolute path.
            Cursor cur = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{absolutePath}, null);

            if (cur != null && cur.moveToFirst()) {
              int id = cur.getInt(cur.getColumnIndex(MediaStore.MediaColumns._ID));
              // Turns the row id into a content URI, e.g. id 42 gives the external images URI with
              // "/42" appended.
              uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));

            } else if (file.exists()) {
              // No row yet, since the scan from exportPhoto may not have finished, so one is
              // inserted pointing at the file.
              ContentValues values = new ContentValues();
              values.put(MediaStore.MediaColumns.DATA, absolutePath);
              uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            } else {
              uri = null;
            }
            if (cur != null) {
              cur.close();
            }
            if (uri != null) {
              Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
              intent.setDataAndType(uri, "image/*");
              intent.putExtra("mimeType", "image/*");
              // The grant flags let the chosen app open the content URI.
              intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                  | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

              intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              getActivityTitleForAnalytics();
              try {
                startActivity(intent);
              } catch (ActivityNotFoundException e) {
                // No one can handle the "attach data" intent, try the old way...
                if (WallpaperSupport.hasFallback()) {
                  WallpaperSupport.runFallback(this);
                  return;
                }
                try {
                  String assetPath = getPhotoPath(position);
                  if (assetPath != "") {
                    try {
                      // Set before setStream, so the wallpaper-changed broadcast finds it true and
                      // shows the success toast.
                      wallpaperPending = true;
                      InputStream ims = getResources().getAssets().open(assetPath);
                      WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                      try {
                        wallpaperManager.setStream(ims);
                      } finally {
                        ims.close();
                      }
                      getActivityTitleForAnalytics();
                    }
                    catch (IOException ex) {
                      wallpaperPending = false;
                      Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                  }
                }
                catch (NullPointerException npe) {
                  // Ignore.
                }
              }
            }
          }
        }
      } else {
        try {
          // On SDKs below that level without chooser support, the asset is streamed directly, and
          // the stream is closed even when setStream throws.
          String filePath = getPhotoPath(position);
          if (filePath != "") {
            wallpaperPending = true;
            InputStream ims = getResources().getAssets().open(filePath);
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
            try {
              wallpaperManager.setStream(ims);
            } finally {
              ims.close();
            }
            getActivityTitleForAnalytics();
          }
        }
        catch (IOException ex) {
            wallpaperPending = false;
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
          }
      }
    }
  }
}
