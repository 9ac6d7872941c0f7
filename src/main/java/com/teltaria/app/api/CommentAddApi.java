package com.teltaria.app.api;

import com.teltaria.app.bean.CommentBean;
import com.teltaria.app.model.dao.CommentEntity;

/**
 * Request adding a comment to a post, optionally as a reply.
 */
public class CommentAddApi extends AbstractApi {
    private long post_id;
    private String reply_to;
    private String text;

    public long getPost_id() {
        return post_id;
    }

    public void setPost_id(long post_id) {
        this.post_id = post_id;
    }

    public String getReply_to() {
        return reply_to;
    }

    public void setReply_to(String reply_to) {
        this.reply_to = reply_to;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }


    @Override
    protected String getPath() {
        return "/comment/add";
    }

    /**
     * Stores the returned comment locally and returns it at once; the asynchronous save may not
     * have finished when the caller gets the entity.
     */
    @Override
    public Object persistence(String body) {
        CommentBean bean = gson.fromJson(body, CommentBean.class);
        CommentEntity modle = new CommentEntity();
        modle.setId(bean.getId());
        modle.setText(bean.getText());
        modle.setCreateTime(bean.getCreate_time());
        modle.setPostid(bean.getPost_id());
        modle.setReplyToUid(bean.getReply_to_uid());
        modle.saveAsync();
        return modle;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }
}
