/*
 * Shows a swipeable pager of bundled photos. The photo paths, titles and captions come from three
 * parallel string-array resources, and each page is a PhotoViewerFragment. A caption-visibility
 * flag lives on the activity, survives recreation through the saved-state bundle, and reaches
 * pages through applyPhotoState and the adapter's weak fragment cache. Menu actions toggle
 * captions, share the current photo through a content URI, or set it as wallpaper after a
 * storage-permission check. Wallpaper either streams the asset straight to WallpaperManager, or
 * exports it to public picture storage and offers a chooser on its MediaStore URI; a registered
 * receiver confirms success with a toast.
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

public class Gallery151160 extends MivorioActivity implements ViewPager.OnPageChangeListener
{
	/**
	 * One static ThemeChecker shared by all instances; only isParentReachable uses it.
	 */
	private static MivorioActivity.ThemeChecker parentHelper = new MivorioActivity.ThemeChecker();

	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager viewPager;
	int selectedIndex = -1;

	/**
	 * Holds the request code that the rationale dialog's OK button reuses; it is assigned in
	 * checkStoragePermission before the dialog can be shown.
	 */
	private int permissionRequestCode;
	private static final int CODE_PERMISSIONS_REQUEST_EXTERNAL_STORAGE = 2;

	/**
	 * Fixed feature switches. openAtIndex gates reading the start position in onCreate. With
	 * wallpaperEnabled false, setWallpaperFromPhoto does nothing and both menus leave out the
	 * wallpaper entry.
	 */
	private boolean openAtIndex = false;
	private boolean wallpaperEnabled = false;
	private boolean shareEnabled = true;
	private boolean captionsEnabled = true;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it exists for the whole activity
	 * lifetime.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	/**
	 * Set just before a direct WallpaperManager.setStream call, so the receiver toasts only for
	 * wallpaper changes this activity started. It is cleared on failure or after the toast.
	 */
	private boolean wallpaperPending = false;

	/**
	 * Starts from captionsEnabled, but onCreate and onRestoreInstanceState overwrite it from the
	 * saved bundle when one exists.
	 */
	private boolean captionsVisible = captionsEnabled;
	/**
	 * Stays null until onCreate; getItem hands it to every new fragment.
	 */
	private AppSettings preferences = null;

	/**
	 * Builds page fragments on demand and also keeps a position-to-fragment map of weak
	 * references. A caption toggle can then reach pages that are already built without the map
	 * keeping them alive.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			Resources resources = getResources();
			if (resources != null) {
				String[] photoFiles = resources.getStringArray(R.array.Gallery151160_photo_files);
				String[] photoTitles = resources.getStringArray(R.array.Gallery151160_photo_titles);
				String[] photoCaptions = resources.getStringArray(R.array.Gallery151160_photo_captions);
				if ((photoFiles != null) && (photoTitles != null) && (photoCaptions != null)) {
					fragment = PhotoViewerFragment.newInstance("Gallery151160/gallery_796829_728754_151160/" + photoFiles[position], photoTitles[position], photoCaptions[position], captionsVisible, preferences);
				}
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// The page count is re-read from the files array on each call.
			return getResources().getStringArray(R.array.Gallery151160_photo_files).length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object item = super.instantiateItem(container, position);
			if (item != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment)item;
				WeakReference<Fragment> ref = fragmentCache.get(position);
				if (ref != null) {
					ref.clear();
				}
				fragmentCache.put(position, new WeakReference<Fragment>(fragment));
			}
			return item;
		}


		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only the weak reference is cleared and the map entry stays. Later lookups get null,
			// and onOptionsItemSelected skips those pages.
			super.destroyItem(container, position, object);
			WeakReference<Fragment> ref = fragmentCache.get(position);
			if (ref != null) {
				ref.clear();
			}
		}
	}

	private Uri exportPhoto(int position, boolean isWallpaper) {
		Uri photoPathUri = null;
		String photoPath = getPhotoPath(position);
		if (photoPath != "") {
			Uri photoUri = Uri.parse(photoPath);
			String outputFileName;
			String extension;
			if (photoUri != null) {
				String fileName;
				fileName = photoUri.getLastPathSegment();
				// The extension keeps its dot and is taken from the last dot, so "a.b.png" gives
				// ".png". A name without a dot gets an empty extension.
				extension = (fileName.lastIndexOf(".") >= 0) ? fileName.substring(fileName.lastIndexOf(".")) : "";
				outputFileName = fileName;
				// Wallpaper exports are always named "wallpaper" plus the source extension.
				// Repeated exports are therefore numbered by uniqueFilePath: wallpaper.jpg,
				// wallpaper1.jpg, wallpaper2.jpg and so on.
				if (isWallpaper) {
					outputFileName = "wallpaper";
					if ((fileName == null) || ("".equals(fileName))) {
						extension = ".jpg";
					} else {
						extension = (fileName.lastIndexOf(".") >= 0) ? fileName.substring(fileName.lastIndexOf(".")) : "";
					}
				} else {
					if ((fileName == null) || ("".equals(fileName))) {
						outputFileName = "image";
						extension = ".jpg";
					}
				}

				File outputFolder;
				// From API 8 the platform's public Pictures directory is used; older builds
				// assemble the equivalent path from the storage root by hand.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					outputFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Tour de France");
				} else {
					outputFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Tour de France");
				}
				// Creates the folder on first export.
				if (!outputFolder.exists()) {
					outputFolder.mkdirs();
				}
				String outputFolderPath = outputFolder.getAbsolutePath();
				String uniqueOutputPath = null;
				if (outputFolderPath != null) {
					uniqueOutputPath = uniqueFilePath(outputFolderPath, outputFileName, extension);
				}
				File outputFile = null;
				if (uniqueOutputPath != null) {
					photoPathUri = Uri.parse(uniqueOutputPath);
					if (photoPathUri != null) {
						outputFile = new File(photoPathUri.getPath());
					}
				}
				if (outputFile != null) {
					try {
						copyAssetToFile(getResources().getAssets().openFd(photoPath), outputFile);
						// The scan runs asynchronously, so setWallpaperFromPhoto's MediaStore
						// query may not see the new row yet and inserts one itself.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoPathUri));
					} catch (IOException e) {
						e.printStackTrace();
						// Removes the partly written file after any copy failure.
						outputFile.delete();
					}
				}
			}
		}
		return photoPathUri;
	}

	private static String uniqueFilePath(String outputFolderPath, String outputFileName, String extension) {
		int n = 0;
		File file = new File(outputFolderPath, outputFileName + extension);
		while(file.exists()) {
			n++;
			file = new File(outputFolderPath, outputFileName + n + extension);
		}
		return "file://" + outputFolderPath + File.separator + file.getName();
	}

	/**
	 * Sets the wallpaper at once when write-storage permission is already granted. Otherwise it
	 * requests the permission, and onRequestPermissionsResult continues the work. When a rationale
	 * is due, a dialog comes first: OK requests the permission and Cancel drops the action.
	 */
	private void checkStoragePermission() {
		permissionRequestCode = CODE_PERMISSIONS_REQUEST_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener(){
				public final void onClick(DialogInterface dialog, int which){
					switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							// Request permission from the user
							ActivityCompat.requestPermissions(Gallery151160.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							//No button clicked
							break;
					}
				}
			};
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				String messageText = getString(R.string.file_save_permission_request);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setMessage(messageText).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).create().show();
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, CODE_PERMISSIONS_REQUEST_EXTERNAL_STORAGE);
			}
		} else {
			// Permission already held, so the wallpaper step runs for the visible page.
			setWallpaperFromPhoto(viewPager.getCurrentItem());
		}
	}

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int offsetPixels) {
        // Refreshes the page at position and the one after it; for the last page, position + 1
        // is out of range and applyPhotoState ignores it.
        applyPhotoState(position, captionsVisible, false);
        applyPhotoState(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        viewPager.currentPhotoView = null;
        applyPhotoState(position, captionsVisible, false);
	}

	private void applyPhotoState(int position, boolean isCaptionVisible, boolean withAnimation) {
		// Out-of-range positions are ignored, so callers may pass neighbours such as position + 1.
		// Fetching through instantiateItem returns the live fragment, or builds one and records it
		// in fragmentCache.
		if ((position >= 0) && (position < pagerAdapter.getCount())) {
			PhotoViewerFragment frag = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, position);
			if (frag != null) {
				frag.setCaptionsVisible(isCaptionVisible, withAnimation);
			}
		}
	}

    /**
     * Streams the asset in 8 KB chunks until read returns -1. The finally block closes input and
     * then output; closing the buffered output flushes its tail. Any IOException, including one
     * from close, is logged and rethrown, so exportPhoto can delete the file.
     */
    private static void copyAssetToFile(AssetFileDescriptor fd, File outputFile) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(fd.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
            int readCount;
            while ((readCount = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, readCount);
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

    private Intent createShareIntent(int position) {
		Intent shareIntent = null;
		if (shareEnabled) {
			if (shareEnabled) {
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
				String photoPath = getPhotoPath(position);
				if (photoPath != "") {
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + "com.mivorio.dev728754.app796829.provider.FileAssetProvider/" + photoPath));
				} else {
					shareIntent = null;
				}
			}

			if (shareIntent != null) {
				shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
			}
		}
		return shareIntent;
	}

	/**
	 * The empty string means "no photo". It is returned for a negative or too-large position and
	 * for an empty entry in the files array.
	 */
	private String getPhotoPath(int position) {
    	String[] photoFiles = getResources().getStringArray(R.array.Gallery151160_photo_files);
    	String photoPath = "";
    	if ((position >= 0) && (position < photoFiles.length) && (!"".equals(photoFiles[position]))) {
    		photoPath = "Gallery151160/gallery_796829_728754_151160/" + photoFiles[position];
		}
		return photoPath;
	}

	/**
	 * Takes one of two routes. Below API 9, when WallpaperSupport.canUseChooser() is false, the
	 * asset is streamed straight into WallpaperManager. Otherwise the photo is exported, given a
	 * MediaStore URI and offered to other apps through an ACTION_ATTACH_DATA chooser.
	 */
	private void setWallpaperFromPhoto(int position) {
        // Assign a wallpaper
        if (wallpaperEnabled) {
			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !WallpaperSupport.canUseChooser()) {
				String photoPath = getPhotoPath(position);
				if (photoPath != "") {
					try {
						// Set before setStream so the WALLPAPER_CHANGED broadcast it triggers
						// produces the success toast.
						wallpaperPending = true;
						InputStream ims = getResources().getAssets().open(photoPath);
						try {
							WallpaperManager.getInstance(this).setStream(ims);
						} finally {
							ims.close();
						}
						getActivityTitleForAnalytics();
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				if (wallpaperEnabled) {
					Uri photoUri = null;
					String photoPath = getPhotoPath(position);
					if (photoPath != "") {
						// wallpaperEnabled is true on this path, so the export is named
						// "wallpaper".
						photoUri = exportPhoto(position, wallpaperEnabled);
						File file = new File(photoUri.getPath());

						String absPath = file.getAbsolutePath();
						// Matches the MediaStore row whose DATA column equals the exported file's
						// absolute path.
						String where = MediaStore.Images.Media.DATA + "=? ";
						String[] selectionArgs = {absPath};
						Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								new String[]{
										MediaStore.Images.ImageColumns._ID
								},
								where, selectionArgs, null
						);

						if (cursor != null && cursor.moveToFirst()) {
							// sets the photoUri to the image that already exists in the mediastore
							int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
							// Builds the row's content URI from its _ID; id 42 gives
							// EXTERNAL_CONTENT_URI/42.
							photoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
						} else if (file.exists()) {
							// add the image to the media store
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.ImageColumns.DATA, absPath);
							// insert returns the URI of the new row.
							photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						} else {
							// No row and no file, so no chooser is launched.
							photoUri = null;
						}
						if (cursor != null) {
							cursor.close();
						}

						// Set as system wallpaper
						if (photoUri != null) {
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(photoUri, "image/*");
							intent.putExtra("mimeType", "image/*");
							intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivityTitleForAnalytics();

							try {
								startActivity(intent);
							} catch (ActivityNotFoundException anfe) {
								// Runs when no activity handles the chooser. WallpaperSupport's
								// fallback is used when it reports one; otherwise the same direct
								// stream route as on old API levels applies.
								if (WallpaperSupport.hasFallback()) {
									WallpaperSupport.runFallback(this);
								} else {
									try {
										if (photoPath != "") {
											try {
												wallpaperPending = true;
												InputStream ims = getResources().getAssets().open(photoPath);
												try {
													WallpaperManager.getInstance(this).setStream(ims);
												} finally {
													ims.close();
												}
												getActivityTitleForAnalytics();
											} catch (IOException e) {
												wallpaperPending = false;
												Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
											}
										}

									} catch (NullPointerException npe) {
									}
								}
							}
						}
					}
				}
			}
		}
    }

    // This class will capture the wallpaper updated message and show an indication so that the user knows that it
	// succeeded.
	private final class WallpaperReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			// Only wallpaper set through setStream here raises the flag. Chooser-based changes and
			// changes made elsewhere therefore produce no toast.
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	@Override
	protected int getDetailOverridesResId() {
		// Swaps each of the two unpinned detail styles for its pinned counterpart; every other
		// style passes through unchanged.
		int themeId = super.getDetailOverridesResId();
		if (themeId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			themeId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (themeId == R.style.DetailOverrides_UnpinnedNoImage) {
			themeId = R.style.DetailOverrides_PinnedNoImage;
		}
		return themeId;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery151160_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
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
		// The parent screen is reachable only when the ThemeChecker reports the "material" theme
		// enabled.
		return parentHelper.isThemeEnabled(this, "material");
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
		// Photo index is not set, just let the default menu be shown
		final int position = viewPager.getCurrentItem();
		if (position != -1) {
			// Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share.
			// Group 2 is consumed with no action, and any other group goes to super.
			switch (item.getGroupId()) {
				case 1: {
					// Set as Wallpaper
					if (wallpaperEnabled) {
						// Wallpaper always goes through the permission check, which then calls
						// setWallpaperFromPhoto.
						checkStoragePermission();
					}
					break;
				}
				case 2:
					break;
				case 3:
					// Share photo
					if (shareEnabled) {
						Intent shareIntent = createShareIntent(position);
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery151160_activity_title);

		// A restored bundle wins, with true when the key is missing; a fresh start uses
		// captionsEnabled. This runs before the adapter exists, so the first pages get the right
		// flag.
		captionsVisible = savedInstanceState != null
				? savedInstanceState.getBoolean(
						SAVED_STATE_CAPTION_STATE, true)
				: captionsEnabled;
		preferences = AppSettings.getInstance(this);
		IntentFilter wallpaperIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(wallpaperReceiver, wallpaperIntentFilter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

		viewPager = findViewById(R.id.pager);
		// Converts 16dp to pixels for the gap between pages; at density 2.0 this gives 32 px.
		viewPager.setPageMargin((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		viewPager.setAdapter(pagerAdapter);

		viewPager.setOnPageChangeListener(this);

		if (openAtIndex) {
			Bundle extras = getIntent().getExtras();
			int position = -1;
			if (extras != null) {
				// -1 marks an absent extra, and the pager then stays on page 0. A present index
				// jumps without animation.
				position = extras.getInt("index_position", -1);
			}
			if (position != -1) {
				viewPager.setCurrentItem(position, false);
			}
		}

		// Show ads
		AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The group ids given to menu.add below are the ones onContextItemSelected switches on.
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
		// Entries for disabled features are removed. Share is added in code under R.id.share, so
		// onOptionsItemSelected handles it like an inflated item.
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null) {
			if (!captionsEnabled) {
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		if (shareEnabled) {
			MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Show ads
		AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Balances the registration in onCreate.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The visible page animates its caption change. Cached pages are updated silently, and
			// pages not yet built read the new flag in getItem.
			case R.id.captions:
				// Toggle caption visibility
				captionsVisible = !captionsVisible;

				// Tell the current visible fragment to hide/show its caption
				final int position = viewPager.getCurrentItem();
				applyPhotoState(position, captionsVisible, true);

				// Tell the other fragments to update their setting
				for (int i = 0; i < pagerAdapter.getCount(); i++) {
					Fragment cachedFrag = null;
					// The entry may be missing or cleared by destroyItem; both give null and the
					// page is skipped.
					WeakReference<Fragment> ref = pagerAdapter.fragmentCache.get(i);
					if (ref != null) {
						cachedFrag = ref.get();
					}
					PhotoViewerFragment fragForState = (PhotoViewerFragment) cachedFrag;
					if ((i != position) && (fragForState != null)) {
						fragForState.setCaptionsVisible(captionsVisible, false);
					}
				}
				return true;

			case R.id.set_as_wallpaper:
				// This item exists only when wallpaperEnabled is true, because onCreateOptionsMenu
				// removes it otherwise.
				checkStoragePermission();
				return true;

			case R.id.share:
                // Shares whichever page is visible when the item is tapped.
                final Intent shareIntent = createShareIntent(viewPager.getCurrentItem());
                startActivity(shareIntent);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Insert custom onPause actions below, for example saving a game state
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the storage code is handled here. A grant resumes the wallpaper action for the
		// visible page; any other code goes to super.
		switch (requestCode) {
			case CODE_PERMISSIONS_REQUEST_EXTERNAL_STORAGE:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// permission was granted, yay! Do the task you need
					setWallpaperFromPhoto(viewPager.getCurrentItem());
				} else {
					// No permission granted
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * Bundle key shared by onSaveInstanceState, onRestoreInstanceState and onCreate.
	 */
	private static final String SAVED_STATE_CAPTION_STATE = "CaptionState";

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Refresh caption visibility
		if (savedInstanceState != null) {
			// Reads the same key and default as onCreate does.
			captionsVisible = savedInstanceState.getBoolean(SAVED_STATE_CAPTION_STATE, true);
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Insert custom onResume actions below, for example loading a game state
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (outState != null) {
			// Stores the flag so both onCreate and onRestoreInstanceState can recover it.
			outState.putBoolean(SAVED_STATE_CAPTION_STATE, captionsVisible);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Insert custom onStart actions below
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Insert custom onStop actions below
	}

	@Override
	protected void setContentView() {
		// The layout must provide R.id.pager and R.id.contentAdLayout, which onCreate looks up.
		setContentView(R.layout.photo_main);
	}
}
