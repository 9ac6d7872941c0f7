/*
 * Maps rows of the NotifyModel table, notifications that carry a type, text, optional post and
 * comment ids, a read flag and a time. Static helpers fetch one row by id, the newest row, or all
 * rows newest first (optionally only unread). queryBuilder hands callers a builder already sorted
 * by time descending for further filtering. getSender resolves the uid column against the
 * UserEntity table; there are no bulk update or delete helpers here, so writes go through the
 * inherited Model methods.
 */
package com.teltaria.app.model.dao;

import java.util.List;

import se.emilsjolander.sprinkles.ManyQuery;
import se.emilsjolander.sprinkles.Model;
import se.emilsjolander.sprinkles.OneQuery;
import se.emilsjolander.sprinkles.Query;
import se.emilsjolander.sprinkles.QueryBuilder;
import se.emilsjolander.sprinkles.annotations.Column;
import se.emilsjolander.sprinkles.annotations.PrimaryKey;
import se.emilsjolander.sprinkles.annotations.Table;

@Table("NotifyModel")
public class NotifyModel extends Model {

    @PrimaryKey
    @Column("id")
    private Long id;

    @Column("uid")
    private Long uid;

    @Column("type")
    private Integer type;

    @Column("text")
    private String text;

    @Column("postId")
    private Long postId;

    @Column("commentId")
    private Long commentId;

    @Column("hasRead")
    private Integer hasRead;

    @Column("hasDeleteServerRecord")
    private Integer hasDeleteServerRecord;

    @Column("time")
    private Long time;

    public NotifyModel(){

    }

    /**
     * Sets only the key; every other field stays null until set or loaded.
     */
    public NotifyModel(Long id){
        this.id = id;
    }

    private int recordCount;

    public static NotifyModel getRowById(long id){

        String sqlString = "select * from NotifyModel where id=? limit 1";
        // Returns null when no row has this id.
        return Query.one(NotifyModel.class, sqlString,id).get();
    }

    public static QueryBuilder<NotifyModel> queryBuilder(){

        // Each query built from here starts with the time desc ordering; callers add their own
        // where clauses.
        return QueryBuilder.create(NotifyModel.class).order("time desc");
    }

    public static List<NotifyModel> getNotifications(Boolean onlyNoRead){
        String whereString = "";
        // A null onlyNoRead throws NullPointerException on unboxing; true yields "select * from
        // NotifyModel where hasRead=0 order by time desc".
        if(onlyNoRead){
            whereString += "where hasRead=0";
        }

        String sqlString = "select * from NotifyModel " + whereString + " order by time desc";
        ManyQuery<NotifyModel> query = Query.many(NotifyModel.class, sqlString);
        return query.get().asList();
    }

    public static NotifyModel getLatestNotification(){
        String sqlString = "select * from NotifyModel order by time desc limit 1";
        OneQuery<NotifyModel> query = Query.one(NotifyModel.class, sqlString);
        // Null when the table is empty.
        return query.get();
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

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Long getPostId() {
        return postId;
    }

    public void setPostId(Long postId) {
        this.postId = postId;
    }

    public Long getCommentId() {
        return commentId;
    }

    public void setCommentId(Long commentId) {
        this.commentId = commentId;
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
        // Falls back to an unsaved UserEntity holding only the uid, so callers never get null.
        UserEntity user = Query.one(UserEntity.class, "select * from UserEntity where id=?",getUid()).get();
        if(user == null){
            user = new UserEntity();
            user.setId(getUid());
        }
        return user;
    }
}
