/*
 * Fetches, by GET, the users found from contacts. persistence only parses the body into a list of
 * UserBean and returns it, storing nothing locally.
 */
package com.teltaria.app.api;

import com.google.gson.reflect.TypeToken;
import com.teltaria.app.bean.UserBean;

import java.lang.reflect.Type;
import java.util.List;

public class ContactFriendApi extends AbstractApi {

	@Override
	protected String getPath() {
		return "/friend/find_from_contacts_ekeouser";
	}

	@Override
	public Object persistence(String body) {
		Type type = new TypeToken<List<UserBean>>() {
		}.getType();
		List<UserBean> list = gson.fromJson(body, type);
		return list;
	}

	@Override
	public RequestType getRequestType() {
		return RequestType.GET;
	}

}
