/*
 * Fetches one post by id with a GET and stores it by reusing parseOnePost from HomePostApi inside
 * a single transaction. On a JSONException it prints the stack trace, returns null and leaves the
 * transaction uncommitted.
 */
package com.teltaria.app.api;

import com.teltaria.app.model.dao.PostEntity;

import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.sprinkles.Transaction;

public class GetPostDetailApi extends HomePostApi {

    private long post_id;

    public void setPost_id(long post_id) {
        this.post_id = post_id;
    }

    @Override
    protected String getPath() {
        // This path differs from "/timeline/home", so the inherited updatePropertiesForObject does
        // not set ishome on posts fetched here.
        return "/timeline/detail";
    }

    @Override
    public Object persistence(String json) {
        PostEntity entity = null;
        Transaction t = new Transaction();
        try {
            JSONObject jsonObject = new JSONObject(json);
            entity = parseOnePost(jsonObject, t);
            t.setSuccessful(true);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            t.finish();
        }
        return entity;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.GET;
    }
}
