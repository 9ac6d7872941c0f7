/*
 * Maps each hidden user's uid, display name, avatar and pinyin to a Sprinkles table, with getters
 * and setters per column. queryBuilder is the entry point for reading rows.
 */
package com.teltaria.app.model.dao;

import se.emilsjolander.sprinkles.Model;
import se.emilsjolander.sprinkles.QueryBuilder;
import se.emilsjolander.sprinkles.annotations.Column;
import se.emilsjolander.sprinkles.annotations.PrimaryKey;
import se.emilsjolander.sprinkles.annotations.Table;

/**
 * Sprinkles model for the users the current user hides from in encounters, keyed by uid, so
 * saving the same uid again replaces that user's row.
 */
@Table("EncounterBlackListEntity")
public class EncounterBlackListEntity extends Model {

    /**
     * Long, so the key is null until setUid is called.
     */
    @PrimaryKey
    @Column("uid")
    private Long uid;

    @Column("display_name")
    private String display_name;

    @Column("avatar")
    private String avatar;

    @Column("pinyin")
    private String pinyin;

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

    /**
     * Unlike EncounterEntity.queryBuilder, no order is applied here; rows come back in whatever
     * order the database returns unless the caller adds one.
     */
    public static QueryBuilder<EncounterBlackListEntity> queryBuilder() {
        return QueryBuilder.create(EncounterBlackListEntity.class);
    }
}
