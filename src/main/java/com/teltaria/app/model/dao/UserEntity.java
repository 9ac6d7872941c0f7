/*
 * Keeps user rows in a local SQLite table through Sprinkles and derives display text from them.
 * Reads are raw SQL through Query.one and Query.many. insertOrUpdateUserEntityWithBean loads the
 * stored row with getUser, lays the server bean over it and hands back the unsaved entity, so
 * nothing reaches the table until the caller saves. The name, age, sign and account-binding
 * helpers work their answers out from the fields on each call and store nothing.
 */
package com.teltaria.app.model.dao;

import android.text.TextUtils;

import com.teltaria.app.bean.UserBean;

import java.util.Calendar;
import java.util.List;

import se.emilsjolander.sprinkles.Model;
import se.emilsjolander.sprinkles.Query;
import se.emilsjolander.sprinkles.annotations.Column;
import se.emilsjolander.sprinkles.annotations.PrimaryKey;
import se.emilsjolander.sprinkles.annotations.Table;

/**
 * Sprinkles model for every known user, the current one included, keyed by the user id. The
 * flag and counter columns start at 0, so a row built from only part of the data (a bare id, an
 * encounter) still reads as "no" and "none". Token, XMPP account, notification switches and
 * platform nicknames are filled only for the current user.
 */
@Table("UserEntity")
public class UserEntity extends Model {

    /**
     * Index i holds the sign whose first day falls in month i (Calendar.MONTH, 0 for January),
     * matching CONSTELLATION_START_DAYS position by position; getConstellation relies on both
     * arrays having twelve entries in this order.
     */
    private static final String[] CONSTELLATIONS = {"水瓶座", "双鱼座", "白羊座", "金牛座", "双子座",
            "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座"};

