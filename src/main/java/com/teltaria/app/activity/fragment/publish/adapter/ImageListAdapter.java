/*
 * Adapter for the photos picked for a post, kept as file paths in the order they were picked.
 * addItem and removeItem change the list, refresh the rows and report the new count to an optional
 * listener.
 */
package com.teltaria.app.activity.fragment.publish.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.teltaria.app.R;

import java.util.List;

/**
 * The photos picked for a post, by file path, in the order they were picked.
 */
public class ImageListAdapter extends ListDataAdapter<String> {

	public interface OnDataSizeChangedListener {
		void onDataSizeChanged(int size);
	}

	private OnDataSizeChangedListener mOnDataSizeChangedListener;

	public ImageListAdapter(Context context) {
		super(context);
	}

	public void setOnDataSizeChangedListener(OnDataSizeChangedListener listener) {
		mOnDataSizeChangedListener = listener;
	}

	public List<String> getData() {
		// Returns the live list, not a copy; changes made through it skip both the refresh and the
		// count listener.
		return mData;
	}

	public boolean containItem(String path) {
		return mData.contains(path);
	}

	public void addItem(String path) {
		// A path already in the list is added again; containItem lets the caller check first.
		mData.add(path);
		dataSizeChanged();
	}

	public void removeItem(String path) {
		// Removes only the first matching path. An absent path still refreshes and reports the
		// unchanged size.
		mData.remove(path);
		dataSizeChanged();
	}

	private void dataSizeChanged() {
		notifyDataSetChanged();
		if (mOnDataSizeChangedListener != null) {
			mOnDataSizeChangedListener.onDataSizeChanged(mData.size());
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.image_list_item, parent, false);
		}
		// Looked up on every call, since no holder is cached in the row's tag.
		ImageView imageView = (ImageView) convertView.findViewById(R.id.imageListImageView);
		displayFile(mData.get(position), imageView);
		return convertView;
	}
}
