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

/**
 * Request fetching the encounter list and storing encounters with their users.
 */
public class EncounterListApi extends AbstractApi {

    @Override
    protected String getPath() {
        return "/encounter/list";
    }

    /**
     * The whole list is saved in one transaction, so a failure on any item leaves none of them
     * committed.
     */
    @Override
    public Object persistence(String body) {
        List<EncounterUserEntity> results = new ArrayList<>();
        Type type = new TypeToken<List<EncounterBean>>() {
        }.getType();
        List<EncounterBean> list = gson.fromJson(body, type);
        Transaction t = new Transaction();
        try {
            for (EncounterBean bean : list) {
                EncounterUserEntity modle = save(t, bean);
                results.add(modle);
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


    /**
     * Saves the encounter and, when present, its user in the caller's transaction; the caller
     * commits it. An encounter without a user is saved with no uid.
     */
    public static EncounterUserEntity save(Transaction t, EncounterBean bean) {
        EncounterUserEntity modle = new EncounterUserEntity();
        modle.setId(bean.getId());
        modle.setLongitude(bean.getLongitude());
        modle.setLatitude(bean.getLatitude());
        modle.setEncounter_location(bean.getEncounter_location());
        modle.setFlag(bean.getFlag());
        modle.setLast_update_time(bean.getLast_update_time());
        modle.setEncounter_time(bean.getEncounter_time());
        modle.setDistance(bean.getDistance());
        modle.setType(bean.getType());
        if (bean.getUser() != null) {
            modle.setUid(bean.getUser().getUid());
        }
        modle.save(t);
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
            // The intimate flag is set only when the value is positive; otherwise it stays unset
            // on the new entity.
            if (user.getIs_intimate() > 0) {
                usersEntity.setIs_intimate(user.getIs_intimate());
            }
            usersEntity.save(t);
        }
        return modle;
    }
}
