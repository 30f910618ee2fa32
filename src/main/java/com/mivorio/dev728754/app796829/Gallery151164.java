/*
 * Shows a swipeable gallery of photos bundled as app assets, one fragment per page, with captions
 * that can be toggled, sharing, and setting the current photo as wallpaper. Three parallel string
 * arrays (files, titles, captions) feed the pager adapter, and getPhotoPath turns a page index
 * into the asset path that the sharing, saving and wallpaper code all use. The caption flag
 * captionsVisible is shared state. It is saved and restored across recreation, read when each page
 * fragment is created, and pushed to live fragments through applyFragmentState and the adapter's
 * weak fragment cache. Setting a wallpaper first goes through ensureStoragePermission, which
 * either calls setAsWallpaper at once or leaves it to onRequestPermissionsResult with request code
 * 2.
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

/**
 * Acts as its own page change listener so that caption state follows swipes as well as menu
 * toggles.
 */
public class Gallery151164 extends MivorioActivity implements ViewPager.OnPageChangeListener {

	int selectedIndex = -1;
	private boolean useIndexExtra = false;
	private boolean wallpaperEnabled = false;
	private boolean shareEnabled = true;
	private boolean captionsDefault = true;
	private int storagePermissionRequestCode;
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager viewPager;
	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired, since
	 * unregistering a receiver that is not registered throws.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Set just before a direct WallpaperManager call so that only a wallpaper change made from
     * this screen produces the success toast; cleared on failure or once the toast shows.
     */
    private boolean wallpaperPending = false;
    /**
     * Initialized from captionsDefault, which is declared above it and so already holds true when
     * this initializer runs; onCreate then overwrites it from saved state.
     */
    private boolean captionsVisible = captionsDefault;
    private AppSettings settings = null;

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static ThemeChecker themeChecker = new ThemeChecker();

