/*
 * Holds one row per uid with display name, avatar, mobile number and a relation value. It exposes
 * a QueryBuilder for filtered reads.
 */
package com.teltaria.app.model.dao;

import se.emilsjolander.sprinkles.Model;
import se.emilsjolander.sprinkles.QueryBuilder;
import se.emilsjolander.sprinkles.annotations.Column;
import se.emilsjolander.sprinkles.annotations.PrimaryKey;
import se.emilsjolander.sprinkles.annotations.Table;

/**
 * The table is named Comment rather than after the class, so hand-written SQL against these rows
 * must use that name.
 */
@Table("Comment")
public class ContactFriendEntity extends Model {
    @Column("uid")
    @PrimaryKey
    private Long uid;
    @Column("display_name")
    private String display_name;
    @Column("avatar")
    private String avatar;
    @Column("mobile")
    private String mobile;
    @Column("relation")
    private Integer relation;

    public ContactFriendEntity() {
    }

    public ContactFriendEntity(Long uid) {
        this.uid = uid;
    }

    /**
     * Fills every column at once; relation is an Integer, so it may be left null.
     */
    public ContactFriendEntity(Long uid, String display_name, String avatar, String mobile, Integer relation) {
        this.uid = uid;
        this.display_name = display_name;
        this.avatar = avatar;
        this.mobile = mobile;
        this.relation = relation;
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

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public Integer getRelation() {
        return relation;
    }

    public void setRelation(Integer relation) {
        this.relation = relation;
    }


    /**
     * Returns a fresh builder bound to this class, so queries can be composed without raw SQL
     * strings.
     */
    public static QueryBuilder<ContactFriendEntity> queryBuilder() {
        return QueryBuilder.create(ContactFriendEntity.class);
    }


}
