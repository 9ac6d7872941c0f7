/*
 * Maps one row of the MapUser table to an object through the Sprinkles Model base class, keyed by
 * uid and holding a position, a distance, a shared-friend count and a flag stored as an int.
 * getList reads every row back and deleteAll empties the table inside one transaction; neither
 * touches an instance, and single rows are written through the inherited Model methods.
 */
package com.teltaria.app.model.dao;

import java.util.List;

import se.emilsjolander.sprinkles.ManyQuery;
import se.emilsjolander.sprinkles.Model;
import se.emilsjolander.sprinkles.Query;
import se.emilsjolander.sprinkles.Transaction;
import se.emilsjolander.sprinkles.annotations.Column;
import se.emilsjolander.sprinkles.annotations.PrimaryKey;
import se.emilsjolander.sprinkles.annotations.Table;

@Table("MapUser")
public class MapUserEntity extends Model {

    @Column("uid")
    @PrimaryKey
    private long uid;

    @Column("latitude")
    private double latitude;

    @Column("longitude")
    private double longitude;

    @Column("distance")
    private double distance;

    @Column("common_friend_count")
    private int common_friend_count;

    @Column("is_second_degree_friend")
    private int is_second_degree_friend;

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public int getCommon_friend_count() {
        return common_friend_count;
    }

    public void setCommon_friend_count(int common_friend_count) {
        this.common_friend_count = common_friend_count;
    }

    public int getIs_second_degree_friend() {
        return is_second_degree_friend;
    }

    public void setIs_second_degree_friend(int is_second_degree_friend) {
        this.is_second_degree_friend = is_second_degree_friend;
    }

    public static List<MapUserEntity> getList(){

        // The query has no where or order clause, so the list holds every row in whatever order
        // SQLite returns them, and is empty when the table is.
        ManyQuery<MapUserEntity> query = Query.many(MapUserEntity.class, "select * from MapUser");
        return query.get().asList();
    }

    public static void deleteAll(){
        Transaction t = new Transaction();
        try {
            // The where clause "1" is true for each row, so every row goes; if the delete throws,
            // setSuccessful is skipped and finish in the finally block rolls the transaction back
            // instead of committing.
            t.delete("MapUser","1");

            t.setSuccessful(true);
        } finally {
            t.finish();
        }
    }
}
