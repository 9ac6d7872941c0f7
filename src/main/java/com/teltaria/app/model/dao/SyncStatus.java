/*
 * Stores rows in the SyncStatus table, each recording a last update time for a class_id and
 * foreign_id pair under an auto-increment id. getLastSyncStatus reads such a row back, and both
 * lookup columns are indexed for it.
 */
package com.teltaria.app.model.dao;

import se.emilsjolander.sprinkles.Model;
import se.emilsjolander.sprinkles.OneQuery;
import se.emilsjolander.sprinkles.Query;
import se.emilsjolander.sprinkles.annotations.AutoIncrementPrimaryKey;
import se.emilsjolander.sprinkles.annotations.Column;
import se.emilsjolander.sprinkles.annotations.Index;
import se.emilsjolander.sprinkles.annotations.Table;

@Table("SyncStatus")
public class SyncStatus extends Model {

    @AutoIncrementPrimaryKey
    @Column("id")
    private Long id;

    @Column("class_id")
    @Index
    private Integer class_id;

    @Column("foreign_id")
    @Index
    private Long foreign_id;

    /**
     * Not indexed; the query below only reads it back and never filters or sorts on it.
     */
    @Column("last_update_time")
    private Long last_update_time;

    public SyncStatus() {
    }

    public SyncStatus(Long id) {
        this.id = id;
    }

    public SyncStatus(Long id, Integer class_id, Long foreign_id, Long last_update_time) {
        this.id = id;
        this.class_id = class_id;
        this.foreign_id = foreign_id;
        this.last_update_time = last_update_time;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getClass_id() {
        return this.class_id;
    }

    public void setClass_id(Integer class_id) {
        this.class_id = class_id;
    }

    public Long getForeign_id() {
        return this.foreign_id;
    }

    public void setForeign_id(Long foreign_id) {
        this.foreign_id = foreign_id;
    }

    public Long getLast_update_time() {
        return this.last_update_time;
    }

    public void setLast_update_time(Long last_update_time) {
        this.last_update_time = last_update_time;
    }

    public static SyncStatus getLastSyncStatus(int class_id,long foreign_id){

        // Returns null when the pair has no row; with several rows for the pair the query sets no
        // order, so which one comes back is left to SQLite.
        OneQuery<SyncStatus> query = Query.one(SyncStatus.class,
                "select * from SyncStatus where class_id=? and foreign_id=? limit 1", class_id, foreign_id);
        return query.get();
    }

}
