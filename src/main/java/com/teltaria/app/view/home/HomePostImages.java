/*
 * Places the images of one PostShowItem, one per frame, inside a home-feed post item. The
 * constructor reads the screen width once into a static field shared by every instance. fillView
 * caches the container and frames in a ViewHolder tag, sets the container height from how many
 * images are shown, then replaces each used frame's previous image view with a fresh
 * RecyclingImageView. Tapping an image opens ImageShowActivity with that image's URL and every URL
 * from the post's comma-separated image path, which comes from the PostAssistItem.
 */
package com.teltaria.app.view.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.teltaria.app.R;
import com.teltaria.app.activity.ImageShowActivity;
import com.teltaria.app.adapter.HomePostAdapter;
import com.teltaria.app.util.ImageLoaderProxy;
import com.teltaria.app.util.SdkUtil;
import com.teltaria.app.view.RecyclingImageView;

import java.util.ArrayList;
import java.util.List;

public class HomePostImages {

    private HomePostAdapter.PostAssistItem postAssistItem;

    private HomePostAdapter.PostShowItem postShowItem;

    private int position;

    Context mContext;

    /**
     * Static, so it is measured from the first Context only and then shared; 0 means not yet
     * measured.
     */
    private static int screenWidth = 0;

    public HomePostImages(int position, Context context,
            HomePostAdapter.PostAssistItem postAssistItem,
            HomePostAdapter.PostShowItem postShowItem) {
        this.mContext = context;
        this.postAssistItem = postAssistItem;
        this.postShowItem = postShowItem;

        if (screenWidth == 0) {
            screenWidth = SdkUtil.getWindowWidth(mContext);
        }
    }

    public void fillView(View homeImagesLayout) {
        homeImagesLayout.setVisibility(View.VISIBLE);
        ViewHolder viewHolder = (ViewHolder) homeImagesLayout.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.imageContainer = (ViewGroup) homeImagesLayout.findViewById(R.id.imageContainer);
            viewHolder.imageFrame0 = (ViewGroup) homeImagesLayout.findViewById(R.id.imageFrame_0);
            viewHolder.imageFrame1 = (ViewGroup) homeImagesLayout.findViewById(R.id.imageFrame_1);
            viewHolder.imageFrame2 = (ViewGroup) homeImagesLayout.findViewById(R.id.imageFrame_2);

            // Frame 0 is always added, and frames 1 and 2 only when the layout contains them.
            // Index i in the placing loop maps to frame i, so the number of shown images must not
            // exceed the number of frames found.
            viewHolder.imageFrames.add(viewHolder.imageFrame0);

            if (viewHolder.imageFrame1 != null) {
                viewHolder.imageFrames.add(viewHolder.imageFrame1);
            }

            if (viewHolder.imageFrame2 != null) {
                viewHolder.imageFrames.add(viewHolder.imageFrame2);
            }

            homeImagesLayout.setTag(viewHolder);
        }

        // The pixel size of one dp; the margins below are multiples of it.
        int oneDpInPixels = SdkUtil.dp2px(mContext, 1.0F);

