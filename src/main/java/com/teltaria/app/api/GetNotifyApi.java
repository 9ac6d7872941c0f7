/*
 * Fetches the notification timeline with a GET and stores locally each entry it has not seen
 * before. persistence parses the body as a JSON array and maps each element to a bean with gson.
 * For each id with no stored row it builds a NotifyModel and saves the sender, post and comment
 * rows beside it. All these writes share one Sprinkles Transaction. It is marked successful only
 * after the whole array has been handled, and it is finished in the finally block, so a parse
 * error part way through the array commits none of the batch.
 */
package com.teltaria.app.api;

import com.teltaria.app.bean.NotifycationTimeLineBean;
import com.teltaria.app.model.dao.CommentEntity;
import com.teltaria.app.model.dao.NotifyModel;
import com.teltaria.app.model.dao.PostEntity;
import com.teltaria.app.model.dao.UserEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.sprinkles.Transaction;

public class GetNotifyApi extends AbstractApi {

    @Override
    protected String getPath() {
        return "/notification/timeline";
    }

    @Override
    public Object persistence(String json) {
        List<NotifyModel> result = new ArrayList<NotifyModel>();
        // One transaction covers the whole batch; finish() in the finally block commits only when
        // setSuccessful(true) was reached first.
        Transaction t = new Transaction();
        try {
        	JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                // Each element is turned back into a string so gson can map it onto the bean
                // class.
                NotifycationTimeLineBean bean = gson.fromJson(object.toString(), NotifycationTimeLineBean.class);
                NotifyModel dbModel = NotifyModel.getRowById(bean.getId());
                // only notifications not yet stored locally are saved and returned
                if (dbModel == null) {
                    NotifyModel model = new NotifyModel();
                    // New rows start unread and with the server record not marked as deleted.
                    model.setHasRead(0);
                    model.setHasDeleteServerRecord(0);
                    
                    model.setId(bean.getId());
                    model.setText(bean.getMessage());
                    model.setTime(bean.getCreate_time());
                    model.setType(bean.getType());
                    model.setUid(bean.getSender_uid());
                    if (bean.getSender() != null) {
                        UserEntity userEntity = UserEntity.insertOrUpdateUserEntityWithBean(bean.getSender());
                        userEntity.save(t);
                    }
                    if (bean.getPost() != null) {
                        // The model keeps only the post id; the post row itself is saved in the
                        // same transaction.
                        model.setPostId(bean.getPost().getId());
                        PostEntity entity = PostEntity.insertOrIgnoreEntityWithBean(bean.getPost());
                        entity.save(t);
                    }
                    if (bean.getComment() != null) {
                        model.setCommentId(bean.getComment().getId());
                        // The comment helper is handed the transaction as well, unlike the post
                        // helper above.
                        CommentEntity entity = CommentEntity.insertOrIgnoreEntityWithBean(bean.getComment(), t);
                        entity.save(t);
                    }
                    model.save(t);
                    // A response whose ids are all stored already yields an empty list, not null.
                    result.add(model);
                }
            }
            t.setSuccessful(true);
        } catch (JSONException e) {
        	e.printStackTrace();
        	// Nothing of the batch was committed: null tells the caller the response failed.
        	result = null;
        } finally {
            t.finish();
        }
        // Null on a parse error, so no models whose writes were not committed are returned.
        return result;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.GET;
    }
}
