/*
 * Builds friend-list items for Weibo friends from either of two inputs. Registered users are
 * pinned at the top under a shared label, with their Weibo display name as the remark; plain Weibo
 * accounts are grouped under one fixed label string and have no uid set.
 */
package com.teltaria.app.activity.fragment.friend.adapter;

import android.content.Context;

import com.teltaria.app.R;
import com.teltaria.app.bean.UserBean;
import com.teltaria.app.bean.WeiboUserBean;

import java.util.ArrayList;
import java.util.List;

public class FriendWeiboListApdater extends FriendListAdapter {

	public FriendWeiboListApdater(Context context) {
		super(context);
	}

	@Override
	protected List handleData(List data) {
		// Unlike the parent, an empty list also returns null. The element type is judged from the
		// first item only, so a list must not mix UserBean and WeiboUserBean, and any other type
		// yields an empty list.
		if(data==null || data.size()==0){
		    return null;
		}
		
		ArrayList<FriendLabelItem> items = new ArrayList<FriendLabelItem>();

		if(data.get(0) instanceof UserBean){
			for(UserBean userBean : (List<UserBean>)data){
				FriendLabelItem item = new FriendLabelItem();
				item.setAvatar(userBean.getAvatar());
				item.setPinyin(mInflater.getContext().getString(R.string.mixin_user));
				item.setLabel(mInflater.getContext().getString(R.string.mixin_user));
				item.setUid(userBean.getUid());
				item.setName(userBean.getDisplay_name());
				item.setRelation(userBean.getRelation());
				WeiboUserBean weiboUserBean = userBean.getWeibo_info();
				item.setRemark("微博:" + weiboUserBean.getDisplay_name());
				item.setTop(true);
				items.add(item);
			}
		}else if(data.get(0) instanceof WeiboUserBean){
			for(WeiboUserBean weiboUserBean : (List<WeiboUserBean>)data){
				FriendLabelItem item = new FriendLabelItem();
				item.setType(FriendLabelItem.typeSina);
				item.setUserInfo(weiboUserBean.getDisplay_name());
				item.setName(weiboUserBean.getDisplay_name());
				item.setPinyin("可邀请的");
				item.setLabel("可邀请的");
				item.setAvatar(weiboUserBean.getAvatar());
				items.add(item);
			}
		}

		return items;
	}

}
