package com.teltaria.app.activity.fragment.publish.adapter;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * What the picker's adapters share: rows are the items of a list, and photos are shown from their
 * file paths.
 */
abstract class ListDataAdapter<T> extends BaseAdapter {

	protected final Context mContext;
	protected final List<T> mData = new ArrayList<T>();

	ListDataAdapter(Context context) {
		mContext = context;
	}

	/** Shows the photo stored at path on the device. */
	static void displayFile(String path, ImageView imageView) {
		ImageLoader.getInstance().displayImage("file://" + path, imageView);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as id, so ids change whenever items are inserted or removed.
		return position;
	}
}
