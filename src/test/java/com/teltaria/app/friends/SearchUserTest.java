package com.teltaria.app.friends;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.teltaria.app.Peer;
import com.teltaria.app.R;
import com.teltaria.app.activity.AddFriendActivity;
import com.teltaria.app.activity.fragment.friend.FriendSearchUserFragment;

import org.junit.Test;

import java.time.Duration;

public class SearchUserTest extends FriendsTestBase {

	static Fragment shown(android.support.v4.app.FragmentActivity a) {
		return a.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/** F4 + F3: an empty keyword is refused; a keyword lists users page by page; "add" sends a request. */
	@Test
	public void searchPagesAndSendsRequest() {
		// 22 users give a full first page of 20 rows and a second page of 2.
		for (int i = 0; i < 22; i++) {
			// %04d pads the index, so the accounts run from 13700000000 to 13700000021, all 11
			// digits.
			Peer.register("1370000" + String.format("%04d", i), "Tom" + i);
		}
		login("13800000003");
		AddFriendActivity add = start(AddFriendActivity.class);
		Fragment first = shown(add);
		EditText kw = (EditText) add.findViewById(R.id.searchEditText);
		// A keyword of only spaces counts as empty: after a second of idling the first screen is
		// still shown.
		kw.setText("   ");
		add.findViewById(R.id.searchImageView).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(shown(add) == first);

		kw.setText("tom");
		add.findViewById(R.id.searchImageView).performClick();
		waitFor("result screen", () -> shown(add) instanceof FriendSearchUserFragment);
		// A short idle lets the result fragment create its views before its list is looked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		PullToRefreshListView ptr = (PullToRefreshListView) shown(add).getView().findViewById(R.id.listView);
		ListView lv = ptr.getRefreshableView();
		waitRows(lv, 20);

		// pulling up at the end loads page 2
		pullUp(ptr);
		waitRows(lv, 22);

		// "add" on a row sends the request: the row waits and the other user gets the notice
		View row = lv.getAdapter().getView(1, null, lv);
		View button = row.findViewById(R.id.user_relation_layout);
		button.performClick();
		waitFor("request sent", () -> visibleTexts(button).contains(add.getString(R.string.add_as_friend_waiting)));
	}
}
