package com.teltaria.app.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Image files: sampled decoding, saving, compressing for upload, and the camera / gallery intents.
 */
public class ImageUtil {
	private static final String TAG = "ImageUtil";
	private static final int JPEG_QUALITY = 85;

	/**
	 * Decodes the file with the largest power-of-two sample size that keeps its width at least
	 * reqWidth; null when the file is not an image.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size, no pixels. For a non-image, outWidth is -1, so no
		// sampling happens and the second decode returns null.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		if (reqWidth > 0) {
			// For example, width 4000 and reqWidth 1000: 2000 passes, 1000 passes, 500 fails, so
			// the sample size is 4 and the width is 1000.
			while (options.outWidth / (sampleSize * 2) >= reqWidth) {
				sampleSize *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	public static boolean saveBitmapToFile(Bitmap bitmap, String path) {
		if (bitmap == null) {
			return false;
		}
		OutputStream out = null;
		try {
			File file = new File(path);
			if (file.getParentFile() != null) {
				// The result of mkdirs is not checked; if the folder is still missing,
				// FileOutputStream throws and false is returned.
				file.getParentFile().mkdirs();
			}
			out = new FileOutputStream(file);
			// Always writes JPEG at quality 85, whatever extension the path has.
			return bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
		} catch (Exception e) {
			LogUtil.e(TAG, "save bitmap failed: " + path, e);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					// nothing more to do
				}
			}
		}
	}

	/**
	 * The image scaled down so that its longer side is at most maxPx, as JPEG bytes for an upload
	 * part; null when the file is not an image.
	 */
	public static InputStream imageFileToStream(String path, int maxPx) {
		// Sampling keeps only the width at or above maxPx; the height is not checked, so the
		// scaling below still has to cap the longer side.
		Bitmap bitmap = decodeSampledBitmapFromFile(path, maxPx);
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int longer = Math.max(w, h);
		if (maxPx > 0 && longer > maxPx) {
			// For example, 1600x1200 with maxPx 800 gives 800x600. Integer division rounds down.
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w * maxPx / longer, h * maxPx / longer, true);
			// createScaledBitmap can return the same bitmap, and recycling that one would destroy
			// the result.
			if (scaled != bitmap) {
				bitmap.recycle();
				bitmap = scaled;
			}
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, bos);
		// The bytes are already copied into bos, so the bitmap can be freed.
		bitmap.recycle();
		return new ByteArrayInputStream(bos.toByteArray());
	}

	/**
	 * Camera intent writing to a new file; the file uri is in MediaStore.EXTRA_OUTPUT.
	 */
	public static Intent getImageCaptureIntent(Context context) {
		File file = FileUtil.getNewFile(context, UUID.randomUUID().toString() + ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		return intent;
	}

	public static Intent getImagePickIntent() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		return intent;
	}

	/**
	 * The file of the image picked in the gallery: the file of a file uri or of a media store
	 * row, otherwise a copy of the uri's content; null when it cannot be read.
	 */
	public static File getBitmapFileFromIntent(Context context, Intent data) {
		if (data == null || data.getData() == null) {
			return null;
		}
		Uri uri = data.getData();
		if ("file".equals(uri.getScheme())) {
			return new File(uri.getPath());
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri,
					new String[]{MediaStore.Images.Media.DATA}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String path = cursor.getString(0);
				// A path that exists but cannot be read is not used; the content is copied
				// instead.
				if (path != null && new File(path).canRead()) {
					return new File(path);
				}
			}
		} catch (Exception e) {
			// no DATA column: fall back to copying the content
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			if (in == null) {
				return null;
			}
			// The copy is always named .jpg, whatever type the content is.
			File file = FileUtil.getNewFile(context, UUID.randomUUID().toString() + ".jpg");
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return file;
		} catch (Exception e) {
			LogUtil.e(TAG, "read picked image failed: " + uri, e);
			return null;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (Exception e) {
				// nothing more to do
			}
		}
	}
}
