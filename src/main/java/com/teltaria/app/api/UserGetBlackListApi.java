/*
 * Fetches the blacklist with a GET to /user/getblacklist. It stores each returned user locally as
 * a blacklist entity, all inside one database transaction.
 */
package com.teltaria.app.api;

import com.google.gson.reflect.TypeToken;
import com.teltaria.app.bean.UserBean;
import com.teltaria.app.model.dao.UserBlackListEntity;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.sprinkles.Transaction;

public class UserGetBlackListApi extends AbstractApi {

    @Override
    protected String getPath() {
        return "/user/getblacklist";
    }

    @Override
    public Object persistence(String json) {
        List<UserBlackListEntity> dataList = new ArrayList<>();
        List<UserBean> userList = gson.fromJson(json, new TypeToken<List<UserBean>>() {
        }.getType());
        // All saves share this one transaction. setSuccessful is reached only if every save
        // succeeds. If any save throws, finish in the finally block ends the transaction unmarked,
        // and Sprinkles commits only a transaction marked successful; the exception then
        // propagates. An empty array saves nothing and returns an empty list.
        Transaction transaction = new Transaction();
        try {
            for (UserBean bean : userList) {
                UserBlackListEntity entity = UserBlackListEntity.fromBean(bean);
                entity.save(transaction);
                dataList.add(entity);
            }
            transaction.setSuccessful(true);
        } finally {
            transaction.finish();
        }
        return dataList;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.GET;
    }
}
