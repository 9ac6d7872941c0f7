/*
 * Request object posted to the comment delete path with the id of the comment to remove, zero
 * until set.
 */
package com.teltaria.app.api;

public class DeleteCommentApi extends AbstractApi {

    private long comment_id;

    public void setComment_id(long comment_id) {
        this.comment_id = comment_id;
    }

    @Override
    protected String getPath() {
        return "/comment/delete";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }
}
