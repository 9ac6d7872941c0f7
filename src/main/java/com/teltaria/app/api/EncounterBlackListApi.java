/*
 * Fetches the encounter blacklist by GET. persistence stores each returned user as an
 * EncounterBlackListEntity with uid, avatar, display name and pinyin, and returns the entities in
 * response order.
 */
package com.teltaria.app.api;

import com.google.gson.reflect.TypeToken;
import com.teltaria.app.bean.UserBean;
import com.teltaria.app.model.dao.EncounterBlackListEntity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.sprinkles.Transaction;

public class EncounterBlackListApi extends AbstractApi {

	@Override
	protected String getPath() {
		return "/encounter/blacklist";
	}

	@Override
	public Object persistence(String body) {
		List<EncounterBlackListEntity> results = new ArrayList<>();
		Type type = new TypeToken<List<UserBean>>() {
		}.getType();
		List<UserBean> list = gson.fromJson(body, type);
		// Every row is saved in one transaction that is marked successful only after the loop.
		// finish runs in finally, so if any save throws, the transaction ends without that mark.
		Transaction t = new Transaction();
		try {
			for (UserBean bean : list) {
				EncounterBlackListEntity entity = new EncounterBlackListEntity();
				entity.setUid(bean.getUid());
				entity.setAvatar(bean.getAvatar());
				entity.setDisplay_name(bean.getDisplay_name());
				entity.setPinyin(bean.getPinyin());
				entity.save(t);
				results.add(entity);
			}
			t.setSuccessful(true);
		} finally {
			t.finish();
		}
		return results;
	}

	@Override
	public RequestType getRequestType() {
		return RequestType.GET;
	}
}
