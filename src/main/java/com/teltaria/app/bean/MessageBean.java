/*
 * Holds one chat message body as plain fields, with a getter and setter for each. The
 * wrapper-typed fields (uid, create_time, length, st) can stay null, while the primitive ones read
 * as zero when they are never set. The nested enum maps type names to their numeric codes.
 */
package com.teltaria.app.bean;

/**
 * Body of a chat message sent over XMPP as JSON. For a nearby-chat message type is NFMESSAGE and
 * st holds the real message type, with the sender's sex, position and anonymity (in, in_n).
 */
public class MessageBean {

    /**
     * Message type codes; toString() gives the code as a number string.
     */
    public enum MessageType {
        /**
         * toString returns the code rather than the constant name, so VOICEMESSAGE prints as "7";
         * name() still gives "VOICEMESSAGE".
         */
        ImageMessage(2), VOICEMESSAGE(7), NFMESSAGE(9);

        private int value;

        MessageType(int value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }

    /**
     * Long rather than long, so an unset uid is null and unboxing it throws.
     */
    private Long uid;
    private int type;
    private String content;
    /**
     * Milliseconds.
     */
    private Long create_time;
    private String display_name;
    private String avatar;
    /**
     * Voice length in milliseconds.
     */
    private Long length;
    /**
     * Integer, so a message without st reads as null; unboxing it into an int throws.
     */
    private Integer st;
    private int sex;
    /**
     * Primitive doubles read 0.0 when unset, which cannot be told apart from a real position on
     * the equator or the prime meridian.
     */
    private double lat;
    private double lng;
    /**
     * Together with in_n, this carries the sender's anonymity in a nearby-chat message.
     */
    private int in;
    private String in_n;

    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(Long create_time) {
        this.create_time = create_time;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public Long getLength() {
        return length;
    }

    public void setLength(Long length) {
        this.length = length;
    }

    public Integer getSt() {
        return st;
    }

    public void setSt(Integer st) {
        this.st = st;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public int getIn() {
        return in;
    }

    public void setIn(int in) {
        this.in = in;
    }

    public String getIn_n() {
        return in_n;
    }

    public void setIn_n(String in_n) {
        this.in_n = in_n;
    }
}
