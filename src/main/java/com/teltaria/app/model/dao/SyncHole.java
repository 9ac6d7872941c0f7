/*
 * Stores rows in the SyncHole table, each pairing a class_id and foreign_id with a minimum and a
 * maximum update time under an auto-increment id. getNextHole reads, for one class_id and
 * foreign_id, the row whose max_update_time is largest, and the indexes on those three columns
 * back that lookup.
 */
package com.teltaria.app.model.dao;

import se.emilsjolander.sprinkles.Model;
import se.emilsjolander.sprinkles.OneQuery;
import se.emilsjolander.sprinkles.Query;
import se.emilsjolander.sprinkles.annotations.AutoIncrementPrimaryKey;
import se.emilsjolander.sprinkles.annotations.Column;
import se.emilsjolander.sprinkles.annotations.Index;
import se.emilsjolander.sprinkles.annotations.Table;

@Table("SyncHole")
public class SyncHole extends Model {

    @AutoIncrementPrimaryKey
    @Column("id")
    private Long id;

    @Column("class_id")
    @Index
    private Integer class_id;

    @Column("foreign_id")
    @Index
    private Long foreign_id;

    @Column("max_update_time")
    @Index
    private Long max_update_time;

    @Column("min_update_time")
    private Long min_update_time;

    public SyncHole() {
    }

    public SyncHole(Long id) {
        this.id = id;
    }

    /**
     * Fills every column at once; nothing is stored until the caller saves the entity.
     */
    public SyncHole(Long id, Integer class_id, Long foreign_id, Long max_update_time, Long min_update_time) {
        this.id = id;
        this.class_id = class_id;
        this.foreign_id = foreign_id;
        this.max_update_time = max_update_time;
        this.min_update_time = min_update_time;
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

    public Long getMax_update_time() {
        return this.max_update_time;
    }

    public void setMax_update_time(Long max_update_time) {
        this.max_update_time = max_update_time;
    }

    public Long getMin_update_time() {
        return this.min_update_time;
    }

    public void setMin_update_time(Long min_update_time) {
        this.min_update_time = min_update_time;
    }

    public static SyncHole getNextHole(int class_id,long foreign_id){

        // Several rows can exist for one class_id and foreign_id pair; the one with the largest
        // max_update_time wins, and null comes back when the pair has none. Example: rows with max
        // 100 and 250 give the 250 row.
        String sqlString = "select * from SyncHole where class_id=? and foreign_id=? order by max_update_time desc limit 1";
        OneQuery<SyncHole> query = Query.one(SyncHole.class, sqlString,class_id,foreign_id);
        return query.get();
    }
}
