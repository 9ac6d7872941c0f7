/*
 * Fetches the v2 encounter list by GET and stores it as EncounterEntity rows. persistence parses
 * EncounterBean items, saves each through save in one shared transaction and returns them in
 * response order. save copies the encounter fields, sets the uid from the embedded user when there
 * is one, and then merges that user into the local user row with fewer fields than the first
 * encounter list copies.
 */
package com.teltaria.app.api;

import com.google.gson.reflect.TypeToken;
import com.teltaria.app.bean.EncounterBean;
import com.teltaria.app.bean.UserBean;
import com.teltaria.app.model.dao.EncounterEntity;
import com.teltaria.app.model.dao.UserEntity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.sprinkles.Transaction;

public class EncounterListV2Api extends AbstractApi {
    private long fuid;

    @Override
    protected String getPath() {
        return "/encounter/list_v2";
    }

    public void setFuid(long fuid) {
        this.fuid = fuid;
    }

    @Override
    public Object persistence(String body) {
        List<EncounterEntity> results = new ArrayList<>();
        Type type = new TypeToken<List<EncounterBean>>() {
        }.getType();
        List<EncounterBean> list = gson.fromJson(body, type);
        // The transaction is marked successful only after the whole list is saved. finish runs in
        // finally, so an exception from any save ends it without that mark.
        Transaction t = new Transaction();
        try {
            for (EncounterBean bean : list) {
                EncounterEntity encounter = save(t, bean);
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


    public static EncounterEntity save(Transaction t, EncounterBean bean) {
        EncounterEntity encounter = new EncounterEntity();
        encounter.setId(bean.getId());
        encounter.setLongitude(bean.getLongitude());
        encounter.setLatitude(bean.getLatitude());
        encounter.setEncounter_location(bean.getEncounter_location());
        encounter.setFlag(bean.getFlag());
        encounter.setLast_update_time(bean.getLast_update_time());
        encounter.setEncounter_time(bean.getEncounter_time());
        encounter.setDistance(bean.getDistance());
        encounter.setType(bean.getType());
        // With no embedded user, the uid stays unset and the user-merge block below is skipped.
        if (bean.getUser() != null) {
            encounter.setUid(bean.getUser().getUid());
        }
        encounter.save(t);
        if (bean.getUser() != null) {
            UserBean user = bean.getUser();
            // The stored row is loaded first, so columns not copied here (including the
            // second-degree, mixin and intimate values) keep what is stored. A missing row starts
            // as a new entity with the uid as its id.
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
            usersEntity.save(t);
        }
        return encounter;
    }
}