        // 首先调整image container的高度
        switch (postShowItem.showingImageInfos.size()) {
        // One image: width is the screen minus 10dp, and height follows the image's aspect ratio,
        // raised to 0.5627 below 0.5626 and capped at 1.2857. Example with a 1080px screen at 3px
        // per dp and a 4000x1000 image: width 1050, height 262, rate 0.2495 raised to 0.5627,
        // container 12 + 590.8 = 602. A width of 0 or less leaves the height unchanged.
        case 1:
            PostImageInfo info = postShowItem.showingImageInfos.get(0);
            int maxImageWidth = screenWidth - oneDpInPixels * 10;
            if (info.width > 0) {
                int maxImageHeight = info.height * maxImageWidth / info.width;
                double rate = ((double) maxImageHeight) / maxImageWidth;
                if (rate < 0.5626) {
                    rate = 0.5627;
                } else if (rate > 1.2857) {
                    rate = 1.2857;
                }
                int containerHeight = (int) (oneDpInPixels * 4 + maxImageWidth * rate);
                resizeLayout(viewHolder.imageContainer, containerHeight);
            }
            break;
        // Two images: each is (screen − 14dp) / 2 wide and square, or 0.75 as high when the post
        // has 5, 7 or 8 images in all. With a 1080px screen at 3px per dp this gives 519, so the
        // container is 531 square or 401 at 0.75.
        case 2:
            maxImageWidth = (screenWidth - oneDpInPixels * 14) / 2;
            double imageWidthHeightRatio = 1;
            if (postAssistItem.mShowingImageInfos.size() == 5
                    || postAssistItem.mShowingImageInfos.size() == 7
                    || postAssistItem.mShowingImageInfos.size() == 8) {
                imageWidthHeightRatio = 0.75;
            }
            int containerHeight = (int) (oneDpInPixels * 4 + maxImageWidth
                    * imageWidthHeightRatio);
            resizeLayout(viewHolder.imageContainer, containerHeight);
            break;
        // Three images: each is (screen − 18dp) / 3 and square; 1080px at 3px per dp gives 342 +
        // 12 = 354. Any other count leaves the height as it was.
        case 3:
            maxImageWidth = (screenWidth - oneDpInPixels * 18) / 3;
            containerHeight = oneDpInPixels * 4 + maxImageWidth;
            resizeLayout(viewHolder.imageContainer, containerHeight);
            break;
        }

        // 然后放置图像
        for (int i = 0; i < postShowItem.showingImageInfos.size(); i++) {
            ViewGroup imageFrame = (ViewGroup) viewHolder.imageFrames.get(i);
            // A frame's tag holds the image view added on its previous bind. Removing it first
            // keeps a reused frame from stacking one image on top of another.
            if (imageFrame.getTag() != null) {
                imageFrame.removeView((View) imageFrame.getTag());
                imageFrame.setTag(null);
            }
            PostImageInfo imageInfo = postShowItem.showingImageInfos.get(i);
            // The full URL list comes from the post, not from this item, so the viewer can page
            // through every image of the post.
            String[] imageUrls = postAssistItem.mPostEntity.getImagepath().split(",");
            loadImageView(imageInfo, imageFrame, imageUrls);
        }
    }

    /**
     * Changes only the height of the existing layout params and always returns true.
     */
    private boolean resizeLayout(View v, int height) {
        // resize height
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.height = height;
        v.setLayoutParams(lp);
        return true;
    }

    private boolean loadImageView(final PostImageInfo imageInfo, ViewGroup parentView,
            final String[] imageUrls) {
        RecyclingImageView imageView = new RecyclingImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, ImageShowActivity.class);
                i.putExtra("default_image", imageInfo.url);
                i.putExtra("image_list", imageUrls);
                mContext.startActivity(i);
            }
        });
        // A color is applied only when the string is 7 characters long, the length of a #RRGGBB
        // value that Color.parseColor accepts. Any other length leaves the frame's background
        // untouched.
        if (imageInfo.color != null && imageInfo.color.length() == 7) {
            parentView.setBackgroundColor(Color.parseColor(imageInfo.color));
        }
        parentView.setTag(imageView);
        // The new view goes in at index 0, below the frame's other children. The tag set just
        // above lets the next bind remove it.
        parentView.addView(imageView, 0);
        ImageLoaderProxy.displayImage(imageInfo.url, imageView);
        return true;
    }

    static class ViewHolder {
        public ViewGroup imageContainer;
        public ViewGroup imageFrame0;
        public ViewGroup imageFrame1;
        public ViewGroup imageFrame2;

        /**
         * The list order matches the frame index used in the placing loop.
         */
        public List imageFrames = new ArrayList();
    }

    /**
     * Per-image data: URL, background color string, and pixel size. A width of 0 skips the
     * single-image height calculation.
     */
    public static class PostImageInfo {
        public String url;

        public String color;

        public int width;

        public int height;

        public PostImageInfo(String url, String color, int width, int height) {
            this.url = url;
            this.color = color;
            this.width = width;
            this.height = height;
        }
    }
}
