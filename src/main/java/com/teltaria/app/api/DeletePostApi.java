/*
 * Request object posted to the post delete path with the id of the timeline post to remove.
 */
package com.teltaria.app.api;

public class DeletePostApi extends AbstractApi {
    private long post_id;

    public void setPost_id(long post_id) {
        this.post_id = post_id;
    }

    @Override
    protected String getPath() {
        return "/timeline/delete_post";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }
}
