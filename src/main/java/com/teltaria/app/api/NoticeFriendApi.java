/*
 * Fetches friend notifications with a GET and upserts each one into NoticeFriendEntity, saving the
 * sender's user row as well. Unlike the timeline notifications, ids that are already stored are
 * updated and returned too. All writes share one transaction, which commits after the last row.
 */
package com.teltaria.app.api;

import com.google.gson.reflect.TypeToken;
import com.teltaria.app.bean.NoticeFriendBean;
import com.teltaria.app.model.dao.NoticeFriendEntity;
import com.teltaria.app.model.dao.UserEntity;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.sprinkles.Transaction;

public class NoticeFriendApi extends AbstractApi {

    @Override
    protected String getPath() {
        return "/notification/friend";
    }

    @Override
    public Object persistence(String json) {
        List<NoticeFriendEntity> notify_list = new ArrayList<NoticeFriendEntity>();
        List<NoticeFriendBean> friendBeans = gson.fromJson(json, new TypeToken<List<NoticeFriendBean>>() {
        }.getType());
        Transaction t = new Transaction();
        try {
            for (NoticeFriendBean bean : friendBeans) {
                NoticeFriendEntity entity = NoticeFriendEntity.getRowById(bean.getId());
                if (entity == null) {
                    // New rows start unread and are not marked as deleted on the server.
                    entity = new NoticeFriendEntity();
                    entity.setHasDeleteServerRecord(0);
                    entity.setHasRead(0);
                } else if (entity.getTime() != null
                        && (entity.getTime() == 0 || entity.getTime().longValue() != bean.getCreate_time())) {
                    // a stored notice with a changed time counts as unread again
                    entity.setHasRead(0);
                }
                // The fields below are overwritten from the server on every fetch, for new and for
                // stored rows alike.
                entity.setId(bean.getId());
                entity.setUid(bean.getSender_uid());
                entity.setMessage(bean.getMessage());
                // For example, a stored time of 500 and a server time of 600 mark the row unread
                // and then store 600, so a later fetch with 600 leaves its read flag alone; a
                // stored time of 0 always resets the flag, and a null one never does.
                entity.setTime(bean.getCreate_time());
                if (bean.getSender() != null) {
                    UserEntity userEntity = UserEntity.insertOrUpdateUserEntityWithBean(bean.getSender());
                    userEntity.save(t);
                }
                entity.save(t);
                // Every bean in the response is returned, whether it was inserted or updated.
                notify_list.add(entity);
            }
            t.setSuccessful(true);
        } finally {
            t.finish();
        }
        return notify_list;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.GET;
    }
}
