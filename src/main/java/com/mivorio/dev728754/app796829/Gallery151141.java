/*
 * Shows a fixed set of asset photos in a swipeable pager, with one fragment per entry of the
 * photo-file string array. A caption on/off state is shared by every page and kept across
 * recreation under the "CaptionState" key. From the menus, the current photo can be shared through
 * a content URI or set as wallpaper. Setting the wallpaper first secures the storage permission,
 * then copies the asset to a uniquely named file in the public pictures folder, finds or adds its
 * media-store row, and offers it through an attach-data chooser. A direct stream path is the
 * fallback, and a later wallpaper-changed broadcast confirms it with a toast. The adapter keeps
 * weak references to built fragments so that caption toggles can reach pages that already exist.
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

public class Gallery151141 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only listens while the activity
     * exists.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    private AppSettings settings = null;
	/**
	 * Set only by setAsWallpaperOld just before it writes the stream, so the success toast follows
	 * only a direct set made here. It is cleared by the toast or by a failed set.
	 */
	private boolean wallpaperPending = false;
    /**
     * Always set to 2 before a request, which is the case onRequestPermissionsResult handles.
     */
    private int permissionRequestCode;
	PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    int currentIndex = -1;
    /**
     * When true, onCreate opens the pager at the "index_position" extra instead of the first page.
     */
    private boolean openAtIndex = false;
	/**
	 * Gates the wallpaper context-menu entry, the wallpaper options item, and setAsWallpaper
	 * itself.
	 */
	private boolean wallpaperEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Starting caption state for a fresh launch. When false, the captions toggle is also removed
     * from the options menu.
     */
    private boolean captionsDefault = true;
	
	/**
	 * One caption state shared by all pages; new fragments receive it and the toggle pushes it to
	 * existing ones.
	 */
	private boolean captionsVisible = captionsDefault;
	
    @Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int offsetPixels) {
		// Both position and position + 1 get the current caption state without animation.
		// setCaptionsVisible ignores an index outside the adapter's range, so position + 1 past
		// the last page does nothing.
		setCaptionsVisible(position, captionsVisible, false);
		setCaptionsVisible(position + 1, captionsVisible, false);
	}

	@Override
	public void onPageSelected(int position) {
        pager.currentPhotoView = null;
		setCaptionsVisible(position, captionsVisible, false);
	}

    /**
     * ACTION_WALLPAPER_CHANGED fires for any wallpaper change on the device, so the pending flag
     * limits the toast to one per direct set made by this activity.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

    private Uri copyImageToPictures(int pos, boolean wallpaper) {
        Uri uri = null;
        String nameBase;
        String nameExt;
        String assetPath = getPhotoAssetPath(pos);
        if (assetPath != "") {
            Uri assetUri = Uri.parse(assetPath);
            if (assetUri != null) {
                String srcName = assetUri.getLastPathSegment();
                // The extension keeps its leading dot; a name without a dot gets "" as its
                // extension.
                String srcNameExt = (srcName.lastIndexOf(".") >= 0) ? srcName.substring(srcName.lastIndexOf(".")) : "";
                nameBase = srcName;
                nameExt = srcNameExt;

                // Wallpaper copies share one base name and keep the source extension, falling back
                // to ".jpg" when the source name is empty.
                if (wallpaper) {
                    nameBase = "wallpaper";
                    if (srcName != null && !"".equals(srcName)) {
                        nameExt = (srcName.lastIndexOf(".") >= 0) ? srcName.substring(srcName.lastIndexOf(".")) : "";
                    } else {
                        nameExt = ".jpg";
                    }
                } else {
                    if (srcName == null || "".equals(srcName)) {
                        nameBase = "image";
                        nameExt = ".jpg";
                    }
                }

                File target = null;
                // From API 8 the public pictures directory is used; older versions build the same
                // Pictures subfolder path from the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    File picturesFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    target = new File(picturesFile, File.separator + "Tour de France");
                } else {
                    File sdcardFile = Environment.getExternalStorageDirectory();
                    target = new File(sdcardFile + File.separator + "Pictures" + File.separator + "Tour de France");
                }

                if (!target.exists()) {
                    target.mkdirs();
                }

                String targetPath = target.getAbsolutePath();
                String destPath = null;
                File destFile = null;

                if (targetPath != null) {
                    destPath = uniqueFilePath (targetPath, nameBase, nameExt);
                }

                if (destPath != null) {
                    uri = Uri.parse(destPath);

                    if (uri != null) {
                        destFile = new File(uri.getPath());
                    }
                }

                if (destFile != null) {
                    try {
                        // openFd throws for an asset stored compressed in the package; that
                        // IOException lands in the catch, which removes the file.
                        AssetFileDescriptor afd = getResources().getAssets().openFd(assetPath);
                        copyAssetToFile(afd, destFile);
                        // Asks the media scanner to index the new file so it appears in gallery
                        // apps.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        destFile.delete();
                    }
                }
            }
        }

        return uri;
    }

    /**
     * Copies the asset bytes in 8 KB chunks. Any IOException is logged and rethrown to the caller,
     * and both streams are closed in the finally block. Closing the buffered output flushes its
     * last partial chunk.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File file) throws IOException {
        InputStream fin = null;
        OutputStream fout = null;

        try {
            byte[] buffer = new byte[8192];
            int bytes;

            fin = new BufferedInputStream( afd.createInputStream() );
            fout = new BufferedOutputStream( new FileOutputStream(file) );

            // read returns -1 only at end of stream; each loop writes just the bytes actually
            // read.
            while ( (bytes = fin.read(buffer)) != -1 ) {
                fout.write(buffer, 0, bytes);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (fin != null){ fin.close(); }
                if (fout != null) {fout.close(); }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    // Appends an increasing number to the name until no file with that name exists
    private static String uniqueFilePath(String path, String filename, String ext) {
        int index = 0;

        File unique = new File(path, filename + ext);

        // With "wallpaper" and ".jpg", where wallpaper.jpg and wallpaper1.jpg exist, the loop
        // tries wallpaper1.jpg and then settles on wallpaper2.jpg.
        while (unique.exists()) {
            unique = new File(path, filename + (++index) + ext);
        }

        return "file://" + path + File.separator + unique.getName();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }
	
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery151141_activity_title);
    }

    @Override
    protected int getDetailOverridesResId() {
        // The two unpinned detail styles are swapped for their pinned counterparts; any other
        // style passes through unchanged.
        int resId = super.getDetailOverridesResId();

        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        } else {
            return resId;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * One checker shared by all instances of the activity.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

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
    protected void setContentView() {
        setContentView(R.layout.photo_main);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery151141_activity_title);

        if (savedInstanceState != null) {
            // Missing key defaults to visible; onRestoreInstanceState reads the same key again
            // later.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsVisible = captionsDefault;
        }

        this.settings = AppSettings.getInstance(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, filter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
    	pager = findViewById(R.id.pager);
        // Converts 16 dp to pixels for the gap between pages; at a display density of 2.0 this
        // gives 32 px.
        int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        pager.setPageMargin(margin);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        if (openAtIndex) {
            int idx = -1;
            Bundle bundle = getIntent().getExtras();

            if (bundle != null) {
                idx = bundle.getInt("index_position", -1);
            }

            // -1 means the extra was missing, and the pager then stays on its first page.
            if (idx != -1) {
                pager.setCurrentItem(idx, false);
            }
        }

        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
    }

    /**
     * Items are told apart by group id rather than item id: group 1 is wallpaper and group 3 is
     * share, matching the switch in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu (ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, view, info);
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled) {
            menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
        }

        if (shareEnabled) {
            menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
        }
    }
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// This local hides the field of the same name and always reflects the pager's actual page.
		int currentIndex = pager.getCurrentItem();

        if (currentIndex != -1) {
		    switch (item.getGroupId()) {
		    case 1:
			    if (wallpaperEnabled) {
                    checkStoragePermission();
                }
                break;
            // onCreateContextMenu adds no item in group 2; such an item would be consumed with no
            // action.
            case 2:
                break;
            case 3:
                if (shareEnabled) {
                    Intent shareIntent = createShareIntent(currentIndex);

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
		    }

            return true;
        }

        return super.onContextItemSelected(item);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null) {
            // The captions toggle appears only when captions start out visible.
            if (!captionsDefault) {
                menu.removeItem(R.id.captions);
            }

			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

        // The share item is added in code rather than from the menu resource, and it is pinned to
        // the toolbar with its icon.
        if (shareEnabled) {
            MenuItem menuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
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
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(wallpaperReceiver);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch (item.getItemId())        // Handle item selection
        {
            case R.id.share:
                // Uses the same chooser-wrapped intent as the context-menu share.
                startActivity(createShareIntent(pager.getCurrentItem()));
                result = true;
                break;

			case R.id.set_as_wallpaper:
                checkStoragePermission();
				result = true;
				break;
			case R.id.captions:
				// The current page animates its caption change; other live pages switch at once,
				// so an off-screen page is already in the right state when swiped to.
				captionsVisible = !captionsVisible;
				
				int currentIndex = pager.getCurrentItem();
				setCaptionsVisible(currentIndex, captionsVisible, true);
				
				// Only pages whose weak reference is still set are updated. Pages destroyed or
				// collected are rebuilt by getItem with the new captionsVisible value.
				for (int i = 0; i < pagerAdapter.getCount(); i++) {
					PhotoViewerFragment pvf = null;
					WeakReference<Fragment> reference = pagerAdapter.fragments.get(i);

					if (reference != null) {
						pvf = (PhotoViewerFragment) reference.get();
					}
					
					if (i != currentIndex && pvf != null) {
						pvf.setCaptionsVisible(captionsVisible, false);
					}
				}
				
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
        }
		
		return result;
	}

    private void checkStoragePermission() {
        permissionRequestCode = 2;
        // Already granted goes straight to setAsWallpaper; otherwise the request result arrives in
        // onRequestPermissionsResult under the same code.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Explain why storage access is needed before asking again
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String msg = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Both dialog buttons share this listener; only OK goes on to request the
                        // permission.
                        if (which != DialogInterface.BUTTON_POSITIVE) {
                            return;
                        }

                        ActivityCompat.requestPermissions(Gallery151141.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                permissionRequestCode);
                    }
                };

                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .create()
                        .show();

            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pager.getCurrentItem());
                }
                return;
            }

            default: {
                super.onRequestPermissionsResult (requestCode, permissions, grantResults);
            }
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
	}

    @Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Same key and default as onCreate. It is read before super so the state is set before
			// the framework restores the views.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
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
			// Saved under the key that onCreate and onRestoreInstanceState read.
			outState.putBoolean("CaptionState", captionsVisible);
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
	
	/**
	 * Builds an ACTION_SEND intent whose stream is a content URI made from the provider authority
	 * plus the asset path, wrapped in a chooser. It returns null when sharing is off or the index
	 * has no asset. The MIME type is image/jpeg whatever the file's extension.
	 */
	private Intent createShareIntent(int currentIndex) {
        Intent shareIntent = null;

        if (shareEnabled) {
            final Intent tmpIntent = new Intent(Intent.ACTION_SEND);
            tmpIntent.setType("image/jpeg");

            String imagePath = getPhotoAssetPath(currentIndex);

            if (imagePath != "") {
                tmpIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(
                        "content://com.mivorio.dev728754.app796829.provider.FileAssetProvider/" + imagePath));
                shareIntent = tmpIntent;
            }
        }

        if (shareIntent != null) {
            String chooserTitle = getString(R.string.share_using);
            shareIntent = Intent.createChooser(shareIntent, chooserTitle);
        }

		return shareIntent;
	}

	private String getPhotoAssetPath(int currentIndex) {
		// The array is reloaded on each call, so it always matches getCount.
		String[] kAssets = getResources().getStringArray(R.array.Gallery151141_photo_files);
        String asset = "";

        // For index 0 with an entry "p1.jpg", the result is the gallery asset folder prefix plus
        // "p1.jpg". A negative index, an index past the end, or an empty entry gives "".
        if (currentIndex >= 0 && currentIndex < kAssets.length && !"".equals(kAssets[currentIndex])) {
            asset = "Gallery151141/gallery_796829_728754_151141/" + kAssets[currentIndex];
        }

        return asset;
	}

    private void setAsWallpaper(int currentIndex) {
		if (wallpaperEnabled) {

			// Below API 9 without chooser support, the wallpaper is written directly; otherwise it
			// goes through the media store and a chooser.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.canUseChooser()) {
                setAsWallpaperOld(currentIndex);
            } else {

                if (wallpaperEnabled) {
                    String assetPath = getPhotoAssetPath(currentIndex);

                    if (assetPath != "") {

                        Uri uri = copyImageToPictures(currentIndex, wallpaperEnabled);
                        File file = new File(uri.getPath());
                        Cursor cur = null;

                        String filePath = file.getAbsolutePath();

                        uri = null;
                        // Looks up an existing media-store row whose DATA column equals the copied
                        // file's absolute path.
                        cur = getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Images.ImageColumns._ID},
                                MediaStore.Images.Media.DATA + "=? ",
                                new String[]{filePath}, null);

                        if (cur != null && cur.moveToFirst()) {
                            int id = cur.getInt(cur.getColumnIndex(MediaStore.MediaColumns._ID));
                            // A row with id 42 becomes EXTERNAL_CONTENT_URI followed by "/42".
                            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (file.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, filePath);
                            uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        if (cur != null) {
                            cur.close();
                        }

                        if (uri != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(uri, "image/*");
                            intent.putExtra("mimeType", "image/*");

                            // Lets the app picked in the chooser read the media-store URI.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            // The chooser is started in a new task.
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            getActivityTitleForAnalytics();

                            try {
                                startActivity(chooser);
                            } catch (ActivityNotFoundException e) {
                                // With no activity to handle the chooser, the wallpaper falls back
                                // first to the WallpaperSupport routine if present, otherwise to
                                // the direct stream set.
                                if (WallpaperSupport.hasFallback()) {
                                    WallpaperSupport.runFallback(this);
                                } else {
                                    try {
                                        setAsWallpaperOld(currentIndex);
                                    } catch (NullPointerException ignored) {
                                    }
                                }
                            }
                        }
                    }
                }
			}
		}
	}

    // Sets the wallpaper directly from the asset stream
    private void setAsWallpaperOld(int currentIndex) {
        String assetPath = getPhotoAssetPath(currentIndex);
        if (assetPath != "") {
            try {
                // Set before setStream so that the wallpaper-changed broadcast it triggers finds
                // the flag and shows the success toast.
                wallpaperPending = true;
                InputStream img = getResources().getAssets().open(assetPath);
                try {
                    WallpaperManager.getInstance(this).setStream(img);
                } finally {
                    // The asset stream is closed even when setStream throws; that IOException then
                    // reaches the catch below.
                    img.close();
                }

                getActivityTitleForAnalytics();
            } catch (IOException ioe) {
                // Clears the flag so a later unrelated wallpaper change does not show the success
                // toast.
                wallpaperPending = false;
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
        }
    }
	
	private void setCaptionsVisible(int index, boolean visible, boolean animate) {
		// Out-of-range indices are ignored, which lets onPageScrolled pass position + 1 on the
		// last page.
		if (index >= 0 && index < pagerAdapter.getCount()) {
			// instantiateItem returns the fragment already held for this position, or builds one
			// through getItem. Either way it is recorded in the adapter's weak-reference map.
			PhotoViewerFragment pvf = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, index);
			
			if (pvf != null) {
				pvf.setCaptionsVisible(visible, animate);
			}
		}
	}
	
	/**
	 * Builds one PhotoViewerFragment per photo-file entry. fragments maps each position to a weak
	 * reference of its current fragment, which lets caption changes reach live pages without
	 * keeping destroyed ones in memory.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<>();
	    
	    public PhotoPagerAdapter(FragmentManager fm) {
	        super(fm);
	    }
	    
	    @Override
	    public final void destroyItem(ViewGroup container, int position, Object object) {
	        super.destroyItem(container, position, object);
	        
	        WeakReference<Fragment> reference = fragments.get(position);
	        
	        if (reference != null) {
	        	// The reference is cleared but its key stays, so lookups for this position then
	        	// get null until it is instantiated again.
	        	reference.clear();
	        }
	    }
	    
	    @Override
	    public final int getCount() {
			// Page count is the length of the photo-file array, read fresh on each call.
			return getResources().getStringArray(R.array.Gallery151141_photo_files).length;
	    }
	    
	    @Override
	    public final Fragment getItem(int position) {
	    	Resources resources = getResources();
	    	
        	if (resources != null) {
        		String[] kAssets = resources.getStringArray(R.array.Gallery151141_photo_files);
        		// The titles and captions arrays are indexed by the same position, so each must be
        		// at least as long as the file array or getItem throws.
        		String[] kTitles = resources.getStringArray(R.array.Gallery151141_photo_titles);
        		String[] kCaptions = resources.getStringArray(R.array.Gallery151141_photo_captions);
        		
        		if (kAssets != null && kTitles != null && kCaptions != null) {
	        		String assetPath = "Gallery151141/gallery_796829_728754_151141/" + kAssets[position];
	        		
	        		// New pages take the current shared caption state, so a page rebuilt after a
	        		// toggle matches the others.
	        		return PhotoViewerFragment.newInstance(
	        				assetPath, kTitles[position], kCaptions[position], captionsVisible, settings);
        		}
        	}
	    	
	    	return null;
	    }

	    @Override
	    public final Object instantiateItem(ViewGroup container, int position) {	
	        // The parent returns the fragment it already holds for this position or one made by
	        // getItem.
	        Object item = super.instantiateItem(container, position);
	        
	        if (item != null) {
	        	PhotoViewerFragment pvf = (PhotoViewerFragment)item;
	        	
	        	WeakReference<Fragment> reference = fragments.get(position);
		        
		        if (reference != null) {
		        	// Any older reference for this position is cleared before the new one replaces
		        	// it in the map.
		        	reference.clear();
		        }

                fragments.put(position, new WeakReference<Fragment>(pvf));
	        }
	        
	        return item;
	    }
	}
}