    /**
     * Handles ACTION_WALLPAPER_CHANGED broadcasts; a change that arrives while wallpaperPending is
     * false, such as one made by another app, is ignored.
     */
    private class WallpaperReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully,Toast.LENGTH_LONG).show();
                // Clearing the flag limits the toast to one per wallpaper set from this screen.
                wallpaperPending = false;
            }
        }

    }

    @Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery151164_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

    @Override
    protected int getDetailOverridesResId() {
        // Unpinned detail styles are swapped for their pinned counterparts, both with and without
        // a background image; any other style id from the base class passes through unchanged.
        int overridesId = super.getDetailOverridesResId();
        if (overridesId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            overridesId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (overridesId == R.style.DetailOverrides_UnpinnedNoImage) {
            overridesId = R.style.DetailOverrides_PinnedNoImage;
        }
        return overridesId;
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
        // The parent screen is reachable only when the material theme is enabled.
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
	public boolean onContextItemSelected(MenuItem item) {
        // Acts on the page currently shown in the pager rather than on the view the menu was
        // opened from.
        int position = viewPager.getCurrentItem();

        if (position != -1) {
            // Group ids match those given to menu.add in onCreateContextMenu: 1 for wallpaper and
            // 3 for share.
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        // Wallpaper goes through the storage permission check, which ends in
                        // setAsWallpaper for the current page once permission is held.
                        ensureStoragePermission();
                    }
                    return true;

                case 2:
                    return true;

                case 3:
                    if (shareEnabled) {
                        Intent shareIntent = createShareIntent(position);
                        // createShareIntent returns null when sharing is off or the page has no
                        // photo file, and then nothing is started.
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                default:
			        return super.onContextItemSelected(item);
		    }
        } else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery151164_activity_title);

        // A missing key defaults to true; with no saved state the default flag is used, so a fresh
        // screen starts with captions shown.
        captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsDefault;
        settings = AppSettings.getInstance(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Listens for wallpaper changes so that a success toast can follow a direct
        // WallpaperManager call.
        registerReceiver(wallpaperReceiver, filter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

		viewPager = findViewById(R.id.pager);

		int MIN_DISTANCE = 200;

		// 200 * 0.08 gives 16 dp between pages, converted to pixels for this screen; at a density
		// of 2.0 that is 32 px.
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MIN_DISTANCE * 0.08f, getResources()
				.getDisplayMetrics());
		viewPager.setPageMargin(margin);

		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);

        // The launching intent picks the start page only when the index extra is enabled; a
        // missing extra or -1 leaves the pager on page 0.
        if (this.useIndexExtra) {
            int index = -1;
            Bundle extrasBundle = getIntent().getExtras();
            if (extrasBundle != null) {
                index = extrasBundle.getInt("index_position", -1);
            }
            if (index != -1) {
                // Passing false jumps straight to the page without a scroll animation.
                viewPager.setCurrentItem(index, false);
            }
        }

		// onDelayedAdLoad repeats this same banner load into contentAdLayout.
		AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.photo_context_menu_title);
        // Only enabled features get an item, and the group ids 1 and 3 given here are what
        // onContextItemSelected switches on.
        if (wallpaperEnabled) {
            menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
        }

        if (shareEnabled) {
            menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // The inflated menu holds captions and wallpaper items, and each is removed when its
            // feature is off.
            if (!captionsDefault) {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
			// The share item is added in code rather than inflated, and it always shows in the
			// toolbar with the share icon.
			MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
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
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(wallpaperReceiver);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.captions:
                // Only the current page animates the change. Other live
                // fragments are found through the weak cache; pages not yet created read
                // captionsVisible in getItem.
                captionsVisible = !captionsVisible;
                int currentPage = viewPager.getCurrentItem();
                applyFragmentState(currentPage, captionsVisible, true);
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment fragment = null;
                    // A missing entry or a fragment that has already been collected leaves
                    // fragment null, and that page is skipped.
                    WeakReference<Fragment> wr = pagerAdapter.fragmentCache.get(i);
                    if (wr != null) {
                        fragment = wr.get();
                    }
                    PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
                    if ((i != currentPage) && (photoFragment != null)) {
                        photoFragment.setCaptionsVisible(captionsVisible, false);
                    }
                }
                return true;
			case R.id.set_as_wallpaper:
                // Takes the same permission path as the context menu's wallpaper item.
                ensureStoragePermission();
                return true;

			case R.id.share:
                // Starts the share chooser for the page currently on screen.
                startActivity(createShareIntent(viewPager.getCurrentItem()));
                return true;

            default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
		// Ignore
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int offsetPixels) {
        // While dragging, the page at position and the one to its right can both be visible, so
        // both get the current caption state; at the last page position + 1 is out of range and
        // applyFragmentState skips it.
        applyFragmentState(position, captionsVisible, false);
        applyFragmentState(position + 1, captionsVisible, false);
    }

	@Override
	public final void onPageSelected(int position) {
        // currentPhotoView is cleared before the caption state is applied to the page.
        viewPager.currentPhotoView = null;
        applyFragmentState(position, captionsVisible, false);
    }

	@Override
	protected void onPause() {
		super.onPause();
	}

    private void applyFragmentState(int position, boolean showCaption, boolean animate) {
        // Out-of-range positions, such as -1 or getCount(), are ignored.
        if ((position >= 0) && (position < pagerAdapter.getCount())) {
            // FragmentStatePagerAdapter returns the fragment it already holds for this position or
            // creates one through getItem; the override below also records it in the weak cache.
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, position);
            if (fragment != null) {
                fragment.setCaptionsVisible(showCaption, animate);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 is the one ensureStoragePermission uses; any other code goes to the base class.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsWallpaper(viewPager.getCurrentItem());
        }
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Uses the same key and default as onCreate and onSaveInstanceState.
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
            // onCreate and onRestoreInstanceState read the flag back under this key.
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
     * Streams the asset into the file through an 8 KB buffer; an IOException is logged and
     * rethrown so the caller can delete the partly written file.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFile, File file) throws IOException {

        InputStream inputFromAsset = null;
        OutputStream outputToFile = null;

        try {
            final byte[] buffer = new byte[8192];
            int bytesRead;

            inputFromAsset = new BufferedInputStream(assetFile.createInputStream());
            outputToFile = new BufferedOutputStream(new FileOutputStream(file));
            while ((bytesRead = inputFromAsset.read(buffer)) != -1) {
                outputToFile.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Both streams are closed in the finally block, whether or not the copy succeeded.
            try {
                if (inputFromAsset != null) {
                    inputFromAsset.close();
                }
                if (outputToFile != null) {
                    outputToFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	/**
	 * Builds an ACTION_SEND for a JPEG whose stream is a content URI, made of the app's provider
	 * authority followed by the asset path, and wraps it in a chooser.
	 */
	private Intent createShareIntent(int index) {
        Intent result = null;
        if (shareEnabled) {
            Intent shareIntent = null;
            if (this.shareEnabled) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                String photoPath = getPhotoPath(index);
                if (photoPath != "") {
                    // The asset path from getPhotoPath is appended after the authority, so the
                    // provider receives that same relative path.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.mivorio.dev728754.app796829.provider.FileAssetProvider" + "/" + photoPath));
                } else {
                    shareIntent = null;
                }
            }
            if (shareIntent != null) {
                result = Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return result;
    }

	private Uri saveImageToStorage(int index, boolean isWallpaper) {

		Uri sharedUri = null;

		String assetFileName = getPhotoPath(index);
		if (assetFileName != "") {
			File sharedFile = null;
			sharedUri = Uri.parse(assetFileName);
			if (sharedUri != null) {
				String suppliedFileName = sharedUri.getLastPathSegment();
				String defaultName = "image";
				String defaultExtension = ".jpg";
				if (isWallpaper) {
					defaultName = "wallpaper";
				}
				String extension = defaultExtension;
				String baseName = defaultName;
				if (suppliedFileName != null && !"".equals(suppliedFileName)) {
					// For a last segment of photo.jpg the extension is .jpg; a name without a dot
					// gets an empty extension.
					extension = (suppliedFileName.lastIndexOf(".") >= 0) ? suppliedFileName.substring(suppliedFileName.lastIndexOf(".")) : "";
					// Wallpapers get a fixed name, other images keep the asset's file name
					baseName = isWallpaper ? defaultName : suppliedFileName;
				} else {
					// With no usable file name, a wallpaper copy becomes wallpaper.jpg and any
					// other image becomes image.jpg, before uniqueness numbering.
					baseName = defaultName;
					extension = defaultExtension;
				}

				File directory;
				// From API 8 the platform's public Pictures folder is used; older versions build
				// the same Pictures path under the storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator
						+ "Tour de France");
				} else {
					directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator
						+ "Tour de France");
				}
				if (!directory.exists()) {
					directory.mkdirs();
				}

				String directoryPath = directory.getAbsolutePath();
				if (directoryPath != null) {
					directoryPath = uniqueFileUri(directoryPath, baseName, extension);
				}
				if (directoryPath != null) {
					sharedUri = Uri.parse(directoryPath);
					if (sharedUri != null) {
						sharedFile = new File(sharedUri.getPath());
					}
				} else {
					sharedUri = null;
				}

				if (sharedFile != null) {
					try {
						// openFd needs the asset to be stored uncompressed in the package; for a
						// compressed asset it throws an IOException, which is handled below.
						copyAssetToFile(getResources().getAssets().openFd(assetFileName), sharedFile);
						// Announce to the media scanner that we have a new image. 
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sharedUri));						
					} catch (IOException e) {
						e.printStackTrace();
						// Removes the partly written file so no broken image stays in the pictures
						// folder.
						sharedFile.delete();
					}
				}
				
			}
		}
		return sharedUri;
	}

    private static String uniqueFileUri(String directoryPath, String fileName, String extension) {
        int count = 0;
        File file = new File(directoryPath, fileName + extension);
        while (file.exists()) {
            count++;
            file = new File(directoryPath, fileName + count + extension);
        }
        return "file://" + directoryPath + File.separator + file.getName();
    }

    private void ensureStoragePermission() {
        // Stored in a field because the dialog's click listener reads it later;
        // onRequestPermissionsResult expects this same value, 2.
        storagePermissionRequestCode = 2;

        // If permission is already held, the wallpaper is set at once; otherwise a rationale
        // dialog or a direct request follows, and the wallpaper is then set only from
        // onRequestPermissionsResult.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //Permission has not been granted and must be requested
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //App needs to provide a rationale
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons share this listener, but only the positive one requests
                        // permission, so cancel ends the flow with no wallpaper.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(
                                    Gallery151164.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    storagePermissionRequestCode
                            );
                        }
                    }
                };
                android.support.v7.app.AlertDialog requestPermissionDialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(rationale)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .create();
                requestPermissionDialog.show();

            } else {
                //Permission request can be made immediately
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            setAsWallpaper(viewPager.getCurrentItem());
        }
    }

	/**
	 * Sets the current photo as wallpaper. On API 9 and up, or when
	 * WallpaperSupport.canUseChooser() is true, the photo is copied to storage and offered to
	 * other apps through an ACTION_ATTACH_DATA chooser. Otherwise the asset stream goes straight
	 * to WallpaperManager.
	 */
	private void setAsWallpaper(final int index) {

        if (wallpaperEnabled) {

            // GINGERBREAD is API 9; from there, or when the chooser is supported, the image is
            // handed to another app instead of being set directly.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || (WallpaperSupport.canUseChooser())) {
                if (wallpaperEnabled) {
                    String assetFileName = getPhotoPath(index);
                    if (assetFileName != "") {
                        // The wallpaper copy is written to public storage so that the chosen app
                        // can read it through MediaStore.
                        Uri sharedUri = saveImageToStorage(index, true);
                        File file = new File(sharedUri.getPath());
                        String absolutePath = file.getAbsolutePath();

                        // Looks up an existing MediaStore row by file path; if the copy is already
                        // indexed its id gives the content URI, otherwise a new row is inserted
                        // for the path.
                        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Images.Media._ID},
                                MediaStore.Images.Media.DATA + "=? ",
                                new String[]{absolutePath}, null);
                        Uri mediaUri = null;
                        if ((cursor != null) && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            // For id 42 the URI is the external images URI with /42 appended.
                            mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (file.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, absolutePath);
                            mediaUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (mediaUri != null) {
                            Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                            attachIntent.setDataAndType(mediaUri, "image/*");
                            attachIntent.putExtra("mimeType", "image/*");
                            // Gives the receiving app read and write access to the content URI for
                            // this request.
                            attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent chooserIntent = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            try {
                                getActivityTitleForAnalytics();
                                startActivity(chooserIntent);
                            } catch (ActivityNotFoundException e) {
                                // If no app accepts the attach request, a WallpaperSupport
                                // fallback runs when one exists; otherwise the asset goes straight
                                // to WallpaperManager.
                                if (WallpaperSupport.hasFallback()) {
                                    WallpaperSupport.runFallback(this);
                                } else {
                                    // No activity can handle the image, set the wallpaper directly
                                    try {
                                        if (assetFileName != "") {

                                            try {
                                                // Set before setStream so that the WALLPAPER_CHANGED
                                                // broadcast that follows produces the success toast.
                                                wallpaperPending = true;
                                                InputStream source = getResources().getAssets().open(assetFileName);
                                                WallpaperManager wm = WallpaperManager.getInstance(this);
                                                try {
                                                    wm.setStream(source);
                                                } finally {
                                                    // The asset stream is closed even when setStream
                                                    // throws.
                                                    source.close();
                                                }

                                                getActivityTitleForAnalytics();
                                            } catch (IOException e1) {
                                                // Reset so that a later, unrelated wallpaper change
                                                // does not trigger the success toast.
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException e1) {
                                        // Ignored
                                    }
                                }
                            }
                        }

                    }
                }
            } else {
                // Direct path for older platforms without chooser support: the asset stream is
                // applied with no copy to storage.
                String assetFileName = getPhotoPath(index);
                if (assetFileName != "") {

                    try {
                        wallpaperPending = true;
                        InputStream source = getResources().getAssets().open(assetFileName);
                        WallpaperManager wm = WallpaperManager.getInstance(this);
                        try {
                            wm.setStream(source);
                        } finally {
                            source.close();
                        }

                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }

                }
            }
        }

    }

	/**
	 * Maps a page index to an asset path inside the gallery's asset folder; an index out of range
	 * or an empty entry in the file array gives an empty string, which callers treat as no photo.
	 * Index 0 with entry a.jpg gives Gallery151164/gallery_796829_728754_151164/a.jpg.
	 */
	private String getPhotoPath(int index) {

		String photoPath = "";
        Resources res = getResources();
        String[] photoFiles = res.getStringArray(R.array.Gallery151164_photo_files);

		if ((index >= 0 && index < photoFiles.length) && !"".equals(photoFiles[index])) {
			photoPath = "Gallery151164/gallery_796829_728754_151164/" + photoFiles[index];
		}
		return photoPath;
	}

    /**
     * Creates pages from the three resource arrays and keeps a weak reference to each live
     * fragment by position, so the activity can reach pages that are off screen but still alive
     * when captions are toggled.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Weak references let destroyed fragments be collected; entries are replaced in
         * instantiateItem and cleared rather than removed in destroyItem, so a lookup can return a
         * reference whose referent is null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object)
        {
            super.destroyItem(container, position, object);
            // Clearing the reference after the base class removes the fragment keeps the caption
            // loop from updating a destroyed page.
            WeakReference<Fragment> wr = fragmentCache.get(position);
            if (wr != null) {
                wr.clear();
            }
        }

        @Override
        public final int getCount() {

            // The page count is the length of the file array, read on each call; the title and
            // caption arrays need at least as many entries, since getItem indexes them with the
            // same position.
            return Gallery151164.this.getResources().getStringArray(R.array.Gallery151164_photo_files).length;

        }

        @Override
        public final Fragment getItem(int position) {

            Fragment photo = null;

            Resources res = getResources();
            if (res != null) {
                String[] photoFiles = res.getStringArray(R.array.Gallery151164_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Gallery151164_photo_titles);
                String[] photoCaptions = res.getStringArray(R.array.Gallery151164_photo_captions);

                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    // Uses the same folder prefix as getPhotoPath, but without its empty-entry
                    // check.
                    String photoPath = "Gallery151164/gallery_796829_728754_151164/" + photoFiles[position];
                    String photoTitle = photoTitles[position];
                    String photoCaption = photoCaptions[position];

                    // captionsVisible is captured when the fragment is created; later toggles
                    // reach it through setCaptionsVisible.
                    photo = PhotoViewerFragment.newInstance(photoPath, photoTitle, photoCaption, captionsVisible, settings);
                }
            }

            return photo;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if (item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) item;
                // Any older reference for this position is cleared before the new one replaces it.
                WeakReference<Fragment> wr = fragmentCache.get(position);
                if (wr != null) {
                    wr.clear();
                }
                fragmentCache.put(position, new WeakReference<Fragment>(fragment));
            }

            return item;
        }

    }

}
