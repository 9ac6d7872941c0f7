/*
 * Stores which users are mentioned in which post, with one row per post and user pair. Static
 * helpers answer per-post counts and lists and delete single pairs with raw SQL against the
 * AtModel table.
 */
package com.teltaria.app.model.dao;

import java.util.List;

import se.emilsjolander.sprinkles.Model;
import se.emilsjolander.sprinkles.Query;
import se.emilsjolander.sprinkles.Transaction;
import se.emilsjolander.sprinkles.annotations.Column;
import se.emilsjolander.sprinkles.annotations.DynamicColumn;
import se.emilsjolander.sprinkles.annotations.PrimaryKey;
import se.emilsjolander.sprinkles.annotations.Table;

@Table("AtModel")
public class AtModel extends Model {
    /**
     * Filled only by the count query below, which aliases count(*) as recordCount; rows read with
     * select * leave it at 0.
     */
    @DynamicColumn("recordCount")
    int count;

    @Column("postId")
    @PrimaryKey
    private Long postId;
    @Column("uid")
    @PrimaryKey
    private Long uid;

    public AtModel() {
    }

    public AtModel(Long postId, Long uid) {
        this.postId = postId;
        this.uid = uid;
    }

    public AtModel(Long postId, Long uid, String nikeName, String avatar, String cover) {
        this.postId = postId;
        this.uid = uid;
    }

    public Long getPostId() {
        return postId;
    }

    public void setPostId(Long postId) {
        this.postId = postId;
    }

    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public int getCount() {
        return count;
    }


    /**
     * Returns how many users a post mentions. For example, three rows with postId 7 give a single
     * result row whose recordCount is 3.
     */
    public static int getCount(long postId) {
        return Query.one(AtModel.class, "select count(*) as recordCount from AtModel where postId=?", postId).get().getCount();
    }

    public static List<AtModel> getList(long postId) {
        return Query.many(AtModel.class, "select * from AtModel where postId=?", postId).get().asList();
    }

    /**
     * limit caps the number of rows, but no order is given, so which rows are returned is up to
     * SQLite.
     */
    public static List<AtModel> getList(long postId, int limit) {
        return Query.many(AtModel.class, "select * from AtModel where postId=? limit ?", postId, limit).get().asList();
    }

    /**
     * Both ids are numbers, so concatenating them into the where clause needs no quoting. If the
     * delete throws, setSuccessful is skipped and finish does not commit.
     */
    public static void delete(long postId, long uid) {
        Transaction t = new Transaction();
        try {
            t.delete("AtModel", "postId=" + postId + " and uid=" + uid);
            t.setSuccessful(true);
        } finally {
            t.finish();
        }
    }

    public UserEntity getUser() {
        return UserEntity.getUser(getUid());
    }


}
