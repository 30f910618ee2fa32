/*
 * Shows photos bundled as app assets in a swipeable pager, with captions that can be shown or
 * hidden, plus sharing and setting a photo as wallpaper. The photo list comes from a string-array
 * resource, and PhotoPagerAdapter builds one PhotoViewerFragment per entry. The adapter keeps weak
 * references to live fragments so that the caption toggle can reach pages already loaded. Setting
 * a wallpaper first passes through the write-storage permission flow, then copies the asset into
 * the public Pictures folder, finds or adds its media store row and offers an attach-data chooser.
 * If no app takes the image, a WallpaperSupport fallback or WallpaperManager sets it instead, and
 * a receiver registered in onCreate and unregistered in onDestroy toasts success only while
 * wallpaperPending is set.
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

public class Gallery151170 extends MivorioActivity implements ViewPager.OnPageChangeListener{

	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it whether the
	 * "material" theme is enabled.
	 */
	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
	PhotoViewPager pager;
	PhotoPagerAdapter pagerAdapter;
	/**
	 * -1 means no page chosen; onCreate reads it only as the starting position when
	 * hasRestoreIndex is true and the intent carries no index extra.
	 */
	int selectedIndex = -1;
	/**
	 * Set to 2 before the rationale dialog appears, so the dialog's OK button requests with the
	 * same code that onRequestPermissionsResult handles.
	 */
	private int permissionRequestCode;
	private boolean hasRestoreIndex = false;
	/**
	 * These two flags gate both the menu entries and the actions themselves, so a disabled feature
	 * stays unavailable from every menu.
	 */
	private boolean wallpaperEnabled = false;	
	private boolean shareEnabled = true;	
	private boolean defaultCaptionState = true;
	/**
	 * Kept as one final instance because unregisterReceiver in onDestroy must receive the same
	 * object that onCreate registered.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
	/**
	 * Set just before WallpaperManager.setStream, and cleared on IOException or once the
	 * wallpaper-changed broadcast arrives.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Caption visibility for all pages; saved under "CaptionState" and handed to each new fragment
	 * in getItem.
	 */
	private boolean captionState = defaultCaptionState;
	private AppSettings settings = null;
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int offsetPixels) {
		// During a swipe, both the page at position and the one after it are partly visible, so
		// both get the current caption state; position + 1 past the last page is dropped by the
		// range check in updateFragmentAt.
		updateFragmentAt(position, captionState, false);
		updateFragmentAt(position + 1, captionState, false);
	}
	
	@Override
	public void onPageSelected(int position) {
		// Clears the pager's currentPhotoView before the newly selected page is updated.
		pager.currentPhotoView = null;
		updateFragmentAt(position, captionState, false);
	}	

	/**
	 * Applies caption visibility to the fragment at one position; out-of-range positions are
	 * ignored, and animate is true only for the user's own toggle.
	 */
	private void updateFragmentAt(int position, boolean visible, boolean animate) {
		if (position >= 0 && position < pagerAdapter.getCount()) {
			// Note: the default implementation of FragmentStatePagerAdapter.instantiateItem()
			// synchronously adds the newly inserted fragment to the manager so this will work    
			PhotoViewerFragment frag = 
					(PhotoViewerFragment)pagerAdapter.instantiateItem(pager, position);
			// instantiateItem hands back the fragment already attached at that position, or
			// creates and adds one through getItem.
			if (frag != null) {
				frag.setCaptionsVisible(visible, animate);
			}
		}		
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery151170_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected int getDetailOverridesResId()
	{
		// Maps each unpinned detail style to its pinned counterpart, so this screen always uses a
		// pinned style; any other style id passes through unchanged.
		int resId = super.getDetailOverridesResId();
		switch (resId)
		{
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
		return themeChecker.isThemeEnabled(this, "material");
	}	

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}	
	
	private Uri copyPhotoToPictures(int position, boolean isWallpaper) {
		String filePath = getPhotoPath(position);
		if (filePath != "") {
			Uri sourceUri = Uri.parse(filePath);
			if (sourceUri != null) {
				String fileName = sourceUri.getLastPathSegment();		
				// The extension keeps its dot: a last segment of "sunset.png" gives ".png", and a
				// name with no dot gives "".
				String extension = (fileName.lastIndexOf(".") >= 0) ? fileName.substring(fileName.lastIndexOf(".")) : "";
				// Wallpaper copies are always named "wallpaper" but keep the source extension, so
				// "sunset.png" becomes "wallpaper.png".
				if (isWallpaper) {
					if (fileName == null || "".equals(fileName)) {
						fileName = "wallpaper";
						extension = ".jpg";
					} else {
						extension = (fileName.lastIndexOf(".") >= 0) ? fileName.substring(fileName.lastIndexOf(".")) : "";
						fileName = "wallpaper";
					}
				} else {
					if (fileName == null || "".equals(fileName)) {
						fileName = "image";
						extension = ".jpg";
					}
				}
				File publicPath;
				// From FROYO on, the standard public Pictures directory is used; older builds
				// build the same "Pictures" path under the external storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					publicPath = new File(Environment.getExternalStoragePublicDirectory
							(Environment.DIRECTORY_PICTURES), File.separator + "Tour de France");							
				} else {
					publicPath = new File(Environment.getExternalStorageDirectory() + 
							File.separator + "Pictures" + File.separator + "Tour de France");							
				}
				// The whole folder chain is created if missing, so the copy has a directory to
				// write into.
				if (!publicPath.exists()) {
					publicPath.mkdirs();
				}
				String pictureDir = publicPath.getAbsolutePath();
				if (pictureDir != null) {
					pictureDir = buildUniqueFileUri(pictureDir, fileName, extension);
				}
				Uri dstUri = null;
				File destinationFile = null;
				if (pictureDir != null) {
					dstUri = Uri.parse(pictureDir);
					if (dstUri != null) {
						destinationFile = new File(dstUri.getPath());
					}
				}				
				if (destinationFile != null) {
					try {
						copyAsset(getResources().getAssets().openFd(filePath), destinationFile);
						// The scan broadcast lets galleries see the new file and gives
						// setAsWallpaper a chance to find it in the media store by path.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, dstUri));
						return dstUri;
						
					} catch (IOException e) {
						e.printStackTrace();
						destinationFile.delete();
					}
				}
				return dstUri;
			}
		}
		return null;
	}
		
	private static String buildUniqueFileUri(String directory, String documentName, String extension) {
		String finalName = documentName + extension;
		File f = new File(directory, finalName);
		int i = 0;
		while (f.exists()) {
			i++;
			finalName =  documentName + i + extension;
			f = new File(directory, finalName);
		}
		return "file://" + directory + File.separator + finalName;
    }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = pager.getCurrentItem();
		if (position != -1) {
			// Group ids match those added in onCreateContextMenu: 1 for wallpaper and 3 for share.
			// Group 2 is consumed with no action, and Menu.NONE or unknown groups go to the
			// superclass.
			switch (item.getGroupId()) {
				case Menu.NONE: return super.onContextItemSelected(item);
				case 3: {
					if (shareEnabled) {
						Intent shareIntent = createShareIntent(position);
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					return true;
				}
				case 1: {
					if (wallpaperEnabled) {
						// The wallpaper path always goes through the permission request, which
						// calls setAsWallpaper once access is granted.
						requestWriteStoragePermission();
					}
					return true;
				}
				case 2: return true;
				default: return super.onContextItemSelected(item);
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery151170_activity_title);		
		// Saved state wins, defaulting to true if the key is absent; a fresh start uses
		// defaultCaptionState.
		captionState = (savedInstanceState != null) ? 
				savedInstanceState.getBoolean("CaptionState", true) : defaultCaptionState;				
		
		this.settings = AppSettings.getInstance(this);		
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered here for the whole activity lifetime; the matching unregister is in
		// onDestroy.
		registerReceiver(wallpaperReceiver, filter);
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = findViewById(R.id.pager);
		// Converts 16dp to pixels for the gap between pages; at a density of 2.0 this gives 32
		// pixels.
		int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics());
		pager.setPageMargin(pixels);		
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);
		if (hasRestoreIndex) {
			int pos = this.selectedIndex;
			Bundle extras = this.getIntent().getExtras();
			if (extras != null) {
				// An "index_position" extra overrides selectedIndex; -1 (missing) leaves the pager
				// on its first page.
				pos = extras.getInt("index_position", -1);
			}
			if (pos != -1) {
				pager.setCurrentItem(pos, false);
			}
		}
		LinearLayout ad = findViewById (R.id.contentAdLayout);
		AdBannerLoader.loadBanner(this, ad, AdSettings.AdConfig.CONTENT);		
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		// The group ids chosen here are what onContextItemSelected switches on; the item ids are
		// all Menu.NONE.
		if (wallpaperEnabled) {
			menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {    

		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null) {
			// The captions toggle appears only when captions start visible by default.
			if (!defaultCaptionState) {
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		// The share item is added in code rather than by the inflated menu, always shown in the
		// action bar with a share icon, and handled by the R.id.share case of
		// onOptionsItemSelected.
		if (shareEnabled) {
			MenuItem menuItem = 
				menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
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
	// Use this to load ads that depend on post-creation actions, such as setting extras.
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content banner again, now that post-creation state such as extras is in place.
		LinearLayout ad = findViewById(R.id.contentAdLayout);
		AdBannerLoader.loadBanner(this, ad, AdSettings.AdConfig.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate; without it the receiver would outlive the
		// activity.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuItemId = item.getItemId();
		switch (menuItemId) {
			case R.id.captions:
				// Toggle the caption visibility
				captionState = !captionState;
				int currentPage = pager.getCurrentItem();
				updateFragmentAt(currentPage, captionState, true);
				// Now apply the new caption state to all other loaded pages				
				for (int i=0; i<pagerAdapter.getCount(); i++) {
					Fragment fragmentRef = null;
					WeakReference<Fragment> reference = pagerAdapter.fragmentRefs.get(i);
					if (reference != null) {
						fragmentRef = reference.get();
					}
					PhotoViewerFragment fragment = (PhotoViewerFragment) fragmentRef;
					if (i != currentPage && fragment != null) {
						fragment.setCaptionsVisible(captionState, false);
					}
				}
				return true;
			case R.id.set_as_wallpaper: {
				// Same permission-then-wallpaper path as the context menu entry.
				requestWriteStoragePermission();
				return true;
			}				
			case R.id.share:
				startActivity(createShareIntent(pager.getCurrentItem()));
				return true;
		}
		// The user's action isn't recognized, so invoke the superclass to handle it.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();	
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Code 2 is the one used by requestWriteStoragePermission; an empty grantResults means
			// the request was cancelled, and nothing happens.
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsWallpaper(pager.getCurrentItem());
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}		
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Reads the same key with the same default as onCreate, so both restore paths agree.
			captionState = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// Stored under "CaptionState", the key read back in onCreate and
			// onRestoreInstanceState.
			savedInstanceState.putBoolean("CaptionState", captionState);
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
	 * Builds an ACTION_SEND intent of type image/jpeg whose EXTRA_STREAM is a content Uri made by
	 * appending the asset path to the provider authority, then wraps it in a chooser. It returns
	 * null when sharing is off or the position has no photo.
	 */
	private Intent createShareIntent(int position) {
		Intent shareIntent = null;
		if (shareEnabled) {
			shareIntent = shareEnabled ? new Intent(Intent.ACTION_SEND) : null;
			if (shareIntent != null) {
				// Photos are shared as a single MIME type
				shareIntent.setType("image/jpeg");
				String filePath = getPhotoPath(position);
				if (filePath != "") {
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(
							"content://com.mivorio.dev728754.app796829.provider.FileAssetProvider/" + filePath));
				} else {
					shareIntent = null;
				}
			}
		}
		if (shareIntent != null) {
			shareIntent = Intent.createChooser(shareIntent, 
					getString(R.string.share_using));
		}
		return shareIntent;
	}

	/**
	 * Maps a page index to its asset path by prefixing the gallery folder, e.g. entry "a.jpg"
	 * gives "Gallery151170/gallery_796829_728754_151170/a.jpg". An out-of-range index or blank
	 * entry returns "", which callers test before using the path.
	 */
	private String getPhotoPath(int position) {
		Resources r = this.getResources();
		String[] photoFiles = r.getStringArray(R.array.Gallery151170_photo_files);
		if (position >= 0 && position < photoFiles.length && !"".equals(photoFiles[position])) {
			return "Gallery151170/gallery_796829_728754_151170/" + photoFiles[position];				
		}
		return "";
	}
	
	@SuppressWarnings("deprecation")
	private void requestWriteStoragePermission () {
		permissionRequestCode = 2;		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
				!= PackageManager.PERMISSION_GRANTED) {				     
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
            	Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
       			String message = getString(R.string.file_save_permission_request);
    			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					switch (which) {
    						case DialogInterface.BUTTON_POSITIVE:
    							ActivityCompat.requestPermissions
    								(Gallery151170.this, 
    								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
    								permissionRequestCode);
    							break;
    						default:
    							break;
    					}
    				}			
	    		};							
		    	new android.support.v7.app.AlertDialog.Builder
		    		(Gallery151170.this)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, listener)
					.setNegativeButton(android.R.string.cancel, listener)
					.create()
					.show();															
            } else {
                ActivityCompat.requestPermissions(this, 
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2);
            }
        } else {
			// Permission already held, so no request round-trip is needed.
			setAsWallpaper(pager.getCurrentItem());
        }			
	}
	
	/**
	 * On GINGERBREAD and later, or when WallpaperSupport allows a chooser, the photo is copied out
	 * and offered to other apps through ACTION_ATTACH_DATA. On other builds it is set directly
	 * from the asset stream through WallpaperManager.
	 */
	private void setAsWallpaper(int position) {
		if (wallpaperEnabled) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || 
					WallpaperSupport.canUseChooser()) {
				if (wallpaperEnabled) {
					String filePath = getPhotoPath(position);
		    		if (filePath != "") {
		    			Uri wallpaperUri = copyPhotoToPictures(position, wallpaperEnabled);
		    			Uri mediaUri = null;
		    			File f = new File(wallpaperUri.getPath());
						String path = f.getAbsolutePath();
		    			// Looks up the copied file by absolute path to get its media store _ID. An
		    			// id of 42 gives a Uri ending in ".../images/media/42".
		    			String where = MediaStore.Images.ImageColumns.DATA + "=? ";
		    			String[] selectionArgs = new String[] { path };
		    			Cursor cur = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
		    					new String[] { MediaStore.Images.ImageColumns._ID }, where, selectionArgs, null);
		    			if (cur != null && cur.moveToFirst()) {
		    				int id = cur.getInt(cur.getColumnIndex(MediaStore.MediaColumns._ID));
			                mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
			            } else if (f.exists()) {
			                // Add the new image to the media store
			                ContentValues values = new ContentValues();
			                // If the scanner has not indexed the copy yet, a row is inserted with
			                // just its path so a content Uri still exists.
			                values.put(MediaStore.MediaColumns.DATA, path);
			                mediaUri =  this.getContentResolver().insert	
			                		(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			            }
		    			// Closed on every path, whether a row matched or not.
		    			if (cur != null) {
		    				cur.close();
		    			}
		    			if (mediaUri != null) {
			    			Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
						    intent.setDataAndType(mediaUri, "image/*");
						    intent.putExtra("mimeType", "image/*");
						    // The read/write grants let the receiving app open the media Uri.
						    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
						    	Intent.FLAG_GRANT_WRITE_URI_PERMISSION);   
							Intent chooser = Intent.createChooser(intent, 
									getString(R.string.set_as_chooser_title));
						    // NEW_TASK starts the chooser in its own task.
						    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);         								 
						    getActivityTitleForAnalytics();
		        			try {
		                		// If no activity accepts ACTION_ATTACH_DATA, the catch below
		                		// switches to the WallpaperSupport fallback or a direct set.
		                		this.startActivity(chooser);
		                	} catch (ActivityNotFoundException e) {
		                		// No activity handles the image, so use the wallpaper chooser
		                		// or set the wallpaper directly from the asset
		                		if (WallpaperSupport.hasFallback()) {
		                			WallpaperSupport.runFallback(this);
				                } else {
				                	try {
				                		if (filePath != "") {
						    				try {
						    					// Flagged before setStream, so the wallpaper-changed
						    					// broadcast that follows is recognised as this
						    					// activity's and toasts success.
						    					wallpaperPending = true;
						    					InputStream wallpaperBitmapStream = 
				 			    					getResources().getAssets().open(filePath);
						    					WallpaperManager wpm = WallpaperManager.getInstance(this);
						    					try {
						    						// The asset stream is closed in finally whether
						    						// setStream succeeds or throws.
						    						wpm.setStream(wallpaperBitmapStream);
						    					} finally {
						    						wallpaperBitmapStream.close();
						    					}
				 			    				getActivityTitleForAnalytics();	    			
						    				} catch (IOException e1) {
						    					wallpaperPending = false;
						    					Toast.makeText(this, R.string.failed_to_set_wallpaper, 
						    							Toast.LENGTH_LONG).show();	    					
						    				}
						    			}
				                	} catch (NullPointerException e2) {
				                		// Give up quietly if the wallpaper could not be set
				                	}
				                }
		                	} 
		    			}
		    		}
				}
			} else {
				// Direct path for builds that cannot use the chooser: the same asset is streamed
				// straight into WallpaperManager, with the same pending flag and failure toast.
				String filePath = getPhotoPath(position);
	    		if (filePath != "") {
    				try {
    					wallpaperPending = true;
    					InputStream wallpaperBitmapStream = getResources()
    							.getAssets().open(filePath);
    					try {
    						WallpaperManager.getInstance(this)
    								.setStream(wallpaperBitmapStream);
    					} finally {
    						wallpaperBitmapStream.close();
    					}
     					getActivityTitleForAnalytics();	    			
    				} catch (IOException e1) {
    					wallpaperPending = false;
    					Toast.makeText(this, R.string.failed_to_set_wallpaper, 
    							Toast.LENGTH_LONG).show();	    					
    				}
    			}
	    	}
		}		
	}
	
	@Override
	protected void setContentView() {
	    // The photo_main layout must contain the R.id.pager and R.id.contentAdLayout views that
	    // onCreate looks up.
	    super.setContentView(R.layout.photo_main);
	}

	/**
	 * A non-static inner class, so it can read and clear the activity's wallpaperPending flag.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only report success for a wallpaper this activity has set
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, 
					Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}		
	}

	/**
	 * Streams the asset into dst through an 8192-byte buffer until read returns -1. Errors are
	 * printed and rethrown, and both streams are closed in finally, input first; a failing close
	 * is rethrown as well.
	 */
	private static void copyAsset(AssetFileDescriptor afd, File dst) throws IOException {

		InputStream in = null;
		OutputStream out = null;
		try {
			in = new BufferedInputStream(afd.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(dst));
		
			// Transfer bytes from in stream to out stream
			byte[] buf = new byte[8192];
			int size = 0;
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
	    			out.close();
	    		}
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		throw e;
	    	}		
	    }		
	}

	/**
	 * Manages instances of the PhotoViewerFragment.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Maps each page position to a weak reference to its fragment, so this map never keeps a
		 * destroyed fragment alive; the caption toggle in onOptionsItemSelected walks it.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = 
				new HashMap<Integer, WeakReference<Fragment>>();
		
		/**
		 * Construct a new instance of PhotoPagerAdapter
		 * @param fm FragmentManager
		 */
		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// Clearing the reference makes the caption loop see null for this position until it is
			// instantiated again.
			WeakReference<Fragment> r = fragmentRefs.get(position);
			if (r != null) {
				r.clear();
			}
		}

		@Override
		public int getCount() {
			// The page count is the length of the photo files array. getItem indexes the titles
			// and captions arrays by the same position, so each must be at least this long.
			Resources r = Gallery151170.this.getResources();
			return r.getStringArray(R.array.Gallery151170_photo_files).length;
		}

		/**
		 * Get fragment at index position
		 * @param position Index position of fragment
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			Resources r = Gallery151170.this.getResources();
			if (r != null) {
				String[] sourceFiles = r.getStringArray(R.array.Gallery151170_photo_files);
				String[] titles = r.getStringArray(R.array.Gallery151170_photo_titles);
				String[] captions = r.getStringArray(R.array.Gallery151170_photo_captions);
				if (sourceFiles != null && titles != null && captions != null) {
					// Passes captionState so a newly built page starts with the caption visibility
					// currently in force.
					fragment = PhotoViewerFragment.newInstance(
							"Gallery151170/gallery_796829_728754_151170/" + sourceFiles[position], 
							titles[position], captions[position], 
							captionState, settings);
				}
			}
			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass returns the existing fragment or one newly made by getItem; any older
			// reference for this position is cleared and replaced.
			Object obj = super.instantiateItem(container, position);
			if (obj != null) {
				PhotoViewerFragment f = (PhotoViewerFragment)obj;
				WeakReference<Fragment> r = fragmentRefs.get(position);
				if (r != null) {
					r.clear();
				}
				fragmentRefs.put(position, new WeakReference<Fragment>(f));
			}
			return obj;
		}

	}
}
