package com.teltaria.app.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.teltaria.app.view.RecyclingImageView;

/**
 * Loads image URLs into views through Universal Image Loader (set up in MainApp). A
 * RecyclingImageView keeps the URL it shows, gets its corner radius and, when asked, the full-size
 * image.
 */
public class ImageLoaderProxy {

	public static void displayImage(String url, ImageView imageView) {
		if (imageView instanceof RecyclingImageView) {
			RecyclingImageView view = (RecyclingImageView) imageView;
			// The URL is stored on the view before loading starts.
			view.setUrl(url);
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
					.resetViewBeforeLoading(true)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(view.isShouldLoadFullSizeImage() ? ImageScaleType.NONE : ImageScaleType.EXACTLY);
			// A radius of 0 or less keeps the loader's default square display.
			if (view.getRadius() > 0) {
				builder.displayer(new RoundedBitmapDisplayer(view.getRadius()));
			}
			ImageLoader.getInstance().displayImage(url, imageView, builder.build());
		} else {
			// Other views use the loader's global default options.
			ImageLoader.getInstance().displayImage(url, imageView);
		}
	}

	/**
	 * Avatars are decoded to the size of their view like any image.
	 */
	public static void displaySmallAvatar(String url, ImageView imageView) {
		displayImage(url, imageView);
	}
}
