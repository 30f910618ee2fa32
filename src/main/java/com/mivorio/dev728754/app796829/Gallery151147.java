/*
 * Shows a swipeable gallery of photos bundled as app assets, one pager page per entry in the
 * Gallery151147_photo_files string array, with caption toggling, sharing and setting a photo as
 * wallpaper. onCreate builds the PhotoPagerAdapter and pager and registers a wallpaper-change
 * receiver; the page-change callbacks and the captions menu item push captionsVisible into the
 * fragments through setFragmentState. Share actions go through createShareIntent, while wallpaper
 * actions go from checkStoragePermissionThenSet to setAsWallpaper, which can call
 * exportPhotoToPictures and copyAssetToFile. captionsVisible survives recreation under the
 * "CaptionState" key, and wallpaperPending links a direct WallpaperManager write to the success
 * toast shown by WallpaperSetReceiver.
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
import android.view.MenuInflater;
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

public class Gallery151147 extends MivorioActivity implements ViewPager.OnPageChangeListener
{
	int lastPosition = -1;

	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager pager;

	/**
	 * Set to 2 before a permission request; onRequestPermissionsResult matches the literal 2, so
	 * the two values must stay equal.
	 */
	private int permissionRequestCode;

	/**
	 * When true, onCreate reads the "index_position" extra to choose the starting page.
	 */
	private boolean openAtIndex = false;

	/**
	 * These flags gate the matching options items, context items and handlers; setAsWallpaper also
	 * does nothing unless wallpaperEnabled is true.
	 */
	private boolean wallpaperEnabled = false;
	private boolean shareEnabled = true;

	/**
	 * Caption visibility used when there is no saved state; when false, the captions item is
	 * removed from the options menu.
	 */
	private boolean captionsDefault = true;

	/**
	 * Static and shared by every instance; isParentReachable uses it to test for the "material"
	 * theme.
	 */
	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

	/**
	 * Registered in onCreate and unregistered in onDestroy, so the two calls must stay paired.
	 */
	private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperSetReceiver();
	/**
	 * Set just before a direct WallpaperManager write so that only the next
	 * ACTION_WALLPAPER_CHANGED broadcast produces a success toast.
	 */
	private boolean wallpaperPending = false;

	/**
	 * Live caption state, read by getItem for newly built pages and by the page-change callbacks.
	 */
	private boolean captionsVisible = captionsDefault;
	private AppSettings settings = null;

	private Uri exportPhotoToPictures(int position, boolean forwallpaper)
	{
		String extension = "";
		String assetFilePath = getPhotoAssetPath(position);
		Uri assetUri = null;
		Uri exportUri = null;
		File exportFile = null;

		if (assetFilePath != "")
		{
			assetUri = Uri.parse(assetFilePath);
			if (assetUri != null)
			{
				String assetFileName = assetUri.getLastPathSegment();
				// The extension keeps its dot: "img_01.png" gives ".png", and a name with no dot
				// gives "".
				extension = (assetFileName.lastIndexOf(".") >= 0) ? assetFileName.substring(assetFileName.lastIndexOf(".")) : "";

				// Wallpaper exports replace the base name with "wallpaper" and keep the extension,
				// so "a.png" is written as wallpaper.png, then wallpaper1.png on the next export;
				// an empty name falls back to "wallpaper" or "image" with ".jpg".
				if (forwallpaper)
				{
					if ((assetFileName != null) && (!"".equals(assetFileName)))
					{
						extension = (assetFileName.lastIndexOf(".") >= 0) ? assetFileName.substring(assetFileName.lastIndexOf(".")) : "";
						assetFileName = "wallpaper";
					}
					else
					{
						assetFileName = "wallpaper";
						extension = ".jpg";
					}
				}
				else
				{
					if ((assetFileName != null) && (!"".equals(assetFileName)))
						extension = (assetFileName.lastIndexOf(".") >= 0) ? assetFileName.substring(assetFileName.lastIndexOf(".")) : "";
					else
					{
						assetFileName = "image";
						extension = ".jpg";
					}
				}

				File imageDir;
				// getExternalStoragePublicDirectory exists only from Froyo onward, so older builds
				// assemble the same Pictures path under the external storage root by hand.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
					imageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Tour de France");
				else
					imageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Tour de France");

				// The mkdirs result is ignored; if the folder can't be made, the copy below throws
				// IOException and is handled there.
				if (!imageDir.exists())
					imageDir.mkdirs();

				String filePath = imageDir.getAbsolutePath();
				if (filePath != null)
					filePath = uniqueFilePath(filePath, assetFileName, extension);

				if (filePath != null)
				{
					exportUri = Uri.parse(filePath);
					if (exportUri != null)
						exportFile = new File(exportUri.getPath());
				}

				if (exportFile != null)
				{
					try
					{
						// AssetManager.openFd works only on assets stored uncompressed in the
						// package; a compressed asset makes it throw, which lands in the catch
						// below.
						AssetFileDescriptor assetInput = getResources().getAssets().openFd(assetFilePath);
						copyAssetToFile(assetInput, exportFile);
						// The scan adds the new file to MediaStore, where setAsWallpaper later
						// looks it up by path.
						Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, exportUri);
						sendBroadcast(scanIntent);
					}

					catch (IOException e)
					{
						e.printStackTrace();
						exportFile.delete();
					}
				}
			}
		}

		return exportUri;
	}

	private static String uniqueFilePath(String directoryPath, String name, String extension)
	{
		int i = 0;

		String fileName = name + extension;
		File file = new File(directoryPath, fileName);

		while (file.exists())
		{
			i++;
			fileName = name + i + extension;
			file = new File(directoryPath, fileName);
		}

		return "file://" + directoryPath + File.separator + fileName;
	}

	/**
	 * If storage write permission is already held, sets the current page as wallpaper at once.
	 * Otherwise it requests the permission, first through an explanatory dialog when the system
	 * asks for a rationale. A grant arrives in onRequestPermissionsResult, which then calls
	 * setAsWallpaper; Cancel does nothing.
	 */
	private void checkStoragePermissionThenSet()
	{
		permissionRequestCode = 2;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery151147.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								break;
						}
					}
				};

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).create().show();
			}
			else
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
		}
		else
		{
			int index = pager.getCurrentItem();
			setAsWallpaper(index);
		}
	}

	/**
	 * instantiateItem returns the adapter's existing fragment for the position or creates one. The
	 * bounds check lets onPageScrolled pass position + 1 on the last page without error.
	 */
	private void setFragmentState(int index, boolean visible, boolean animate)
	{
		if ((index >= 0) && (index < pagerAdapter.getCount()))
		{
			PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, index);
			if (fragment != null)
				fragment.setCaptionsVisible(visible, animate);
		}
	}

	/**
	 * Streams the asset into the file through an 8 KB buffer. Read and write errors are logged and
	 * rethrown, and both streams are closed in finally. The caller keeps the descriptor.
	 */
	private static void copyAssetToFile(AssetFileDescriptor assetInput, File file) throws IOException
	{
		InputStream input = null;
		OutputStream output = null;

		try
		{
			byte[] buffer = new byte[8192];

			input = new BufferedInputStream(assetInput.createInputStream());
			output = new BufferedOutputStream(new FileOutputStream(file));

			int read;
			while ((read = input.read(buffer)) != -1)
				output.write(buffer, 0, read);
		}

		catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}

		finally
		{
			try
			{
				if (input != null)
					input.close();
				if (output != null)
					output.close();
			}

			catch (IOException e)
			{
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Builds an ACTION_SEND of type image/jpeg and wraps it in a chooser. It returns null when
	 * sharing is off or the index has no asset path.
	 */
	private Intent createShareIntent(int index)
	{
		Intent shareImageIntent = null;

		if (shareEnabled)
		{
			shareImageIntent = new Intent(Intent.ACTION_SEND);
			shareImageIntent.setType("image/jpeg");

			String assetFilePath = getPhotoAssetPath(index);
			if (assetFilePath != "")
			{
				// The relative asset path is appended after the provider authority, so the
				// provider sees the asset path as the URI path.
				String assetUriString = "content://com.mivorio.dev728754.app796829.provider.FileAssetProvider/" + assetFilePath;
				Uri assetUri = Uri.parse(assetUriString);
				shareImageIntent.putExtra(Intent.EXTRA_STREAM, assetUri);
			}
			else
				shareImageIntent = null;
		}

		if (shareImageIntent != null)
		{
			String title = getString(R.string.share_using);
			shareImageIntent = Intent.createChooser(shareImageIntent, title);
		}

		return shareImageIntent;
	}

	/**
	 * Maps a pager index to an asset path by putting the gallery folder prefix in front of the
	 * array entry. An out-of-range index or a blank entry yields "", which callers treat as having
	 * no photo.
	 */
	private String getPhotoAssetPath(int index)
	{
		Resources resources = getResources();
		final String prefix = "Gallery151147/gallery_796829_728754_151147/";
		String[] fileArray = resources.getStringArray(R.array.Gallery151147_photo_files);
		String asset = "";

		if ((index >= 0) && (index < fileArray.length) && (!"".equals(fileArray[index])))
			asset = prefix + fileArray[index];

		return asset;
	}

	/**
	 * The main route exports the photo, finds or creates its MediaStore row, and opens an
	 * ACTION_ATTACH_DATA chooser with that content URI so the user picks the wallpaper app. If no
	 * activity can handle it, it uses WallpaperSupport's fallback if one exists, or else writes
	 * the asset bytes straight to WallpaperManager. Builds before Gingerbread without chooser
	 * support go straight to the direct write.
	 */
	@SuppressWarnings("deprecation")
	private void setAsWallpaper(int index)
	{
		if (wallpaperEnabled)
		{
			if ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || WallpaperSupport.canUseChooser())
			{
				if (wallpaperEnabled)
				{
					String assetPath = getPhotoAssetPath(index);

					if (assetPath != "")
					{
						Uri exportUri = exportPhotoToPictures(index, wallpaperEnabled);
						File file = new File(exportUri.getPath());
						String filePath = file.getAbsolutePath();
						Uri contentUri = null;
						// Looks up the row whose DATA column equals the absolute path; a row with
						// _ID 42 gives the content URI EXTERNAL_CONTENT_URI/42.
						Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);
						if ((cursor != null) && cursor.moveToFirst())
						{
							int imageColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
							int imageId = cursor.getInt(imageColumnIndex);
							contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
						}
						else if (file.exists())
						{
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, filePath);
							contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
						if (cursor != null)
						{
							cursor.close();
						}

						if (contentUri != null)
						{
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(contentUri, "image/*");
							intent.putExtra("mimeType", "image/*");
							// The grant flags let the chosen app open the content URI, and
							// NEW_TASK is added on the chooser.
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

							String chooserTitle = getString(R.string.set_as_chooser_title);
							Intent chooserIntent = Intent.createChooser(intent, chooserTitle);
							chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							getActivityTitleForAnalytics();

							try
							{
								startActivity(chooserIntent);
							}

							catch (ActivityNotFoundException e)
							{
								if (WallpaperSupport.hasFallback())
									WallpaperSupport.runFallback(this);
								else
								{
									try
									{

										if (assetPath != "")
										{
											try
											{
												// The flag is raised before the write so the
												// receiver's broadcast can report success; an
												// IOException lowers it again and shows a failure
												// toast instead.
												wallpaperPending = true;
												InputStream wallpaperStream = getResources().getAssets().open(assetPath);
												WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
												try
												{
													wallpaperManager.setStream(wallpaperStream);
												}

												finally
												{
													wallpaperStream.close();
												}
												getActivityTitleForAnalytics();
											}

											catch (IOException e1)
											{
												wallpaperPending = false;
												Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
											}
										}
									}

									catch (NullPointerException e2)
									{
									}
								}
							}
						}
					}
				}
			}

			else
			{
				String assetPath = getPhotoAssetPath(index);

				if (assetPath != "")
				{
					try
					{
						wallpaperPending = true;
						InputStream wallpaperStream = getResources().getAssets().open(assetPath);
						WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
						try
						{
							wallpaperManager.setStream(wallpaperStream);
						}

						finally
						{
							wallpaperStream.close();
						}
						getActivityTitleForAnalytics();
					}

					catch (IOException e1)
					{
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels)
	{
		// Both the current page and the next, partly visible one get the current caption state
		// without animation during a swipe.
		setFragmentState(position, captionsVisible, false);
		setFragmentState(position + 1, captionsVisible, false);
	}

	@Override
	public void onPageSelected(int position)
	{
		pager.currentPhotoView = null;
		setFragmentState(position, captionsVisible, false);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Gallery151147_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo";
	}

	/**
	 * Swaps each unpinned detail style for its pinned counterpart; any other style is returned
	 * unchanged.
	 */
	@Override
	protected int getDetailOverridesResId()
	{
		int result = super.getDetailOverridesResId();

		if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
			result = R.style.DetailOverrides_PinnedWithBackgroundImage;
		else if (result == R.style.DetailOverrides_UnpinnedNoImage)
			result = R.style.DetailOverrides_PinnedNoImage;

		return result;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		Resources resources = this.getResources();
		String[] parentClassNames = resources.getStringArray(R.array.activity_000_classes);

		return parentClassNames;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	/**
	 * Parent navigation is offered only when the "material" theme is enabled.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isThemeEnabled(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches on the group ids added in onCreateContextMenu: 1 sets the wallpaper and 3 shares.
	 * Group 2 is consumed without doing anything, and any other group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = pager.getCurrentItem();

		if (index != -1)
		{
			switch (item.getGroupId())
			{
				case 1:

					if (wallpaperEnabled)
						checkStoragePermissionThenSet();

					return true;

				case 2:

					return true;

				case 3:

					if (shareEnabled)
					{
						Intent shareIntent = createShareIntent(index);
						if (shareIntent != null)
							startActivity(shareIntent);
					}

					return true;

				default:

					return super.onContextItemSelected(item);
			}
		}
		else
			return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery151147_activity_title);

		// A bundle without the key restores captions as visible.
		if (savedInstanceState != null)
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		else
			captionsVisible = captionsDefault;

		settings = AppSettings.getInstance(this);

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperChangeReceiver, intentFilter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

		pager = findViewById(R.id.pager);
		// Converts 16dp to pixels for the gap between pages; at a density of 2.0 this gives 32 px.
		float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		pager.setPageMargin((int) pixels);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		// A missing extra or a value of -1 leaves the pager on page 0; any other value is selected
		// without animation.
		if (openAtIndex)
		{
			Bundle extras = getIntent().getExtras();
			int index = -1;
			if (extras != null)
				index = extras.getInt("index_position", -1);

			if (index != -1)
				pager.setCurrentItem(index, false);
		}

		// The same banner load is repeated in onDelayedAdLoad.
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdBannerLoader.loadBanner(this, contentAdLayout, AdSettings.AdConfig.CONTENT);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.photo_context_menu_title);
		// The group ids 1 and 3 must match the cases in onContextItemSelected.
		if (wallpaperEnabled)
			menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
		if (shareEnabled)
			menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
	}

	/**
	 * Inflates the menu, removes the captions and wallpaper items when their features are off, and
	 * adds a share item under R.id.share that is always shown in the action bar.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null)
		{
			if (!captionsDefault)
				menu.removeItem(R.id.captions);

			if (!wallpaperEnabled)
				menu.removeItem(R.id.set_as_wallpaper);
		}

		if (shareEnabled)
		{
			MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if (shareItem != null)
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}

		boolean result = super.onCreateOptionsMenu(menu);

		return result;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdBannerLoader.loadBanner(this, contentAdLayout, AdSettings.AdConfig.CONTENT);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(wallpaperChangeReceiver);
	}

	/**
	 * The captions item flips captionsVisible, animates the change on the current page, and
	 * applies it without animation to every other fragment still held in fragmentRefs. Pages that
	 * were destroyed or collected pick up the new state when getItem rebuilds them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;

		switch (item.getItemId())
		{
			case R.id.captions:
			{
				int currentPosition;

				captionsVisible = !captionsVisible;
				currentPosition = pager.getCurrentItem();
				setFragmentState(currentPosition, captionsVisible, true);

				// Update other fragments that are still alive
				for (int i=0; i<pagerAdapter.getCount(); ++i)
				{
					Fragment fragment = null;
					WeakReference<Fragment> reference = pagerAdapter.fragmentRefs.get(i);
					if (reference != null)
						fragment = reference.get();

					PhotoViewerFragment other = (PhotoViewerFragment) fragment;
					if ((i != currentPosition) && (other != null))
						other.setCaptionsVisible(captionsVisible, false);
				}
			}
			break;

			case R.id.set_as_wallpaper:
			{
				checkStoragePermissionThenSet();
			}
			break;

			case R.id.share:
			{
				Intent shareIntent = createShareIntent(this.pager.getCurrentItem());
				startActivity(shareIntent);
			}
			break;

			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 2:

				// Only the first result is checked because exactly one permission is requested.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					int index = pager.getCurrentItem();
					setAsWallpaper(index);
				}

				break;

			default:

				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Restores the caption state before the superclass restores the fragments.
		if (savedInstanceState != null)
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (savedInstanceState != null)
			savedInstanceState.putBoolean("CaptionState", captionsVisible);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.photo_main);
	}

	/**
	 * Supplies one PhotoViewerFragment per photo array entry. fragmentRefs maps each position to a
	 * weak reference, so the caption toggle can reach live fragments without keeping them in
	 * memory.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
	{
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			super.destroyItem(container, position, object);
			// The map entry is kept but its reference is cleared, so later lookups for this
			// position yield null.
			WeakReference<Fragment> ref = fragmentRefs.get(position);
			if (ref != null)
				ref.clear();
		}

		@Override
		public int getCount()
		{
			// Reads the count from the same array that getPhotoAssetPath indexes, so pages and
			// asset paths stay aligned.
			return getResources().getStringArray(R.array.Gallery151147_photo_files).length;
		}

		/**
		 * Builds the page from three parallel arrays at the same position, so the titles and
		 * captions arrays must be at least as long as the files array or the indexing throws. The
		 * current captionsVisible is passed so a new page matches the visible ones.
		 */
		@Override
		public Fragment getItem(int position)
		{
			Resources resources = getResources();

			if (resources != null)
			{
				String[] fileArray = resources.getStringArray(R.array.Gallery151147_photo_files);
				String[] titleArray = resources.getStringArray(R.array.Gallery151147_photo_titles);
				String[] captionArray = resources.getStringArray(R.array.Gallery151147_photo_captions);
				final String prefix = "Gallery151147/gallery_796829_728754_151147/";

				if ((fileArray != null) && (titleArray != null) && (captionArray != null))
					return PhotoViewerFragment.newInstance(prefix + fileArray[position], titleArray[position], captionArray[position], captionsVisible, settings);
			}

			return null;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// The superclass may return a fragment it restored instead of calling getItem; either
			// way, the reference stored here replaces any earlier one.
			Object result = super.instantiateItem(container, position);

			if (result != null)
			{
				PhotoViewerFragment fragment = (PhotoViewerFragment) result;

				WeakReference<Fragment> existingFragment = fragmentRefs.get(position);
				if (existingFragment != null)
					existingFragment.clear();
				fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}

			return result;
		}
	}

	/**
	 * Reacts only while a direct wallpaper write is pending: it shows one success toast and clears
	 * the flag, so wallpaper changes made elsewhere are ignored.
	 */
	private final class WallpaperSetReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (wallpaperPending)
			{
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}
}
