/*
 * Sends a POST to /user/update_profile carrying profile fields set through its setters, then
 * replaces the local current user's profile with the server's reply. The reply is read as a
 * LoginBean, so it carries the id and token as well as the profile fields. persistence copies all
 * of them before publishing and saving the entity.
 */
package com.teltaria.app.api;

import com.teltaria.app.bean.LoginBean;
import com.teltaria.app.helper.UserHelper;
import com.teltaria.app.model.dao.UserEntity;

import java.io.File;

public class UpdateUserInfoApi extends AbstractApi {

    /**
     * Each field stays null until its setter is called. The avatar is held as a file rather than a
     * string.
     */
    private String birthday;
    private String display_name;
    private String mobile;
    private String mobile_prefix;
    private String gender;
    private File avatar;
    private String introduction;
    private String profession;
    private String company;
    private String school;

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setMobile_prefix(String mobile_prefix) {
        this.mobile_prefix = mobile_prefix;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setAvatar(File avatar) {
        this.avatar = avatar;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    @Override
    protected String getPath() {
        return "/user/update_profile";
    }

    /**
     * Copies the response onto the current user and saves it.
     */
    @Override
    public Object persistence(String json) {
        // The response is parsed as a LoginBean, the same shape as a login reply, not as a
        // UserBean.
        LoginBean loginBean = gson.fromJson(json, LoginBean.class);
        UserEntity user = UserHelper.getCurrentUserInfo();
        // These copies overwrite unconditionally. Any field missing from the response replaces the
        // stored value with null or its type's default, and that includes the token.
        user.setId(loginBean.getId());
        user.setMobile(loginBean.getMobile());
        user.setAvatar(loginBean.getAvatar());
        user.setCover(loginBean.getCover());
        user.setDisplayName(loginBean.getDisplayName());
        user.setBirthday(loginBean.getBirthday());
        user.setGender(loginBean.getGender());
        user.setToken(loginBean.getToken());
        user.setSchool(loginBean.getSchool());
        user.setCompany(loginBean.getCompany());
        user.setProfession(loginBean.getProfession());
        user.setIntroduction(loginBean.getIntroduction());
        // Readers of the current user see the update even if the save fails.
        UserHelper.setUserEntity(user);
        user.save();
        // The returned object is the same entity that was just handed to UserHelper.
        return user;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }
}
