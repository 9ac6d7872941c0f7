/*
 * Maps rows of the UserBlackListEntity table, keyed by uid, each holding a display name, avatar
 * and pinyin string. fromBean and fromUser copy those four values from a UserBean or a UserEntity
 * into a new entity without saving it. getUser checks whether a uid has a row, and queryBuilder
 * hands out an unordered builder over the table.
 */
package com.teltaria.app.model.dao;

import com.teltaria.app.bean.UserBean;

import se.emilsjolander.sprinkles.Model;
import se.emilsjolander.sprinkles.Query;
import se.emilsjolander.sprinkles.QueryBuilder;
import se.emilsjolander.sprinkles.annotations.Column;
import se.emilsjolander.sprinkles.annotations.PrimaryKey;
import se.emilsjolander.sprinkles.annotations.Table;

@Table("UserBlackListEntity")
public class UserBlackListEntity extends Model {

    @PrimaryKey
    @Column("uid")
    private Long uid;

    @Column("display_name")
    private String display_name;

    @Column("avatar")
    private String avatar;

    @Column("pinyin")
    private String pinyin;

    public UserBlackListEntity(){

    }

    public UserBlackListEntity(Long uid){
        this.uid = uid;
    }

    /**
     * Fills every column at once; the entity is not stored until saved.
     */
    public UserBlackListEntity(Long uid,String display_name,String avatar,String pinyin){
        this.uid = uid;
        this.display_name = display_name;
        this.avatar = avatar;
        this.pinyin = pinyin;
    }

    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public static QueryBuilder<UserBlackListEntity> queryBuilder(){

        // No ordering or filter is set, unlike the builders of the other entities here.
        return QueryBuilder.create(UserBlackListEntity.class);
    }

    public static UserBlackListEntity getUser(long uid){
        String sqlString = "select * from UserBlackListEntity where uid=?";
        // Returns null when the uid has no row, which lets callers test membership with a null
        // check.
        return Query.one(UserBlackListEntity.class, sqlString,uid).get();
    }

    /**
     * Only builds the entity from the bean; nothing is written until the
     * caller saves it. A null bean throws NullPointerException.
     */
    public static UserBlackListEntity fromBean(UserBean userBean){

        UserBlackListEntity entity = new UserBlackListEntity();
        entity.setUid(userBean.getUid());
        entity.setAvatar(userBean.getAvatar());
        entity.setDisplay_name(userBean.getDisplay_name());
        entity.setPinyin(userBean.getPinyin());
        return entity;
    }

    public static UserBlackListEntity fromUser(UserEntity user){

        UserBlackListEntity entity = new UserBlackListEntity();
        // UserEntity's id becomes this table's uid and getDisplayName feeds display_name; as with
        // fromBean, the result is unsaved and a null user throws NullPointerException.
        entity.setUid(user.getId());
        entity.setAvatar(user.getAvatar());
        entity.setDisplay_name(user.getDisplayName());
        entity.setPinyin(user.getPinyin());
        return entity;
    }
}
