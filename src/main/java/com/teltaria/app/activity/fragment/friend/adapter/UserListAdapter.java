/*
 * Turns a mixed list of user, friend-notice and two kinds of blacklist records into uniform
 * FriendLabelItem rows. Each row shows an avatar, a name, an optional remark, an intimacy star and
 * a relation button. handleData converts the raw data once, and getView binds each item and tags
 * the button with it, so one shared click listener can send an add or accept request. On success
 * the handlers update the stored UserEntity, the item and the button in place, using the same
 * relation codes that updateTextViewButton draws.
 */
package com.teltaria.app.activity.fragment.friend.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltaria.app.R;
import com.teltaria.app.activity.UserHomePageActivity;
import com.teltaria.app.api.FriendAddApi;
import com.teltaria.app.api.FriendRequestResponseApi;
import com.teltaria.app.model.dao.EncounterBlackListEntity;
import com.teltaria.app.model.dao.NoticeFriendEntity;
import com.teltaria.app.model.dao.UserBlackListEntity;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.updater.DataUpdateAdapter;
import com.teltaria.app.util.HttpClient;
import com.teltaria.app.util.ImageLoaderProxy;
import com.teltaria.app.util.PinYin;
import com.teltaria.app.widget.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UserListAdapter extends DataUpdateAdapter {
	
	/**
	 * Context for strings, colors and request handlers, taken from the inherited inflater.
	 */
	private Context mContext;
	
	public UserListAdapter(Context context) {
		super(context);
		
		mContext = mInflater.getContext();
	}
	
	@Override
	protected List handleData(List data) {
		List<FriendLabelItem> items = null;
		if (data == null) {
			items = null;
		} else {
			items = new ArrayList<FriendLabelItem>();
			for (Object object : data) {
				final FriendLabelItem item = new FriendLabelItem();
				if (object instanceof UserEntity) {
					UserEntity user = (UserEntity) object;
					item.setAvatar(user.getAvatar());
					// Falls back to computing pinyin from the display name when the user has none
					// stored.
					item.setPinyin(user.getPinyin() == null ? PinYin
							.getPinYin(user.getDisplayName()) : user.getPinyin());
					item.setUid(user.getId());
					item.setName(user.getDisplayName());
					item.setRelation(user.getRelation());
					item.setCover(user.getCover());
				} else if (object instanceof NoticeFriendEntity) {
						NoticeFriendEntity notice = (NoticeFriendEntity) object;
						// Notices describe the sending user, so the row shows the sender rather
						// than the notice itself.
						UserEntity user = notice.getSender();
						item.setAvatar(user.getAvatar());
						item.setPinyin(user.getPinyin());
						item.setUid(user.getId());
						item.setName(user.getDisplayName());
						item.setRelation(user.getRelation());
						item.setCover(user.getCover());
				} else if (object instanceof UserBlackListEntity) {
					// Blacklist records fill only avatar, pinyin, uid and name; relation and cover
					// are left unset on the item.
					UserBlackListEntity userBlackListEntity = (UserBlackListEntity) object;
					item.setAvatar(userBlackListEntity.getAvatar());
					item.setPinyin(userBlackListEntity.getPinyin());
					item.setUid(userBlackListEntity.getUid());
					item.setName(userBlackListEntity.getDisplay_name());
				} else if (object instanceof EncounterBlackListEntity) {
					EncounterBlackListEntity encounterBlackListEntity = (EncounterBlackListEntity) object;
					item.setAvatar(encounterBlackListEntity.getAvatar());
					item.setPinyin(encounterBlackListEntity.getPinyin());
					item.setUid(encounterBlackListEntity.getUid());
					item.setName(encounterBlackListEntity.getDisplay_name());
				}
				items.add(item);
			}
		}
		return items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder itemHolder = null;
		// Inflates and wires a row only when no view is recycled; recycled rows reuse the holder
		// stored in their tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.friend_list_item, null);
			itemHolder = new ItemHolder();
			itemHolder.avatarImageView = (CircleImageView) convertView.findViewById(R.id.avatarImageView);
			itemHolder.avatarIntimateStarView = convertView.findViewById(R.id.avatarIntimateStar);
			itemHolder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
			itemHolder.remarkTextView = (TextView) convertView.findViewById(R.id.remarkTextView);
			// The right-hand stub is inflated once per new row with the text-button layout, and
			// its relation layout gets the shared click listener.
			ViewStub viewStub = (ViewStub) convertView.findViewById(R.id.rightViewStub);
			viewStub.setLayoutResource(R.layout.friend_list_item_right_text);
			View inflatedView = viewStub.inflate();
			itemHolder.relationLayout = (FrameLayout) inflatedView.findViewById(R.id.user_relation_layout);
			itemHolder.relationLayout.setOnClickListener(mOnButtonClickListener);
			convertView.setTag(itemHolder);
		} else {
			itemHolder = (ItemHolder) convertView.getTag();
		}

		final FriendLabelItem item = (FriendLabelItem) getItem(position);
		if (itemHolder.relationLayout != null) {
			// The button reads its row's item from this tag when clicked, so the tag must be
			// refreshed on every bind as rows are recycled.
			itemHolder.relationLayout.setTag(item);
		}
		itemHolder.nameTextView.setText(item.getName());
		
		if (TextUtils.isEmpty(item.getRemark())) {
			itemHolder.remarkTextView.setVisibility(View.GONE);
		} else {
			itemHolder.remarkTextView.setVisibility(View.VISIBLE);
			itemHolder.remarkTextView.setText(item.getRemark());
		}
		
		// A contact photo takes precedence; otherwise the avatar URL is loaded, or the default
		// icon is shown when the URL is empty.
		if (item.getContactPhoto() != null) {
			itemHolder.avatarImageView.setImageBitmap(item.getContactPhoto());
		} else {
			if (TextUtils.isEmpty(item.getAvatar())) {
				itemHolder.avatarImageView.setImageResource(R.drawable.man_icon);
			} else {
				ImageLoaderProxy.displaySmallAvatar(item.getAvatar(),
						itemHolder.avatarImageView);
			}
		}
		// INVISIBLE keeps the star's space in the layout when the flag is not 1.
		itemHolder.avatarIntimateStarView.setVisibility(item.getIs_intimate() == 1 ? View.VISIBLE : View.INVISIBLE);
		updateTextViewButton(itemHolder.relationLayout, item.getRelation());
		
		// Clicking elsewhere on the row opens that user's home page; the listener is replaced on
		// each bind so it captures the current item.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserHomePageActivity.startActivity(mInflater.getContext(), item.getUid());
			}
		});
		return convertView;
	}
	
	static class ItemHolder {
		CircleImageView avatarImageView;
		View avatarIntimateStarView;
		TextView nameTextView;
		TextView remarkTextView;
		FrameLayout relationLayout;
	}
	
	/**
	 * Redraws the relation button for a code. 0 shows the add icon on an unchecked button, 1 and 2
	 * show grey waiting and already-added labels on white, 4 shows a checked accept button, and
	 * any other code hides the whole layout. Visibility is reset to VISIBLE first because a
	 * recycled row may have been hidden.
	 */
	private void updateTextViewButton(final FrameLayout relationLayout, int relation) {
		relationLayout.setVisibility(View.VISIBLE);
		CheckedTextView tv = (CheckedTextView) relationLayout.findViewById(R.id.textView);
		ImageView userRelationImage = (ImageView) relationLayout
				.findViewById(R.id.add_friend);
		switch (relation) {
		case 0:
			tv.setBackgroundResource(R.drawable.gray_btn_red_checked_selector);
			tv.setChecked(false);
			tv.setText("");
			userRelationImage.setVisibility(View.VISIBLE);
			break;
		case 1:
			tv.setText(mContext.getString(R.string.add_as_friend_waiting));
			tv.setBackgroundColor(mContext.getResources().getColor(R.color.white));
			tv.setTextColor(mContext.getResources().getColor(R.color.gray_text));
			userRelationImage.setVisibility(View.GONE);
			break;
		case 2:
			tv.setText(mContext.getString(R.string.already_add));
			tv.setBackgroundColor(mContext.getResources().getColor(R.color.white));
			tv.setTextColor(mContext.getResources().getColor(R.color.gray_text));
			userRelationImage.setVisibility(View.GONE);
			break;
		case 4:
			tv.setText(mContext.getString(R.string.accept));
			tv.setTextColor(mContext.getResources().getColor(R.color.white));
			tv.setBackgroundResource(R.drawable.gray_btn_red_checked_selector);
			tv.setChecked(true);
			userRelationImage.setVisibility(View.GONE);
			break;
		default :
			relationLayout.setVisibility(View.GONE);
			break;
		}
	}
	
	/**
	 * Shared by every row's button, whose tag holds that row's item. Codes 0 and 1 send an add
	 * request, 4 accepts, and other codes do nothing.
	 */
	private View.OnClickListener mOnButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(final View v) {
			final FriendLabelItem item = (FriendLabelItem) v.getTag();
			switch (item.getRelation()) {
			case 0:
			case 1:
				requestAddFriend(v, item);
				break;
			case 4:
				acceptFriendRequest(v, item);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Sends an add request for the item's user. On success the stored user (if any), the item and
	 * the button all move to code 1, so the row shows the waiting label without reloading the
	 * list. The clicked view is the relation layout, which is why it is cast to FrameLayout.
	 */
	protected void requestAddFriend(final View btn, final FriendLabelItem item) {
		FriendAddApi api = new FriendAddApi();
		api.setFuid(item.getUid());
		HttpClient.request(api, new HttpClient.HttpResponseHandler(mContext) {

			@Override
			public void onOk(JSONObject result) {
				UserEntity user = UserEntity.getUser(item.getUid());
				if (user != null) {
					user.setRelation(1);
					user.save();
				}
				final FrameLayout relationLayout = (FrameLayout) btn;
				item.setRelation(1);
				updateTextViewButton(relationLayout, 1);
			}
		});
	}

	/**
	 * Follows the same flow as requestAddFriend, but sends a response of type 1 and moves the user
	 * to code 2 on success.
	 */
	protected void acceptFriendRequest(final View btn, final FriendLabelItem item) {
		FriendRequestResponseApi api = new FriendRequestResponseApi();
		api.setFuid(item.getUid());
		api.setType(1);
		HttpClient.request(api, new HttpClient.HttpResponseHandler(mContext) {

			@Override
			public void onOk(JSONObject jsonObject) {
				UserEntity user = UserEntity.getUser(item.getUid());
				if (user != null) {
					user.setRelation(2);
					user.save();
				}
				final FrameLayout relationLayout = (FrameLayout) btn;
				item.setRelation(2);
				updateTextViewButton(relationLayout, 2);
			}
		});
	}
}
