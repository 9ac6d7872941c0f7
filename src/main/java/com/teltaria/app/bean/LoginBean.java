/*
 * Holds one user's profile, session and chat-account data as parsed from a response.
 * WelcomeFragment passes it to LoginApi.persistence and gives getId() and getToken() to
 * UserHelper.login. With no setters or constructor, the fields get values only when a response is
 * parsed into the class by reflection.
 */
package com.teltaria.app.bean;

/**
 * The logged-in user as the login and profile responses send it, with the session token, the
 * XMPP account (server is the XMPP domain), the notification switches and the bound platforms.
 */
public class LoginBean {
    /**
     * id and token together form the session that UserHelper.login is given.
     */
    private long id;
    private String token;
    private String mobile;
    private String email;
    private String avatar;
    private String cover;
    private String display_name;
    /**
     * WelcomeFragment sends RegisterApi 1 for male and 0 otherwise; here the value is read as the
     * server returns it.
     */
    private int gender;
    private long birthday;
    private String mixin_number;
    private String introduction;
    private String company;
    private String profession;
    private String school;
    private int is_anonymous;
    private String nf_nickname;
    private String xmpp_password;
    private String xmpp_server;
    /**
     * Port for xmpp_server, used with xmpp_password for the chat account.
     */
    private int xmpp_server_port;
    /**
     * Nested objects that stay null when the response does not fill them.
     */
    private AuthBean auth;
    private PlatFormBean platform_info;

    public long getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEmail() {
        return email;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getCover() {
        return cover;
    }

    /**
     * Some getters use camelCase while others keep the field's snake_case, such as
     * getMixin_number.
     */
    public String getDisplayName() {
        return display_name;
    }

    public int getGender() {
        return gender;
    }

    public long getBirthday() {
        return birthday;
    }

    public String getMixin_number() {
        return mixin_number;
    }

    public String getIntroduction() {
        return introduction;
    }

    public String getCompany() {
        return company;
    }

    public String getProfession() {
        return profession;
    }

    public String getSchool() {
        return school;
    }

    public int getIs_anonymous() {
        return is_anonymous;
    }

    public String getNf_nickname() {
        return nf_nickname;
    }

    public String getXmppPassword() {
        return xmpp_password;
    }

    public String getXmppServer() {
        return xmpp_server;
    }

    public int getXmppServerPort() {
        return xmpp_server_port;
    }

    public AuthBean getAuth() {
        return auth;
    }

    public PlatFormBean getPlatform_info() {
        return platform_info;
    }
}
