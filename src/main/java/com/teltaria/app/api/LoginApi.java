/*
 * Declares the POST login request by mobile number and verify code. It also has a static
 * persistence method that turns a LoginBean into a UserEntity and saves it. Unlike the instance
 * persistence overrides in the other request classes, this method takes a bean that is already
 * parsed and saves without a Sprinkles transaction.
 */
package com.teltaria.app.api;

import com.teltaria.app.bean.LoginBean;
import com.teltaria.app.model.dao.UserEntity;

public class LoginApi extends AbstractApi {

    private String mobile;
    private String verify_code;

    @Override
    protected String getPath() {
        return "/user/login";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }

    public static void persistence(LoginBean bean) {
    	// A new entity is built instead of loading a stored one, and every field set below comes
    	// from the bean.
    	UserEntity entity = new UserEntity();
		entity.setId(bean.getId());
		entity.setMobile(bean.getMobile());
		entity.setAvatar(bean.getAvatar());
		entity.setCover(bean.getCover());
		entity.setDisplayName(bean.getDisplayName());
		entity.setGender(bean.getGender());
		entity.setToken(bean.getToken());
		entity.setXmppPassword(bean.getXmppPassword());
		entity.setXmppServer(bean.getXmppServer());
		entity.setXmppServerPort(bean.getXmppServerPort());
		entity.setBirthday(bean.getBirthday());
		entity.setMixin_number(bean.getMixin_number());
		entity.setIntroduction(bean.getIntroduction());
		entity.setCompany(bean.getCompany());
		entity.setProfession(bean.getProfession());
		entity.setSchool(bean.getSchool());
		entity.setEmail(bean.getEmail());
		entity.setIs_anonymous(bean.getIs_anonymous());
		entity.setNf_nickname(bean.getNf_nickname());
		// The four auth settings are copied only when the auth block is present; otherwise they
		// keep the new entity's defaults.
		if (bean.getAuth() != null) {
			entity.setComment(bean.getAuth().getComment());
			entity.setEncount(bean.getAuth().getEncount());
			entity.setFriend_request(bean.getAuth().getFriend_request());
			entity.setNfchat(bean.getAuth().getNfchat());
		}
		// Each platform nickname is checked on its own, so a bean with only QQ info sets just the
		// QQ nickname.
		if (bean.getPlatform_info() != null) {
			if (bean.getPlatform_info().getQqInfo() != null) {
				entity.setQqnikename(bean.getPlatform_info()
						.getQqInfo().getNickname());
			}
			if (bean.getPlatform_info().getWeiboInfo() != null) {
				entity.setWeibonikename(bean.getPlatform_info()
						.getWeiboInfo().getNickname());
			}
		}
		// A single save on its own, outside any transaction.
		entity.save();
	}


    public void setMobile(String phone) {
        mobile = phone;
    }

    public void setVerifyCode(String verify_code) {
        this.verify_code = verify_code;
    }
}
