/*
 * Shows a swipeable gallery of photos bundled as app assets, one pager page per entry in the photo
 * file-name array, with titles and captions taken from parallel arrays at the same index. The
 * pager adapter builds each page and keeps weak references to live pages, so a caption toggle can
 * reach every cached page. The activity saves caption visibility across recreation. From the
 * options or context menu, the current photo can be shared through a content URI chooser, or set
 * as wallpaper once the external-storage write permission is granted. A receiver registered in
 * onCreate and unregistered in onDestroy shows a toast when a wallpaper change arrives while one
 * set from here is pending.
 */
package com.mivorio.dev728754.app796829;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.view.MenuInflater;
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

public class Gallery151166 extends MivorioActivity implements ViewPager.OnPageChangeListener {

	int selectedPosition = -1;
	PhotoViewPager pager;
	PhotoPagerAdapter adapter;

	/**
	 * Set to 2 by checkWallpaperPermission and passed with the permission request from the
	 * rationale dialog; onRequestPermissionsResult only acts on request code 2.
	 */
	private int permissionRequestCode;
	/**
	 * When true, onCreate opens the pager at the "index_position" intent extra; an absent extra or
	 * -1 leaves the pager on its first page.
	 */
	private boolean useIntentPosition = false;
	/**
	 * Gates the wallpaper options item, the wallpaper context item and all of setWallpaper, so
	 * while it is false no wallpaper path runs.
	 */
	private boolean wallpaperEnabled = false;
	private boolean shareEnabled = true;
	private boolean captionsDefault = true;
	private final BroadcastReceiver wallpaperReceiver= new WallpaperChangeReceiver();
	/**
	 * Raised just before a direct WallpaperManager write, so the resulting WALLPAPER_CHANGED
	 * broadcast produces the success toast; lowered on receipt or when the write fails.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Initial value only; onCreate and onRestoreInstanceState overwrite it from saved state under
	 * "CaptionState", where a missing key yields true.
	 */
	private boolean captionsVisible = captionsDefault;
	private AppSettings settings = null;
	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();


