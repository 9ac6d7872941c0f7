/*
 * Sends a POST to /user/update_cover with a cover file held on the instance. It then copies the
 * returned cover onto the locally stored current user.
 */
package com.teltaria.app.api;

import com.teltaria.app.bean.UserBean;
import com.teltaria.app.helper.UserHelper;

import java.io.File;

public class UpdateUserCoverApi extends AbstractApi {
    private File coverFile;

    public File getCoverFile() {
        return coverFile;
    }

    public void setCoverFile(File coverFile) {
        this.coverFile = coverFile;
    }

    @Override
    protected String getPath() {
        return "/user/update_cover";
    }

    @Override
    public Object persistence(String json) {
        // Only the cover field of the parsed response is used. If the response has no cover, Gson
        // leaves it null, and that null replaces the stored cover.
        UserBean userBean = gson.fromJson(json, UserBean.class);
        UserHelper.getCurrentUserInfo().setCover(userBean.getCover());
        UserHelper.getCurrentUserInfo().save();
        // Returns the current user object after saving, not the parsed UserBean.
        return UserHelper.getCurrentUserInfo();
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }
}
