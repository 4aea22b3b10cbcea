package com.bellania;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Plays the device's MediaStore for the tests: answers the DATA column of its images and takes
 * inserts, each kept in a file. Register with {@link #register()}.
 */
public class MediaStoreProvider extends ContentProvider {
	public final List<File> files = new ArrayList<File>();
	private File dir;

	public static MediaStoreProvider register() {
		return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	/** Adds a photo the way the camera or the gallery holds it; returns its content URI. */
	public Uri add(File file) {
		files.add(file);
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size() - 1);
	}

	@Override
	public boolean onCreate() {
		dir = getContext().getExternalFilesDir("media");
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return add(new File(dir, "image" + files.size() + ".jpg"));
	}

	/** MediaStore.scanFile (a file:// EXTRA_OUTPUT of a camera intent) registers the file. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
		return out;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		cursor.addRow(new Object[] { files.get((int) ContentUris.parseId(uri)).getPath() });
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 1;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}
}
