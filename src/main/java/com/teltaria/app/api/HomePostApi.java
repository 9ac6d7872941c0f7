/*
 * Fetches the home timeline with a GET and mirrors each post and its related rows into the local
 * database. persistence parses a JSON array and hands every element to parseOnePost, all under one
 * Sprinkles Transaction. parseOnePost maps the element with gson, obtains a PostEntity, applies
 * updatePropertiesForObject and saves it. Subclasses reuse parseOnePost, and the path they return
 * decides whether posts get the ishome flag. A post's comment, like and at rows are replaced as a
 * whole only when its last update time differs from the stored one.
 */
package com.teltaria.app.api;

import com.teltaria.app.bean.CommentBean;
import com.teltaria.app.bean.PostBean;
import com.teltaria.app.bean.UserBean;
import com.teltaria.app.model.dao.AtModel;
import com.teltaria.app.model.dao.CommentEntity;
import com.teltaria.app.model.dao.LikeModel;
import com.teltaria.app.model.dao.PostEntity;
import com.teltaria.app.model.dao.UserEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.sprinkles.Transaction;

public class HomePostApi extends AbstractApi {

	/**
	 * Stays "1" until setType changes it.
	 */
	private String type = "1";

	@Override
	protected String getPath() {
		return "/timeline/home";
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public Object persistence(String json) {
		List<PostEntity> entities = new ArrayList<PostEntity>();
		Transaction t = new Transaction();
		try {
			JSONArray jsonArray = new JSONArray(json);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				PostEntity entity = parseOnePost(jsonObject, t);
				entities.add(entity);
			}
			t.setSuccessful(true);
		} catch (JSONException e) {
			e.printStackTrace();
			// The caller's error path, not a list of entities that were never committed.
			throw new IllegalStateException(e);
		} finally {
			t.finish();
		}
		return entities;
	}

	/**
	 * Shared with subclasses; the caller owns the transaction and must set it successful and
	 * finish it.
	 */
	protected PostEntity parseOnePost(JSONObject jsonObject, Transaction t) {
		PostBean bean = gson.fromJson(jsonObject.toString(), PostBean.class);
		PostEntity entity = PostEntity
				.insertOrIgnoreEntityWithBean(bean);
		updatePropertiesForObject(entity, bean, t);
		entity.save(t);
		return entity;
	}

	/**
	 * Empty by default; subclasses may override it.
	 */
	protected void savePersistentPropertiesForObject(PostEntity post,
			PostBean bean, Transaction t) {
	}

	protected void updatePropertiesForObject(PostEntity post, PostBean bean,
			Transaction t) {
		// The test is on the path string, not the class, so a subclass that returns this same path
		// also marks its posts as home posts.
		if (getPath().equals("/timeline/home")) {
			post.setIshome(1);
		}
		// related data is only refreshed when the post changed on the server
		if (bean.getLast_update_time() != post.getLastupdatetime()) {
			// For example, a stored time of 100 and a server time of 120 take this branch and
			// store 120; the next pass with 120 skips the user save and all child rewrites.
			post.setLastupdatetime(bean.getLast_update_time());
			UserEntity entity = UserEntity.insertOrUpdateUserEntityWithBean(bean
					.getUser());
			entity.save(t);
			// Like status and the child lists are refreshed only for timeline-type posts; other
			// types get just the user save.
			if (post.getType() == PostEntity.PostType.POST_TYPE_TIMELINE.getValue()) {
				post.setLikeStatus(bean.getLike_status());
				if (bean.getComments() != null) {
					saveComments(bean.getComments(), post.getId(), t);
				}
				if (bean.getLike_users() != null) {
					saveLikeUser(bean.getLike_users(), post.getId(), t);
				}
				if (bean.getAt_users() != null) {
					saveAtUser(bean.getAt_users(), post.getId(), t);
				}
			}
		}
	}

	protected void saveComments(List<CommentBean> comments, long postId,
			Transaction t) {
		// All stored comments for the post are deleted first, so the server list replaces the
		// local one instead of merging with it; an empty list clears them.
		List<CommentEntity> models = CommentEntity.getList(postId);
		for (CommentEntity m : models) {
			m.delete(t);
		}

		for (CommentBean commentBean : comments) {
			CommentEntity comment = CommentEntity.insertOrIgnoreEntityWithBean(
					commentBean, t);
			comment.save(t);
		}

	}

	protected void saveLikeUser(List<UserBean> likes, long postId,
			Transaction t) {

		// Same delete-then-insert rule: every stored like row for the post is removed before the
		// new ones are written.
		List<LikeModel> models = LikeModel.getList(postId);
		for (LikeModel m : models) {
			m.delete(t);
		}

		for (UserBean bean : likes) {
			LikeModel likeModel = new LikeModel();
			likeModel.setUid(bean.getUid());
			likeModel.setPostId(postId);
			likeModel.save(t);
			// Each liking user's own row is saved too, in the same transaction.
			UserEntity user = UserEntity.insertOrUpdateUserEntityWithBean(bean);
			user.save(t);
		}
	}
	
	protected void saveAtUser(List<UserBean> atUsers, long postId,
			Transaction t) {

		// At rows follow the same replace-all rule as likes, and each mentioned user is saved as
		// well.
		List<AtModel> models = AtModel.getList(postId);
		for (AtModel m : models) {
			m.delete(t);
		}

		for (UserBean bean : atUsers) {
			AtModel atModel = new AtModel();
			atModel.setUid(bean.getUid());
			atModel.setPostId(postId);
			atModel.save(t);
			UserEntity user = UserEntity.insertOrUpdateUserEntityWithBean(bean);
			user.save(t);
		}
	}

	@Override
	public RequestType getRequestType() {
		return RequestType.GET;
	}
}
