/*
 * Shows a swipeable pager of photos that ship as app assets, with one PhotoViewerFragment per
 * entry of three parallel string arrays: files, titles and captions. A single captionsVisible flag
 * is saved across recreation, pushed to the shown and next pages while scrolling, and toggled from
 * the options menu. Share builds an ACTION_SEND chooser holding a content URI for the asset path.
 * Set-as-wallpaper first checks WRITE_EXTERNAL_STORAGE, then copies the asset to public storage,
 * finds or inserts its MediaStore row and offers an ACTION_ATTACH_DATA chooser, falling back to
 * WallpaperManager. A receiver registered in onCreate and unregistered in onDestroy confirms only
 * the wallpaper changes this activity marked as pending.
 */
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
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

/**
 * This activity displays a viewable gallery of photos (photos are contained in the apk)
 *
 */
public class Gallery151180 extends MivorioActivity implements ViewPager.OnPageChangeListener
{
	/**
	 * PhotoViewPager whose currentPhotoView field is reset on every page selection; it is also the
	 * container passed to instantiateItem in setFragmentCaptions.
	 */
	PhotoViewPager viewPager;

	/**
	 * Static, so one checker serves every instance; here it only decides whether the parent
	 * activity is reachable.
	 */
	private static ThemeChecker themeChecker = new ThemeChecker();

