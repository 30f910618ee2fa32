/*
 * Shows a swipeable gallery of photos bundled as app assets, whose file names, titles and captions
 * come from parallel string arrays, and lets the user toggle captions, share the current photo or
 * set it as the wallpaper. The pager adapter builds one viewer fragment per file name and keeps
 * weak references to the fragments it has instantiated, so caption toggles and page callbacks can
 * push the shared captionsVisible flag into live pages. Setting the wallpaper first passes a
 * storage-permission check, then either writes the asset straight to WallpaperManager or copies it
 * to public storage, registers it with the media store and launches an attach-data chooser. A
 * receiver registered in onCreate and unregistered in onDestroy shows a toast when a wallpaper
 * change arrives while a set is pending.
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

public class Gallery151163 extends MivorioActivity implements ViewPager.OnPageChangeListener{
	private static ThemeChecker themeChecker = new ThemeChecker();
	
	PhotoViewPager pager;
	PhotoPagerAdapter pagerAdapter;
	
	int selectedPosition = -1;
	/**
	 * While false, onCreate ignores any index_position extra and the pager opens at its first
	 * page.
	 */
	private boolean openAtIndex = false;
	/**
	 * Gates every wallpaper path: the context-menu item, the options-menu item (removed while
	 * false), and setAsWallpaper, which returns at once.
	 */
	private boolean wallpaperEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Initial caption state when there is no saved state; when false the captions options item is
	 * also removed.
	 */
	private boolean captionsDefault = true;
	
	// A receiver for changes made to the system wallpaper
	private final BroadcastReceiver changeReceiver = new ChangeReceiver();
	/**
	 * Set true just before a direct WallpaperManager write, cleared on failure or by
	 * ChangeReceiver once it has shown the success toast.
	 */
	private boolean wallpaperPending = false;
	
	// Default show captions
	private boolean captionsVisible = captionsDefault;
	
	/**
	 * Handed to every fragment getItem creates, so it is assigned in onCreate before the adapter
	 * is attached.
	 */
	private AppSettings photoPrefs = null;
	
	/**
	 * onRequestPermissionsResult compares against the literal 2 rather than this field, so the two
	 * must stay equal.
	 */
	private int storagePermissionRequestCode;
	
	private Uri exportPhoto(int idx, boolean isWallpaper) {
		Uri uri = null;
		String photoFile = this.getPhotoPath(idx);
		
		File dstFile = null;
		
		if ((photoFile != "") && ((uri = Uri.parse(photoFile)) != null)) {
			
			int fileExtPos = 0;
			String fileBase = uri.getLastPathSegment();
			String fileExt = null;
			fileExtPos = fileBase.lastIndexOf(".");
			// Extension includes the dot: "beach.jpg" gives ".jpg"; a name with no dot gives "".
			fileExt = (fileExtPos >= 0) ? fileBase.substring(fileExtPos) : "";
			
			if (isWallpaper) {
				if (fileBase == null || "".equals(fileBase)) {
					fileBase = "wallpaper";
					fileExt = ".jpg"; // Default to jpeg extension if the file name is missing
				} else {
					fileExtPos = fileBase.lastIndexOf(".");
					fileExt = (fileExtPos >= 0) ? fileBase.substring(fileExtPos) : "";
					fileBase = "wallpaper";
				}
			} else {
				if (fileBase == null || "".equals(fileBase)) {
					fileBase = "image";
					fileExt = ".jpg"; // Default to jpeg extension if the file name is missing
				}
			}
			
			File outDir = null;
			// API 8 and later ask the platform for the public Pictures directory; older builds
			// assemble the same location under the external storage root by hand.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				outDir = new File(Environment.getExternalStoragePublicDirectory(
				        Environment.DIRECTORY_PICTURES), 
			        File.separator 
			        + "Tour de France");
			} else {
				outDir = new File(Environment.getExternalStorageDirectory() + File.separator
						+ "Pictures" + File.separator
			            + "Tour de France");
			}
			
			// Create a new output directory if needed
	        if (!outDir.exists()) {
	        	// mkdirs also creates any missing parent directories.
	        	outDir.mkdirs();
	        }

			String newPath = outDir.getAbsolutePath();
			
			if( newPath != null )
				newPath = uniqueFileUrl( newPath, fileBase, fileExt);
			
			if (newPath != null) {
				uri = Uri.parse(newPath);
				if (uri != null) {
					dstFile = new File(uri.getPath());
				}
			} else {
				uri = null;
			}
			
			if (dstFile != null ) {
				try {
					// openFd throws an IOException for an asset stored compressed in the package,
					// which lands in the catch below.
					copyAssetToFile(this.getResources().getAssets().openFd(photoFile), dstFile);
			        
			        // Tell the media scanner about the new file so that it is
			        // immediately available to the user.
			        this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
					
				} catch (IOException e) {
					e.printStackTrace();
					dstFile.delete();
				}
			}
		}
		
		return uri;
	}

	private static String uniqueFileUrl(String basePath, String fileBase, String fileExt) {
		String extName = fileBase + fileExt;
		int counter = 0;
		File outFileTest = new File(basePath, extName);
		while ((outFileTest != null) && outFileTest.exists()) {
			counter++;
			extName = fileBase + counter + fileExt;
			outFileTest = new File(basePath, extName);
		}
		
		return "file://" + basePath + File.separator + extName;
	}
	
	/**
	 * Entry point for both wallpaper menu items. With WRITE_EXTERNAL_STORAGE already granted it
	 * sets the current page as wallpaper immediately; otherwise it requests the permission, first
	 * showing an explanatory dialog when the system says a rationale is due, and the outcome
	 * continues in onRequestPermissionsResult.
	 */
	private void requestStoragePermission() {
		storagePermissionRequestCode = 2;
		
	    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	    	// We don't have permission so prompt the user
	        if(ActivityCompat.shouldShowRequestPermissionRationale(Gallery151163.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
	            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
	            	@Override
	            	public final void onClick(DialogInterface dlg, int btn) {
	            		// Only the positive button issues the request; cancel just dismisses the
	            		// dialog and the wallpaper action is dropped.
	            		switch( btn ) {
	            			case DialogInterface.BUTTON_POSITIVE:
	                        	ActivityCompat.requestPermissions(Gallery151163.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Gallery151163.this.storagePermissionRequestCode);
	            		}
	            	}
	            };
	            
	            new android.support.v7.app.AlertDialog.Builder(Gallery151163.this)
	        				.setMessage(getString(R.string.file_save_permission_request))
	        				.setPositiveButton(android.R.string.ok, listener)
	        				.setNegativeButton(android.R.string.cancel, listener)
	        				.create()
	        				.show();
	        }
	        else {
	        	ActivityCompat.requestPermissions(Gallery151163.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, this.storagePermissionRequestCode );
	        }
	    }
	    else {
	    	// We already have permission so just do it!
	    	this.setAsWallpaper( this.pager.getCurrentItem() );
	    }
	}
	
	/**
	 * Positions outside 0..count-1 are ignored, which lets onPageScrolled pass position+1 on the
	 * last page. instantiateItem returns the fragment the adapter already holds for that position
	 * when there is one, and refreshes its weak reference.
	 */
	private void applyCaptions(int position, boolean visible, boolean animate) {
		if ((position >= 0) && (position < this.pagerAdapter.getCount())) {
			PhotoViewerFragment currentFragment = (PhotoViewerFragment)this.pagerAdapter.instantiateItem( this.pager , position );
			if (currentFragment != null) {
				currentFragment.setCaptionsVisible( visible , animate );
			}
		}
	}

	/**
	 * Streams the asset in 8 KB chunks until read returns -1, then closes input and output in
	 * finally. Every IOException is logged and rethrown so exportPhoto can delete the partial
	 * file.
	 */
	private static void copyAssetToFile(AssetFileDescriptor src, File dstFile)
			throws IOException {
		
		InputStream in = null;
		OutputStream out = null;
		try {
			byte[] buff = new byte[8192];
			int read;
			in = new BufferedInputStream(src.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(dstFile));
			while ((read = in.read(buff)) != -1) {
				out.write(buff, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}  finally {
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
	 * Returns null when sharing is off or idx has no photo; otherwise a chooser around an
	 * ACTION_SEND whose stream is a content Uri on the app's asset provider, built from the same
	 * asset-relative path getPhotoPath returns. The MIME type is image/jpeg whatever the file's
	 * extension.
	 */
	private Intent createShareIntent(int idx) {
		
		if (!shareEnabled) {
			return null;
		}
		
		Intent shareIntent = null;
		
		if (shareEnabled) {
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/jpeg");
			String photoFile = this.getPhotoPath(idx);
			
			if (photoFile != "") {
				
				Uri uri = Uri.parse("content://com.mivorio.dev728754.app796829.provider.FileAssetProvider/" + photoFile);
				
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			} else {
				shareIntent = null;
			}
		}
		
		if (shareIntent != null) {
			shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
		}
		
		return shareIntent;
	}
	
	/**
	 * Maps a pager index to an asset path by prefixing the gallery's asset folder to the array
	 * entry. Returns "" for an index out of range or an empty entry, the value callers check
	 * before using the path.
	 */
	private String getPhotoPath(int idx) {
		Resources resources = this.getResources(); 
		String[] photoFiles = resources.getStringArray(R.array.Gallery151163_photo_files);
		String photoFile = "";
		
		if ((idx >=0 ) && (idx < photoFiles.length) && (!"".equals(photoFiles[idx]))) {
			photoFile = "Gallery151163/gallery_796829_728754_151163/" + photoFiles[idx]; 
		}
		
		return photoFile;
	}
	
	/**
	 * Fires on every system wallpaper change, but toasts only while wallpaperPending is set, so
	 * changes made elsewhere stay silent; clearing the flag limits it to one toast per request.
	 */
	private final class ChangeReceiver extends BroadcastReceiver{
		@Override
		public final void onReceive(Context context, Intent intent){
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}
	
	/**
	 * No-op unless wallpaperEnabled. Below Gingerbread without chooser support the asset is
	 * written straight to WallpaperManager. Otherwise a copy is exported, its MediaStore row found
	 * or inserted to obtain a content Uri, and an ACTION_ATTACH_DATA chooser launched; if no
	 * activity can take it, the WallpaperSupport fallback runs when available, else the direct
	 * write is used.
	 */
	private void setAsWallpaper(int idx) {
		if (!wallpaperEnabled) {
			return;
		}
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.canUseChooser()) {
			String photoFile = getPhotoPath(idx);
			
			if (photoFile != "") {
				try{
					// Raised before setStream so the change broadcast caused by the write finds it
					// set.
					wallpaperPending = true;
					
					InputStream in = this.getResources().getAssets().open(photoFile);
	
					WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
					try {
						wallpaperManager.setStream( in );
					} finally {
						in.close();
					}
		    		
	    			this.getActivityTitleForAnalytics();
				}
				catch( IOException e ) {
					wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
		} else {
			if (wallpaperEnabled) {
				Intent spIntent = null;
				
				String photoFile = getPhotoPath(idx);
				
				if (photoFile != "") {
					
					// wallpaperEnabled is true on this path, so the copy is named wallpaper with a
					// numeric suffix as needed.
					Uri uri = exportPhoto(idx, wallpaperEnabled);
					File wpFile = new File(uri.getPath());
					Uri wallpaperUri = null;
					String wpFilePath = wpFile.getAbsolutePath();
					
					// Looks for an existing media row whose DATA column equals the copy's absolute
					// path.
					Cursor cursor = this.getContentResolver().query(	MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Images.Media._ID },
							MediaStore.Images.Media.DATA + "=? ",
							new String[] { wpFilePath },
							null );
					
					if (cursor != null && cursor.moveToFirst()) {
						int wallpaperId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
						// An existing row with id 42, for example, yields the images content Uri
						// with "/42" appended.
						wallpaperUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(wallpaperId));
					} else if (wpFile.exists()) {
						// No row yet: a new one is inserted holding only the file path, and its
						// content Uri is used.
						ContentValues values = new ContentValues();
				        values.put(MediaStore.MediaColumns.DATA, wpFilePath);
				        wallpaperUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					}
					if (cursor != null) {
						cursor.close();
					}
	    		
					if (wallpaperUri != null)
					{
						spIntent = new Intent(Intent.ACTION_ATTACH_DATA);
						spIntent.setDataAndType(wallpaperUri, "image/*");
						spIntent.putExtra("mimeType", "image/*");
						
						// Grants the chosen app access to the media Uri so it can open the image.
						spIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
						
						Intent targetIntent = Intent.createChooser(spIntent, this.getString(R.string.set_as_chooser_title));
						targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						
						this.getActivityTitleForAnalytics();
							
						try {
							// ActivityNotFoundException here means no installed app handles
							// attach-data for images.
							this.startActivity(targetIntent);
						} catch (ActivityNotFoundException e) {
							// No suitable wallpaper handler found on the system
							// Use our own fallback wallpaper setting mechanism
							
							if (WallpaperSupport.hasFallback())
							{
								WallpaperSupport.runFallback(this);
							}
							else {
								try {
									if (photoFile != "") {
										try {
											wallpaperPending = true;
											
											InputStream in = this.getResources().getAssets().open(photoFile);
											
											WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
											try {
												wallpaperManager.setStream( in );
											} finally {
												in.close();
											}
											
											this.getActivityTitleForAnalytics();
											
										} catch(IOException e2) {
											wallpaperPending = false;
											Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
										}
									}
								} catch (NullPointerException e3) {
									// Give up silently if the fallback mechanism fails
								}
							}
						}
					}
				}
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Captions are restored and photoPrefs loaded before the adapter is attached, because
		// getItem reads both when it builds the first pages.
		super.onCreate(savedInstanceState);
		
		this.setToolbarTitle( R.string.Gallery151163_activity_title );
		
		if (savedInstanceState != null) {
			// A bundle without the key falls back to showing captions.
			this.captionsVisible = savedInstanceState.getBoolean( "CaptionState" , true );
		} else {
			this.captionsVisible = this.captionsDefault;
		}
		
		this.photoPrefs = AppSettings.getInstance( this );
		
		// Register the wallpaper change listener
    	final IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy.
        this.registerReceiver(changeReceiver, filter);
        
		pagerAdapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
		
		pager = this.findViewById(R.id.pager);
		// 16 dp converted to pixels for the current display, e.g. 32 px at density 2.0.
		pager.setPageMargin( (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 16.f , this.getResources().getDisplayMetrics() ) );
		
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);
		
		if (this.openAtIndex) {
			int startIdx = -1;
			Bundle extras = this.getIntent().getExtras();
			if (extras != null)
				startIdx =  extras.getInt("index_position", -1);
			
			if (startIdx != -1) {
				this.pager.setCurrentItem( startIdx , false);
			}
		}
		
		// Display the content ad
		LinearLayout adLayout = this.findViewById( R.id.contentAdLayout );
		AdBannerLoader.loadBanner( this, adLayout , AdSettings.AdConfig.CONTENT );
	}

	@Override
	protected boolean isParentReachable( ) {
		// The up/parent navigation is offered only while the "material" theme is enabled.
		return themeChecker.isThemeEnabled(this, "material");
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected int getDetailOverridesResId() {
		// Unpinned detail styles are swapped for their pinned counterparts; any other style passes
		// through unchanged.
		int detailOverrides = super.getDetailOverridesResId();
		
		if (detailOverrides == R.style.DetailOverrides_UnpinnedWithBackgroundImage){   
			detailOverrides = R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		else if (detailOverrides == R.style.DetailOverrides_UnpinnedNoImage){   
			detailOverrides = R.style.DetailOverrides_PinnedNoImage;
		}
		
		return detailOverrides;	
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery151163_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		LinearLayout adLayout = this.findViewById( R.id.contentAdLayout );
		// Reloads the content banner into the same layout onCreate used.
		AdBannerLoader.loadBanner( this, adLayout , AdSettings.AdConfig.CONTENT );
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.photo_main);
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Page count equals the number of photo file names. fragmentRefs maps position to a weak
	 * reference of the fragment last instantiated there, letting caption toggles reach live pages
	 * without keeping destroyed fragments in memory.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer,WeakReference<Fragment>>();
		
		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        super.destroyItem(container, position, object);
	        WeakReference<Fragment> fragWeakRef = this.fragmentRefs.get(position);
	        // The map entry stays but is cleared, so later lookups get null from get() and skip
	        // it.
	        if(fragWeakRef != null) fragWeakRef.clear();
	    }

		@Override
		public int getCount() {
			// Re-reads the array on each call, so the count follows the current resources.
			return getResources().getStringArray(R.array.Gallery151163_photo_files).length;
		}

		@Override
		public Fragment getItem(int position) {
			
			Fragment fragment = null;
			
			Resources resources = getResources();
			if (resources != null)
			{
				String category = "Gallery151163";
				String[] photoFiles = resources.getStringArray(R.array.Gallery151163_photo_files);
				String[] photoTitles = resources.getStringArray(R.array.Gallery151163_photo_titles);
				String[] photoCaptions = resources.getStringArray(R.array.Gallery151163_photo_captions);
				
				if( photoFiles != null && photoTitles != null && photoCaptions != null ) {
					// Titles and captions are indexed by the same position as files, so both
					// arrays must be at least as long as the file array.
					fragment = PhotoViewerFragment.newInstance(category + "/gallery_796829_728754_151163/" + photoFiles[position] , photoTitles[position] , photoCaptions[position] , captionsVisible , photoPrefs );
				}
			}

			return fragment;
		}
		
		@Override
	    public Object instantiateItem(ViewGroup container, int position) {
	        PhotoViewerFragment fragment = (PhotoViewerFragment) super.instantiateItem(container, position);
	        if( fragment != null ) {
	        	// Record the frag weak ref
	        	WeakReference<Fragment> fragWeakRef = fragmentRefs.get(position);
		        if(fragWeakRef != null) fragWeakRef.clear();
		        // Replaces any earlier reference for this position with the fragment now in use.
		        fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
	        }
	        return fragment;
	    }
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		
		// Include the menu item for setting as the wallpaper if the feature is enabled
		if (wallpaperEnabled) {
			menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		Intent shareIntent = null;
		int pos;
		
		if ((pos = this.pager.getCurrentItem()) != -1)
			switch (item.getGroupId()) {
			case 1:
				if (wallpaperEnabled)
					this.requestStoragePermission();
				// Consumed even when wallpaper is disabled, so the event never reaches super.
				return true;
			case 2:
				return true;
			case 3:
				if (shareEnabled) {
					shareIntent = createShareIntent(pos);
					if (shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				return true;
			default:
			}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);
		
		if (menu != null) {
			
			// Remove the captions menu item if captions are disabled
			if (!captionsDefault) {
				menu.removeItem(R.id.captions);
			}
			
			// Remove the set as wallpaper menu item if the feature is disabled
			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		
		if (shareEnabled) {
			MenuItem mi = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share );
			if ( mi != null ) {
				mi.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if( mi != null ) {
					mi.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					mi.setIcon(R.drawable.ic_share_black_24dp );
				}
			}
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.set_as_wallpaper:
			this.requestStoragePermission();
			return true;
		case R.id.share:
			this.startActivity( this.createShareIntent(this.pager.getCurrentItem()) );
			return true;
		case R.id.captions:
			// Flipped first so the current page and the loop below both receive the new value.
			this.captionsVisible = !this.captionsVisible;
			int currentIndex = this.pager.getCurrentItem(); 
			applyCaptions( currentIndex , captionsVisible , true );
			// The current page was already updated with animation. Other live fragments
			// only get the caption flag. Fragments not in fragmentRefs pick up captionsVisible
			// when getItem creates them.
			for (int i = 0; i < this.pagerAdapter.getCount(); i++) {
				// Only update fragments that are already recorded by the adapter
				Fragment cached = null;
				WeakReference<Fragment> fragWeakRef = this.pagerAdapter.fragmentRefs.get(i);
				if (fragWeakRef != null) {
					cached = fragWeakRef.get();
				}
				PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
				if ((i != currentIndex) && (fragment != null)) {
					fragment.setCaptionsVisible( this.captionsVisible , false );
				}
			}
			return true;
			
		default:
            return super.onOptionsItemSelected(item);
		}
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under the key onCreate and onRestoreInstanceState read back.
        super.onSaveInstanceState(outState);
        if (outState != null) {
        	outState.putBoolean("CaptionState" , this.captionsVisible );
        }
    }

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
        	// Read before calling super, keeping the field in step with the saved state.
        	this.captionsVisible = savedInstanceState.getBoolean( "CaptionState" , true );
        }
        super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int offsetPixels) {
		// Set caption state for current and next page 
		applyCaptions( position , captionsVisible , false );
		// Dragging from page 3 toward page 4 reports position 3, so pages 3 and 4 both get the
		// flag; on the last page position+1 is out of range and ignored.
		applyCaptions( position + 1 , captionsVisible , false );
	}

	@Override
	public void onPageSelected(int position) {
		// Clear the pager's view reference left from the previous page
		if (this.pager.currentPhotoView != null) {
			// Cleared on each page change so the pager does not keep the previous page's view.
			this.pager.currentPhotoView = null;
		}
		
		// Now the page has changed apply the caption state
		applyCaptions( position , captionsVisible , false );
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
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
	public void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onCreate.
		unregisterReceiver(changeReceiver);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if( requestCode == 2 ) {
			// This is our request for write access so handle it
			 if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				 // Permission granted continue with doing export op
	        	 setAsWallpaper( this.pager.getCurrentItem() );
			 }
		 }
		 else {
			 super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		 }
	}
}
