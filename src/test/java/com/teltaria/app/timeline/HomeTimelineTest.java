/*
 * Drives the home tab end to end. A logged-in account, a friend and an unrelated user post to the
 * server, and the test pulls the list down to refresh and up to load the next page, checking
 * order, count and row types. It then stops the server and starts the main screen again to check
 * what the cache alone shows. Last, it counts the home fragment's broadcast receivers before and
 * after a full activity lifecycle to check that none stays registered.
 */
package com.teltaria.app.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.support.v4.content.LocalBroadcastManager;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.teltaria.app.Peer;
import com.teltaria.app.R;
import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.activity.fragment.HomeFragment;
import com.teltaria.app.adapter.HomePostAdapter.PostShowItem.PostItemType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class HomeTimelineTest extends TimelineTestBase {

	/** B1: friends' and own posts, newest first; pull down refreshes, pull up loads the next page. */
	@Test
	public void homeShowsCachedThenRefreshesAndLoadsMore() throws Exception {
		MainActivity main = login("13900000001");
		Peer me = Peer.app();
		Peer friend = Peer.login("13900000002");
		Peer stranger = Peer.login("13900000003");
		friend.befriend(me);
		// The stranger is no friend, so the exact counts of 20 and then 21 below show that this
		// post is never fetched.
		stranger.post("not mine", 0);
		// This is the friend's oldest post, and the only one with a picture, so after load more it
		// comes 21st and renders an Image1 row.
		long first = friend.post("friend 0", 1);
		for (int i = 1; i < 20; i++) {
			friend.post("friend " + i, 0);
		}
		long own = me.post("own post", 0);

		PullToRefreshListView list = list(tab(main, 0).getView(), R.id.list);
		assertEquals(0, postIds(posts(list)).size());
		pull(list, true);
		// A page holds 20 posts: the own post, which is newest, and the 19 newer friend posts,
		// leaving the oldest friend post for the next page.
		waitFor("refresh", () -> postIds(posts(list)).size() == 20);
		assertEquals(own, (long) postIds(posts(list)).get(0));
		List<String> header = visibleTexts(row(list, own, PostItemType.PostItemTypeHeader, 0));
		assertTrue(header.toString(), header.contains("own post"));

		// Pulling up scrolls to the end first, so the list asks for the page after the 20 shown
		// posts.
		pull(list, false);
		waitFor("load more", () -> postIds(posts(list)).size() == 21);
		assertEquals(first, (long) postIds(posts(list)).get(20));
		assertTrue(row(list, first, PostItemType.PostItemTypeImage1, 0) != null);

		// a new start without the server shows the 10 newest cached posts
		main.finish();
		// With the server stopped, the new main screen can show only stored posts, and just 10 of
		// the 21 cached ones come back.
		com.teltaria.server.StandInServer.stop();
		MainActivity again = start(MainActivity.class);
		assertEquals(10, postIds(posts(list(tab(again, 0).getView(), R.id.list))).size());

		// a home tab destroyed with its activity leaves no receiver behind
		int receivers = homeReceivers();
		Robolectric.buildActivity(MainActivity.class).setup().destroy();
		assertEquals(receivers, homeReceivers());
	}

	/** The receivers that home tabs hold in the app's LocalBroadcastManager. */
	private static int homeReceivers() {
		// Reads the private receiver map of LocalBroadcastManager by reflection and counts the
		// keys whose class is nested in HomeFragment, matched by the '$' after the outer class
		// name.
		Map<BroadcastReceiver, ?> all = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()), "mReceivers");
		int n = 0;
		for (BroadcastReceiver r : all.keySet()) {
			n += r.getClass().getName().startsWith(HomeFragment.class.getName() + "$") ? 1 : 0;
		}
		return n;
	}
}