    /**
     * First day of the sign that starts in each month, January first.
     */
    private static final int[] CONSTELLATION_START_DAYS = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};

    /**
     * The server uid. insertOrUpdateUserEntityWithBean finds existing rows by it and sets it only
     * on a new entity, and as the primary key it allows at most one row per user.
     */
    @PrimaryKey
    @Column("id")
    private Long id;

    /**
     * Both name helpers fall back to this whenever remark is null or empty.
     */
    @Column("displayName")
    private String displayName;

    @Column("avatar")
    private String avatar;

    @Column("cover")
    private String cover;

    /**
     * 1 is male, anything else female.
     */
    @Column("gender")
    private Integer gender = 0;

    /**
     * Milliseconds; null or 0 when unset.
     */
    @Column("birthday")
    private Long birthday;

    @Column("introduction")
    private String introduction;

    /**
     * Kept as text, so getUserByMixinId matches it against String.valueOf of a long; a stored
     * value with leading zeros or spaces never matches.
     */
    @Column("mixin_number")
    private String mixin_number;

    @Column("pinyin")
    private String pinyin;

    /**
     * Seen from the current user: 0 stranger, 1 request sent, 2 friend, 4 they asked me.
     */
    @Column("relation")
    private Integer relation = 0;

    /**
     * The current user's own name for this user; empty means none.
     */
    @Column("remark")
    private String remark;

    /**
     * The 0 default on this flag and the ones below holds only for entities built by hand;
     * insertOrUpdateUserEntityWithBean overwrites each with whatever the bean returns.
     */
    @Column("is_intimate")
    private Integer is_intimate = 0;

    @Column("is_second_degree_friend")
    private Integer is_second_degree_friend = 0;

    @Column("blacklist")
    private Integer blacklist = 0;

    @Column("encounter_blacklist")
    private Integer encounter_blacklist = 0;

    @Column("is_anonymous")
    private Integer is_anonymous = 0;

    @Column("nf_nickname")
    private String nf_nickname;

    @Column("badge")
    private Integer badge;

    @Column("mobile")
    private String mobile;

    @Column("email")
    private String email;

    @Column("profession")
    private String profession;

    @Column("company")
    private String company;

    @Column("school")
    private String school;

    /**
     * insertOrUpdateUserEntityWithBean sets this together with latitude and longitude from the
     * same bean.
     */
    @Column("location_update_time")
    private Long location_update_time;

    @Column("latitude")
    private Double latitude;

    @Column("longitude")
    private Double longitude;

    /**
     * The counters start at 0 and the bean's values replace them whole; nothing here increments
     * them.
     */
    @Column("post_count")
    private Integer post_count = 0;

    @Column("friend_count")
    private Integer friend_count = 0;

    @Column("encounter_count")
    private Integer encounter_count = 0;

    @Column("encounter_with_user_count")
    private Integer encounter_with_user_count = 0;

    /**
     * A primitive double, unlike the boxed columns around it, so it reads 0.0 when never set and
     * cannot hold null.
     */
    @Column("travel_distance")
    private double travel_distance;

    /**
     * Not copied from the bean. An existing row keeps its token through a merge, while a new
     * entity starts with null here and in the XMPP fields below.
     */
    @Column("token")
    private String token;

    @Column("xmppPassword")
    private String xmppPassword;

    @Column("xmppServer")
    private String xmppServer;

    /**
     * Boxed, so null means no port is stored; callers that unbox it must check first.
     */
    @Column("xmppServerPort")
    private Integer xmppServerPort;

    /**
     * Notification switches of the current user (1 on, 0 off); null until set.
     */
    @Column("comment")
    private Integer comment;

    /**
     * One of the same on/off switches as comment, and insertOrUpdateUserEntityWithBean leaves it
     * untouched.
     */
    @Column("encount")
    private Integer encount;

    @Column("friend_request")
    private Integer friend_request;

    @Column("nfchat")
    private Integer nfchat;

    /**
     * Nicknames of the bound QQ and Weibo accounts; empty when not bound.
     */
    @Column("qqnikename")
    private String qqnikename;

    /**
     * Read only through getWeibonikename and isBindWeibo; insertOrUpdateUserEntityWithBean never
     * writes it.
     */
    @Column("weibonikename")
    private String weibonikename;

    /**
     * A public no-argument constructor, which Sprinkles needs to build entities from query rows.
     * An entity made by hand keeps the declared defaults, with the flags and counters at 0.
     */
    public UserEntity() {

    }

    /**
     * Returns null when the user is not stored.
     */
    public static UserEntity getUser(long id) {
        // The id is bound to the placeholder, not pasted into the SQL. get runs the query on the
        // calling thread and yields null when no row matches.
        String sqlString = "select * from UserEntity where id=?";
        return Query.one(UserEntity.class, sqlString, id).get();
    }

    /**
     * Looks a user up by Mixin number; null when no stored user has it.
     */
    public static UserEntity getUserByMixinId(long mixinNumber) {
        // The long is bound as a string to match the text column. limit 1 returns one of several
        // rows sharing a number, with no order given.
        String sqlString = "select * from UserEntity where mixin_number=? limit 1";
        return Query.one(UserEntity.class, sqlString, String.valueOf(mixinNumber)).get();
    }

    /**
     * Every stored user whose relation is friend (2).
     */
    public static List<UserEntity> getFriends() {
        // Rows whose relation is 0, 1, 4 or null are left out, so a pending request in either
        // direction does not count as a friend here.
        String sqlString = "select * from UserEntity where relation=?";
        return Query.many(UserEntity.class, sqlString, 2).get().asList();
    }

    /**
     * Copies the bean onto the stored row of that user, or onto a new entity when there is none,
     * so columns the bean does not carry (token, XMPP account, switches) keep their values.
     * Nothing is saved here; the caller must save.
     */
    public static UserEntity insertOrUpdateUserEntityWithBean(UserBean bean) {
        // A missing row gives a fresh entity with only the id set before the copy below, so its
        // token, XMPP fields and switches stay null.
        UserEntity entity = getUser(bean.getUid());
        if (entity == null) {
            entity = new UserEntity();
            entity.setId(bean.getUid());
        }
        // Each value is assigned as the bean returns it, with no null or empty check, so an absent
        // value in the bean replaces what was stored.
        entity.setDisplayName(bean.getDisplay_name());
        entity.setAvatar(bean.getAvatar());
        entity.setCover(bean.getCover());
        entity.setGender(bean.getGender());
        entity.setBirthday(bean.getBirthday());
        entity.setIntroduction(bean.getIntroduction());
        entity.setMixin_number(bean.getMixin_number());
        entity.setPinyin(bean.getPinyin());
        // The new relation decides getFriends membership only after the caller saves.
        entity.setRelation(bean.getRelation());
        entity.setRemark(bean.getRemark());
        entity.setIs_intimate(bean.getIs_intimate());
        entity.setIs_second_degree_friend(bean.getIs_second_degree_friend());
        entity.setBlacklist(bean.getBlacklist());
        entity.setEncounter_blacklist(bean.getEncounter_blacklist());
        entity.setIs_anonymous(bean.getIs_anonymous());
        entity.setNf_nickname(bean.getNf_nickname());
        entity.setBadge(bean.getBadge());
        entity.setMobile(bean.getMobile());
        entity.setEmail(bean.getEmail());
        entity.setProfession(bean.getProfession());
        entity.setCompany(bean.getCompany());
        entity.setSchool(bean.getSchool());
        entity.setLocation_update_time(bean.getLocation_update_time());
        entity.setLatitude(bean.getLatitude());
        entity.setLongitude(bean.getLongitude());
        entity.setPost_count(bean.getPost_count());
        entity.setFriend_count(bean.getFriend_count());
        entity.setEncounter_count(bean.getEncounter_count());
        entity.setEncounter_with_user_count(bean.getEncounter_with_user_count());
        entity.setTravel_distance(bean.getTravel_distance());
        // Still unsaved: getUser returns the old row until save is called.
        return entity;
    }

    /**
     * The remark when there is one, otherwise the display name.
     */
    public String getRemarkOrDisplayName() {
        // TextUtils.isEmpty treats null and "" alike, so a remark of "" with display name "Ann"
        // gives "Ann".
        return TextUtils.isEmpty(remark) ? displayName : remark;
    }

    /**
     * "remark(display name)" when there is a remark, otherwise the display name.
     */
    public String getRemarkAndDisplayName() {
        // With remark "Boss" and display name "Ann" this gives "Boss(Ann)"; with no remark it is
        // just "Ann".
        return TextUtils.isEmpty(remark) ? displayName : remark + "(" + displayName + ")";
    }

    /**
     * Age in whole years from the birthday; empty when the birthday is unset.
     */
    public String getAgeInString() {
        // 0 counts as unset too, so a birthday exactly at the epoch start also gives an empty
        // string.
        if (birthday == null || birthday == 0) {
            return "";
        }
        // Calendar.getInstance uses the device's default time zone, so the stored milliseconds
        // become a local date.
        Calendar birth = Calendar.getInstance();
        birth.setTimeInMillis(birthday);
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // One is taken off while this year's birthday is still ahead. Born on day 161 of 2000,
        // with today day 61 of 2024: 2024 minus 2000 gives 24, then 23.
        if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }
        return String.valueOf(age);
    }

    /**
     * Western zodiac sign of the birthday, for example "白羊座"; empty when the birthday is unset.
     */
    public String getConstellation() {
        if (birthday == null || birthday == 0) {
            return "";
        }
        Calendar birth = Calendar.getInstance();
        birth.setTimeInMillis(birthday);
        // MONTH is 0-based, so it indexes both arrays directly.
        int month = birth.get(Calendar.MONTH);
        int day = birth.get(Calendar.DAY_OF_MONTH);
        // Before the start day the sign is the one that began in the previous month. 10 March
        // gives month 2, and 10 < 21, so the index is (2 + 11) % 12 = 1. 25 March gives index 2. 5
        // January wraps round to index 11.
        return day < CONSTELLATION_START_DAYS[month] ? CONSTELLATIONS[(month + 11) % 12]
                : CONSTELLATIONS[month];
    }

    /**
     * Bound means a non-empty nickname; null and "" both read as not bound.
     */
    public boolean isBindQQ() {
        return !TextUtils.isEmpty(qqnikename);
    }

    /**
     * The same rule as isBindQQ, applied to the Weibo nickname.
     */
    public boolean isBindWeibo() {
        return !TextUtils.isEmpty(weibonikename);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public Integer getGender() {
        return gender;
    }

    /**
     * Accepts null, which replaces the default 0.
     */
    public void setGender(Integer gender) {
        this.gender = gender;
    }

    public Long getBirthday() {
        return birthday;
    }

    public void setBirthday(Long birthday) {
        this.birthday = birthday;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public String getMixin_number() {
        return mixin_number;
    }

    public void setMixin_number(String mixin_number) {
        this.mixin_number = mixin_number;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public Integer getRelation() {
        return relation;
    }

    /**
     * Any stored value other than 2 keeps the user out of getFriends.
     */
    public void setRelation(Integer relation) {
        this.relation = relation;
    }

    public String getRemark() {
        return remark;
    }

    /**
     * Setting "" or null makes both name helpers fall back to the display name.
     */
    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Integer getIs_intimate() {
        return is_intimate;
    }

    public void setIs_intimate(Integer is_intimate) {
        this.is_intimate = is_intimate;
    }

    public Integer getIs_second_degree_friend() {
        return is_second_degree_friend;
    }

    public void setIs_second_degree_friend(Integer is_second_degree_friend) {
        this.is_second_degree_friend = is_second_degree_friend;
    }

    public Integer getBlacklist() {
        return blacklist;
    }

    public void setBlacklist(Integer blacklist) {
        this.blacklist = blacklist;
    }

    public Integer getEncounter_blacklist() {
        return encounter_blacklist;
    }

    public void setEncounter_blacklist(Integer encounter_blacklist) {
        this.encounter_blacklist = encounter_blacklist;
    }

    public Integer getIs_anonymous() {
        return is_anonymous;
    }

    public void setIs_anonymous(Integer is_anonymous) {
        this.is_anonymous = is_anonymous;
    }

    public String getNf_nickname() {
        return nf_nickname;
    }

    public void setNf_nickname(String nf_nickname) {
        this.nf_nickname = nf_nickname;
    }

    /**
     * badge has a setter but no getter in this class; insertOrUpdateUserEntityWithBean writes it
     * from the bean.
     */
    public void setBadge(Integer badge) {
        this.badge = badge;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getProfession() {
        return profession;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public Long getLocation_update_time() {
        return location_update_time;
    }

    public void setLocation_update_time(Long location_update_time) {
        this.location_update_time = location_update_time;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Integer getPost_count() {
        return post_count;
    }

    public void setPost_count(Integer post_count) {
        this.post_count = post_count;
    }

    public Integer getFriend_count() {
        return friend_count;
    }

    public void setFriend_count(Integer friend_count) {
        this.friend_count = friend_count;
    }

    public Integer getEncounter_count() {
        return encounter_count;
    }

    public void setEncounter_count(Integer encounter_count) {
        this.encounter_count = encounter_count;
    }

    public Integer getEncounter_with_user_count() {
        return encounter_with_user_count;
    }

    public void setEncounter_with_user_count(Integer encounter_with_user_count) {
        this.encounter_with_user_count = encounter_with_user_count;
    }

    public double getTravel_distance() {
        return travel_distance;
    }

    /**
     * Takes a primitive, in line with the field, so the stored value is never null.
     */
    public void setTravel_distance(double travel_distance) {
        this.travel_distance = travel_distance;
    }

    public String getToken() {
        return token;
    }

    /**
     * The only place the token is written here; insertOrUpdateUserEntityWithBean leaves it alone.
     */
    public void setToken(String token) {
        this.token = token;
    }

    public String getXmppPassword() {
        return xmppPassword;
    }

    public void setXmppPassword(String xmppPassword) {
        this.xmppPassword = xmppPassword;
    }

    public String getXmppServer() {
        return xmppServer;
    }

    public void setXmppServer(String xmppServer) {
        this.xmppServer = xmppServer;
    }

    public Integer getXmppServerPort() {
        return xmppServerPort;
    }

    public void setXmppServerPort(Integer xmppServerPort) {
        this.xmppServerPort = xmppServerPort;
    }

    public Integer getComment() {
        return comment;
    }

    /**
     * Stays null until set here; none of the switches is copied from the bean.
     */
    public void setComment(Integer comment) {
        this.comment = comment;
    }

    public Integer getEncount() {
        return encount;
    }

    public void setEncount(Integer encount) {
        this.encount = encount;
    }

    public Integer getFriend_request() {
        return friend_request;
    }

    public void setFriend_request(Integer friend_request) {
        this.friend_request = friend_request;
    }

    public Integer getNfchat() {
        return nfchat;
    }

    public void setNfchat(Integer nfchat) {
        this.nfchat = nfchat;
    }

    public String getQqnikename() {
        return qqnikename;
    }

    /**
     * An empty or null value makes isBindQQ report QQ as not bound.
     */
    public void setQqnikename(String qqnikename) {
        this.qqnikename = qqnikename;
    }

    public String getWeibonikename() {
        return weibonikename;
    }

    /**
     * The same for Weibo: empty or null makes isBindWeibo false.
     */
    public void setWeibonikename(String weibonikename) {
        this.weibonikename = weibonikename;
    }
}
