package com.teltaria.app.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.teltaria.app.api.GetUserTimeLineApi;
import com.teltaria.app.api.HomePostApi;
import com.teltaria.app.model.dao.AtModel;
import com.teltaria.app.model.dao.CommentEntity;
import com.teltaria.app.model.dao.LikeModel;
import com.teltaria.app.model.dao.PostEntity;
import com.teltaria.app.model.dao.UserEntity;

import org.junit.Test;

public class TimelineRulesTest extends TimelineTestBase {

	private static String post(long updated, String comments, String likes) {
		return "[{\"id\":7,\"uid\":1,\"text\":\"t\",\"create_time\":5,\"type\":1,\"last_update_time\":" + updated
				+ ",\"like_status\":1,\"user\":{\"uid\":1,\"id\":1,\"display_name\":\"a\",\"avatar\":\"\"}"
				+ ",\"comments\":[" + comments + "],\"like_users\":[" + likes + "]"
				+ ",\"at_users\":[{\"uid\":3,\"id\":3,\"display_name\":\"c\",\"avatar\":\"\"}]}]";
	}

	private static String comment(long id) {
		return "{\"id\":" + id + ",\"post_id\":7,\"uid\":2,\"text\":\"c" + id + "\",\"create_time\":6"
				+ ",\"user\":{\"uid\":2,\"id\":2,\"display_name\":\"b\",\"avatar\":\"\"}}";
	}

	private static final String LIKER = "{\"uid\":2,\"id\":2,\"display_name\":\"b\",\"avatar\":\"\"}";

	/**
	 * HomePostApi stores a post with its author, comments, likes and mentions; the same
	 * last_update_time leaves them as they are, a newer one replaces them. Only the home endpoint
	 * marks posts as home posts.
	 */
	@Test
	public void postPersistenceFollowsLastUpdateTime() {
		new GetUserTimeLineApi().persistence(post(10, comment(1), LIKER));
		assertNull(PostEntity.getRowByPostId(7).getIshome());
		assertEquals(1, CommentEntity.getList(7).size());
		assertEquals(1, LikeModel.getCount(7));
		assertEquals(1, AtModel.getList(7).size());
		assertEquals("a", UserEntity.getUser(1L).getDisplayName());

		new HomePostApi().persistence(post(10, comment(1) + "," + comment(2), ""));
		assertEquals(1, (int) PostEntity.getRowByPostId(7).getIshome());
		assertEquals(1, CommentEntity.getList(7).size());
		assertEquals(1, LikeModel.getCount(7));
		assertEquals(1, PostEntity.homeQueryBuilder().list().size());

		new HomePostApi().persistence(post(11, comment(2), ""));
		assertEquals(2L, (long) CommentEntity.getList(7).get(0).getId());
		assertEquals(1, CommentEntity.getList(7).size());
		assertEquals(0, LikeModel.getCount(7));
	}
}
