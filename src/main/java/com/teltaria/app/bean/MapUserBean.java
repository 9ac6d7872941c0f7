package com.teltaria.app.bean;

/**
 * A friend or friend of a friend shown on the map; distance is a number here.
 */
public class MapUserBean {
    /**
     * No setters: every field is filled from the server JSON by name, so the snake_case names must
     * stay as the server sends them.
     */
    private long uid;
    private double latitude;
    private double longitude;
    private double distance;
    private int common_friend_count;
    /**
     * 1 for a friend of a friend, otherwise a friend.
     */
    private int is_second_degree_friend;

    public long getUid() {
        return uid;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getDistance() {
        return distance;
    }

    public int getCommon_friend_count() {
        return common_friend_count;
    }

    public int getIs_second_degree_friend() {
        return is_second_degree_friend;
    }
}
