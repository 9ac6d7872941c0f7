/*
 * Exercises a user's profile screen against the test server: the friend menu actions, the friends
 * and mutual-friends lists, and a remark set through the settings editor. menu opens the profile's
 * bottom menu and clicks the entry with a given label. profile starts the screen for a uid and
 * waits until the name shows. names collects the sorted names from a list screen once it has n
 * rows. Each test registers peers, links them with befriend and logs in. It then checks both the
 * local user cache (UserEntity) and the server's answer after each action.
 */
package com.teltaria.app.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.teltaria.app.Peer;
import com.teltaria.app.R;
import com.teltaria.app.activity.ChatActivity;
import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.activity.UserHomePageActivity;
import com.teltaria.app.model.dao.UserEntity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserHomeTest extends FriendsTestBase {

	/** Clicks the entry of the profile's menu (BottomDialog) that reads label. */
	private static void menu(UserHomePageActivity home, int label) {
		home.findViewById(R.id.menuBtnTextView).performClick();
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		String text = home.getString(label);
		View root = d.getWindow().getDecorView();
		java.util.ArrayList<View> found = new java.util.ArrayList<View>();
		// Finds the entry by its visible text anywhere in the latest dialog's view tree; if the
		// label is absent, found.get(0) throws and the test fails.
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/** G1 + F9 + F10: a friend's profile, send message, intimate, block and remove through its menu. */
	@Test
	public void friendProfileMenuActsOnServer() throws Exception {
		Peer me = Peer.register("13800000004", "我");
		Peer li = Peer.register("13900000004", "李四");
		li.befriend(me);
		login("13800000004");
		me = Peer.app();

		UserHomePageActivity home = profile(li.uid, "李四");
		TextView main = (TextView) home.findViewById(R.id.mainButtonTextView);
		assertEquals(home.getString(R.string.send_message), main.getText().toString());
		assertEquals(li.mixinNumber, ((TextView) home.findViewById(R.id.mixinIdTextView2)).getText().toString());
		// A non-null left compound drawable on the menu button is the sign that the menu is
		// offered on a friend's profile.
		assertTrue(((TextView) home.findViewById(R.id.menuBtnTextView)).getCompoundDrawables()[0] != null); // the menu shows

		menu(home, R.string.set_intimate);
		// Each menu action is confirmed twice: first in the local cache, then in the server's
		// detail for the user.
		waitFor("intimate", () -> UserEntity.getUser(li.uid).getIs_intimate() == 1);
		assertEquals(1, me.call("/user/detail_v2", "uid", li.uid).getJSONObject("data").getInt("is_intimate"));

		menu(home, R.string.add_to_blacklist);
		waitFor("blocked", () -> UserEntity.getUser(li.uid).getBlacklist() == 1);
		// Page 1 of the blacklist must start with this user after blocking and be empty after
		// unblocking.
		JSONArray blocked = me.call("/user/getblacklist", "page", 1).getJSONArray("data");
		assertEquals(li.uid, blocked.getJSONObject(0).getLong("uid"));
		menu(home, R.string.remove_from_blacklist);
		waitFor("unblocked", () -> UserEntity.getUser(li.uid).getBlacklist() == 0);
		assertEquals(0, me.call("/user/getblacklist", "page", 1).getJSONArray("data").length());

		// For a friend, the main button reads send message and starts a chat whose sessionId extra
		// is the friend's uid.
		main.performClick();
		Intent chat = shadowOf(home).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(li.uid, chat.getLongExtra("sessionId", 0));
	}

	private static UserHomePageActivity profile(long uid, String name) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), UserHomePageActivity.class).putExtra("uid", uid);
		UserHomePageActivity home = start(UserHomePageActivity.class, i);
		waitFor("profile", () -> visibleTexts(home.getWindow().getDecorView()).contains(name));
		return home;
	}

	/**
	 * Waits for n rows, reads each row's name text and sorts the list, so the assertions do not
	 * depend on the order the server returns.
	 */
	private static List<String> names(Activity list, int n) {
		ListView lv = ((PullToRefreshListView) list.findViewById(R.id.listView)).getRefreshableView();
		waitRows(lv, n);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			out.add(((TextView) row(lv, i).findViewById(R.id.nameTextView)).getText().toString());
		}
		Collections.sort(out);
		return out;
	}

	/** F8: a profile opens the user's friends and the friends shared with them. */
	@Test
	public void friendsAndMutualFriends() {
		Peer me = Peer.register("13800000008", "我");
		Peer li = Peer.register("13900000008", "李四");
		Peer zhang = Peer.register("13900000018", "张三");
		Peer wang = Peer.register("13900000028", "王五");
		// li is friends with three users and zhang is also friends with me, so li's list has three
		// names and zhang is the only friend me and li share.
		li.befriend(me);
		li.befriend(zhang);
		li.befriend(wang);
		zhang.befriend(me);
		login("13800000008");
		UserHomePageActivity home = profile(li.uid, "李四");
		home.findViewById(R.id.showFriends).performClick();
		assertEquals(List.of("张三", "我", "王五"), names(next(home), 3));
		home.findViewById(R.id.sameFriend_ll).performClick();
		assertEquals(List.of("张三"), names(next(home), 1));
	}

	/** F9: a remark set in ChangeSettingActivity shows in the profile and the friend list; then the friend is removed. */
	@Test
	public void remarkShownThenFriendRemoved() throws Exception {
		Peer me = Peer.register("13800000009", "我");
		Peer li = Peer.register("13900000009", "李四");
		li.befriend(me);
		MainActivity main = login("13800000009");
		// Built through a controller rather than start, so the test can later pause and resume
		// this same profile.
		ActivityController<UserHomePageActivity> c = Robolectric.buildActivity(UserHomePageActivity.class,
				new Intent(main, UserHomePageActivity.class).putExtra("uid", li.uid)).setup();
		UserHomePageActivity home = c.get();
		waitFor("profile", () -> visibleTexts(home.findViewById(R.id.nameTextView)).contains("李四"));
		home.findViewById(R.id.remark).performClick();
		Activity edit = next(home);
		((EditText) edit.findViewById(R.id.newSetting)).setText("小李");
		edit.findViewById(R.id.newSetitng_done).performClick();
		waitFor("remark saved", edit::isFinishing);
		long zhang = Peer.register("13900000019", "张三").uid;
		// Opening another profile on top and then pausing and resuming the first one checks that
		// the remark shows after returning to the screen, not only on its first render.
		profile(zhang, "张三"); // another profile opened on top, then back
		c.pause().resume();
		// The profile formats remark and display name through a string resource, while the friend
		// list row shows the same pair as remark(name).
		String shown = home.getString(R.string.remark_display_name, "小李", "李四");
		waitFor("remark shown", () -> visibleTexts(home.findViewById(R.id.nameTextView)).contains(shown));
		assertEquals("小李", Peer.app().call("/user/detail_v2", "uid", li.uid).getJSONObject("data").getString("remark"));
		// Tab 3 of a freshly started main screen is the friend list, and its single row must show
		// the remark.
		ListView lv = (ListView) tab(start(MainActivity.class), 3).getView().findViewById(R.id.listView);
		waitRows(lv, 1);
		assertTrue(visibleTexts(row(lv, 0)).contains("小李(李四)"));

		menu(home, R.string.remove_friend);
		waitFor("removed", () -> UserEntity.getUser(li.uid).getRelation() == 0);
		// Removal is confirmed from li's side: li's view of the app user reports relation 0.
		assertEquals(0, li.call("/user/detail_v2", "uid", Peer.app().uid).getJSONObject("data").getInt("relation"));
		assertTrue(home.findViewById(R.id.mainButtonTextView).getVisibility() == View.GONE);

		// 张三's cached profile again: send message before its detail answer (sent on resume) arrives
		UserHomePageActivity cached = Robolectric.buildActivity(UserHomePageActivity.class,
				new Intent(main, UserHomePageActivity.class).putExtra("uid", zhang)).create().start().get();
		cached.findViewById(R.id.sendMessageTextView).performClick();
		assertEquals(zhang, shadowOf(cached).getNextStartedActivity().getLongExtra("sessionId", 0));
	}
}
