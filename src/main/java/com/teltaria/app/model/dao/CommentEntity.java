/*
 * Stores post comments in the CommentEntity table together with the author and reply-target user
 * ids, and answers per-post lists and counts. insertOrIgnoreEntityWithBean turns a CommentBean
 * into a row inside a caller-owned Transaction and saves the users it refers to alongside it.
 * getSender and getReplyTo read those users back through UserEntity.
 */
package com.teltaria.app.model.dao;

import com.teltaria.app.bean.CommentBean;

import java.util.List;

import se.emilsjolander.sprinkles.Model;
import se.emilsjolander.sprinkles.Query;
import se.emilsjolander.sprinkles.Transaction;
import se.emilsjolander.sprinkles.annotations.Column;
import se.emilsjolander.sprinkles.annotations.DynamicColumn;
import se.emilsjolander.sprinkles.annotations.Index;
import se.emilsjolander.sprinkles.annotations.PrimaryKey;
import se.emilsjolander.sprinkles.annotations.Table;

@Table("CommentEntity")
public class CommentEntity extends Model {
    /**
     * Set only by getCount's query, which aliases count(*) as recordCount; ordinary rows leave it
     * 0.
     */
    @DynamicColumn("recordCount")
    int count;

    @Column("id")
    @PrimaryKey
    private Long id;
    /**
     * Indexed because every list and count query filters on postid.
     */
    @Column("postid")
    @Index
    private Long postid;
    @Column("createTime")
    private Long createTime;
    @Column("replyToUid")
    private Long replyToUid;
    @Column("uid")
    private Long uid;

    @Column("text")
    private String text;

    public CommentEntity() {

    }

    public CommentEntity(Long id) {
        this.id = id;
    }

    public static List<CommentEntity> getList(long postid) {
        return Query.many(CommentEntity.class, "select * from CommentEntity where postid=?", postid).get().asList();
    }

    public static List<CommentEntity> getList(long postid, int limit) {
        return Query.many(CommentEntity.class, "select * from CommentEntity where postid=? limit ?", postid, limit).get().asList();
    }

    /**
     * Returns the number of comments on a post; for example, 4 rows with postid 12 yield 4 through
     * the recordCount alias.
     */
    public static int getCount(long postId) {
        return Query.one(CommentEntity.class, "select count(*) as recordCount from CommentEntity where postid=?", postId).get().getCount();
    }

    public static CommentEntity getRowById(long id) {
        return Query.one(CommentEntity.class, "select * from CommentEntity where id=?", id).get();
    }

    /**
     * Inserts only when no row with the bean's id exists. An existing comment is returned as
     * stored, and none of its fields or users are updated. The caller owns t and must mark it
     * successful and finish it, because the saves here only take effect when that transaction
     * commits.
     */
    public static CommentEntity insertOrIgnoreEntityWithBean(CommentBean bean,Transaction t) {
        CommentEntity commentEntity = CommentEntity.getRowById(bean.getId());
        if (commentEntity == null) {
            commentEntity = new CommentEntity();
            commentEntity.setId(bean.getId());
            commentEntity.setReplyToUid(bean.getReply_to_uid());
            // The reply target is optional; when present, its user row is saved in the same
            // transaction so getReplyTo can find it.
            if(bean.getReply_to()!=null){
                UserEntity userEntity= UserEntity.insertOrUpdateUserEntityWithBean(bean.getReply_to());
                userEntity.save(t);
            }
            commentEntity.setText(bean.getText());
            commentEntity.setPostid(bean.getPost_id());
            commentEntity.setCreateTime(bean.getCreate_time());
            // bean.getUser() is read without a null check, so the bean must carry its author.
            commentEntity.setUid(bean.getUser().getUid());
            UserEntity userEntity= UserEntity.insertOrUpdateUserEntityWithBean(bean.getUser());
            userEntity.save(t);
            commentEntity.save(t);
        }
        return commentEntity;

    }


    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getPostid() {
        return this.postid;
    }

    public void setPostid(Long postid) {
        this.postid = postid;
    }

    public Long getCreateTime() {
        return this.createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public Long getReplyToUid() {
        return this.replyToUid;
    }

    public void setReplyToUid(Long replyToUid) {
        this.replyToUid = replyToUid;
    }

    public Long getUid() {
        return this.uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getCount() {
        return this.count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public UserEntity getSender() {

        return UserEntity.getUser(this.getUid());
    }

    public UserEntity getReplyTo() {
        return UserEntity.getUser(this.getReplyToUid());
    }
}
