/*
 * A list-backed adapter base whose data can be replaced, appended or edited. Every list given to
 * setData or addData passes through handleData before it is stored, and is followed by
 * notifyDataSetChanged. The list stays null until the first setData or addData call. getData and
 * getCount treat null as empty, but getItem, remove and the positional addData expect a list to
 * exist. A static counter logs constructions and finalizations for memory tracking.
 */
package com.teltaria.app.updater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.teltaria.app.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class DataUpdateAdapter extends BaseAdapter implements IDataUpdateAdapter {

	protected LayoutInflater mInflater;

	/** 数据列表 */
	protected List mData;

	private static final String TAG = "DataUpdateAdapter";

	/**
	 * Shared by all instances: raised in the constructor and lowered in finalize, so the logged
	 * value follows how many adapters are still alive.
	 */
	private static int MemCount = 0;

	public DataUpdateAdapter(final Context context) {
		LogUtil.d(TAG, "memory: new DataUpdateAdapter: " + ++MemCount);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	protected void finalize() throws Throwable {
		LogUtil.d(TAG, "memory: destroy DataUpdateAdapter: " + --MemCount);
		super.finalize();
	}

	/**
	 * 获取当前的显示数据
	 */
	@Override
	public List getData() {
		// With nothing set, this returns a fresh empty list each time, so adding to that result
		// does not change the adapter.
		return mData == null ? new ArrayList() : mData;
	}

	@Override
	public void setData(final List data) {
		this.mData = handleData(data);
		notifyDataSetChanged();
	}

	public void addData(final List data) {
		if (this.mData == null) {
			this.mData = handleData(data);
		} else {
			// Appends into the stored list object itself, which can be the very list a caller
			// passed to setData, because handleData returns its argument by default.
			this.mData.addAll(handleData(data));
		}
		notifyDataSetChanged();
	}

	public void addData(final int pos, final Object data) {
		this.mData.add(pos, data);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(final int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		return null;
	}

	/**
	 * 移除某条数据
	 */
	public void remove(final Object data) {
		// Unlike setData and addData, remove and clear do not call notifyDataSetChanged, so the
		// list view changes only on a later notify.
		mData.remove(data);
	}

	/**
	 * 清空数据列表
	 */
	public void clear() {
		if (this.mData != null) {
			this.mData.clear();
		}
	}

	/**
	 * Hook applied to every list given to setData and addData; the default returns the same list
	 * unchanged.
	 */
	protected List handleData(final List data) {
		return data;
	}

}
