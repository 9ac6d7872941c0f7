package com.teltaria.app.activity.fragment.friend.adapter;

import android.graphics.Bitmap;

/**
 * One row of a labelled (A-Z) friend list: a Mixin user, a phone contact or a Weibo account.
 * label is the section the row is listed under; top rows come before the A-Z sections.
 */
public class FriendLabelItem {

	/**
	 * Values of type; typeUser is the default of a new item.
	 */
	public static int typeUser = 0;
	public static int typeContact = 1;
	public static int typeSina = 2;

	private int type = typeUser;
	/** 0 for rows that are not registered users (contacts, Weibo accounts). */
	private Long uid = 0L;
	private String name;
	private String remark;
	private String avatar;
	/**
	 * Photo of a phone contact, held as a bitmap rather than a path.
	 */
	private Bitmap contactPhoto;
	private String cover;
	/** -1 (no button) for rows that carry no relation, such as the block lists' */
	private Integer relation = -1;
	private Integer is_intimate = 0;
	private String pinyin;
	private String label;
	/**
	 * false for a new item, which is then listed under its label.
	 */
	private boolean top;
	/** phone number of a contact, name of a Weibo account */
	private String userInfo;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Long getUid() {
		return uid;
	}

	public void setUid(Long uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public Bitmap getContactPhoto() {
		return contactPhoto;
	}

	public void setContactPhoto(Bitmap contactPhoto) {
		this.contactPhoto = contactPhoto;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public Integer getRelation() {
		return relation;
	}

	public void setRelation(Integer relation) {
		this.relation = relation;
	}

	public Integer getIs_intimate() {
		return is_intimate;
	}

	public void setIs_intimate(Integer is_intimate) {
		this.is_intimate = is_intimate;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isTop() {
		return top;
	}

	public void setTop(boolean top) {
		this.top = top;
	}

	public String getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(String userInfo) {
		this.userInfo = userInfo;
	}
}
