/*
 * Fetches users near a latitude and longitude with a GET and stores each one as a MapUserEntity.
 * getBeanType reports the response as a list of MapUserBean, and persistence parses that same type
 * with gson. For each bean it copies six fields onto a new entity and saves it under one
 * transaction, which commits only after the last save.
 */
package com.teltaria.app.api;

import com.google.gson.reflect.TypeToken;
import com.teltaria.app.bean.MapUserBean;
import com.teltaria.app.model.dao.MapUserEntity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.sprinkles.Transaction;

public class MapUserApi extends AbstractApi {

    private double latitude;
    private double longitude;

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    protected String getPath() {
        return "/encounter/map_user";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.GET;
    }

    @Override
    public Type getBeanType() {
        // The anonymous TypeToken subclass keeps the List element type, which a plain class
        // literal would lose at runtime.
        return new TypeToken<List<MapUserBean>>() {
        }.getType();
    }

    @Override
    public Object persistence(String json) {
        List<MapUserEntity> list = new ArrayList<MapUserEntity>();
        // Parsing happens before the transaction is opened, so a malformed body throws before any
        // transaction exists; an empty array yields an empty list.
        List<MapUserBean> beanlist = gson.fromJson(json, new TypeToken<List<MapUserBean>>() {
        }.getType());
        Transaction t = new Transaction();
        try {
            for (MapUserBean bean : beanlist) {
                // A new entity is made for each bean; no stored row is looked up first.
                MapUserEntity entity = new MapUserEntity();
                entity.setUid(bean.getUid());
                entity.setLatitude(bean.getLatitude());
                entity.setLongitude(bean.getLongitude());
                entity.setCommon_friend_count(bean.getCommon_friend_count());
                entity.setDistance(bean.getDistance());
                entity.setIs_second_degree_friend(bean.getIs_second_degree_friend());
                entity.save(t);
                list.add(entity);
            }
            t.setSuccessful(true);
        } finally {
            t.finish();
        }
        return list;
    }
}
