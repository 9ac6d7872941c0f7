/*
 * Callbacks from the home post list to the screen that hosts it. addComment asks the host to open
 * comment input for a post or a reply. The other methods ask it to reload, expand or delete
 * comments, likes or posts by id.
 */
package com.teltaria.app.activity.fragment;

import com.teltaria.app.model.dao.CommentEntity;
import com.teltaria.app.model.dao.PostEntity;

public interface HomePostEventListener {

    // 评论事件
    public  void addComment(int position,int itemHeight,IpostcommentUi ipostcommentUi,PostEntity post,CommentEntity replyComment);
    
	public void reloadCommentForPost(Long postId);
	public void expandCommentForPost(Long postId);
	public void deleteCommentForPost(Long postId, Long commentId);
	public void deletePost(Long postId);
	public void expandLikesForPost(Long postId);
	public void reloadLikesForPost(Long postId, boolean like);
}
