package com.teltaria.app.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.teltaria.app.Peer;
import com.teltaria.app.R;
import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.activity.NewFriendActivity;
import com.teltaria.app.model.dao.NoticeFriendEntity;
import com.teltaria.app.model.dao.UserEntity;

import org.junit.Test;

public class NewFriendTest extends FriendsTestBase {

	/** F2 + I6: a request shows in "new friends" with the tab badge; accepting makes both friends; clearing empties it. */
	@Test
	public void requestShowsWithBadgeAcceptMakesFriendsAndClearEmpties() throws Exception {
		Peer me = Peer.register("13800000002", "我");
		Peer wang = Peer.register("13900000002", "王五");
		// The request is sent before login, so the notice is already waiting on the server when
		// the app starts.
		Peer.ok(wang.call("/friend/request_add", "fuid", me.uid));
		// the friends tab fetches friend notices at start
		MainActivity m = login("13800000002");
		// getNotifications(true) is the set behind the badge. It reads 1 here and 0 once the list
		// has been opened.
		waitFor("friend notice", () -> NoticeFriendEntity.getNotifications(true).size() == 1);
		assertTrue(visibleTexts(m.findViewById(R.id.tabs)).contains("1"));
		View header = tab(m, 3).getView();
		assertTrue(visibleTexts(header.findViewById(R.id.newFriendCountTextView)).contains("1"));

		header.findViewById(R.id.newFriendLayout).performClick();
		Activity newFriends = next(m);
		assertTrue(newFriends instanceof NewFriendActivity);
		ListView lv = (ListView) newFriends.findViewById(R.id.listView);
		// The row is built once and kept. Its button is clicked below, and the wait watches that
		// same view change its text.
		View row = lv.getAdapter().getView(0, null, lv);
		assertTrue(visibleTexts(row).contains("王五"));
		assertTrue(visibleTexts(row).contains(newFriends.getString(R.string.accept)));
		// opening the list marks the notices read: the badge count drops
		assertEquals(0, NoticeFriendEntity.getNotifications(true).size());

		View button = row.findViewById(R.id.user_relation_layout);
		button.performClick();
		waitFor("accepted", () -> visibleTexts(button).contains(newFriends.getString(R.string.already_add)));
		// both are friends on the server and the stored relation is "friend"
		assertEquals(2, wang.call("/user/detail_v2", "uid", me.uid).getJSONObject("data").getInt("relation"));
		assertEquals(2, (int) UserEntity.getUser(wang.uid).getRelation());
		assertEquals(1, UserEntity.getFriends().size());

		// Emptying removes every notice, read ones included, because the false query is also 0.
		newFriends.findViewById(R.id.emptyBtn).performClick();
		assertEquals(0, lv.getAdapter().getCount());
		assertEquals(0, NoticeFriendEntity.getNotifications(false).size());
	}
}
