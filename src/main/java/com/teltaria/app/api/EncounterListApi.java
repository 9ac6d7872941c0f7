/*
 * Fetches the encounter list by GET and stores it. persistence parses the body as EncounterBean
 * items and passes each one to save inside a single shared transaction, collecting the encounters
 * in response order. save writes the encounter row first, then merges the embedded user into the
 * local user row. Because save is public and static and takes the caller's transaction, other code
 * can store single encounters the same way.
 */
package com.teltaria.app.api;

import com.google.gson.reflect.TypeToken;
import com.teltaria.app.bean.EncounterBean;
import com.teltaria.app.bean.UserBean;
import com.teltaria.app.model.dao.EncounterUserEntity;
import com.teltaria.app.model.dao.UserEntity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.sprinkles.Transaction;

public class EncounterListApi extends AbstractApi {

    @Override
    protected String getPath() {
        return "/encounter/list";
    }

    @Override
    public Object persistence(String body) {
        List<EncounterUserEntity> results = new ArrayList<>();
        Type type = new TypeToken<List<EncounterBean>>() {
        }.getType();
        List<EncounterBean> list = gson.fromJson(body, type);
        // The transaction is marked successful only after every bean is saved, and finish in
        // finally ends it in either case. An empty array gives an empty result list.
        Transaction t = new Transaction();
        try {
            for (EncounterBean bean : list) {
                EncounterUserEntity encounter = save(t, bean);
                results.add(encounter);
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


    public static EncounterUserEntity save(Transaction t, EncounterBean bean) {
        EncounterUserEntity encounter = new EncounterUserEntity();
        encounter.setId(bean.getId());
        encounter.setLongitude(bean.getLongitude());
        encounter.setLatitude(bean.getLatitude());
        encounter.setEncounter_location(bean.getEncounter_location());
        encounter.setFlag(bean.getFlag());
        encounter.setLast_update_time(bean.getLast_update_time());
        encounter.setEncounter_time(bean.getEncounter_time());
        encounter.setDistance(bean.getDistance());
        encounter.setType(bean.getType());
        // Without an embedded user, the encounter's uid stays unset and no user row is touched.
        if (bean.getUser() != null) {
            encounter.setUid(bean.getUser().getUid());
        }
        encounter.save(t);
        // Fields not set here keep the values of the stored user row, if there is one.
        if (bean.getUser() != null) {
            UserBean user = bean.getUser();
            UserEntity usersEntity = UserEntity.getUser(user.getUid());
            if (usersEntity == null) {
                usersEntity = new UserEntity();
            }
            usersEntity.setId(user.getUid());
            usersEntity.setAvatar(user.getAvatar());
            usersEntity.setDisplayName(user.getDisplay_name());
            usersEntity.setGender(user.getGender());
            usersEntity.setCover(user.getCover());
            usersEntity.setBirthday(user.getBirthday());
            usersEntity.setIntroduction(user.getIntroduction());
            usersEntity.setIs_second_degree_friend(user.getIs_second_degree_friend());
            usersEntity.setMixin_number(user.getMixin_number());
            // Only a positive value is copied. So a stored intimate value of 1 stays 1 when the
            // server sends 0, and a new row keeps the entity's default.
            if (user.getIs_intimate() > 0) {
                usersEntity.setIs_intimate(user.getIs_intimate());
            }
            usersEntity.save(t);
        }
        return encounter;
    }
}
