/*
 * Adapts friend records for a pinned-header list, turning each UserEntity into a FriendLabelItem
 * and drawing rows with an avatar, name, remark, intimate-friend star and a right-hand control.
 * That control is either a text button whose caption follows the item's relation code, or a
 * checkbox whose state lives in a list of checked uids that callers may preset or read. A row
 * click toggles the checkbox in checkbox mode, otherwise goes to a supplied OnItemClickListener,
 * and failing that opens the user's home page. Subclasses reuse getView and replace handleData to
 * build items from other sources.
 */
package com.teltaria.app.activity.fragment.friend.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltaria.app.R;
import com.teltaria.app.activity.UserHomePageActivity;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.util.EmojiFactory;
import com.teltaria.app.util.ImageLoaderProxy;
import com.teltaria.app.util.PinYin;
import com.teltaria.app.widget.CircleImageView;
import com.teltaria.app.widget.pinnedheaderlistview.LabelListViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class FriendListAdapter extends LabelListViewAdapter {

    public static enum ButtonType {
	TEXTVIEW, CHECKBOX
    }

    /**
     * Uids of checked rows, created on the first checkbox change if no list was set; every bind
     * reads it to restore that row's checkbox state.
     */
    private List<Long> mCheckedUidList;
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    private View.OnClickListener mOnButtonClickListener;
    private OnItemClickListener onItemClickListener;
    private ButtonType mButtonType = ButtonType.TEXTVIEW;

    public FriendListAdapter(Context context) {
	super(context);
    }

    /**
     * Drawable resource for the checkbox; applied only when greater than zero, so zero keeps the
     * platform default.
     */
    private int mCheckBoxButtonDrawable;
    /**
     * Call before any rows exist: the right-hand view is inflated once per row view, and a
     * recycled row keeps the control it was built with.
     */
    public void setButtonType(ButtonType type){
	mButtonType = type;
    }

    public void setCheckBoxButtonDrawable(int mCheckBoxButtonDrawable) {
	this.mCheckBoxButtonDrawable = mCheckBoxButtonDrawable;
    }
    
    @Override
    protected List handleData(List data) {
	if (data == null)
	    return null;

	ArrayList<FriendLabelItem> items = new ArrayList<FriendLabelItem>();

	for (Object obj : data) {
	    FriendLabelItem item = new FriendLabelItem();
	    UserEntity entity = (UserEntity) obj;
	    item.setAvatar(entity.getAvatar());
	    item.setUid(entity.getId());
	    item.setName(entity.getRemarkAndDisplayName());
	    item.setRelation(entity.getRelation());
	    item.setCover(entity.getCover());
	    item.setIs_intimate(entity.getIs_intimate());
	    item.setRemark(entity.getIntroduction());
	    item.setPinyin(PinYin.getPinYin(entity
		    .getRemarkAndDisplayName()));

	    // Only intimate friends (flag value 1) are marked top and given the intimate_friend label;
	    // all others carry just the pinyin of their displayed name.
	    if (entity.getIs_intimate() == 1) {
		item.setTop(true);
		item.setLabel(mInflater.getContext().getString(
			R.string.intimate_friend));
	    }
	    items.add(item);
	}
	return items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	final Context context = mInflater.getContext();
	final ItemHolder itemHolder;
	if (convertView == null) {
	    convertView = mInflater.inflate(R.layout.friend_list_item, null);
	    itemHolder = new ItemHolder();
	    itemHolder.avatarImageView = (CircleImageView) convertView
		    .findViewById(R.id.avatarImageView);
	    itemHolder.avatarIntimateStarView = convertView
		    .findViewById(R.id.avatarIntimateStar);
	    itemHolder.nameTextView = (TextView) convertView
		    .findViewById(R.id.nameTextView);
	    itemHolder.remarkTextView = (TextView) convertView
		    .findViewById(R.id.remarkTextView);
	    ViewStub viewStub = (ViewStub)convertView.findViewById(R.id.rightViewStub);
	    if(mButtonType == ButtonType.TEXTVIEW){
		viewStub.setLayoutResource(R.layout.friend_list_item_right_text);
		View view = viewStub.inflate();
		TextView textViewButton = (TextView)view.findViewById(R.id.textView);
		textViewButton.setOnClickListener(mOnButtonClickListener);
		itemHolder.rightView = textViewButton;
	    }else if (mButtonType == ButtonType.CHECKBOX){
		viewStub.setLayoutResource(R.layout.friend_list_item_right_checkbox);
		View view = viewStub.inflate();
		CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBox);
		if(mCheckBoxButtonDrawable > 0){
		    checkBox.setButtonDrawable(mCheckBoxButtonDrawable);
		}
		itemHolder.rightView = checkBox;
	    }
	    convertView.setTag(itemHolder);
	    
	} else {
	    itemHolder = (ItemHolder) convertView.getTag();
	}
	
	final FriendLabelItem item = (FriendLabelItem) getItem(position); 
	 
	// The bound item is kept on the control so one shared button click listener can read which
	// row's item was clicked.
	if (itemHolder.rightView != null) {
		itemHolder.rightView.setTag(item);
	}
	
	itemHolder.nameTextView.setText(EmojiFactory.convertToEmojiText(
		mInflater.getContext(), item.getName()));
	if (TextUtils.isEmpty(item.getRemark())) {
	    itemHolder.remarkTextView.setVisibility(View.GONE);
	} else {
	    itemHolder.remarkTextView.setVisibility(View.VISIBLE);
	    itemHolder.remarkTextView.setText(EmojiFactory.convertToEmojiText(
		    mInflater.getContext(), item.getRemark()));
	}

	// Avatar order: a contact photo when one was loaded, then the default man_icon when no avatar
	// URL is set, otherwise the URL is loaded through ImageLoaderProxy.
	if (item.getContactPhoto() != null) {
	    itemHolder.avatarImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    itemHolder.avatarImageView.setImageBitmap(item.getContactPhoto());
	} else if (TextUtils.isEmpty(item.getAvatar())) {
	    itemHolder.avatarImageView.setImageResource(R.drawable.man_icon);
	} else {
	    ImageLoaderProxy.displaySmallAvatar(
		    item.getAvatar(), itemHolder.avatarImageView);
	}
	
	itemHolder.avatarIntimateStarView.setVisibility(item.getIs_intimate()==1?View.VISIBLE:View.INVISIBLE);

	if (mButtonType == ButtonType.TEXTVIEW) {
	    CheckedTextView textViewButton = (CheckedTextView) itemHolder.rightView;
	    textViewButton.setVisibility(View.VISIBLE);
	    // Each bind first resets the checked state and white text, because a recycled row may
	    // still carry the grey unchecked look of relation 1.
	    textViewButton.setChecked(true);
	    textViewButton.setTextColor(context.getResources().getColor(
		    R.color.white));
	    // With a positive uid the caption follows relation: 0 shows add_friend, 1 shows
	    // sent_add_friend_request unchecked in grey, 4 shows agreed_to_add_friend, and any other
	    // code hides the button; otherwise the caption is invite.
	    if(item.getUid() > 0){
		switch (item.getRelation()) {
		case 0:
		    textViewButton.setText(context
			    .getString(R.string.add_friend));
		    break;
		case 1:
		    textViewButton.setText(context
			    .getString(R.string.sent_add_friend_request));
		    textViewButton.setChecked(false);
		    textViewButton.setTextColor(context.getResources()
			    .getColor(R.color.gray_text));
		    break;
		case 4:
		    textViewButton.setText(context
			    .getString(R.string.agreed_to_add_friend));
		    break;
		case 2:
		case 3:
		case 5:
		default:
		    textViewButton.setVisibility(View.GONE);
		    break;
		}
	    }else{
		textViewButton
			.setText(context.getString(R.string.invite));
	    }
	} else if (mButtonType == ButtonType.CHECKBOX) {
	    CheckBox checkBox = (CheckBox) itemHolder.rightView;
	    // detach the listener so restoring the state of a recycled row does not fire it
	    checkBox.setOnCheckedChangeListener(null);
	    checkBox.setChecked(mCheckedUidList != null
		    && mCheckedUidList.contains(item.getUid()));
	    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		    // Created here when the caller never set a list, so getCheckedUidList returns null
		    // until the first change.
		    if (mCheckedUidList == null) {
			mCheckedUidList = new ArrayList<Long>();
		    }
		    if (isChecked) {
			mCheckedUidList.add(item.getUid());
		    } else {
			// The uid is boxed to a Long, so this removes by value rather than by index.
			mCheckedUidList.remove(item.getUid());
		    }
		    if (onCheckedChangeListener != null) {
			onCheckedChangeListener.onCheckedChanged(buttonView,
				isChecked);
		    }
		}
	    });
	}
	final ItemHolder holder = itemHolder;
	convertView.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		// In checkbox mode a click only toggles the box, which fires the checked listener above;
		// the item listener and the home page are not used.
		if (mButtonType == ButtonType.CHECKBOX) {
		    CheckBox checkBox = (CheckBox) holder.rightView;
		    checkBox.setChecked(!checkBox.isChecked());
		} else if (onItemClickListener != null) {
		    onItemClickListener.onClick(item.getUid());
		} else if(item.getUid() > 0){
		    UserHomePageActivity.startActivity(
			    mInflater.getContext(), item.getUid());
		}
	    }
	});
	return convertView;
    }

    static class ItemHolder {
	CircleImageView avatarImageView;
	TextView nameTextView;
	TextView remarkTextView;
	View rightView;
	View avatarIntimateStarView;
    }

    public interface OnItemClickListener {
	void onClick(long uid);
    }

    public List<Long> getCheckedUidList() {
	return mCheckedUidList;
    }

    /**
     * The list is stored as given, so checkbox changes in this adapter modify the caller's list
     * directly.
     */
    public void setCheckedUidList(List<Long> mCheckedUidList) {
	this.mCheckedUidList = mCheckedUidList;
    }

    public void setOnButtonClickListener(View.OnClickListener listener) {
	mOnButtonClickListener = listener;
    }

    public void setOnCheckedChangeListener(
	    CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
	this.onCheckedChangeListener = onCheckedChangeListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
	this.onItemClickListener = onItemClickListener;
    }
}
