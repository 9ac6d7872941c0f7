/*
 * Extends the friend list to show registered users matched from the phone's contacts alongside
 * plain contacts who can only be invited. handleData turns UserBean records into pinned items
 * under one shared label and records their mobile numbers. addData later appends contact entries
 * and skips any phone already recorded, so user data must be handled before contacts are added for
 * that skip to work.
 */
package com.teltaria.app.activity.fragment.friend.adapter;

import android.content.ContentResolver;
import android.content.Context;

import com.teltaria.app.R;
import com.teltaria.app.bean.UserBean;
import com.teltaria.app.helper.ContactsHelper;
import com.teltaria.app.util.PinYin;

import java.util.ArrayList;
import java.util.List;

public class FriendIncludeContactListAdapter extends FriendListAdapter {

	public FriendIncludeContactListAdapter(Context context) {
		super(context);
	}
	
	/**
	 * Mobile numbers of the users from the most recent handleData call; each call clears the list
	 * before refilling it.
	 */
	ArrayList<String> mobiles = new ArrayList<String>();
	
	@Override
	protected List handleData(List data) {
		if (data == null){
		    return null;
		}
		
		ArrayList<FriendLabelItem> items = new ArrayList<FriendLabelItem>();

		mobiles.clear();
		
		for(UserBean userBean : (List<UserBean>)data){
			FriendLabelItem item = new FriendLabelItem();
			item.setAvatar(userBean.getAvatar());
			item.setPinyin(mInflater.getContext().getString(R.string.mixin_user));
			item.setLabel(mInflater.getContext().getString(R.string.mixin_user));
			item.setUid(userBean.getUid());
			item.setName(userBean.getDisplay_name());
			item.setRelation(userBean.getRelation());
			item.setRemark(userBean.getPlatform_name() + ":" + userBean.getMobile());
			item.setTop(true);
			items.add(item);
			mobiles.add(userBean.getMobile());
		}

		return items;
	}
 
	@Override
	public void addData(List list) {
		if(list==null || list.size()==0){
		    return;
		}
		
		// The branch is chosen from the first element's type only, so a list must hold one kind of
		// object; lists of any other type are ignored.
		if(list.get(0) instanceof UserBean){
		    super.addData(list);
		}else if(list.get(0) instanceof ContactsHelper.ContactInfo){
			if (mCache == null) mCache = new ArrayList<>();
			
				ContentResolver cr = mInflater.getContext().getContentResolver();
			for(ContactsHelper.ContactInfo c : (List<ContactsHelper.ContactInfo>)list){
			    // contacts already listed as registered users are skipped
			    if(!mobiles.contains(c.phone)){
				FriendLabelItem item = new FriendLabelItem();
				item.setType(FriendLabelItem.typeContact);
				item.setUserInfo(c.phone);
				item.setName(c.name);
				item.setPinyin(PinYin.getPinYin(c.name));
				item.setRemark(c.name + ":" + c.phone);
				item.setContactPhoto(ContactsHelper.getContactPhoto(cr, c.contactId));
				mCache.add(item);
			    }
			}
			
			// Contacts are built straight into mCache as finished items, then processData(null)
			// and notifyDataSetChanged refresh the rows.
			processData(null);
			notifyDataSetChanged();
		}
	}

}
