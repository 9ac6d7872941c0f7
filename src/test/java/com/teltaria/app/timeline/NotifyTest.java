package com.teltaria.app.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.teltaria.app.Peer;
import com.teltaria.app.R;
import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.activity.NotifyActivity;
import com.teltaria.app.adapter.HomePostAdapter.PostShowItem.PostItemType;
import com.teltaria.app.model.dao.NotifyModel;
import com.teltaria.app.model.dao.PostEntity;

import org.junit.Test;

public class NotifyTest extends TimelineTestBase {

	/**
	 * B9, I3, I6: a friend's like and reply reach the start (sync), show "2条新消息", the latest one
	 * and the tab 0 badge; the list marks them read and opens the post's detail; delete clears them.
	 */
	@Test
	public void commentAndLikeNotifyListDetailAndDelete() throws Exception {
		// Both accounts act on the server before the app logs in, so the notices exist before the
		// app starts and arrive by sync.
		Peer me = Peer.login("13900000031");
		Peer friend = Peer.login("13900000032");
		friend.befriend(me);
		long id = me.post("my post", 0);
		for (int i = 0; i < 20; i++) {
			me.post("later " + i, 0); // the noticed post lies past the home feed's first page
		}
		// operation 1 is a like.
		Peer.ok(friend.call("/timeline/like", "post_id", id, "operation", 1));
		Peer.ok(friend.call("/comment/add", "post_id", id, "text", "hi", "reply_to", me.uid));

		MainActivity main = login("13900000031");
		waitFor("tab 0 badge", () -> visibleTexts(main.findViewById(R.id.tabs)).contains("2"));
		// Two notices with the true flag before the list opens, and zero after it opens: this is
		// how "marks them read" is checked.
		assertEquals(2, NotifyModel.getNotifications(true).size());
		View home = tab(main, 0).getView();
		assertEquals(View.VISIBLE, home.findViewById(R.id.messageLayout).getVisibility());
		assertTrue(visibleTexts(home).contains("2条新消息"));
		assertTrue(visibleTexts(home).contains("用户0032 回复了你"));

		home.findViewById(R.id.messageLayout).performClick();
		NotifyActivity notify = (NotifyActivity) next(main);
		ListView list = (ListView) notify.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(0, NotifyModel.getNotifications(true).size());
		// A click with no view, at position 0 and id 0, is enough to open the notice's post.
		list.performItemClick(null, 0, 0);
		idle();
		PullToRefreshListView detail = list(notify.findViewById(R.id.pull_to_refresh).getRootView(), R.id.pull_to_refresh);
		assertEquals(id, (long) postIds(posts(detail)).get(0));
		row(detail, id, PostItemType.PostItemTypeFooter, 0).findViewById(R.id.likeBtn_layout).performClick(); // known from the notice only
		waitFor("liked", () -> PostEntity.getRowByPostId(id).getLikeStatus() == 1);
		notify.onBackPressed();
		idle();

		// a recycled row for a notice whose post is no longer stored keeps no preview of the other's post
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(visibleTexts(row).contains("my post"));
		PostEntity.getRowByPostId(id).delete();
		// Row is reused for position 1 after the post is gone, so the old preview text must not
		// survive.
		list.getAdapter().getView(1, row, list);
		assertFalse(visibleTexts(row).contains("my post"));

		notify.findViewById(R.id.delete).performClick();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, NotifyModel.getNotifications(false).size());
		// Deleting also clears the notices on the server.
		assertEquals(0, Peer.app().call("/notification/timeline").getJSONArray("data").length());
	}
}
