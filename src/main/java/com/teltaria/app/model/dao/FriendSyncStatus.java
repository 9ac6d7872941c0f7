/*
 * Records a last update time for friend syncing in a table whose only column, and key, is that
 * time. getOne returns a row, or null if there is none.
 */
package com.teltaria.app.model.dao;

import se.emilsjolander.sprinkles.Model;
import se.emilsjolander.sprinkles.Query;
import se.emilsjolander.sprinkles.annotations.Column;
import se.emilsjolander.sprinkles.annotations.PrimaryKey;
import se.emilsjolander.sprinkles.annotations.Table;

@Table("FriendSyncStatus")
public class FriendSyncStatus extends Model {
    @Column("last_update_time")
    @PrimaryKey
    private Long last_update_time;

    /**
     * With no order by, SQLite decides which row comes back if several exist.
     */
    public static FriendSyncStatus getOne() {
        return Query.one(FriendSyncStatus.class, "select * from FriendSyncStatus").get();
    }

    public Long getLast_update_time() {
        return this.last_update_time;
    }

    public void setLast_update_time(Long last_update_time) {
        this.last_update_time = last_update_time;
    }
}
