/*
 * Maps rows of the NoticeFriendEntity table, messages tied to a user id, each with a time, a read
 * flag and a second int flag. Static helpers read the table newest first, fetch one row by id,
 * mark every row read, and delete all rows or those of one uid. Each write runs in its own
 * Sprinkles transaction that commits only when setSuccessful is reached before finish. getSender
 * joins a row to the UserEntity table by uid.
 */
package com.teltaria.app.model.dao;

import android.content.ContentValues;

import java.util.List;

import se.emilsjolander.sprinkles.ManyQuery;
import se.emilsjolander.sprinkles.Model;
import se.emilsjolander.sprinkles.OneQuery;
import se.emilsjolander.sprinkles.Query;
import se.emilsjolander.sprinkles.Transaction;
import se.emilsjolander.sprinkles.annotations.Column;
import se.emilsjolander.sprinkles.annotations.PrimaryKey;
import se.emilsjolander.sprinkles.annotations.Table;

@Table("NoticeFriendEntity")
public class NoticeFriendEntity extends Model {

    @PrimaryKey
    @Column("id")
    private Long id;

    @PrimaryKey
    @Column("uid")
    private Long uid;

    @Column("message")
    private String message;

    @Column("hasRead")
    private Integer hasRead;

    @Column("hasDeleteServerRecord")
    private Integer hasDeleteServerRecord;

    @Column("time")
    private Long time;

    public static void deleteByUserId(long uid){
        Transaction t = new Transaction();
        try {
            // uid is a long, so the concatenated clause is always a plain number such as uid=42.
            t.delete("NoticeFriendEntity", "uid=" + uid);
            t.setSuccessful(true);
        } finally {
            t.finish();
        }
    }

    public static NoticeFriendEntity getRowById(long id){

        String sqlString = "select * from NoticeFriendEntity where id=? limit 1";
        return Query.one(NoticeFriendEntity.class, sqlString,id).get();
    }

    public static List<NoticeFriendEntity> getNotifications(Boolean onlyNoRead){
        String whereString = "";
        // A null onlyNoRead throws NullPointerException when unboxed here; false leaves the where
        // clause empty and lists every row.
        if(onlyNoRead){
            whereString += "where hasRead=0";
        }

        // Example: onlyNoRead true gives "select * from NoticeFriendEntity where hasRead=0 order
        // by time desc".
        String sqlString = "select * from NoticeFriendEntity " + whereString + " order by time desc";
        ManyQuery<NoticeFriendEntity> query = Query.many(NoticeFriendEntity.class, sqlString);
        return query.get().asList();
    }

    public static NoticeFriendEntity getLatestNotification(){
        String sqlString = "select * from NoticeFriendEntity order by time desc limit 1";
        OneQuery<NoticeFriendEntity> query = Query.one(NoticeFriendEntity.class, sqlString);
        // Null when the table is empty.
        return query.get();
    }

    public static void markAllAsRead(){
        Transaction t = new Transaction();
        try {
            ContentValues values = new ContentValues();
            values.put("hasRead", 1);
            // A null where clause updates every row, read or not.
            t.update("NoticeFriendEntity", values, null);
            t.setSuccessful(true);
        } finally {
            t.finish();
        }
    }

    public static void deleteAll(){
        Transaction t = new Transaction();
        try {
            t.delete("NoticeFriendEntity",null);
            t.setSuccessful(true);
        } finally {
            t.finish();
        }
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

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Integer getHasRead() {
        return hasRead;
    }

    public void setHasRead(Integer hasRead) {
        this.hasRead = hasRead;
    }

    public Integer getHasDeleteServerRecord() {
        return hasDeleteServerRecord;
    }

    public void setHasDeleteServerRecord(Integer hasDeleteServerRecord) {
        this.hasDeleteServerRecord = hasDeleteServerRecord;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public UserEntity getSender(){
        // When no UserEntity row has this uid, a new unsaved UserEntity carrying only the id is
        // returned, so the result is never null.
        UserEntity user = Query.one(UserEntity.class, "select * from UserEntity where id=?",getUid()).get();
        if(user == null){
            user = new UserEntity();
            user.setId(getUid());
        }
        return user;
    }
}
