/*
 * Gives each of four list kinds a fixed integer id, one through four, read through getValue.
 */
package com.teltaria.app.model;

public enum ClassIdEnum {
    NOTICE_FRIEND(1), FRIEND_LIST(2), TAG_LIST(3), ENCOUNTER_LIST(4);
    private int value;

    private ClassIdEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
