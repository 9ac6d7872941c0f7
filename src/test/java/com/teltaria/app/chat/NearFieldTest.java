package com.teltaria.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teltaria.app.R;
import com.teltaria.app.activity.ChatActivity;
import com.teltaria.app.activity.fragment.Chat.NearFieldUserAdapter;
import com.teltaria.app.activity.fragment.discover.adapter.DiscoverAdapter;
import com.teltaria.app.bean.UserBean;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.helper.LocationHelper;
import com.teltaria.app.helper.UserHelper;
import com.teltaria.app.model.dao.NoticeFriendEntity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.horizontallistview.HorizontalListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class NearFieldTest extends ChatTestBase {

	/** Peer and app user 50 m apart, the app's device located; Discover row 0 opens the near-field chat. */
	private ChatActivity nearFieldChat(String n) throws Exception {
		peer = ChatPeer.login("139000002" + n);
		peer.call("/encounter/update_location", "latitude", "39.9004", "longitude", "116.4");
		loginOnline("138000002" + n);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(39.9);
		here.setLongitude(116.4);
		here.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(here);
		// The simulated fix reaches the app asynchronously, so the test waits until LocationHelper
		// has a position before using Discover.
		waitFor("located", () -> LocationHelper.getCurrentLatLng() != null);
		// the Discover tab's list (other tabs use the same id)
		((ListView) find(main.getWindow().getDecorView(), v -> v instanceof ListView
				&& ((ListView) v).getAdapter() instanceof DiscoverAdapter)).performItemClick(null, 0, 0);
		return (ChatActivity) next(main);
	}

	/**
	 * Same as in ChatJobsTest: setText first, because the send handler reads the field when
	 * clicked.
	 */
	private static void typeAndSend(Activity chat, String text) {
		((EditText) chat.findViewById(R.id.chat_message)).setText(text);
		chat.findViewById(R.id.send).performClick();
	}

	/** The near-field users the peer sees, by uid. */
	private JsonObject seenByPeer(long uid) throws Exception {
		for (JsonElement e : JsonParser.parseString(peer.call("/nfchat/user").getJSONArray("data").toString()).getAsJsonArray()) {
			if (e.getAsJsonObject().get("uid").getAsLong() == uid) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	@Test
	public void d1GroupChatRelayedToUsersInRange() throws Exception {
		ChatActivity chat = nearFieldChat("01");
		typeAndSend(chat, "anyone near?");
		JsonObject out = peer.next();
		// Type 9 is a near-field message, and "in" is 0 while the sender is not anonymous; d3 sees
		// it turn to 1.
		assertEquals(9, out.get("type").getAsInt());
		assertEquals(1, out.get("st").getAsInt());
		assertEquals("anyone near?", out.get("content").getAsString());
		assertEquals(me, out.get("uid").getAsLong());
		assertEquals(0, out.get("in").getAsInt());
	}

	@Test
	public void d2NearFieldUsersStripAndList() throws Exception {
		ChatActivity chat = nearFieldChat("02");
		HorizontalListView strip = (HorizontalListView) chat.findViewById(R.id.nfUserListView);
		// Waits for data and for at least one laid-out child, since the tile checked below must
		// already be attached.
		waitFor("strip", () -> strip.getAdapter() != null && strip.getAdapter().getCount() > 0 && strip.getChildCount() > 0);
		// a tile in sight stays attached across a layout pass (a detach loads its avatar again, which lays out again)
		boolean[] detached = {false};
		strip.getChildAt(0).addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				detached[0] = true;
			}
		});
		strip.requestLayout();
		idle();
		// A detach during the forced layout pass would set the flag and fail here.
		assertFalse(detached[0]);
		View first = strip.getAdapter().getView(0, null, strip);
		// the first tile counts the users the strip shows (nobody here is anonymous), as does the list's title
		String total = visibleTexts(first.findViewById(R.id.nearfield_total_layout)).get(0);
		// The first tile's total matches the adapter's count.
		assertEquals(String.valueOf(strip.getAdapter().getCount()), total);
		first.findViewById(R.id.nearfield_total_layout).performClick();
		Activity users = next(chat);
		assertTrue(visibleTexts(users.getWindow().getDecorView()).contains("这里有" + total + "人"));
		PullToRefreshListView pull = (PullToRefreshListView) users.findViewById(R.id.chat_fragment_users_listView);
		ListView list = pull.getRefreshableView();
		// The list's header views come first, so the peer's row is looked up after them.
		waitFor("peer listed", () -> visibleTexts(list.getAdapter().getView(list.getHeaderViewsCount(), null, list)).contains("用户0202"));
		// a recycled row of a user with an introduction, bound to one with none, shows none
		UserEntity u = (UserEntity) adapter(list).getItem(0);
		u.setIntroduction("夜里出没");
		View row = adapter(list).getView(0, null, list);
		u.setIntroduction(null);
		// Binding the recycled row to a user without an introduction must clear the text left by
		// the earlier bind.
		assertFalse(visibleTexts(adapter(list).getView(0, row, list)).contains("夜里出没"));

		// pull up for more: the next page starts below the last user's location time, so nobody repeats
		int count = list.getAdapter().getCount();
		long t = SystemClock.uptimeMillis();
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 400, 0));
		// Drags from y = 400 up to 0 in steps of 20 px, which triggers the list's load-more at its
		// bottom.
		for (int y = 380; y >= 0; y -= 20) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 0, 0));
		waitFor("load more done", () -> !pull.isRefreshing());
		// An unchanged count shows that the next page repeated none of the users already listed.
		assertEquals(count, list.getAdapter().getCount());

		// with only anonymous women nearby, their tile shows
		UserBean user = (UserBean) strip.getAdapter().getItem(0);
		((NearFieldUserAdapter) strip.getAdapter()).setData(java.util.Collections.emptyList(), 0, 1, "");
		View anonymous = strip.getAdapter().getView(0, null, strip);
		assertEquals(View.VISIBLE, anonymous.findViewById(R.id.near_field_avatar_layout).getVisibility());
		// recycled tiles keep no click of the slot they showed before
		strip.getAdapter().getView(0, first, strip).performClick();
		// Clicking a recycled tile must start no activity from the click of the slot it showed
		// before.
		assertNull(shadowOf(chat).getNextStartedActivity());
		((NearFieldUserAdapter) strip.getAdapter()).setData(List.of(user), 0, 1, "");
		// Rebinding the anonymous tile to a real user must not leave a click listener on its
		// avatar.
		assertFalse(strip.getAdapter().getView(0, anonymous, strip).findViewById(R.id.avatarImageView).hasOnClickListeners());
	}

	@Test
	public void d3AnonymousNicknameAndPermission() throws Exception {
		ChatActivity chat = nearFieldChat("03");
		chat.findViewById(R.id.setting).performClick();
		Activity settings = next(chat);
		assertEquals(List.of("匿名"), visibleTexts(settings.findViewById(R.id.anonymous_name))); // no nickname set yet
		((CheckBox) settings.findViewById(R.id.anonymous)).setChecked(true);
		// The setting is saved asynchronously; the waitFor ends once the stored user info shows
		// anonymity on, and the peer's view of the user must then agree.
		waitFor("anonymous", () -> UserHelper.getCurrentUserInfo().getIs_anonymous() == 1);
		assertEquals(1, seenByPeer(me).get("is_anonymous").getAsInt());
		((CheckBox) settings.findViewById(R.id.nfNotification)).setChecked(false);
		waitFor("nfchat off", () -> UserHelper.getCurrentUserInfo().getNfchat() == 0);
		// the other notices stay on: a friend request still arrives over XMPP
		peer.call("/friend/request_add", "fuid", String.valueOf(me));
		// Only near-field notices are turned off: a friend request from the peer still arrives and
		// is stored.
		waitFor("friend notice", () -> NoticeFriendEntity.getLatestNotification() != null);

		settings.findViewById(R.id.anonymous_name_layout).performClick();
		Activity nick = next(settings);
		((EditText) nick.findViewById(R.id.newSetting)).setText("1234567890123");
		nick.findViewById(R.id.newSetitng_done).performClick();
		idle();
		// The 13-character nickname is refused, so the editor stays open.
		assertTrue(!nick.isFinishing());
		((EditText) nick.findViewById(R.id.newSetting)).setText("夜行者");
		nick.findViewById(R.id.newSetitng_done).performClick();
		waitFor("nickname saved", nick::isFinishing);
		assertEquals("夜行者", UserHelper.getCurrentUserInfo().getNf_nickname());
		assertEquals("夜行者", seenByPeer(me).get("nf_nickname").getAsString());

		// the next near-field message carries the anonymity
		typeAndSend(chat, "hidden");
		JsonObject out = peer.next();
		assertEquals(1, out.get("in").getAsInt());
		// "in" is 1 for an anonymous sender, and "in_n" carries the near-field nickname just
		// saved.
		assertEquals("夜行者", out.get("in_n").getAsString());
	}
}
