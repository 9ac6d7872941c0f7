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

    /**
     * Builds the local user row from the login response and saves it outside any transaction.
     */
    public static void persistence(LoginBean userEntity) {
    	// Always starts from a new entity, so fields this method does not set are not kept from an
    	// earlier row.
    	UserEntity entity = new UserEntity();
		entity.setId(userEntity.getId());
		entity.setMobile(userEntity.getMobile());
		entity.setAvatar(userEntity.getAvatar());
		entity.setCover(userEntity.getCover());
		entity.setDisplayName(userEntity.getDisplayName());
		entity.setGender(userEntity.getGender());
		entity.setToken(userEntity.getToken());
		entity.setXmppPassword(userEntity.getXmppPassword());
		entity.setXmppServer(userEntity.getXmppServer());
		entity.setXmppServerPort(userEntity.getXmppServerPort());
		entity.setBirthday(userEntity.getBirthday());
		entity.setMixin_number(userEntity.getMixin_number());
		entity.setIntroduction(userEntity.getIntroduction());
		entity.setCompany(userEntity.getCompany());
		entity.setProfession(userEntity.getProfession());
		entity.setSchool(userEntity.getSchool());
		entity.setEmail(userEntity.getEmail());
		entity.setIs_anonymous(userEntity.getIs_anonymous());
		entity.setNf_nickname(userEntity.getNf_nickname());
		// Permission fields are left at their defaults when the response has no auth block.
		if (userEntity.getAuth() != null) {
			entity.setComment(userEntity.getAuth().getComment());
			entity.setEncount(userEntity.getAuth().getEncount());
			entity.setFriend_request(userEntity.getAuth().getFriend_request());
			entity.setNfchat(userEntity.getAuth().getNfchat());
		}
		// Each platform nickname is set only when that platform's info is present.
		if (userEntity.getPlatform_info() != null) {
			if (userEntity.getPlatform_info().getQqInfo() != null) {
				entity.setQqnikename(userEntity.getPlatform_info()
						.getQqInfo().getNickname());
			}
			if (userEntity.getPlatform_info().getWeiboInfo() != null) {
				entity.setWeibonikename(userEntity.getPlatform_info()
						.getWeiboInfo().getNickname());
			}
		}
		entity.save();
	}


    public void setMobile(String phone) {
        mobile = phone;
    }

    public void setVerifyCode(String verify_code) {
        this.verify_code = verify_code;
    }
}
