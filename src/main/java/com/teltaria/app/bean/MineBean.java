package com.teltaria.app.bean;

/**
 * One of the user's own mines; flag is its slot (1 to 3), create_time is in milliseconds.
 */
public class MineBean {
    /**
     * Uses the same slot numbering as EncounterEntity.flag for a stepped-on mine, so 0 is never a
     * slot here.
     */
    private int flag;
    private double latitude;
    private double longitude;
    private long create_time;

    public int getFlag() {
        return flag;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getCreate_time() {
        return create_time;
    }
}
