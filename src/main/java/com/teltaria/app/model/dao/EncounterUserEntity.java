package com.teltaria.app.model.dao;

import se.emilsjolander.sprinkles.Model;
import se.emilsjolander.sprinkles.QueryBuilder;
import se.emilsjolander.sprinkles.annotations.Column;
import se.emilsjolander.sprinkles.annotations.Index;
import se.emilsjolander.sprinkles.annotations.PrimaryKey;
import se.emilsjolander.sprinkles.annotations.Table;

/**
 * Sprinkles model for the encounter list (everyone the current user met), keyed by the encounter
 * id; uid is the other user. Same columns as EncounterEntity.
 */
@Table("EncounterUserEntity")
public class EncounterUserEntity extends Model {

    /**
     * The encounter id, not the user id, so there is one row per encounter rather than one per
     * person.
     */
    @PrimaryKey
    @Column("id")
    private Long id;

    /**
     * The other user's id; their profile is the UserEntity row with this id.
     */
    @Column("uid")
    private Long uid;

    /**
     * A wrapper type, so a missing coordinate stays null rather than reading as 0.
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
     * Newest first, the order of the list.
     */
    public static QueryBuilder<EncounterUserEntity> queryBuilder() {
        // Descending on the indexed encounter_time column, so paging by time walks back from the
        // newest encounter.
        return QueryBuilder.create(EncounterUserEntity.class).order("encounter_time desc");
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

    public Integer getFlag() {
        return flag;
    }

    public void setFlag(Integer flag) {
        this.flag = flag;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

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
