/*
 * Serves files packaged in the app's assets to other apps through content URIs, using the URI path
 * without its first character as the asset name. The two open methods return an asset descriptor
 * from the AssetManager captured in onCreate. query opens the same asset only to read its length
 * and returns one metadata row. Insert, update and delete change nothing, and getType and query
 * report every URI as JPEG.
 */
package com.mivorio.dev728754.app796829;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Provides access to files in the APK assets dir. 
 * The path of a content uri, without its leading slash, is the path of the asset, e.g.:-
 * content://com.mivorio.dev728754.app796829.provider.FileAssetProvider/path/to/file
 */
public class FileAssetProvider extends ContentProvider {
	/**
	 * Assigned in onCreate and used by both open methods and by query, so none of them can run
	 * before onCreate has completed.
	 */
	private AssetManager assetManager;


	/**
	 * Builds the message for every FileNotFoundException thrown here. It formats the URI into a
	 * localized string obtained through the application singleton.
	 */
	private static String getErrorMessage(Uri uri) {
		return MivorioApplication.getInstance().getString(R.string.unable_to_open_file, uri);		
	}
	

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// Returns a constant string, ContentResolver will call this to get the mime type for the given Uri
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		assetManager = getContext().getAssets();
		return true;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		// Drops the leading slash, so the path "/Gallery/pic.jpg" becomes the asset name
		// "Gallery/pic.jpg".
		String fileName = uri.getPath().substring(1);
		if (fileName == null) {
			throw new FileNotFoundException(getErrorMessage(uri));			
		}
		try {
			// AssetManager.openFd works only for assets stored uncompressed in the APK. Its
			// IOException, including a missing asset, is rethrown as FileNotFoundException, which
			// is what ContentProvider callers expect.
			return assetManager.openFd(fileName);
		} catch (IOException e) {
			throw new FileNotFoundException(getErrorMessage(uri));
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) {
		return null;
	}

	/**
	 * Uses the same lookup as openAssetFile: the MIME filter and options are not consulted, so
	 * every request gets the raw asset.
	 */
	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
		String fileName = uri.getPath().substring(1);
		if (fileName == null) {
			throw new FileNotFoundException(getErrorMessage(uri));			
		}
		try {
			return assetManager.openFd(fileName);
		} catch (IOException e) {
			throw new FileNotFoundException(getErrorMessage(uri));
		}
	}
	

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Zero also means "unknown": if the asset cannot be opened or is empty, the SIZE column is
		// left out of the cursor.
		long assetFileSize = 0;
		String fileName = uri.getPath().substring(1);
		if (fileName != null) {
		try {
			AssetFileDescriptor afd = assetManager.openFd(fileName);
			if (afd != null) {
				assetFileSize = afd.getLength();
				// The descriptor is opened only to read its length, so it is closed straight away
				// and any close failure is ignored.
				try { afd.close(); } catch (IOException e) {; }
			}
		} catch (IOException e) {
			// ignore, assetFileSize will be zero length
		}
		}
		// The column lists here and the row values below must stay aligned: three columns without
		// SIZE, four with it.
		String[] columns = (assetFileSize == 0) 
				? new String[] {OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,  MediaStore.MediaColumns.DATA}
				: new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE,  MediaStore.MediaColumns.DATA};

		MatrixCursor cursor = new MatrixCursor(columns);  
		// DISPLAY_NAME and DATA both receive the last path segment, for example "pic.jpg" for
		// "/Gallery/pic.jpg", not a filesystem path.
		Object[] rowValues = (assetFileSize == 0) 
			? new Object[] {uri.getLastPathSegment(), "image/jpeg",  uri.getLastPathSegment()} 	
			: new Object[] {uri.getLastPathSegment(), assetFileSize, "image/jpeg",  uri.getLastPathSegment()};
		cursor.addRow(rowValues);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

}
