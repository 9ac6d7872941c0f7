/*
 * Holds one user record as private fields, read only through getters. There are no setters or
 * constructors, so the values come from code that fills the fields directly. Numeric fields read 0
 * and object fields read null when nothing filled them. same_friend nests further UserBean
 * objects, and weibo_info nests one WeiboUserBean.
 */
package com.teltaria.app.bean;

import java.util.List;

/**
 * A user as the server sends it everywhere (lists, details, posts, comments, notices). Relations
 * and counters are seen from the current user.
 */
public class UserBean {
    /**
     * A primitive long, so a missing uid reads as 0 rather than null.
     */
    private long uid;
    /**
     * Same value as uid.
     */
    private long id;
    private String display_name;
    private String avatar;
    private String cover;
    /**
     * 1 is male, anything else female.
     */
    private int gender;
    /**
     * Milliseconds; 0 when unset.
     */
    private long birthday;
    private String introduction;
    private String mixin_number;
    private String pinyin;
    /**
     * Seen from the current user: 0 stranger, 1 request sent, 2 friend, 4 they asked me.
     */
    private int relation;
    /**
     * Whatever remark is set here is kept separate from display_name, so callers choose which one
     * to show.
     */
    private String remark;
    /**
     * These int flags read 0 whenever nothing sets them, so a missing flag looks the same as an
     * explicit 0.
     */
    private int is_intimate;
    private int is_second_degree_friend;
    private int blacklist;
    private int encounter_blacklist;
    private int is_anonymous;
    private String nf_nickname;
    private int badge;
    private String mobile;
    /**
     * Name of this user in the current user's contact book.
     */
    private String platform_name;
    /**
     * Null when the user has no nested Weibo record.
     */
    private WeiboUserBean weibo_info;
    private long location_update_time;
    /**
     * Both coordinates are 0.0 when unset; check location_update_time before treating them as a
     * real position.
     */
    private double latitude;
    private double longitude;
    /**
     * The counters are plain ints and default to 0, so an absent count shows as zero.
     */
    private int post_count;
    private int friend_count;
    private int encounter_count;
    /**
     * A double, unlike the integer counters beside it.
     */
    private double travel_distance;
    private int encounter_with_user_count;
    private String profession;
    private String company;
    private String school;
    private String email;
    /**
     * Detail only: friends shared with the current user.
     */
    private List<UserBean> same_friend;
    /**
     * Detail only: picture URLs of recent posts.
     */
    private List<String> pics;

    public long getUid() {
        return uid;
    }

    public long getId() {
        return id;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getCover() {
        return cover;
    }

    public int getGender() {
        return gender;
    }

    public long getBirthday() {
        return birthday;
    }

    public String getIntroduction() {
        return introduction;
    }

    public String getMixin_number() {
        return mixin_number;
    }

    public String getPinyin() {
        return pinyin;
    }

    public int getRelation() {
        return relation;
    }

    public String getRemark() {
        return remark;
    }

    public int getIs_intimate() {
        return is_intimate;
    }

    public int getIs_second_degree_friend() {
        return is_second_degree_friend;
    }

    public int getBlacklist() {
        return blacklist;
    }

    public int getEncounter_blacklist() {
        return encounter_blacklist;
    }

    public int getIs_anonymous() {
        return is_anonymous;
    }

    public String getNf_nickname() {
        return nf_nickname;
    }

    public int getBadge() {
        return badge;
    }

    public String getMobile() {
        return mobile;
    }

    public String getPlatform_name() {
        return platform_name;
    }

    public WeiboUserBean getWeibo_info() {
        return weibo_info;
    }

    public long getLocation_update_time() {
        return location_update_time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getPost_count() {
        return post_count;
    }

    public int getFriend_count() {
        return friend_count;
    }

    public int getEncounter_count() {
        return encounter_count;
    }

    public double getTravel_distance() {
        return travel_distance;
    }

    public int getEncounter_with_user_count() {
        return encounter_with_user_count;
    }

    public String getProfession() {
        return profession;
    }

    public String getCompany() {
        return company;
    }

    public String getSchool() {
        return school;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Returns the field itself, not a copy, so changing the list changes this bean; it is null
     * when no list was filled.
     */
    public List<UserBean> getSame_friend() {
        return same_friend;
    }

    /**
     * Also returns the stored list itself; callers must handle null before iterating.
     */
    public List<String> getPics() {
        return pics;
    }
}
