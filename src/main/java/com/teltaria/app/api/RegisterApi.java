/*
 * Declares the POST to the register path. It carries an account and password, a display name, a
 * gender, an avatar File, QQ and Weibo tokens and ids, and an expire time, each set through its
 * own setter. persistence is overridden to return null, so nothing from the response is stored
 * locally by this class.
 */
package com.teltaria.app.api;

import java.io.File;

public class RegisterApi extends AbstractApi {

	private String account;
	private String password;
	private String display_name;
	private int gender;
	private File avatar;
	private String qq_token;
	private String qq_id;
	private String weibo_token;
	private String weibo_id;
	private String expire_time;

	@Override
	protected String getPath() {
		return "/user/register_v2";
	}

	@Override
	public Object persistence(String json) {
		// Returns null for any body, including an empty one, so callers get no parsed result from
		// this request.
		return null;
	}

	@Override
	public RequestType getRequestType() {
		return RequestType.POST;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setDisplayName(String display_name) {
		this.display_name = display_name;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public void setAvatar(File avatar) {
		this.avatar = avatar;
	}

	public void setQq_token(String qq_token) {
		this.qq_token = qq_token;
	}

	public void setQq_id(String qq_id) {
		this.qq_id = qq_id;
	}

	public void setWeibo_token(String weibo_token) {
		this.weibo_token = weibo_token;
	}

	public void setWeibo_id(String weibo_id) {
		this.weibo_id = weibo_id;
	}

	public void setExpire_time(String expire_time) {
		this.expire_time = expire_time;
	}

}
