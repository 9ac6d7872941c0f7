/*
 * A full-screen gallery on a black background that pages through image URLs passed in the intent,
 * opening on the page whose URL equals the given default. onCreate builds the views in code, a
 * RelativeLayout holding a GalleryViewPager, and attaches ImagePagerAdapter. The adapter creates
 * one SlideShowImage per page and fills it with the shared ImageLoader. When the pager settles on
 * a new page, the adapter resets the zoom of the previous page and records the new one in the
 * pager's mCurrentView. Tapping any image closes the activity.
 */
package com.teltaria.app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.teltaria.app.MixinActivity;
import com.teltaria.app.R;
import com.teltaria.app.view.imageshow.SlideShowImage;
import com.teltaria.app.view.imageshow.widget.GalleryViewPager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ImageShowActivity extends MixinActivity{

	public static final String KEY_IMAGE_LIST = "image_list";
	public static final String KEY_DEFAULT_IMAGE_URL = "default_image";
	private String[] mImageList;
	private String mDefaultImage;
	/**
	 * defaultImage should match one of the array's entries; otherwise the gallery opens on the
	 * first page.
	 */
	public static void startActivity(Context context ,String [] imageList,String defaultImage){
		Intent intent=new Intent(context, ImageShowActivity.class);
		intent.putExtra(KEY_DEFAULT_IMAGE_URL, defaultImage);
		intent.putExtra(KEY_IMAGE_LIST, imageList);
		context.startActivity(intent);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent=getIntent();
		mDefaultImage=intent.getStringExtra(KEY_DEFAULT_IMAGE_URL);
		mImageList=intent.getStringArrayExtra(KEY_IMAGE_LIST);
		
		final RelativeLayout groupView = new RelativeLayout(this);
		groupView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		groupView.setBackgroundResource(R.color.black);

		final GalleryViewPager viewPager = new GalleryViewPager(this);
		// A limit of 1 keeps one page on each side alive, so at most three SlideShowImage views
		// exist at once.
		viewPager.setOffscreenPageLimit(1);
		viewPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		groupView.addView(viewPager);
		setContentView(groupView);

		viewPager.setAdapter(new ImagePagerAdapter());
		int defaultImagePos=0;
		// Linear search for the first entry equal to the default: for the list {a, b, c} with
		// default b the start position is 1, and a default that is null or not in the list leaves
		// 0. equals is called on each entry, so the array and its entries must be non-null.
		int numImages=mImageList.length;
		for(int i=0;i<numImages;i++){
			if(mImageList[i].equals(mDefaultImage)){
				defaultImagePos=i;
				break;
			}
		}
		viewPager.setCurrentItem(defaultImagePos);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	class ImagePagerAdapter extends PagerAdapter {
		/**
		 * -1 means no primary page yet, so the first setPrimaryItem call always counts as a
		 * change.
		 */
		protected int mCurrentPosition = -1;

		@Override
		public int getCount() {
			return mImageList.length;
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			SlideShowImage imageView = new SlideShowImage(container.getContext());
			imageView.setShouldLoadFullSizeImage(true);

			imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			// The view goes into the container at index 0 and is itself returned as the page key,
			// which matches the identity test in isViewFromObject and the cast in destroyItem.
			container.addView(imageView,0);

			// Loads the URL at this position into the page; every callback is empty.
			ImageLoader.getInstance().displayImage(mImageList[position], imageView,null ,new SimpleImageLoadingListener(){
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
				}
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {						
				}
			}, new ImageLoadingProgressListener() {
				@Override
				public void onProgressUpdate(String imageUri, View view,
						int current, int total) {
				}
			});
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			super.setPrimaryItem(container, position, object);
			// setPrimaryItem runs repeatedly for the same page, so this check limits the reset and
			// handoff to real page changes.
			if (mCurrentPosition != position) {
				// Reset the zoom of the page being left before switching
				final GalleryViewPager galleryContainer = (GalleryViewPager) container;
				if (galleryContainer.mCurrentView != null) {
					galleryContainer.mCurrentView.resetScale();
				}
				mCurrentPosition = position;
				// This cast relies on instantiateItem returning the SlideShowImage itself as the
				// page object.
				galleryContainer.mCurrentView = (SlideShowImage) object;
			}
		}

		/**
		 * Returns -1 until the first page has become primary.
		 */
		public int getCurrentPosition() {
			return mCurrentPosition;
		}
	}
}
