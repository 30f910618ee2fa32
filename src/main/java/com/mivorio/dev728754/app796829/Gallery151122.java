/*
 * Shows a fixed set of asset images in a swipeable pager and lets the user toggle captions, share
 * the current image or set it as wallpaper. File names, titles and captions come from parallel
 * string-array resources indexed by page position, and both getPhotoPath and the adapter prefix
 * each name with the same asset folder. Caption visibility is one flag shared by all pages: it is
 * saved in instance state, pushed to live fragments through the adapter's weak-reference map, and
 * handed to each new fragment when it is created. Setting wallpaper first requests storage write
 * permission, then either streams the asset into WallpaperManager or exports it to public storage
 * and offers an attach-data chooser through the media store.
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

public class Gallery151122 extends MivorioActivity
		implements ViewPager.OnPageChangeListener
{
	int currentPosition = -1;
	
	/**
	 * Shared by every instance. isParentReachable uses it to check whether the "material" theme is
	 * enabled.
	 */
	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

	/**
	 * Set to 2 before each permission request. The rationale dialog reuses it, and
	 * onRequestPermissionsResult acts only on code 2.
	 */
	private int permissionRequestCode;

	PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;

	/**
	 * Only when this is true does onCreate read the "index_position" extra and open at that page.
	 */
	private boolean openAtIndex = false;
	
	/**
	 * These two flags decide whether the wallpaper and share entries appear in both menus and
	 * whether their actions run. Both start false here.
	 */
	private boolean wallpaperEnabled = false;
	private boolean shareEnabled = false;
	
	/**
	 * When false, the captions toggle is removed from the options menu. It is also the starting
	 * caption state when nothing has been saved.
	 */
	private boolean captionsDefault = true;

	private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
	/**
	 * Set just before this activity writes a wallpaper and cleared on failure or by the receiver.
	 * As a result, the success toast appears only for changes this activity started.
	 */
	private boolean wallpaperPending = false;
	private boolean captionsVisible = captionsDefault;
	
	private AppSettings settings = null;

	
	/**
	 * Registered in onCreate and unregistered in onDestroy. It shows the toast at most once per
	 * pending write and ignores wallpaper changes from elsewhere.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}
	
	private Uri exportPhotoFile(int selectedItem, boolean wallpaper) {
		Uri exportedUri = null;
		String photoPath = getPhotoPath(selectedItem);
		if (photoPath != "") {
			Uri photoUri = Uri.parse(photoPath);
			if (photoUri != null) {
				// Get the image name and extension
				String imageName = photoUri.getLastPathSegment();
				// The extension keeps its dot, so "folder/pic.png" gives ".png". A name without a
				// dot gives "".
				String extension = (imageName.lastIndexOf(".") >= 0) ? imageName.substring(imageName.lastIndexOf(".")) : "";
				// For a wallpaper the base name becomes "wallpaper" and the extension is kept, so
				// "pic.png" is exported as "wallpaper.png", or as "wallpaper1.png" if that name is
				// taken.
				if (wallpaper) {
					// construct the export name from options
					if ((imageName == null) ||	("".equals(imageName))) {
						imageName = "wallpaper";
						extension = ".jpg";
					} else {
						extension = (imageName.lastIndexOf(".") >= 0) ? imageName.substring(imageName.lastIndexOf(".")) : "";
						imageName =  "wallpaper";
					}
				} else {
					// construct the export name from options
					if ((imageName == null) ||	("".equals(imageName))) {
						imageName = "image";
						extension = ".jpg";
					}
				}
				// Make sure the directory we plan to store the photo in exists
				File toFile = null;
	            File directory = null;
	            // From FROYO onward the public Pictures directory comes from the platform API.
	            // Older builds build the same path by hand under the external storage root.
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), 
							File.separator + "Tour de France");            	             
	            } else {
					directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"
							+ File.separator + "Tour de France");
	            }
				if (!directory.exists()) {
					// The result of mkdirs is not checked. If the folder is missing, the
					// FileOutputStream in the copy throws, and the partial file is deleted.
					directory.mkdirs();
				}
				String folderPath = directory.getAbsolutePath();
				if (folderPath != null) {
					String filename = uniqueFileName(folderPath, imageName, extension);
					if (filename != null) {

						exportedUri = Uri.parse(filename);
						if (exportedUri != null) {
							toFile = new File(exportedUri.getPath());
						}
					}
				}
				
				// If we have a file given the write permission then do the operation
				if (toFile != null) {
					try {
						// photoPath is relative to the assets root, and openFd needs that asset to
						// be stored uncompressed.
						AssetFileDescriptor inputFd = getResources().getAssets().openFd(photoPath);
						copyAssetToFile(inputFd, toFile);
					    // Indexing happens asynchronously, so setAsWallpaper inserts a media row
					    // itself when its lookup finds none.
					    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, exportedUri));						
					} catch (IOException e) {
						e.printStackTrace();
						toFile.delete();
					}
				}
			}
		}
		return exportedUri;
	}
	
	private static String uniqueFileName(String path, String name, String extension) {
		String uniqueName = name + extension;
		File file = new File(path, uniqueName);
		int count = 0;
		while(file.exists()) {
			count++;
			uniqueName = name + count + extension;
			file = new File(path, uniqueName);
		};
		return ("file://" + path + File.separator + uniqueName);		 
	}

	/**
	 * If permission is already granted, the wallpaper is set at once. Otherwise a rationale dialog
	 * may come first, and the grant arrives later in onRequestPermissionsResult under code 2,
	 * which then sets the current page.
	 */
	private void requestStoragePermissionThenSetWallpaper() {
		permissionRequestCode = 2;
	    if (ContextCompat.checkSelfPermission(this,
	            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	        // Permission is not granted
	        // Should we show an explanation?
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	            // Show an explanation to the user *asynchronously* -- don't block
	            // this thread waiting for the user's response! After the user
	            // sees the explanation, try again to request the permission.
	        	String message = getString(R.string.file_save_permission_request);
	        	// Only the positive button acts. Cancel dismisses the dialog without requesting,
	        	// so no wallpaper is set.
	        	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        	    @Override
	        	    public void onClick(DialogInterface dialog, int which) {
	        	        switch (which){
	             	        case DialogInterface.BUTTON_POSITIVE:
				                ActivityCompat.requestPermissions(Gallery151122.this, 
				               	    		new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				               	    		permissionRequestCode);
				                break;
	        	        }
	        	    }
	        	};
	        	android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
	        	builder.setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).create().show();
	        } else {
	            // No explanation needed, we can request the permission.
	            ActivityCompat.requestPermissions(this,
	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						2);
	        }
	    } else {
	        // Permission has already been granted
	        setAsWallpaper(pager.getCurrentItem());
	    }
    }

	/**
	 * The bounds check matters because onPageScrolled passes position + 1, which exceeds the last
	 * index on the final page. instantiateItem returns the fragment the adapter already holds for
	 * that position, or builds one through getItem.
	 */
	private void applyCaptionState(int position, boolean visible, boolean animate) {
		if (position >= 0 && position < pagerAdapter.getCount()) {
			PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
			if (fragment != null) {
				fragment.setCaptionsVisible(visible, animate);
			}
		}
	}	
	
	
	/**
	 * Copies the asset in 8 KB chunks and closes both streams in finally. Errors are printed and
	 * rethrown, so exportPhotoFile can delete the partial output file.
	 */
	private static void copyAssetToFile(AssetFileDescriptor asset, File outFile) throws IOException {
	    final byte buffer[] = new byte[8192];
	    InputStream is = null;
	    OutputStream os = null;
	    int count;
	    try {
	    	is = new BufferedInputStream(asset.createInputStream());
	    	os = new BufferedOutputStream(new FileOutputStream(outFile));
	        while ((count = is.read(buffer)) != -1) {
	            os.write(buffer, 0, count);
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	        throw e;
	   
	    } finally {
	        try {
	            if (is != null) {
	            	is.close();
	            }
	            if (os != null) {
	                os.close();
	            }
	        } catch (IOException e2) {
	            e2.printStackTrace();
	            throw e2;
	        }
	    }
	}

	@Override
	protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Gallery151122_activity_title);	
	}

	@Override
	protected String getActivityTypeForAnalytics() {
    	return "Photo";
	}

	/**
	 * Swaps each unpinned detail style for its pinned counterpart. Any other style is returned
	 * unchanged.
	 */
	@Override
	protected int getDetailOverridesResId() {
    	int overrides = super.getDetailOverridesResId();
		if (overrides == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			overrides = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (overrides == R.style.DetailOverrides_UnpinnedNoImage) {
			overrides = R.style.DetailOverrides_PinnedNoImage;
		}		
		return overrides;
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

	/**
	 * Up navigation to the parent is offered only when the "material" theme is enabled.
	 */
	@Override
	protected boolean isParentReachable() {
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
	
	/**
	 * Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share. Group 2
	 * is consumed without any action, and every other group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected (MenuItem item) {	
	    int position = pager.getCurrentItem();
	    if (position != -1) {
    	    switch (item.getGroupId()) {
    	    	case 1:
    	    		// set as wallpaper
	       			if (wallpaperEnabled) {
	           			requestStoragePermissionThenSetWallpaper();
	    	    	}
	    	    	return true;
	    	    case 3: 
				    if (shareEnabled) {
				    	// createShareIntent returns null when sharing is disabled or the page has
				    	// no photo path, so nothing is started in that case.
				    	Intent shareIntent = createShareIntent(position);
				    	if (shareIntent != null) {
						    startActivity(shareIntent);
				    	}
	    	    	}
	    	    	return true;
	    	    case 2: 
	    	    	return true;
	    	    default:
    	    		break;
    	    }
	    }
	    
	    return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
    	setToolbarTitle(R.string.Gallery151122_activity_title);	

    	// A saved caption state takes priority; true is used if the key is missing from the
    	// bundle.
    	if (savedInstanceState != null) {
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		} else {
			captionsVisible = captionsDefault;
		}

    	settings = AppSettings.getInstance(this);
    	
       	IntentFilter intentFilter =  new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
       	// Listens for every wallpaper change. WallpaperChangeReceiver filters these through
       	// wallpaperPending.
       	registerReceiver(wallpaperChangeReceiver, intentFilter);

        // settings and captionsVisible are set above before the adapter exists because getItem
        // reads both when it builds each fragment.
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        
        pager = findViewById(R.id.pager);
        
        // Set page margin.
        int marginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        // Converts 16 dp to pixels, for example 32 px at a display density of 2.0.
        pager.setPageMargin(marginPx);

        // set the adapter that will provide pages for the view pager
        pager.setAdapter(pagerAdapter);
 
        // set a listener that will indicate page changes
        pager.setOnPageChangeListener(this);
        
        // A missing bundle or extra leaves position at -1, and the pager stays on page 0.
        if (openAtIndex) {
	        Bundle bundle = getIntent().getExtras();
	        int position = -1;
	        if (bundle != null) {
	        	position = bundle.getInt("index_position", -1);
	        }
	        if (position != -1) {
	            // Jump to the page without scrolling
	            pager.setCurrentItem(position, false);
	        }
        }
        
		// attempt to asynchronously load a banner
    	AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);		
     }
	
	/**
	 * The group ids used here are what onContextItemSelected switches on, so the two methods must
	 * change together.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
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
		// Inflate our menu from the resources by using the menu inflater.
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null) {
			if (!captionsDefault) {
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
    	// The share item is added in code with id R.id.share, which onOptionsItemSelected handles.
    	if (shareEnabled) {
		    MenuItem shareMenuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
	        if (shareMenuItem != null) {
	        	shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		        if (shareMenuItem != null) {
		        	shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		        	shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
		        } 
	        }
    	}
		return super.onCreateOptionsMenu(menu);
	}
	
    @Override
	public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
		// attempt to load a banner
    	AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
       	// The wallpaperChangeReceiver is always registered in onCreate
		unregisterReceiver(wallpaperChangeReceiver);
	}
	
	/**
	 * Wraps an ACTION_SEND of type image/jpeg in a chooser, with EXTRA_STREAM pointing at
	 * FileAssetProvider. Because the provider strips the leading slash, the URI path resolves back
	 * to the same asset path that getPhotoPath returns. It returns null when sharing is disabled
	 * or the position has no photo.
	 */
	private Intent createShareIntent(int position) {
		Intent shareIntent = null;
	    if (shareEnabled) {
	        shareIntent = new Intent(android.content.Intent.ACTION_SEND); 
	        shareIntent.setType("image/jpeg");
	    	String photoPath = getPhotoPath(position);
	    	if (photoPath != "") {
	        	Uri photoUri = Uri.parse("content://com.mivorio.dev728754.app796829.provider.FileAssetProvider/" + photoPath);	        	
	        	shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
	        } else {
	        	shareIntent = null;
	        }
	    }
	    if (shareIntent != null) {
	    	shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
	    }
	    return shareIntent;		
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		    // Flips the shared flag. The current page is updated with animation, and other live
		    // fragments are updated instantly through their weak references. Fragments created
		    // later pick up the flag in getItem.
		    case  R.id.captions:
		    	captionsVisible = !captionsVisible;
		    	int index = pager.getCurrentItem();
		    	int count = pagerAdapter.getCount();
				applyCaptionState(index, captionsVisible, true);				
				for (int i = 0; i < count; i++) {
					if (i != index) {
						Fragment existing = null;
						WeakReference<Fragment> fragRef = pagerAdapter.fragmentRefs.get(i);
						if (fragRef != null) {
							existing = fragRef.get();
						}
						PhotoViewerFragment fragment = (PhotoViewerFragment) existing;
						if (fragment != null) {
							fragment.setCaptionsVisible(captionsVisible, false);							
						}
					}
				}
				return true;
			case R.id.set_as_wallpaper:
		    	requestStoragePermissionThenSetWallpaper();
				return true;
	        case R.id.share:
			    startActivity(createShareIntent(pager.getCurrentItem()));
	            return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns the asset-relative path for a page, or "" when the position is out of range or its
	 * entry is empty. Every caller treats "" as "no photo".
	 */
	private String getPhotoPath(int selectedItem) {
		String photoPath = "";
		Resources resources = getResources();
		String[] photoFiles = resources.getStringArray(R.array.Gallery151122_photo_files);
		if ((selectedItem >= 0) && (selectedItem < photoFiles.length) 
				&& (!"".equals(photoFiles[selectedItem]))) {
			photoPath = "Gallery151122/gallery_796829_728754_151122/" + photoFiles[selectedItem];
		}
		return photoPath;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * During a drag both the current page and its right neighbour are visible, so both get the
	 * current caption state.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int offsetPixels) {
		applyCaptionState(position, captionsVisible, false);
		applyCaptionState(position + 1, captionsVisible, false);
	}

	@Override
	public void onPageSelected(int position) {
		pager.currentPhotoView = null;
		applyCaptionState(position, captionsVisible, false);
	}

	/**
	 * Code 2 is the storage request. An empty grantResults means the request was cancelled, and a
	 * denial simply does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    switch (requestCode) {
	        case 2: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	// set as wallpaper
        			setAsWallpaper(pager.getCurrentItem());
	            }
	            return;
	        }
	    }
	    // not our permission request, let the superclass handle it
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * The value is also read in onCreate; this reapplies it, again defaulting to true if the key
	 * is absent.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		if (state != null) {
			captionsVisible = state.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Stored under "CaptionState", the key that onCreate and onRestoreInstanceState read back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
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
	 * There are two paths. Before GINGERBREAD, when WallpaperSupport reports that no chooser can
	 * be used, the asset is streamed straight into WallpaperManager. Otherwise it is exported to
	 * public storage, matched to or inserted into the MediaStore by file path, and offered through
	 * an ACTION_ATTACH_DATA chooser. If no activity handles that intent, WallpaperSupport's
	 * fallback runs or the direct stream is used instead.
	 */
	private void setAsWallpaper(int position) {
		
		if (wallpaperEnabled) {
			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !WallpaperSupport.canUseChooser()) {
				if (wallpaperEnabled) {			
					// Set the wallpaper directly from the asset stream
					String photoPath = getPhotoPath(position);
					if (photoPath != "") {
						try {
							// Set before setStream so that the broadcast caused by this write
							// produces the success toast.
							wallpaperPending = true;
							InputStream is = getResources().getAssets().open(photoPath);
							WallpaperManager wm = WallpaperManager.getInstance(Gallery151122.this);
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
			} else {
				if (wallpaperEnabled) {
					String photoPath = getPhotoPath(position);
					if (photoPath != "") {
						// extract the photo File and save it to the external pictures directory
						Uri imageUri = exportPhotoFile(position, wallpaperEnabled);
						File toFile = new File(imageUri.getPath());
						String imagePath = toFile.getAbsolutePath(); 
						
						Uri mediaUri = null;
						// Finds an existing media row by absolute file path in the DATA column,
						// for example ".../Pictures/<folder>/wallpaper.jpg".
						Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
			                    new String[] { MediaStore.Images.Media._ID },
			                    MediaStore.Images.Media.DATA + "=? ",
			                    new String[] { imagePath }, null);
						if (cursor != null && cursor.moveToFirst()) {
						    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
						    mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
						} else if (toFile.exists()) {
						    ContentValues values = new ContentValues();
						    values.put(MediaStore.Images.Media.DATA, imagePath);
						    mediaUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
						if (cursor != null) {
							cursor.close();
						}
						
						if (mediaUri != null) {
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(mediaUri, "image/*");
							intent.putExtra("mimeType", "image/*");
							// The grant flags let the chosen app open the media URI.
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

							Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
							// NEW_TASK is added to the chooser only, not to the wrapped intent.
							chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							getActivityTitleForAnalytics();
							try {
								startActivity(chooser);
								return;
							} catch (ActivityNotFoundException e) {
								// apparently no app is found for performing set as wallpaper
								if (WallpaperSupport.hasFallback()) {
									WallpaperSupport.runFallback(this);
									return;
								}
								// Not successful in setting wallpaper, set it directly from the asset stream
								try {
									if (photoPath != "") {
										try {
											// Set before the write, for the same reason as in the
											// direct path above.
											wallpaperPending = true;
											InputStream is = getResources().getAssets().open(photoPath);
											WallpaperManager wm = WallpaperManager.getInstance(Gallery151122.this);
											try {
												wm.setStream(is);
											} finally {
												is.close();
											}
									       	getActivityTitleForAnalytics();
										} catch (IOException e2) {
											wallpaperPending = false;
											Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
										}
									}
								} catch (NullPointerException e3) {
									// ignored
								}
							}
						}
					}		
				}		
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}
	
    
    /**
     * Page count comes from the files array. Each fragment is built from the files, titles and
     * captions arrays at the same index, so the title and caption arrays must be at least as long
     * as the files array. fragmentRefs maps each position to a weak reference to its live
     * fragment, so the caption toggle can reach pages without holding them in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    	
    	Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
    	
        public PhotoPagerAdapter(FragmentManager manager) {
            super(manager);
        }

		@Override
		public final int getCount() {
			// The array is read again on every call, so the count always matches the current
			// resources.
			String[] photoFiles = getResources().getStringArray(R.array.Gallery151122_photo_files);
	        return photoFiles.length;
		}

		@Override
		public final Fragment getItem(int position) {
			Fragment result = null;
			Resources resources = getResources();
			if (resources != null) {
				String[] photoFiles = resources.getStringArray(R.array.Gallery151122_photo_files);
				String[] photoTitles = resources.getStringArray(R.array.Gallery151122_photo_titles);
				String[] photoCaptions = resources.getStringArray(R.array.Gallery151122_photo_captions);
				if ( (photoFiles != null) && (photoTitles != null) && (photoCaptions != null) ) {
					// Uses the same folder prefix as getPhotoPath. The new fragment receives the
					// caption flag as it stands right now, so a page rebuilt after a toggle starts
					// in the right state.
					String photoFile = "Gallery151122/gallery_796829_728754_151122/" + photoFiles[position];
					String photoTitle = photoTitles[position];
					String photoCaption = photoCaptions[position];
					result = PhotoViewerFragment.newInstance(photoFile, photoTitle, photoCaption, 
							captionsVisible, settings);
				}
			}
			return result;
		}

	    @Override
	    public final Object instantiateItem(ViewGroup container, int position) {
	        // Records the instance under its position and clears any previous reference first, so
	        // a lookup by position returns only the fragment instantiated most recently.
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
	    
	    @Override
	    public final void destroyItem(ViewGroup container, int position, Object object) {
	        // The map entry is kept but its reference is cleared, so the caption toggle skips this
	        // position until it is instantiated again.
	        super.destroyItem(container, position, object);
	        WeakReference<Fragment> fragRef = fragmentRefs.get(position);
	    	if (fragRef != null) {
	    		fragRef.clear();
	    	}		
	    	// Do not remove: 
	        // Needed to ensure that the references list stays in sync
	        // with the page list in the page adapter, 
	        // so that we can retrieve the fragment by position 
	    }
    }
}
