/*
 * Request object for creating a timeline post. It holds the post text, tag id, at_uids string and
 * a permission value, and it is sent as a POST to the add-post path.
 */
package com.teltaria.app.api;

public class AddPostApi extends AbstractApi {
    private String text;
    private long tag_id;
    private String at_uids;
    private int permission;

    public void setText(String text) {
        this.text = text;
    }

    public void setTag_id(long tag_id) {
        this.tag_id = tag_id;
    }

    public void setAt_uids(String at_uids) {
        this.at_uids = at_uids;
    }

    @Override
    protected String getPath() {
        return "/timeline/add_post";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }

    public int getPermission() {
        return permission;
    }

    public void setPermission(int permission) {
        this.permission = permission;
    }
}
