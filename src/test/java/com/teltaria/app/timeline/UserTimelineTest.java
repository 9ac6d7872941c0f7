/*
 * Opens user timelines two ways: the own one from the header menu's my-posts entry, and a friend's
 * through UserTimelineActivity.startActivity with the friend's uid. The friend has 21 posts, so
 * the first page shows 20, one pull up loads the last one, and a second pull up adds nothing.
 */
package com.teltaria.app.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.PopupWindow;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.teltaria.app.Peer;
import com.teltaria.app.R;
import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.activity.UserTimelineActivity;

import org.junit.Test;
import static org.robolectric.Shadows.shadowOf;

import org.robolectric.RuntimeEnvironment;

public class UserTimelineTest extends TimelineTestBase {

	/** B8: own timeline from the menu ("my posts"); a friend's timeline pages with load-more. */
	@Test
	public void ownAndFriendsTimelineWithLoadMore() throws Exception {
		MainActivity main = login("13900000041");
		Peer me = Peer.app();
		Peer friend = Peer.login("13900000042");
		friend.befriend(me);
		long own = me.post("mine", 0);
		for (int i = 0; i < 21; i++) {
			friend.post("f" + i, 0);
		}

		main.findViewById(R.id.headerMenu).performClick();
		// The header menu is a PopupWindow, found as the latest one known to the application's
		// shadow.
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.myPostItem).performClick();
		Activity mine = next(main);
		assertTrue(mine instanceof UserTimelineActivity);
		PullToRefreshListView list = list(mine.getWindow().getDecorView(), R.id.pull_to_refresh);
		// Only the own post appears; none of the friend's 21 posts is on the own timeline.
		waitFor("own posts", () -> postIds(posts(list)).size() == 1);
		assertEquals(own, (long) postIds(posts(list)).get(0));

		UserTimelineActivity.startActivity(main, friend.uid);
		Activity other = next(main);
		PullToRefreshListView flist = list(other.getWindow().getDecorView(), R.id.pull_to_refresh);
		waitFor("friend posts", () -> postIds(posts(flist)).size() == 20);
		pull(flist, false);
		waitFor("load more", () -> postIds(posts(flist)).size() == 21);
		pull(flist, false);
		idle();
		// With no older posts left, a further pull keeps the count at 21.
		assertEquals(21, postIds(posts(flist)).size());
	}
}
