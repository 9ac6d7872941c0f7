/*
 * Fetches near-field chat users with a GET and upserts each one into the local user table.
 * persistence parses the body into UserBean objects with gson and passes each to the static save
 * method. All saves run inside one transaction, which commits only if every save completes.
 */
package com.teltaria.app.api;

import com.google.gson.reflect.TypeToken;
import com.teltaria.app.bean.UserBean;
import com.teltaria.app.model.dao.UserEntity;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.sprinkles.Transaction;

public class NearFieldUsersApi extends AbstractApi {


    @Override
    protected String getPath() {
        return "/nfchat/user";
    }

    @Override
    public Object persistence(String json) {
        List<UserEntity> list = new ArrayList<UserEntity>();
        List<UserBean> beanlist = gson.fromJson(json, new TypeToken<List<UserBean>>() {
        }.getType());
        Transaction t = new Transaction();
        try {
            for (UserBean bean : beanlist) {
                UserEntity entity = save(t, bean);
                list.add(entity);
            }
            t.setSuccessful(true);
        } finally {
            t.finish();
        }

        return list;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.GET;
    }

    /**
     * Public and static so any code holding an open transaction can call it. It loads the stored
     * user by uid or starts a new one, sets eleven fields from the bean and saves within t. Fields
     * not set here keep their stored values when the user already exists.
     */
    public static UserEntity save(Transaction t, UserBean bean) {
        UserEntity user = UserEntity.getUser(bean.getUid());
        if (user == null) {
            user = new UserEntity();
        }
        user.setId(bean.getUid());
        user.setDisplayName(bean.getDisplay_name());
        user.setAvatar(bean.getAvatar());
        user.setCover(bean.getCover());
        user.setBadge(bean.getBadge());
        user.setIs_anonymous(bean.getIs_anonymous());
        user.setNf_nickname(bean.getNf_nickname());
        user.setLocation_update_time(bean.getLocation_update_time());
        user.setLongitude(bean.getLongitude());
        user.setLatitude(bean.getLatitude());
        user.setRemark(bean.getRemark());
        user.save(t);
        return user;
    }

}
