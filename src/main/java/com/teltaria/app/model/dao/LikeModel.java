/*
 * Records which users liked which post, one row per post and user pair under a composite key.
 * Static helpers count a post's likes, list them, and delete one pair inside a transaction.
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

@Table("LikeModel")
public class LikeModel extends Model {
    /**
     * Only the count query fills this, through its recordCount alias; select * reads leave it 0.
     */
    @DynamicColumn("recordCount")
    int count;

    @Column("postId")
    @PrimaryKey
    private Long postId;
    @Column("uid")
    @PrimaryKey
    private Long uid;

    public LikeModel() {
    }

    public LikeModel(Long postId, Long uid) {
        this.postId = postId;
        this.uid = uid;
    }

    public LikeModel(Long postId, Long uid, String nikeName, String avatar, String cover) {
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
     * Counts a post's likes; for example, five rows with postId 3 produce one result row with
     * recordCount 5, which getCount returns.
     */
    public static int getCount(long postId) {
        return Query.one(LikeModel.class, "select count(*) as recordCount from LikeModel where postId=?", postId).get().getCount();
    }

    public static List<LikeModel> getList(long postId) {
        return Query.many(LikeModel.class, "select * from LikeModel where postId=?", postId).get().asList();
    }

    /**
     * The limit is bound as a query parameter; without an order by, the rows kept are whichever
     * SQLite returns first.
     */
    public static List<LikeModel> getList(long postId, int limit) {
        return Query.many(LikeModel.class, "select * from LikeModel where postId=? limit ?", postId, limit).get().asList();
    }

    /**
     * Numeric ids are concatenated straight into the where clause. An exception skips
     * setSuccessful, so finish ends the transaction without committing.
     */
    public static void delete(long postId, long uid) {
        Transaction t = new Transaction();
        try {
            t.delete("LikeModel", "postId=" + postId + " and uid=" + uid);
            t.setSuccessful(true);
        } finally {
            t.finish();
        }
    }

    public UserEntity getUser() {
        return UserEntity.getUser(getUid());
    }


}