	// Callback for wallpaper change
	private final class WallpaperChangeReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			// The flag is cleared after one toast, so wallpaper changes made later by other apps
			// show nothing.
			if(wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Keyed by page position; the references are weak so pages the state adapter destroys can
		 * be collected. Entries are cleared, not removed, so get() on a stored reference may
		 * return null.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Builds a page from the file-name, title and caption arrays at the same index, so titles
		 * and captions need at least as many entries as file names, which set the count. The page
		 * starts with the current caption flag, so pages built after a toggle already match.
		 * Returns null if the resources are unavailable.
		 */
		@Override
		public final Fragment getItem(int position) {
			PhotoViewerFragment fragment = null;
			Resources res = Gallery151166.this.getResources();
			if(res != null) {
				String[] fileNames = res.getStringArray(R.array.Gallery151166_photo_files);
				String[] titles = res.getStringArray(R.array.Gallery151166_photo_titles);
				String[] captions = res.getStringArray(R.array.Gallery151166_photo_captions);
				if(fileNames != null && titles != null && captions != null) {
					String assetPath = "Gallery151166/gallery_796829_728754_151166/" + fileNames[position];
					fragment = PhotoViewerFragment.newInstance(assetPath, titles[position], captions[position], captionsVisible, settings);
				}
			}
			return fragment;
		}

		@Override
		public final int getCount() {
			// Page count is the file-name array length; for example, 12 names give pages 0 to 11.
			return Gallery151166.this.getResources().getStringArray(R.array.Gallery151166_photo_files).length;
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			// Only the weak reference is cleared; the map entry stays, so the caption loop in
			// onOptionsItemSelected reads null for this position and skips it.
			super.destroyItem(container, position, object);
			WeakReference<Fragment> fragRef = fragmentRefs.get(position);
			if (fragRef != null) {
				fragRef.clear();
			}
		}
		
	    @Override
	    public final Object instantiateItem(ViewGroup container, int position) {
	        // Super returns the fragment the manager still holds for this position, or else
	        // creates one through getItem. The new weak reference replaces any earlier one, so the
	        // map always points at the page currently attached.
	        Object object = super.instantiateItem(container, position);

	        if (object != null) {
	        	PhotoViewerFragment fragment = (PhotoViewerFragment) object;
	            WeakReference<Fragment> fragRef = fragmentRefs.get(position);
	            if (fragRef != null) {
	                fragRef.clear();
	            }
	            fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
	        }

	        return object;
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);
		// The captions and wallpaper items are inflated and then removed when their flags are off;
		// share is added in code and placed in the toolbar when there is room.
		if(menu != null) {
			if (captionsDefault == false) {
				menu.removeItem(R.id.captions);
			}
			if (wallpaperEnabled == false) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		if (shareEnabled) {
			MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final void  onPageScrollStateChanged(int state) {
		// Not used
	}

	@Override
	public final void onPageScrolled(int position, float offset, int offsetPixels) {
		// Both the page at position and the next one get the current caption state, so neither
		// shows a stale caption while they are on screen together.
		applyCaptionState(position, captionsVisible, false);
		applyCaptionState(position+1, captionsVisible, false);
	}

	@Override
	public final void onPageSelected(int position) {
		pager.currentPhotoView = null;
		applyCaptionState(position, captionsVisible, false);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery151166_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	// Detail screens use the pinned variant of the unpinned styles
	@Override
	protected int getDetailOverridesResId() {
		int overridesResId = super.getDetailOverridesResId();
		if (overridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			return R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		return overridesResId == R.style.DetailOverrides_UnpinnedNoImage
				? R.style.DetailOverrides_PinnedNoImage : overridesResId;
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
        // The parent screen is reachable only while the "material" theme is enabled according to
        // the shared theme checker.
        return themeChecker.isThemeEnabled(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery151166_activity_title);
		// Saved state takes precedence over captionsDefault; on first launch the default applies.
		captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsDefault;
		settings = AppSettings.getInstance(this);
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered before the pager is built so a change set during this screen's life is
		// caught; onDestroy unregisters it.
		registerReceiver(wallpaperReceiver, filter);
		adapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = findViewById(R.id.pager);
		// 16 dp converted to pixels for the gap between pages; at a display density of 2.0 that is
		// 32 px.
		int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
	    pager.setPageMargin(pageMargin);
		pager.setAdapter(adapter);
		// The listener keeps captions in step as pages are scrolled or selected.
		pager.setOnPageChangeListener(this);
		if(useIntentPosition) {
			Bundle extras = getIntent().getExtras();
			int index = -1;
			if(extras != null) {
				index = extras.getInt("index_position", -1);
			}
			if (index != -1) {
				// Jumps without the scroll animation, since the pager has just been shown.
				pager.setCurrentItem(index, false);
			}
		}
		AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Items are told apart by group id (1 for wallpaper, 3 for share) because every item id is
		// Menu.NONE; onContextItemSelected switches on these groups.
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled) {
			menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wallpaperReceiver);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		boolean handled = true;
		int index = pager.getCurrentItem();
		// No action is possible without a current page, so the item passes to the superclass.
		if(index == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		
		// Groups match those added in onCreateContextMenu; group 2 has no item and is consumed
		// without action. Any other group goes to the superclass.
		switch(group) {
		case 1:
			if (wallpaperEnabled) {
				checkWallpaperPermission();
			}
			break;
		case 2:
			break;
		case 3:
			if (shareEnabled) {
				Intent shareIntent = createShareIntent(index);
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		default:
			handled = super.onContextItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean consumed = false;
		switch (item.getItemId()) {
		case R.id.captions:
			// The current page animates the change; the other cached pages switch without
			// animation. Pages not yet built pick up the new flag when getItem creates them.
			captionsVisible = !captionsVisible;
			int curItem = pager.getCurrentItem();
			applyCaptionState(curItem, captionsVisible, true);
			for (int position = 0; position < adapter.getCount(); position++) {
				Fragment cached = null;
				WeakReference<Fragment> fragRef = adapter.fragmentRefs.get(position);
				if (fragRef != null) {
					cached = fragRef.get();
				}
				PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
				if (position != curItem && fragment != null) {
					// The current page is skipped because applyCaptionState already updated it
					// with animation.
					fragment.setCaptionsVisible(captionsVisible, false);
				}
			}
			consumed = true;
			break;
		case R.id.set_as_wallpaper:
	        // Permission is checked first; the wallpaper is set either here or later from
	        // onRequestPermissionsResult.
	        checkWallpaperPermission();
			consumed = true;
			break;
		case R.id.share:
			startActivity(createShareIntent(pager.getCurrentItem()));
			consumed = true;
			break;
		}
		if(!consumed) {
			return super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 2:
	        // Only a granted first result sets the wallpaper, using the page current when the
	        // answer arrives; a denial or an empty result array does nothing.
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            setWallpaper(pager.getCurrentItem());
	        }
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if(savedInstanceState != null) {
			// Same key and default as onCreate, so both paths restore the same value.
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
		if(outState != null) {
			// Stored under the key read by onCreate and onRestoreInstanceState.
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

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	private void applyCaptionState(int index, boolean visible, boolean animate) {
		// Out-of-range indexes are ignored, which lets callers pass position+1 on the last page.
		// instantiateItem returns the existing fragment for the position if one exists.
		if (index >= 0 && index < adapter.getCount()) {
			// Cast is needed because the adapter returns Object; every page the adapter builds is
			// a PhotoViewerFragment.
			PhotoViewerFragment fragment = (PhotoViewerFragment) adapter.instantiateItem(pager, index);
			if (fragment != null) {
				fragment.setCaptionsVisible(visible, animate);
			}
		}
	}

	/**
	 * Three paths follow: with the permission already granted, the current page is set at once;
	 * when a rationale is due, a dialog explains it and only OK sends the request; otherwise the
	 * request is sent directly. A request's answer arrives in onRequestPermissionsResult under
	 * code 2.
	 */
	private void checkWallpaperPermission() {
		permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void  onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Gallery151166.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            break;
                        default:
                            break;
                        }
                    }
                };
                new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).create().show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            setWallpaper(pager.getCurrentItem());
        }
	}

	private Uri copyPhotoToStorage(int index, boolean isWallpaper) {
		Uri outUri = null;
		String assetPath = getPhotoPath(index);
		if (assetPath != "") {
			Uri uri = Uri.parse(assetPath);
			if (uri != null) {
				String fileName = uri.getLastPathSegment();
				String extension = (fileName.lastIndexOf(".") >= 0) ? fileName.substring(fileName.lastIndexOf(".")) : "";
				if (isWallpaper) {
					if (fileName != null && !"".equals(fileName)) {
						extension = (fileName.lastIndexOf(".") >= 0) ? fileName.substring(fileName.lastIndexOf(".")) : "";
						fileName = "wallpaper";
					} else {
						fileName = "wallpaper";
						extension = ".jpg";
					}
				} else {
					if (fileName == null || "".equals(fileName)) {
						fileName = "image";
						extension = ".jpg";
					}
				}
				File directory;
				// API 8 and later ask the platform for the Pictures directory; older builds
				// assemble the same path from the storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
							File.separator + "Tour de France");
				} else {
					directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" +
							File.separator + "Tour de France");
				}
				if (!directory.exists()) {
					// Creates the subfolder and any missing parents on first use.
					directory.mkdirs();
				}
				File file = null;
				String imagePath = directory.getAbsolutePath();
				if (imagePath != null) {
					// Picks a free name so an earlier copy is never overwritten.
					imagePath = uniqueFilePath(imagePath, fileName, extension);
				}
				if (imagePath != null) {
					outUri = Uri.parse(imagePath);
					if (outUri != null) {
						file = new File(outUri.getPath());
					}
				}
				if (file != null) {
					try {
						copyAssetToFile(getResources().getAssets().openFd(assetPath), file);
						// The media scanner broadcast makes the new file visible to gallery apps
						// and the media store.
						Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outUri);
						sendBroadcast(scanFileIntent);
					} catch (IOException e) {
						e.printStackTrace();
						// A failed copy deletes the partly written file.
						file.delete();
					}
				}
			}
		}
		return outUri;
	}

	/**
	 * Streams the asset into the file in 8 KB chunks until read returns -1, writing only the bytes
	 * read each time so the last short chunk is not padded. Errors are printed and rethrown; the
	 * finally block closes the input, then the output, which also flushes the buffered bytes.
	 */
	private static void copyAssetToFile(AssetFileDescriptor afd, File outFile) throws IOException {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			byte[] buffer = new byte[8192];
			inputStream = new BufferedInputStream(afd.createInputStream());
			outputStream = new BufferedOutputStream(new FileOutputStream(outFile));
			for (; ; ) {
				int numBytes = inputStream.read(buffer);
				if (numBytes == -1) {
					break;
				}
				outputStream.write(buffer, 0, numBytes);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				throw ex;
			}
		}
	}

