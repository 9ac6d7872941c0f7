/*
 * Feeds hand-built JSON to the persistence methods of the timeline APIs and checks what the local
 * tables then hold. post builds a one-element array for post 7 with a given last_update_time,
 * comment list and liker list, and comment and LIKER supply those parts. The first test walks
 * through the rules for last_update_time and the home flag. The second checks a post with no
 * pictures and the rows HomePostAdapter shows after a comment is deleted.
 */
package com.teltaria.app.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.teltaria.app.adapter.HomePostAdapter;
import com.teltaria.app.adapter.HomePostAdapter.PostShowItem;
import com.teltaria.app.adapter.HomePostAdapter.PostShowItem.PostItemType;
import com.teltaria.app.api.GetUserTimeLineApi;
import com.teltaria.app.api.HomePostApi;
import com.teltaria.app.model.dao.AtModel;
import com.teltaria.app.model.dao.CommentEntity;
import com.teltaria.app.model.dao.LikeModel;
import com.teltaria.app.model.dao.PostEntity;
import com.teltaria.app.model.dao.UserEntity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class TimelineRulesTest extends TimelineTestBase {

	/**
	 * Every field except last_update_time, comments and like_users is fixed, including one
	 * mentioned user with uid 3 and like_status 1.
	 */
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
		// GetUserTimeLineApi stores the post, author, comment, like and mention, but leaves the
		// home flag null.
		new GetUserTimeLineApi().persistence(post(10, comment(1), LIKER));
		assertNull(PostEntity.getRowByPostId(7).getIshome());
		assertEquals(1, CommentEntity.getList(7).size());
		assertEquals(1, LikeModel.getCount(7));
		assertEquals(1, AtModel.getList(7).size());
		assertEquals("a", UserEntity.getUser(1L).getDisplayName());

		// The time is still 10, so the extra comment and the dropped liker are both ignored, yet
		// the home flag is set to 1.
		new HomePostApi().persistence(post(10, comment(1) + "," + comment(2), ""));
		assertEquals(1, (int) PostEntity.getRowByPostId(7).getIshome());
		assertEquals(1, CommentEntity.getList(7).size());
		assertEquals(1, LikeModel.getCount(7));
		assertEquals(1, PostEntity.homeQueryBuilder().list().size());

		// Time 11 is newer, so comments and likes are replaced as a whole: only comment 2 stays
		// and the like goes.
		new HomePostApi().persistence(post(11, comment(2), ""));
		assertEquals(2L, (long) CommentEntity.getList(7).get(0).getId());
		assertEquals(1, CommentEntity.getList(7).size());
		assertEquals(0, LikeModel.getCount(7));
	}

	/**
	 * A text post may come with an empty picture list (no image columns); deleting a shown comment
	 * of a collapsed post that keeps more than five leaves the hidden-comments header in place.
	 */
	@Test
	public void emptyPicturesAndHeaderAfterCommentDelete() {
		String comments = comment(1);
		// Seven comments in all, ids 1 to 7, more than the five that a collapsed post keeps shown.
		for (long c = 2; c <= 7; c++) {
			comments += "," + comment(c);
		}
		// Inserts an empty thumbnail_pics array right after type, which must leave the image path
		// null.
		new HomePostApi().persistence(post(10, comments, "").replace("\"type\":1,", "\"type\":1,\"thumbnail_pics\":[],"));
		PostEntity post = PostEntity.getRowByPostId(7);
		assertNull(post.getImagepath());

		HomePostAdapter a = new HomePostAdapter(RuntimeEnvironment.getApplication(), null);
		a.setData(new ArrayList<PostEntity>(List.of(post)));
		// With seven comments the adapter puts a hidden-comments header at position 2.
		assertEquals(PostItemType.PostItemTypeCommentsHeader, ((PostShowItem) a.getItem(2)).type);
		a.deleteCommentForPostEntity(7L, 7L);
		// The delete reloads the rows asynchronously; it counts as done once the second-to-last
		// item is comment 6, the newest one left.
		waitFor("reloaded", () -> ((PostShowItem) a.getItem(a.getCount() - 2)).commentEntity.getId() == 6);
		assertEquals(PostItemType.PostItemTypeCommentsHeader, ((PostShowItem) a.getItem(2)).type);
		// After the header the shown comments start at id 2, so comment 1 stays hidden.
		assertEquals(2L, (long) ((PostShowItem) a.getItem(3)).commentEntity.getId());
	}
}
