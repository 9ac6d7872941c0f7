package com.teltaria.app.model.dao;

import com.teltaria.app.Settings;
import com.teltaria.app.activity.fragment.discover.adapter.EncounterListAdapter;

import se.emilsjolander.sprinkles.Model;
import se.emilsjolander.sprinkles.Query;
import se.emilsjolander.sprinkles.QueryBuilder;
import se.emilsjolander.sprinkles.annotations.Column;
import se.emilsjolander.sprinkles.annotations.DynamicColumn;
import se.emilsjolander.sprinkles.annotations.Index;
import se.emilsjolander.sprinkles.annotations.PrimaryKey;
import se.emilsjolander.sprinkles.annotations.Table;

/**
 * Sprinkles model for the encounter records with one user (the record screen of a user's home
 * page), keyed by the encounter id; uid is the other user.
 */
@Table("EncounterEntity")
public class EncounterEntity extends Model {

    /**
     * Filled only by getNotReadCount's count(*) query.
     */
    @DynamicColumn("recordCount")
    private int recordCount;

    /**
     * Keyed by the server's encounter id, so saving a record fetched again replaces it rather than
     * adding a row.
     */
    @PrimaryKey
    @Column("id")
    private Long id;

    /**
     * Indexed because records are looked up by the other user's uid.
     */
    @Column("uid")
    @Index
    private Long uid;

    /**
     * latitude and longitude are boxed Doubles. They are null when no position was stored, and
     * unboxing them then throws.
     */
    @Column("latitude")
    private Double latitude;

    @Column("longitude")
    private Double longitude;

    @Column("encounter_location")
    private String encounter_location;

    /**
     * 0 for an ordinary encounter, otherwise the slot of the mine that was stepped on.
     */
    @Column("flag")
    private Integer flag;

    /**
     * For a mine: 1 when the current user stepped on the other's mine, 2 when the other stepped
     * on the current user's.
     */
    @Column("type")
    private Integer type;

    /**
     * Kilometres as text, for example "0.35".
     */
    @Column("distance")
    private String distance;

    /**
     * Milliseconds; lists are ordered and paged by it.
     */
    @Column("encounter_time")
    @Index
    private Long encounter_time;

    @Column("last_update_time")
    private Long last_update_time;

    /**
     * Newest first; callers add their own filter.
     */
    public static QueryBuilder<EncounterEntity> queryBuilder() {
        return QueryBuilder.create(EncounterEntity.class).order("encounter_time desc");
    }

    /**
     * Number of encounters in the encounter list newer than the last one the list has shown
     * (EncounterListAdapter stores that time).
     */
    public static int getNotReadCount() {
        // The read time is 0 when it was never stored, so every row then counts as unread.
        long hasReadTime = Settings.getLong(EncounterListAdapter.EncounterLastReadTime, 0);
        // The alias must match the @DynamicColumn name, otherwise recordCount is not read back.
        String sqlString = "select count(*) as recordCount from EncounterUserEntity where encounter_time>?";
        // The single model returned has recordCount as its only filled field.
        return Query.one(EncounterEntity.class, sqlString, hasReadTime).get().recordCount;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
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

    public String getEncounter_location() {
        return encounter_location;
    }

    public void setEncounter_location(String encounter_location) {
        this.encounter_location = encounter_location;
    }

    /**
     * 0 means an ordinary encounter, so check flag before treating a record as a mine. A null flag
     * throws when unboxed.
     */
    public Integer getFlag() {
        return flag;
    }

    public void setFlag(Integer flag) {
        this.flag = flag;
    }

    /**
     * type is meaningful only for mine records, where flag is non-zero.
     */
    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    /**
     * The distance is text, so parse it before comparing: as strings, "10.0" sorts before "9.5".
     */
    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public Long getEncounter_time() {
        return encounter_time;
    }

    public void setEncounter_time(Long encounter_time) {
        this.encounter_time = encounter_time;
    }

    public void setLast_update_time(Long last_update_time) {
        this.last_update_time = last_update_time;
    }
}