	private static String uniqueFilePath(String filePath, String baseFileName, String extension) {
		String uniqueName = baseFileName + extension;
		File file = new File(filePath, uniqueName);
		int count = 0;
		while (file.exists()) {
			++count;
			uniqueName = baseFileName + count + extension;
			file = new File(filePath, uniqueName);
		}
		return "file://" + filePath + File.separator + uniqueName;
	}

	/**
	 * Wraps an image/jpeg SEND intent in a chooser. The stream is a content URI made of the
	 * provider authority followed by the asset path, so the receiving app reads the asset through
	 * that provider without a copy. Returns null when sharing is off or the page has no asset
	 * path.
	 */
	private Intent createShareIntent(int index) {
		Intent outIntent = null;
		if (shareEnabled) {
			Intent intent = null;
			if (shareEnabled) {
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/jpeg");
				String assetPath = getPhotoPath(index);
				if (assetPath != "") {
					String wholePath = "content://com.mivorio.dev728754.app796829.provider.FileAssetProvider/" + assetPath;
					Uri uri = Uri.parse(wholePath);
					intent.putExtra(Intent.EXTRA_STREAM, uri);
				} else {
					intent = null;
				}
			}
			if (intent != null) {
				outIntent = Intent.createChooser(intent, getString(R.string.share_using));
			}
		}
		return outIntent;
	}

