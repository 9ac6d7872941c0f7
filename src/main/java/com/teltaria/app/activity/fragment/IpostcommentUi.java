package com.teltaria.app.activity.fragment;

import com.teltaria.app.model.dao.CommentEntity;
import com.teltaria.app.model.dao.PostEntity;

public interface IpostcommentUi {

	/**
	 * 发布评论
	 * 
	 * @param postEntity
	 * @param replyEntity
	 * @param content
	 */
	void sendComment(PostEntity postEntity, CommentEntity replyEntity, String content);

}
