/*
 * Request object for adding a comment, posted with a post id, a reply_to value and the text.
 * persistence turns the response into a stored CommentEntity.
 */
package com.teltaria.app.api;

import com.teltaria.app.bean.CommentBean;
import com.teltaria.app.model.dao.CommentEntity;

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

    @Override
    public Object persistence(String body) {
        // The body is read as a single comment, and only id, text, creation time, post id and
        // reply-to uid are copied. saveAsync does not wait, so the entity is returned possibly
        // before its row is written.
        CommentBean bean = gson.fromJson(body, CommentBean.class);
        CommentEntity comment = new CommentEntity();
        comment.setId(bean.getId());
        comment.setText(bean.getText());
        comment.setCreateTime(bean.getCreate_time());
        comment.setPostid(bean.getPost_id());
        comment.setReplyToUid(bean.getReply_to_uid());
        comment.saveAsync();
        return comment;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }
}