	/**
	 * Returns the asset path for a page, or an empty string when the index is out of range or the
	 * entry is empty; callers use the empty result to stop early.
	 */
	private String getPhotoPath(int index) {
		String path = "";
		String[] photoFiles = getResources().getStringArray(R.array.Gallery151166_photo_files);
		if (index >= 0 && index < photoFiles.length) {
			String photoFile = photoFiles[index];
			if (!"".equals(photoFile)) {
				path = "Gallery151166/gallery_796829_728754_151166/" + photoFile;
			}
		}
		return path;
	}

	@SuppressWarnings("deprecation")
	private void setWallpaper(int index) {
		if (wallpaperEnabled) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.canUseChooser()) {
				String assetPath = getPhotoPath(index);
				if (assetPath != "") {
					try {
						// Raised before the write so the broadcast it triggers shows the success
						// toast.
						wallpaperPending = true;
						InputStream inStream = getResources().getAssets().open(assetPath);
						WallpaperManager wpm = WallpaperManager.getInstance(this);
						try {
							wpm.setStream(inStream);
						} finally {
							inStream.close();
						}
						getActivityTitleForAnalytics();
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				if (wallpaperEnabled) {
					String assetPath = getPhotoPath(index);
					if (assetPath != "") {
						Uri uri = copyPhotoToStorage(index, wallpaperEnabled);
						File file = new File(uri.getPath());
						String absPath = file.getAbsolutePath();
						Uri contentUri = null;
						// Looks up a media store row whose DATA column equals the copy's absolute
						// path; if one exists its id is reused, otherwise a row is inserted when
						// the file is present.
						Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
								new String[]{absPath}, null);
						if (cursor != null && cursor.moveToFirst()) {
							int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
							// An image id of 42, for example, gives the media store images URI
							// with "/42" appended.
							contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
						} else {
							if (file.exists()) {
								ContentValues values = new ContentValues();
								values.put(MediaStore.Images.Media.DATA, absPath);
								contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
							}
						}
						if (cursor != null) {
							cursor.close();
						}
						if (contentUri != null) {
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(contentUri, "image/*");
							intent.putExtra("mimeType", "image/*");
							// Grants let the app chosen in the chooser read and write the media
							// URI.
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
							// The chooser is started in a new task.
							chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Always a new task
							getActivityTitleForAnalytics();
							try {
								startActivity(chooser);
							} catch (ActivityNotFoundException e) {
								// Activity failed to launch
								if(WallpaperSupport.hasFallback() == true) {
									WallpaperSupport.runFallback(this);
								} else {
									try {
										if (assetPath != "") {
											wallpaperPending = true;
											InputStream inStream = getResources().getAssets().open(assetPath);
											WallpaperManager wpm = WallpaperManager.getInstance(this);
											try {
												wpm.setStream(inStream);
											} finally {
												inStream.close();
											}
											getActivityTitleForAnalytics();
										}
									} catch (NullPointerException e2) {
										// In this case just stop
									} catch (IOException e3) {
										wallpaperPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
