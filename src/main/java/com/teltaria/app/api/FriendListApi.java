/*
 * Fetches a friend list by GET, holding a uid and a type set on the request. persistence stores
 * each returned user locally and returns the entities in response order.
 */
package com.teltaria.app.api;

import com.google.gson.reflect.TypeToken;
import com.teltaria.app.bean.UserBean;
import com.teltaria.app.model.dao.UserEntity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.sprinkles.Transaction;

public class FriendListApi extends AbstractApi {
    private int type;
    private long uid;

    @Override
    protected String getPath() {
        return "/friend/list";
    }

    @Override
    public Object persistence(String body) {
        List<UserEntity> results = new ArrayList<>();
        Type type = new TypeToken<List<UserBean>>() {
        }.getType();
        List<UserBean> list = gson.fromJson(body, type);
        // Each bean becomes an entity through insertOrUpdateUserEntityWithBean and is saved in the
        // shared transaction. The transaction is marked successful only after the whole list, and
        // finish in finally ends it either way.
        Transaction t = new Transaction();
        try {
            for (UserBean bean : list) {
                UserEntity user = UserEntity.insertOrUpdateUserEntityWithBean(bean);
                user.save(t);
                results.add(user);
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

    public void setUid(long uid) {
        this.uid = uid;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Returns the same List-of-UserBean type that persistence uses to parse the body.
     */
    @Override
    public Type getBeanType() {
        return new TypeToken<List<UserBean>>() {
        }.getType();
    }
}