	int selectedIndex = -1;
	/**
	 * When true, onCreate opens the page named by the "index_position" extra; with the initial
	 * false the pager starts at its first page.
	 */
	private boolean useIntentIndex = false;
	/**
	 * Gates the wallpaper options item, the wallpaper context entry and the whole body of
	 * setPhotoAsWallpaper.
	 */
	private boolean wallpaperEnabled = false;
	/**
	 * Gates the share action item and the share context entry; when false, createShareIntent
	 * returns null.
	 */
	private boolean shareEnabled = true;
	/**
	 * Serves both as the caption state on a fresh start and as the condition for keeping the
	 * captions menu item.
	 */
	private boolean captionsEnabledByDefault = true;
	/**
	 * Held in a final field so the same instance that is registered in onCreate is the one
	 * unregistered in onDestroy.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
	/**
	 * Set just before a direct WallpaperManager.setStream and cleared on IOException or by the
	 * receiver, so only changes started here produce the success toast.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Caption state shared by every page; onCreate and onRestoreInstanceState overwrite this
	 * initial value.
	 */
	private boolean captionsVisible = captionsEnabledByDefault;
	private PhotoPagerAdapter pagerAdapter;
	private AppSettings settings = null;
	/**
	 * Request code that onRequestPermissionsResult matches to resume the wallpaper flow.
	 */
	private static final int WRITE_PERMISSION_REQUEST = 2;
	/**
	 * Copy of the request code read later by the rationale dialog's click listener.
	 */
	private int permissionRequestCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Gallery151180_activity_title);
		
		// On recreation the saved "CaptionState" is used, with true when the key is absent; on a
		// fresh start the default applies.
		captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabledByDefault;

		settings = AppSettings.getInstance(this);
		IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered before any wallpaper action can start, so a pending flag set later is always
		// seen by a live receiver.
		registerReceiver(wallpaperReceiver , wallpaperFilter);
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		viewPager = findViewById(R.id.pager);
		// Converts 16dp to pixels for the gap between pages; at density 2.0 this gives 32.0, cast
		// to 32 px.
		viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
			getResources().getDisplayMetrics()));
		viewPager.setAdapter(pagerAdapter);
		// The activity itself listens so scrolling and selection can push the caption state to
		// fragments.
		viewPager.setOnPageChangeListener(this);
		if (useIntentIndex == true)
		{
			Bundle extras = getIntent().getExtras();
			// -1 stands for "no position" both when there are no extras and when the key is
			// missing, and it leaves the pager where it is.
			int intentIndex = extras != null ? extras.getInt("index_position", -1) : -1;
			if (intentIndex != -1)
				viewPager.setCurrentItem(intentIndex, false);
		}

		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		// The same banner load runs again in onDelayedAdLoad.
		AdBannerLoader.loadBanner(this, contentAdLayout, AdSettings.AdConfig.CONTENT);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (outState != null)
		{
			outState.putBoolean("CaptionState", captionsVisible);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			// Read before super runs, so the flag matches the bundle onCreate already used.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		Resources res = getResources();
		// Parent activity class names come from a string array resource rather than code.
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Up navigation to the parent is offered only while ThemeChecker reports the "material"
		// theme as enabled.
		return themeChecker.isThemeEnabled(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdBannerLoader.loadBanner(this, contentAdLayout, AdSettings.AdConfig.CONTENT);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.photo_main);
	}

	@Override
	protected int getDetailOverridesResId()
	{
		// Maps the two unpinned detail styles to their pinned counterparts; any other style id
		// from super is returned unchanged.
		int resId = super.getDetailOverridesResId();
		switch (resId) {
		case R.style.DetailOverrides_UnpinnedWithBackgroundImage:
			resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
			break;
		case R.style.DetailOverrides_UnpinnedNoImage:
			resId = R.style.DetailOverrides_PinnedNoImage;
			break;
		}
		return resId;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Pairs with the registration in onCreate; a receiver left registered after destroy would
		// leak the activity.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		
		if (menu != null)
		{
			// Items are removed from the inflated menu instead of hidden, so a disabled feature
			// leaves no menu entry at all.
			if (captionsEnabledByDefault != true)
				menu.removeItem(R.id.captions);
			if (wallpaperEnabled != true)
				menu.removeItem(R.id.set_as_wallpaper);
		}
		
		if (shareEnabled == true)
		{
			// The share item is added in code with the R.id.share id that onOptionsItemSelected
			// dispatches on, then forced onto the toolbar with a share icon.
			MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.set_as_wallpaper:
			{
				// Wallpaper setting never starts directly; it goes through the permission check,
				// which continues to setPhotoAsWallpaper once access is held.
				checkStoragePermission();
				return true;
			}
			case R.id.captions:
			{
				// The current page animates its caption change while every other live page
				// switches instantly; positions whose weak reference is missing or cleared are
				// skipped.
				captionsVisible = !captionsVisible;
				int currentIndex = viewPager.getCurrentItem();
				setFragmentCaptions(currentIndex, captionsVisible, true);
				for (int i = 0; i < pagerAdapter.getCount(); i++)
				{
					PhotoViewerFragment frag = pagerAdapter.fragmentRefs.get(i) != null ? (PhotoViewerFragment)pagerAdapter.fragmentRefs.get(i).get() : null;
					if ((i != currentIndex) && (frag != null))
					{
						frag.setCaptionsVisible(captionsVisible, false);
					}
				}
				return true;
			}
			case R.id.share:
			{
				startActivity(createShareIntent(viewPager.getCurrentItem()));
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled == true)
		{
			// Entries are told apart by group id (1 wallpaper, 3 share) because every item id is
			// Menu.NONE; onContextItemSelected switches on getGroupId.
			menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled == true)
		{
			menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);	
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = this.viewPager.getCurrentItem();
		if (index != -1)
		{
			switch (item.getGroupId())
			{
				// Group 3 is share; the chooser starts only when an intent could be built for the
				// current page.
				case 3:
					if (shareEnabled == true)
					{
						Intent intent = createShareIntent(index);
						if (intent != null)
							startActivity(intent);
					}
					return true;
				case 1:
					if (wallpaperEnabled == true)
					{
						checkStoragePermission();
					}
					return true;
				case 2:
					return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case WRITE_PERMISSION_REQUEST:
			// An empty grantResults array means the request was interrupted and is treated as a
			// denial; on a grant the page shown now, not the page shown at request time, becomes
			// the wallpaper.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setPhotoAsWallpaper(viewPager.getCurrentItem());
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Gallery151180_activity_title);
	}

	/**
	 * Returns a chooser wrapping ACTION_SEND for the photo at index, or null when sharing is off
	 * or photoPath finds no file for that index.
	 */
	private Intent createShareIntent(int index)
	{
		Intent intent = null;
		if (shareEnabled == true)
		{
			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("image/jpeg");
			String filepath = photoPath(index);
			if (filepath != "")
			{
				// Builds a content URI from the provider authority plus the asset-relative path,
				// so the receiving app reads the file through the app's own provider rather than a
				// file path.
				Uri uri = Uri.parse("content://com.mivorio.dev728754.app796829.provider.FileAssetProvider/"+filepath);
				intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
			}
			else
			{
				intent = null;
			}
			if (intent != null)
			{
				return Intent.createChooser(intent, getString(R.string.share_using));
			}
		}
		return null;
	}

	/**
	 * Maps a page index to an asset path under the gallery's asset folders; out-of-range indexes
	 * and blank array entries yield an empty string.
	 */
	private String photoPath(int index)
	{
		String photoPath = "";
		Resources res = getResources();
		String[] files = res.getStringArray(R.array.Gallery151180_photo_files);
		if ((index >= 0) && (index < files.length) && (!"".equals(files[index])))
		{
			StringBuilder sb = new StringBuilder();
			sb.append("Gallery151180/");
			sb.append("gallery_796829_728754_151180/");
			sb.append(files[index]);
			photoPath = sb.toString();
		}
		return photoPath;
	}

	private void checkStoragePermission() {
		permissionRequestCode = WRITE_PERMISSION_REQUEST;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says an explanation is due, a dialog is shown first and only its OK
			// button issues the request; Cancel reaches the BUTTON_NEGATIVE case and does nothing.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				new AlertDialog.Builder(this)
						.setMessage(getString(R.string.file_save_permission_request))
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialogInterface, final int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Gallery151180.this,
											new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									break;
								}
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialogInterface, final int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Gallery151180.this,
											new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									break;
								}
							}
						}).create().show();
			} else {
				// No explanation is needed, so the system permission prompt is shown straight away
				// with the same request code.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_PERMISSION_REQUEST);
			}
		} else {
			// Permission is already held, so the wallpaper step runs right away on the current
			// page.
			setPhotoAsWallpaper(viewPager.getCurrentItem());
		}
	}

	private void setPhotoAsWallpaper(int index) {
		if (wallpaperEnabled == true) {
			String filepath = photoPath(index);
			if (filepath != "") {
				Uri newUri = null;
				// Newer platforms, or those WallpaperSupport accepts, take the chooser route
				// through a MediaStore URI; older ones hand the asset stream straight to
				// WallpaperManager.
				if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || WallpaperSupport.canUseChooser()) {
					if (wallpaperEnabled == true) {
						String assetPath = photoPath(index);
						if (assetPath != "") {
							Uri uri =  copyPhotoToPictures(index, wallpaperEnabled);
							File file = new File(uri.getPath());
							String absoluteImagePath = file.getAbsolutePath();
							String[] projection = {
									MediaStore.Images.Media._ID
							};
							String[] selectionArgs = {
									absoluteImagePath
							};
							// Looks for an existing MediaStore row whose DATA column equals the
							// copied file's absolute path, so its id can be reused.
							Cursor c = getContentResolver().query(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									projection,
									MediaStore.Images.Media.DATA + "=? ",
									selectionArgs, null);
							if (c != null && c.moveToFirst()) {
								int idCol = c.getColumnIndex(MediaStore.Images.Media._ID);
								int id = c.getInt(idCol);
								String stringID = String.valueOf(id);
								newUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, stringID);
							} else if (file.exists()) {
								ContentValues values = new ContentValues();
								values.put(MediaStore.Images.Media.DATA, absoluteImagePath);
								newUri = getContentResolver().insert(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										values);
							}
							if (c != null) {
								c.close();
							}

							if (newUri != null) {
								Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
								intent.setDataAndType(newUri, "image/*");
								intent.putExtra("mimeType", "image/*");
								// Read and write grants let the chosen app open the MediaStore URI
								// it receives.
								intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
								String title = getString(R.string.set_as_chooser_title);
								Intent chooser = Intent.createChooser(intent, title);
								chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								getActivityTitleForAnalytics();
								try {
									startActivity(chooser);
								} catch (ActivityNotFoundException e) {
									if (WallpaperSupport.hasFallback()) {
										WallpaperSupport.runFallback(this);
									} else {
										try {
											if (filepath != "") {
												try {
													InputStream is = getResources().getAssets().open(filepath);
													// Marked pending before setStream so the
													// wallpaper-changed broadcast that follows shows the
													// success toast.
													wallpaperPending = true;
													WallpaperManager wm = WallpaperManager.getInstance(this);
													try {
														wm.setStream(is);
													} finally {
														is.close();
													}
													getActivityTitleForAnalytics();
												} catch (IOException e2) {
													// On failure the flag is cleared so a later
													// unrelated wallpaper change shows no success toast,
													// and the user sees a failure message instead.
													wallpaperPending = false;
													Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
												}
											}
										} catch (NullPointerException npe) {
											// ignored
										}
									}
								}
							}
						}
					}
				} else {
					try {
						// Same direct route as the fallback above, used on platforms that skip the
						// chooser.
						wallpaperPending = true;
						InputStream is = getResources().getAssets().open(filepath);
						WallpaperManager wm = WallpaperManager.getInstance(this);
						try {
							wm.setStream(is);
						} finally {
							is.close();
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

	private Uri copyPhotoToPictures(final int index, final boolean wallpaper) {
		Uri destination = null;
		String photoFilePath = null;
		String filepath = photoPath(index);
		String fileTitle;
		String fileExt = null;
		if (filepath != "") {
			Uri uri = Uri.parse(filepath);
			if (uri != null) {
				fileTitle = uri.getLastPathSegment();
				// The extension keeps its dot: "beach.jpg" gives ".jpg", and a name without a dot
				// gives "".
				fileExt = (fileTitle.lastIndexOf(".") >= 0) ? fileTitle.substring(fileTitle.lastIndexOf(".")) : "";

				// Wallpaper copies are named "wallpaper" plus the asset's extension, so
				// "beach.png" becomes "wallpaper.png" before numbering; without a usable name
				// ".jpg" is assumed.
				if (wallpaper) {
					if (fileTitle != null && !"".equals(fileTitle)) {
						fileExt = (fileTitle.lastIndexOf(".") >= 0) ? fileTitle.substring(fileTitle.lastIndexOf(".")) : "";
						fileTitle = "wallpaper";
					} else {
						fileTitle = "wallpaper";
						fileExt = ".jpg";
					}
				} else if (fileTitle == null || "".equals(fileTitle)) {
					fileTitle = "image";
					fileExt = ".jpg";
				}

				File directory;
				// Uses the public pictures directory API where the platform offers it, and
				// otherwise builds the same kind of path by hand under the external storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					directory = new File(Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES), File.separator + "Tour de France");
				} else {
					directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Tour de France");
				}

				if (!directory.exists()) {
					// mkdirs also creates any missing parent directories.
					directory.mkdirs();
				}
				photoFilePath = directory.getAbsolutePath();
				if (photoFilePath != null) {
					photoFilePath = uniqueFileUri(photoFilePath, fileTitle, fileExt);
				}

				File photoFile = null;
				if (photoFilePath != null) {
					destination = Uri.parse(photoFilePath);
					if (destination != null) {
						photoFile = new File(destination.getPath());
					}
				}

				if (photoFile != null) {
					try {
						// openFd needs the asset stored uncompressed in the APK; otherwise it
						// throws an IOException, which lands in the catch below.
						copyAssetToFile(getResources().getAssets().openFd(filepath), photoFile);
						// The scan broadcast makes the new file visible to gallery apps and lets
						// the MediaStore lookup in setPhotoAsWallpaper find it.
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						mediaScanIntent.setData(destination);
						sendBroadcast(mediaScanIntent);
					} catch (IOException ioe) {
						ioe.printStackTrace();
						// Removes the partly written copy so no broken image remains in the
						// pictures folder.
						photoFile.delete();
					}
				}
			}
		}
		return destination;
	}

	private static String uniqueFileUri(final String path, final String fileTitle,
										final String fileExt) {
		String fullFileName = fileTitle + fileExt;
		File testFile = new File(path, fullFileName);
		int i = 0;
		while (testFile.exists()) {
			i++;
			fullFileName = fileTitle + i + fileExt;
			testFile = new File(path, fullFileName);
		}
		return "file://" + path + File.separator + fullFileName;
	}

	/**
	 * Streams the asset into destination through 8 KB buffers, closing both streams and rethrowing
	 * any IOException to the caller.
	 */
	private static void copyAssetToFile(final AssetFileDescriptor fd, final File destination)
			throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			byte[] buf = new byte[8192];
			in = new BufferedInputStream(fd.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(destination));
			int size;
			// read returns -1 at end of stream; each chunk writes only the bytes actually read, so
			// a short final chunk is not padded.
			while ((size = in.read(buf)) != -1) {
				out.write(buf, 0, size);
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
					// Closing the buffered output stream flushes its remaining bytes to the file,
					// so the copy is incomplete until this runs.
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Inner, non-static receiver so it can read and clear the activity's wallpaperPending flag.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver
	{
		private WallpaperChangeReceiver()
		{
		}

		@Override
		public final void onReceive(Context context, Intent intent)
		{
			// Wallpaper changes made elsewhere arrive here too, but only a change this activity
			// marked as pending shows the toast.
			if (wallpaperPending == true)
			{
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	/**
	 * Builds one PhotoViewerFragment per photo and keeps weak references to live ones by position,
	 * so caption changes can reach them without keeping destroyed pages alive.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
	{
		/**
		 * Keyed by page position; each value is replaced on instantiation and cleared on
		 * destruction.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object)
		{
			// After the fragment is destroyed its reference is cleared, so the caption loop skips
			// that position.
			super.destroyItem(container, position, object);
			WeakReference fragRef = this.fragmentRefs.get(Integer.valueOf(position));
			if (fragRef != null)
				fragRef.clear();
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position)
		{
			// super returns the fragment already held for the position or a new one from getItem;
			// the map is then pointed at that instance.
			Object obj = super.instantiateItem(container, position);
			if (obj != null)
			{
				PhotoViewerFragment fragment = (PhotoViewerFragment)obj;
				WeakReference fragRef = this.fragmentRefs.get(Integer.valueOf(position));
				if (fragRef != null)
					fragRef.clear();
				this.fragmentRefs.put(Integer.valueOf(position), new WeakReference(fragment));
			}
			return obj;
		}

		@Override
		public final Fragment getItem(int position)
		{
			// The titles and captions arrays are indexed with the same position as files, so they
			// must hold at least as many entries as files, whose length sets getCount.
			PhotoViewerFragment fragment = null;
			Resources res = Gallery151180.this.getResources();
			if (res != null)
			{
				String[] files = res.getStringArray(R.array.Gallery151180_photo_files);
				String[] titles = res.getStringArray(R.array.Gallery151180_photo_titles);
				String[] captions = res.getStringArray(R.array.Gallery151180_photo_captions);
				if ((files != null) && (titles != null) && (captions != null))
				{
					// Same asset prefix as photoPath, but with no range or blank check, since the
					// pager only asks for positions below getCount.
					String photoPath = "Gallery151180/" + "gallery_796829_728754_151180/" + files[position];
					fragment = PhotoViewerFragment.newInstance(photoPath, titles[position], captions[position], captionsVisible, settings);
				}
			}
			return fragment;
		}

		@Override
		public final int getCount()
		{
			Resources res = Gallery151180.this.getResources();
			// The page count is the length of the files array, read again from resources on each
			// call.
			return res.getStringArray(R.array.Gallery151180_photo_files).length;
		}
	}

	@Override
	public final void onPageScrollStateChanged(int state)
	{
		return;
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int offsetPixels)
	{
		// During a swipe, position is the left page and position + 1 is the one coming into view,
		// so both get the current caption state.
		setFragmentCaptions(position, captionsVisible, false);
		setFragmentCaptions(position + 1, captionsVisible, false);
	}

	@Override
	public final void onPageSelected(int position)
	{
		// The pager's currentPhotoView is reset before the newly selected page gets its captions.
		viewPager.currentPhotoView = null;
		setFragmentCaptions(position, captionsVisible, false);
	}

	private void setFragmentCaptions(int index, boolean visible, boolean animate)
	{
		// Out-of-range positions are skipped; this guard covers position + 1 from onPageScrolled
		// on the last page.
		if (index >= 0 && index < pagerAdapter.getCount())
		{
			// instantiateItem returns the fragment already held for the position or builds one
			// through getItem, and updates fragmentRefs in the process.
			PhotoViewerFragment frag = (PhotoViewerFragment)pagerAdapter.instantiateItem(viewPager, index);
			if (frag != null)
			{
				frag.setCaptionsVisible(visible, animate);
			}
		}
	}

}
