package com.teltaria.app.timeline;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.teltaria.app.Peer;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Stands in for the device's MediaStore: the photos (JPEG files) the picker can list. */
public class DevicePhotos extends ContentProvider {
	/**
	 * Shared by every query. serve() replaces the contents, so each install or serve call drops
	 * the earlier photos.
	 */
	static final List<String> files = new ArrayList<String>();

	/** Writes n photos to files and serves them under MediaStore's authority. */
	static List<String> install(int n) throws Exception {
		File dir = Files.createTempDirectory("photos").toFile();
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			File f = new File(dir, "photo" + i + ".jpg");
			Files.write(f.toPath(), Peer.jpeg(60 + i, 40));
			paths.add(f.getAbsolutePath());
		}
		serve(paths);
		// Returns the shared list, which now holds exactly these paths.
		return files;
	}

	/** Serves the photo files at paths (in this order) under MediaStore's authority. */
	public static void serve(List<String> paths) {
		files.clear();
		files.addAll(paths);
		// Registered under MediaStore.AUTHORITY so the app's MediaStore queries reach this
		// provider.
		Robolectric.setupContentProvider(DevicePhotos.class, MediaStore.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// The uri, projection, selection and order are ignored: every query gets only the DATA
		// column of all served files, in served order.
		MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		for (String f : files) {
			c.addRow(new Object[] { f });
		}
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
