/*
 * Searches users by keyword with a GET to /search/user. It parses the reply as a list of users,
 * saves each one locally and returns the saved entities. getBeanType reports the same list type
 * that persistence parses with.
 */
package com.teltaria.app.api;

import com.google.gson.reflect.TypeToken;
import com.teltaria.app.bean.UserBean;
import com.teltaria.app.model.dao.UserEntity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.sprinkles.Transaction;

public class UserSearchApi extends AbstractApi {

    @Override
    protected String getPath() {
        return "/search/user";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.GET;
    }

    private String keyword;

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * Builds a fresh TypeToken for List<UserBean> on each call.
     */
    @Override
    public Type getBeanType() {
        return new TypeToken<List<UserBean>>() {
        }.getType();
    }

    @Override
    public Object persistence(String json) {
        List<UserEntity> dataList = new ArrayList<>();
        List<UserBean> userList = gson.fromJson(json, new TypeToken<List<UserBean>>() {
        }.getType());
        Transaction transaction = new Transaction();
        try {
            for (UserBean bean : userList) {
                // The helper returns a UserEntity built from the bean, which is then saved inside
                // the shared transaction. The returned list keeps the response's order.
                UserEntity entity = UserEntity.insertOrUpdateUserEntityWithBean(bean);
                entity.save(transaction);
                dataList.add(entity);
            }
            // This line is reached only when every save succeeded. Otherwise finish in the finally
            // block ends the transaction unmarked and the exception propagates, so nothing is
            // returned.
            transaction.setSuccessful(true);
        } finally {
            transaction.finish();
        }
        return dataList;
    }
}
