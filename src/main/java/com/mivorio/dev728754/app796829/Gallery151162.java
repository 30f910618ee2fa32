/*
 * Shows one gallery of photos, stored as app assets and listed in a string-array resource, as
 * swipeable pages, and lets the user toggle captions, share the current photo or set it as
 * wallpaper. A FragmentStatePagerAdapter builds one viewer fragment per array entry and keeps weak
 * references to live ones, so a caption toggle can reach both visible and cached pages. Setting a
 * wallpaper first checks the external-storage write permission, then copies the asset into public
 * storage, finds or inserts its MediaStore row and offers the content Uri through an attach-data
 * chooser, or else writes the asset stream to WallpaperManager. A receiver registered in onCreate
 * and removed in onDestroy shows a success toast when a wallpaper change arrives while a direct
 * write is pending.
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

public class Gallery151162 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    
	/**
	 * Shared by every instance of this activity; used only by isParentReachable to ask whether the
	 * "material" theme is enabled.
	 */
	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

	/**
	 * Set to 2 by setWallpaperWithPermission before any request, and onRequestPermissionsResult
	 * resumes the wallpaper action only for code 2.
	 */
	private int permissionRequestCode;
	
	// The pager widget, which handles animation and allows swiping horizontally between photos.
	PhotoViewPager pager;

	// The pager adapter, which provides the pages to the view pager widget.
	PhotoPagerAdapter pagerAdapter;

	int selectedIndex = -1;
	/**
	 * Only assigned here, so onCreate never reads the "index_position" extra and the pager opens
	 * on page 0.
	 */
	private boolean useIndexExtra = false;
	/**
	 * Gates the wallpaper context-menu item, the wallpaper options item and all of setWallpaper;
	 * false here, so none of those run.
	 */
	private boolean wallpaperEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the captions item; it is also the starting caption
	 * state when no state was saved.
	 */
	private boolean captionsEnabled = true;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
	/**
	 * Set just before a direct WallpaperManager write and cleared on failure or by the receiver,
	 * so only a change that follows this activity's own write gets the success toast.
	 */
	private boolean wallpaperPending = false;

	/**
	 * Caption visibility applied to every page; new fragments are created with it, and it is saved
	 * and restored under "CaptionState".
	 */
	private boolean captionState = captionsEnabled;
	private AppSettings appSettings = null;

    /**
     * Receives ACTION_WALLPAPER_CHANGED and shows the success toast once per pending write,
     * clearing the flag so later changes stay silent.
     */
    private final class WallpaperChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

	        if (wallpaperPending) {
            	Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
            	wallpaperPending =false;
            }
        }

    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Gallery151162_activity_title);
    }
    
    private Uri getPhotoUri(int position, boolean forWallpaper) {
    	String filePath = getPhotoPath(position);
    	
    	if (filePath != "") {
    		
    		Uri uri = Uri.parse(filePath);
    		
    	    if (uri != null) {
    	    	
    	    	String filename = uri.getLastPathSegment();
    	    	// The extension keeps its dot: "sunset.jpg" gives ".jpg", and a name with no dot
    	    	// gives an empty extension.
    	    	String extension = (filename.lastIndexOf(".") >= 0) ? filename.substring(filename.lastIndexOf(".")) : "";
    	    	
    	    	if (forWallpaper) {
    	    		// An empty last segment falls back to wallpaper.jpg; the else branch
    	    		// recomputes the same extension before swapping the base name.
    	    		if (filename == null || "".equals(filename)) {
    	    			filename = "wallpaper";
    	    			extension = ".jpg";
    	    		}
    	    		else {
    	    		    extension = (filename.lastIndexOf(".") >= 0) ? filename.substring(filename.lastIndexOf(".")) : "";
    	    			filename = "wallpaper";
    	    		}
    	    	}
    	    	else {
    	    		if (filename == null || "".equals(filename)) {
    	    			filename = "image";
    	    			extension = ".jpg";
    	    		}
    	    	}
        
    	    	
    	    	File sd;
    	    	
    	    	// FROYO added getExternalStoragePublicDirectory; older builds build the same
    	    	// Pictures path by hand from the external storage root.
    	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
    	    	  sd = new File(Environment.getExternalStoragePublicDirectory(
    	              Environment.DIRECTORY_PICTURES), File.separator + "Tour de France");
    	    	}
    	    	else {
    	    	  sd = new File(Environment.getExternalStorageDirectory() + File.separator +
    	              Environment.DIRECTORY_PICTURES + File.separator + "Tour de France");
    	    	}
    	    	
    	    	// The folder is created on demand so that the uniqueness check and the
    	    	// FileOutputStream below have a parent directory.
    	    	if (!sd.exists()) {
    	    		sd.mkdirs();
    	    	}
    	    	
    	    	String newUri = null;
    	    	
    	    	String dir = sd.getAbsolutePath();
    	    	
    	    	if (dir != null) {
    	    	
    	    	    newUri = buildUniqueFileUri(dir, filename, extension);
    	    	}
    	    	
    	    	Uri dstUri = null;
    	    	File dstFile = null;
        
    	    	if (newUri != null) {

    	    		dstUri = Uri.parse(newUri);
    	    	
    	    	    if (dstUri != null) {
    	    	    	dstFile = new File(dstUri.getPath());
    	    	    }
    	    	}
    		
    	    	if (dstFile != null) {
    	    
    	    		try {
    	    			// AssetManager.openFd works only for assets stored uncompressed in the
    	    			// package; for others it throws, which lands in the catch below.
    	    			copyAsset(getResources().getAssets().openFd(filePath), dstFile);
    	    			// Asking the scanner to index the new file lets the MediaStore query in
    	    			// setWallpaper find a row for it.
    	    			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, dstUri));
    	    		} catch (IOException e) {
    	    			e.printStackTrace();
    	    			// A failed copy may leave a partial file, so it is removed; the Uri built
    	    			// above is still returned.
    	    			dstFile.delete();
    	    		}
    	    	}
    	    	
    	    	return dstUri;
    	    }
    	}
    	return null;
    }

    private static String buildUniqueFileUri(String dir, String prefix, String extension) {
    	int count = 0;
    	String filename = prefix + extension;
    	File file = new File(dir, filename);

    	// If file already exists then append a count number
    	// and keep trying until we find a unique name
    	while (file.exists()) {
    	    count++;
    		filename = prefix + count + extension;
    		file = new File(dir, filename);
        }

        return "file://"+ dir + File.separator + filename;
    }
    
	/**
	 * Streams the asset into dstFile in 8 KB chunks; any IOException is logged and rethrown so the
	 * caller can delete the partial file.
	 */
	private static void copyAsset(AssetFileDescriptor fileDescriptor, File dstFile) throws IOException {

	    InputStream in = null;
	    OutputStream out = null;
	   try {

	      byte[] buffer = new byte[8192];

	      in = new BufferedInputStream(fileDescriptor.createInputStream());
	      out = new BufferedOutputStream(new FileOutputStream(dstFile));

	      int read;

	      // read returns -1 at end of stream, and each write copies only the bytes just read, so
	      // the final short chunk is not padded.
	      while((read = in.read(buffer)) != -1){
	        out.write(buffer, 0, read);
	      }

	   }
	   catch(IOException e) {
		      e.printStackTrace();
			  throw e;
	   }
	   finally {
	      // Closing the buffered output stream also flushes its last buffered bytes to the file.
	      try {
	        if(in != null) {
	            in.close();
	        }
	        if(out != null) {
	            out.close();
	        }
	      }
		   catch(IOException e) {
		      e.printStackTrace();
		      throw e;
		   }
	   }
	}
    
	/**
	 * Builds a chooser around an ACTION_SEND intent whose stream is a content Uri made of the
	 * file-asset provider authority followed by the asset path, declared as image/jpeg. Returns
	 * null when sharing is off or the position has no asset path.
	 */
	private Intent createShareIntent(int position) {
    	Intent intent = null;
		
    	if (shareEnabled) {
			if (shareEnabled) {
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/jpeg");
	    
				String filePath = getPhotoPath(position);
				
				if (filePath != "") {
					intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.mivorio.dev728754.app796829.provider.FileAssetProvider/" + filePath));
				}
				else {
					intent = null;
				}
			}
    	}
		
		if (intent != null) {
			return Intent.createChooser(intent, getString(R.string.share_using));
		}
		else {
			return null;
		}
	}
    
	/**
	 * Maps a pager position to the asset path under this gallery's folder, e.g. entry "p1.jpg"
	 * gives "Gallery151162/gallery_796829_728754_151162/p1.jpg". Out-of-range positions and empty
	 * entries give "", which callers treat as no photo.
	 */
	private String getPhotoPath(int position) {

		String filePath = "";
		
		Resources res = getResources();
		String[] photoFiles = res.getStringArray(R.array.Gallery151162_photo_files);
		
		if (position >= 0 && position < photoFiles.length) {
			if (!"".equals(photoFiles[position])) {
				filePath = "Gallery151162" + "/gallery_796829_728754_151162" + "/" + photoFiles[position];			
			}
		}
		
		return filePath;
	}

	/**
	 * Does nothing unless wallpaperEnabled. On GINGERBREAD and later, or when
	 * WallpaperSupport.canUseChooser() is true, it copies the asset out, finds or creates a
	 * MediaStore content Uri and opens an attach-data chooser. If no app takes the chooser it runs
	 * WallpaperSupport's fallback when there is one, and otherwise writes the asset to
	 * WallpaperManager. On older builds without a chooser it writes to WallpaperManager directly.
	 */
	private void setWallpaper(int position) {
		
		if (wallpaperEnabled) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.canUseChooser()) {

				if (wallpaperEnabled) {

			    	String filePath = getPhotoPath(position);
			    	
			    	if (filePath != "") {
					
			    		Uri uri = getPhotoUri(position, wallpaperEnabled);
        
			    		File file = new File(uri.getPath());
			    		String absolutePath = file.getAbsolutePath();
	    	    	
			    		Uri imageContentUri = null;
			    		ContentResolver resolver = getContentResolver();
			    		// Looks up the _ID of an image row whose DATA column equals the copied
			    		// file's absolute path, which exists once the scanner has indexed the
			    		// file.
			    		Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ", new String[] { absolutePath }, null);
        
			    		if (cursor != null && cursor.moveToFirst()) {
			    			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			    			imageContentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
			    		}
        
			    		else if (file.exists()) {
			    			ContentValues values = new ContentValues();
			    			values.put(MediaStore.Images.Media.DATA, absolutePath);
			    			imageContentUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                
			    		}

			    		if (cursor != null) {
			    			cursor.close();
			    		}
                
			    		if (imageContentUri != null) {
			    			Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                
			    			intent.setDataAndType(imageContentUri, "image/*");
			    			intent.putExtra("mimeType", "image/*");
			    			// The grant flags let whichever app receives the content Uri open it
			    			// through this app's permission.
			    			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);                
                
			    			intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
             
	                    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		    	    	
			    			try {
	                    	
			    				getActivityTitleForAnalytics();
			    				startActivity(intent);
			    			}
			    			catch (ActivityNotFoundException  e) {
		    	    		
			    				// no app can handle the chooser intent, fall back
	                    	
			    				if (WallpaperSupport.hasFallback()) {
			    					WallpaperSupport.runFallback(this);
			    				}
			    				else {
	        					
			    					try {
			    				    	if (filePath != "") {
			    				    		try {
			    				    			// The flag is raised before setStream because the
			    				    			// write itself triggers the ACTION_WALLPAPER_CHANGED
			    				    			// broadcast the receiver reacts to.
			    				    			wallpaperPending = true;
			    				    			InputStream stream = getResources().getAssets().open(filePath);
			    				    			WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
			    				    			try {
			    				    				wallpaperManager.setStream(stream);
			    				    			}
			    				    			finally {
			    				    				stream.close();
			    				    			}
			    				    			getActivityTitleForAnalytics();
			    				    		}
			    				    		catch (IOException e1) {
			    				    			// Cleared on failure so that a later wallpaper
			    				    			// change made elsewhere does not show the success
			    				    			// toast.
			    				    			wallpaperPending = false;
			    				    			Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
			    				    		}
			    				    	}
			    				    }
			    				    catch (NullPointerException e2) {
	        					
			    				    }
			    				}
			    			}
			    		}
			    	}
				}
			}
			else {
				// Builds before GINGERBREAD without a usable chooser skip the copy and MediaStore
				// steps and write the asset stream straight to WallpaperManager.
				String filePath = getPhotoPath(position);
			    if (filePath != "") {
			    	try {
			    		wallpaperPending = true;
			    		InputStream stream = getResources().getAssets().open(filePath);
			    		WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
			    		try {
			    			wallpaperManager.setStream(stream);
			    		}
			    		finally {
			    			stream.close();
			    		}
			    		getActivityTitleForAnalytics();
			    	}
			    	catch (IOException e1) {
			    		wallpaperPending = false;
			    		Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
			    	}
			    }
			}
	    }
	}
	
	/**
	 * Dispatches on the group ids given in onCreateContextMenu: 1 sets the wallpaper and 3 shares,
	 * both for the pager's current page. Group 2 is consumed with no action, and any other group
	 * goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

        int selectedIndex = pager.getCurrentItem();
        
        if (selectedIndex != -1) {

    	    // check which context menu item was selected, using the Group Id passed when they were created
    	    switch (item.getGroupId()) {
    	    	case 1:
    	    		if (wallpaperEnabled) {
    	    			setWallpaperWithPermission();
    	    		}
    	    		break;
    	    		
    	    	case 2:
    	    		break;
    	    		
    	    	case 3:
    	    		if (shareEnabled) {
						Intent intent = createShareIntent(selectedIndex);
						if (intent != null) {
							startActivity(intent);
						}
    	    		}
    	    		break;
    	    		
    	    	default:
    	    		// If we got here, the user's action was not recognized.
    	    		// Invoke the superclass to handle it.
    	    		return super.onContextItemSelected(item);
    	    }
    	    
            return true;
        }
        else {
            return super.onContextItemSelected(item);
        }
	}

	/**
	 * captionState is resolved before the adapter is attached, so the first pages that getItem
	 * creates already use the restored value. The receiver registered here must be unregistered in
	 * onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		setToolbarTitle(R.string.Gallery151162_activity_title);
		// A saved bundle without the key defaults to captions shown.
		captionState = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;		
		appSettings = AppSettings.getInstance(this);
		
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);

        // Instantiate a new instance of our ViewPager adapter.
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        
        this.pager = findViewById(R.id.pager);
        // The 16 dp gap between pages is converted to pixels for the current screen, e.g. 32 px at
        // a density of 2.0.
        pager.setPageMargin((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));

        pager.setAdapter(pagerAdapter);
        // Page-change callbacks keep captions on newly visible pages in line with captionState.
        pager.setOnPageChangeListener(this);
        
        if (useIndexExtra) {
        	
        	Bundle bundle = getIntent().getExtras();
        	int index = bundle != null ? bundle.getInt("index_position", -1) : -1;

        	if (index != -1) {
        		pager.setCurrentItem(index, false);
        	}
        }
        
		// Load the banner ad into the content ad layout.
		AdBannerLoader.loadBanner(this, this.findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
    }
    
	/**
	 * Swaps each unpinned detail style for its pinned counterpart, keeping the with-image or
	 * no-image variant; any other style id passes through unchanged.
	 */
	@Override
	protected int getDetailOverridesResId() {
	
		int detailOverridesResId = super.getDetailOverridesResId();
		
		if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
			detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
		}
    	
    	return detailOverridesResId;
    }
        
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, v, menuInfo);
		
	    // First, set the menu's header using a resource.
	    menu.setHeaderTitle(R.string.photo_context_menu_title);

	    // Now create and add menu items.   
        if (wallpaperEnabled) {
        	// Group id 1 marks the wallpaper item and group id 3 the share item;
        	// onContextItemSelected switches on these ids.
        	menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper); 
        }

		if (shareEnabled) {
	    	menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);  
		}
	}
	
	/**
	 * Inflates the menu, removes the captions and wallpaper items when those features are off, and
	 * when sharing is on adds a share item with id R.id.share that is always shown in the bar with
	 * a share icon.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

		// hide captions menu item if captions disabled / not required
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
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
    	}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Parent navigation is offered only when the themeChecker reports the "material" theme as
	 * enabled.
	 */
	@Override
	protected boolean isParentReachable() {
		return Gallery151162.themeChecker.isThemeEnabled(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Repeats the banner load from onCreate once the superclass's delayed ad load has run.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		// Load the banner ad into the content ad layout.
		AdBannerLoader.loadBanner(this, this.findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
        // Pairs with registerReceiver in onCreate; leaving it registered would leak the receiver
        // past the activity.
        unregisterReceiver(wallpaperReceiver);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
        // Handle item selection
        switch (item.getItemId()) {
	        // Flips captionState, animates the change on the current page and applies it without
	        // animation to every other page that still has a live fragment; pages created later
	        // get the new value from getItem.
	        case R.id.captions:
	        	
	        	captionState = !captionState;
	        	
	        	final int currentIndex = pager.getCurrentItem();
	        	applyCaptionState(currentIndex, captionState, true);
	        	
	        	// Reading the weak references, not instantiateItem, touches only fragments that
	        	// still exist and creates none for off-screen pages.
	        	for (int i=0; i<pagerAdapter.getCount(); ++i) {
	        		Fragment cached = null;
	        		WeakReference<Fragment> ref = pagerAdapter.fragments.get(i);
	        		if (ref != null) {
	        			cached = ref.get();
	        		}
	        		PhotoViewerFragment fragment = (PhotoViewerFragment)cached;
	        		if (i != currentIndex) {
	        			if (fragment != null) {
	        				fragment.setCaptionsVisible(captionState, false);
	        			}
	        		}
	        	}
	        	
	        	return true;
	        	
	        case R.id.share:
	        	startActivity(createShareIntent(this.pager.getCurrentItem()));
	        	return true;
	            
	        case R.id.set_as_wallpaper:
	        	setWallpaperWithPermission();
	        	return true;

	        default:
	        	return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Code 2 comes from setWallpaperWithPermission; an empty grantResults means the request was
	 * cancelled, and the wallpaper is then not set.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
				        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setWallpaper(pager.getCurrentItem());
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		if (savedInstanceState != null) {
    		
    		// Missing key defaults to captions shown, as in onCreate.
    		captionState = savedInstanceState.getBoolean("CaptionState", true);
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
    		// Store the caption state in the outState bundle
    		
    		outState.putBoolean("CaptionState", captionState);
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
			
	}

	/**
	 * During a swipe the page at position and the one after it can both be on screen, so both get
	 * captionState without animation; position + 1 past the last page is ignored by
	 * applyCaptionState's bounds check.
	 */
	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {
		applyCaptionState(position, captionState, false);
    	applyCaptionState(position + 1, captionState, false);
	}

	@Override
	public void onPageSelected(int position) {
	
		pager.currentPhotoView = null; // clear the pending callback
		// The newly selected page may have been cached with an older caption state, so it is
		// brought in line without animation.
		applyCaptionState(position, captionState, false);
	}

	/**
	 * Copying the photo into public storage needs WRITE_EXTERNAL_STORAGE. If it is already granted
	 * the wallpaper is set at once; otherwise the request result arrives in
	 * onRequestPermissionsResult with code 2, after an explanation dialog when the system says one
	 * should be shown.
	 */
	private void setWallpaperWithPermission() {
		permissionRequestCode = 2;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
		        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				String message = getString(R.string.file_save_permission_request);

				android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									// Only the OK button, which reports BUTTON_POSITIVE, sends the
									// permission request.
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Gallery151162.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
								}
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancel reports BUTTON_NEGATIVE, so this switch takes no branch
								// and no permission is requested.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Gallery151162.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
								}
							}
						});

				alertBuilder.create().show();

			} else {
				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
				        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				        permissionRequestCode);

			}
		} else {
			// Permission has already been granted
			setWallpaper(pager.getCurrentItem());
		}
	}

	/**
	 * FragmentStatePagerAdapter destroys off-screen fragments and keeps their saved state. The map
	 * holds a weak reference to the last fragment shown at each position, so the activity can
	 * reach live pages without keeping them in memory.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		Map<Integer,WeakReference<Fragment>> fragments = new HashMap<>();

		public PhotoPagerAdapter(FragmentManager fm) {
    		super(fm);
    	}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// The key stays in the map with a cleared reference, which readers then treat as no
			// fragment.
			WeakReference<Fragment> ref = fragments.get(position);
			if (ref != null) {
				ref.clear();
			}
		}

		@Override
    	public int getCount() {
			Resources res = getResources(); 
			return res.getStringArray(R.array.Gallery151162_photo_files).length;
    	}
		
		/**
		 * Builds the page with the same asset path format as getPhotoPath plus the title and
		 * caption at the same index, so the title and caption arrays must be at least as long as
		 * the file array. The fragment starts with the current captionState.
		 */
		@Override
    	public Fragment getItem(int position) {
			
			Fragment fragment = null;
			Resources res = getResources();
			
			if (res != null) {
				
				String[] photoFiles = res.getStringArray(R.array.Gallery151162_photo_files);
				String[] photoTitles = res.getStringArray(R.array.Gallery151162_photo_titles);
	        	String[] photoCaptions = res.getStringArray(R.array.Gallery151162_photo_captions);
	        	
	        	if (photoFiles != null && photoTitles != null && photoCaptions != null) {
	        	
	        		fragment = PhotoViewerFragment.newInstance("Gallery151162" + "/gallery_796829_728754_151162" + "/" + photoFiles[position], photoTitles[position], photoCaptions[position], captionState, appSettings);
	        	}
			}
			
			return fragment;
    	}

		/**
		 * The superclass returns the fragment the FragmentManager already holds or calls getItem
		 * for a new one; either way the map gets a fresh weak reference and the old one is
		 * cleared. Every page is cast to PhotoViewerFragment.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object object = super.instantiateItem(container, position);
			if (object != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment) object;
				WeakReference<Fragment> ref = fragments.get(position);
				if (ref != null) {
					ref.clear();
				}
				fragments.put(position, new WeakReference<Fragment>(fragment));
			}
			return object;
		}
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isDetailActivity() { return true; }

	@Override
	protected boolean isToolbarEnabled() { return true; }
	
    /**
     * Ignores indexes outside the page count, such as position + 1 at the last page.
     * instantiateItem returns the fragment already held for that page, or builds one through
     * getItem, and refreshes its weak reference before captions are set.
     */
    private void applyCaptionState(int index, boolean visible, boolean animate) {
    	
    	int count = pagerAdapter.getCount();
    	
    	if (index >= 0 && index < count) {
    		PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, index);
    		if (fragment != null) {
    			fragment.setCaptionsVisible(visible, animate);
    		}
    	}
    }
}
