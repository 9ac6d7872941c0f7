/*
 * Read-only holder for one encounter record. It carries ids, two timestamps, a location name with
 * double coordinates, three integer codes, a distance string and the other user as a nested
 * UserBean.
 */
package com.teltaria.app.bean;

public class EncounterBean {
    private long id;
    private long encounter_uid;
    private long encounter_time;
    private long last_update_time;
    private String encounter_location;
    /**
     * Coordinates are doubles here, while UpdateLocationApi sends them as strings.
     */
    private double longitude;
    private double latitude;
    private int type;
    private int flag;
    private int status;
    /**
     * Distance is kept as text, so callers must parse it before comparing distances numerically.
     */
    private String distance;
    /**
     * The nested user stays null until the field is filled.
     */
    private UserBean user;

    public long getId() {
        return id;
    }

    public long getEncounter_uid() {
        return encounter_uid;
    }

    public long getEncounter_time() {
        return encounter_time;
    }

    public long getLast_update_time() {
        return last_update_time;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getEncounter_location() {
        return encounter_location;
    }

    public double getLatitude() {
        return latitude;
    }

    public int getType() {
        return type;
    }

    public int getFlag() {
        return flag;
    }

    public int getStatus() {
        return status;
    }

    public String getDistance() {
        return distance;
    }

    public UserBean getUser() {
        return user;
    }
}
