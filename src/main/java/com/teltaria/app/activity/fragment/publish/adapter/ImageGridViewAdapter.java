/*
 * Backs a photo-picking grid. mData holds null at index 0 for the camera tile, followed by one
 * ImageInfo per photo path read from MediaStore. getView inflates either the camera layout or a
 * square photo cell of mItemSize, and asks the listener for each photo whether to show its check
 * icon. loadImages must be called to fill the grid; addData inserts a single photo.
 */
package com.teltaria.app.activity.fragment.publish.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.teltaria.app.R;

/**
 * Grid of the device's photos (newest first, from MediaStore) to pick from; position 0 is the
 * camera tile, which the grid's own item click handles. A tap on a photo goes to
 * IImageGridViewAdapter.onItemClick with the row view, whose tag is its ViewHolder.
 */
public class ImageGridViewAdapter extends ListDataAdapter<ImageInfo> {

	private static final int TYPE_CAMERA = 0;
	private static final int TYPE_IMAGE = 1;

	public interface IImageGridViewAdapter {
		void onItemClick(View view, ImageInfo imageInfo);

		boolean isSelect(ImageInfo imageInfo);
	}

	public static class ViewHolder {
		public ImageView imageView;
		public ImageView checkedIcon;
	}

	/**
	 * Side length in pixels of each square cell, used for both cell types.
	 */
	private final int mItemSize;
	private IImageGridViewAdapter mListener;

	public ImageGridViewAdapter(Context context, int itemSize) {
		super(context);
		// index 0 of mData stands for the camera tile
		mItemSize = itemSize;
		// The camera tile is present even before loadImages runs.
		mData.add(null);
	}

	public void setIImageGridViewAdapter(IImageGridViewAdapter listener) {
		mListener = listener;
	}

	/** Reads the photos on the device, newest first. */
	public void loadImages() {
		mData.clear();
		// Added again after clear, so the camera tile stays at position 0.
		mData.add(null);
		// Only the file path column is read, sorted by DATE_ADDED descending, so the newest photo
		// comes right after the camera tile.
		Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		// A null cursor leaves only the camera tile.
		if (cursor != null) {
			int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			while (cursor.moveToNext()) {
				ImageInfo info = new ImageInfo();
				info.path = cursor.getString(column);
				mData.add(info);
			}
			cursor.close();
		}
		notifyDataSetChanged();
	}

	/**
	 * The position counts the camera tile: inserting at 1 puts the photo first among the photos.
	 */
	public void addData(int position, ImageInfo info) {
		mData.add(position, info);
		notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Two view types keep the grid from recycling a camera cell as a photo cell or the other
		// way round, so the tag cast below always finds a ViewHolder.
		return position == 0 ? TYPE_CAMERA : TYPE_IMAGE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.image_grid_camera_item, parent, false);
				convertView.setLayoutParams(new AbsListView.LayoutParams(mItemSize, mItemSize));
			}
			// No click listener is set on the camera cell, so its taps go to the grid's own item
			// click.
			return convertView;
		}
		final ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.image_grid_item, parent, false);
			convertView.setLayoutParams(new AbsListView.LayoutParams(mItemSize, mItemSize));
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageGridImageView);
			holder.checkedIcon = (ImageView) convertView.findViewById(R.id.checkedIcon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final ImageInfo info = mData.get(position);
		// A recycled cell is rebound to this position's photo, click listener included, so a tap
		// reports the photo that is shown now.
		displayFile(info.path, holder.imageView);
		// With no listener set, the check icon stays hidden.
		holder.checkedIcon.setVisibility(mListener != null && mListener.isSelect(info) ? View.VISIBLE : View.GONE);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onItemClick(v, info);
				}
			}
		});
		return convertView;
	}
}
