package com.teltaria.app.util;

import android.content.Context;

import java.io.File;
import java.security.MessageDigest;

/**
 * App files: downloaded voice messages (one .amr per URL) and new image files.
 */
public class FileUtil {

	private static File getDir(Context context, String name) {
		// getExternalFilesDir returns null when external storage is unavailable, and internal
		// storage is used instead.
		File base = context.getExternalFilesDir(null);
		if (base == null) {
			base = context.getFilesDir();
		}
		File dir = new File(base, name);
		// The mkdirs result is not checked; an existing folder is fine.
		dir.mkdirs();
		return dir;
	}

	private static String md5(String text) {
		try {
			// Gives 32 hex chars, so the same URL always maps to the same file name.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			// Fallback name from hashCode, which can start with "-".
			return String.valueOf(text.hashCode());
		}
	}

	/**
	 * The cached voice file for this URL, or null when it has not been downloaded.
	 */
	public static File getAMR(Context context, String url) {
		// Goes through createAMR, so lookup and download agree on the path.
		File file = createAMR(context, url);
		return file.exists() ? file : null;
	}

	/**
	 * Where the voice file for this URL is to be downloaded; the file itself is not created.
	 */
	public static File createAMR(Context context, String url) {
		return new File(getDir(context, "voice"), md5(url) + ".amr");
	}

	/**
	 * A not yet existing file with this name in the app's image folder.
	 */
	public static File getNewFile(Context context, String name) {
		return new File(getDir(context, "image"), name);
	}
}
