/*
 * Supplies a fixed three-row menu to a list view, each row showing an icon, a title and a
 * description that are all resource ids. The constructor fills the list once with entries for the
 * address book, Sina Weibo and QR code. getView inflates a row layout only when no recycled view
 * is offered, and keeps that row's child views in an ItemHolder stored as the view's tag, so
 * recycled rows are refilled without new lookups.
 */
package com.teltaria.app.activity.fragment.friend.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltaria.app.R;

import java.util.ArrayList;
import java.util.List;

public class FriendAddAdapter extends BaseAdapter {
	private final Context context;
	/**
	 * Capacity 4 is only a starting size; the constructor adds exactly three entries and the shown
	 * code never changes the list afterwards.
	 */
	private List<ItemInfo> mList = new ArrayList<ItemInfo>(4);

	public FriendAddAdapter(Context context) {
		super();
		this.context = context;
		mList.add(new ItemInfo(R.drawable.contact_icon, R.string.address_book, R.string.find_contact_friend));
		mList.add(new ItemInfo(R.drawable.weibo_icon, R.string.sinaweibo, R.string.find_sina_weibo_friend));
		mList.add(new ItemInfo(R.drawable.qr_code_icon, R.string.qr_code, R.string.add_your_friend));
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows can only be told apart by position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.friend_add_fragment_item, null);
			holder = new ItemHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.iconImageView);
			holder.name = (TextView) convertView.findViewById(R.id.nameTextView);
			holder.desc = (TextView) convertView.findViewById(R.id.descTextView);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		
		ItemInfo info = (ItemInfo)getItem(position);
		holder.icon.setImageResource(info.icon);
		holder.name.setText(info.name);
		holder.desc.setText(info.desc);
		return convertView;
	}

	static class ItemHolder {
		public ImageView icon;
		public TextView name;
		public TextView desc;
	}
	
	public static class ItemInfo{
		public int icon;
		public int name;
		public int desc;
		public ItemInfo(int icon, int name, int desc){
			this.icon = icon;
			this.name = name;
			this.desc = desc;
		}
	}
}
