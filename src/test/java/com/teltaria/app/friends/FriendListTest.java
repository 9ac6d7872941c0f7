package com.teltaria.app.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;

import com.teltaria.app.Peer;
import com.teltaria.app.R;
import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.activity.NewChatActivity;
import com.teltaria.app.activity.UserHomePageActivity;
import com.teltaria.app.activity.fragment.friend.FriendListFragment;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.updater.FriendSyncUpdater;
import com.teltaria.app.activity.fragment.friend.adapter.FriendLabelItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class FriendListTest extends FriendsTestBase {

	private static List<String> names(Adapter a) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++) {
			FriendLabelItem item = (FriendLabelItem) a.getItem(i);
			out.add(item.getLabel() + ":" + item.getName());
		}
		return out;
	}

	/** Touches the alphabet bar, laid out 40 x 800, at y (799: its lowest label). */
	private static void touch(View bar, float y) {
		// The bar is measured and laid out at a fixed 40 x 800 before the touch. A label is chosen
		// from the touch's y against that height, and an unlaid view has none.
		bar.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		bar.layout(0, 0, 40, 800);
		long t = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent, so the selection must move on the down event alone.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
	}

	/** F1 + I4: friends synced at start, A–Z sections, alphabet bar, profile; an ended friendship leaves. */
	@Test
	public void friendListSyncedAtStartWithSectionsAndEndedFriendship() {
		Peer me = Peer.register("13800000001", "我");
		String[] names = {"张伟", "李娜", "Anna"};
		List<Peer> peers = new ArrayList<Peer>();
		for (int i = 0; i < names.length; i++) {
			Peer p = Peer.register("1390000000" + i, names[i]);
			p.befriend(me);
			peers.add(p);
		}

		MainActivity main = login("13800000001");
		FriendListFragment f = (FriendListFragment) tab(main, 3);
		// the tab's view made again (detached, attached) keeps one receiver and one back-stack listener
		int receivers = receivers(FriendSyncUpdater.FriendSyncUpdaterDidUpdate);
		// The back-stack listeners are read from a private field of the support FragmentManager,
		// so a renamed field in that library fails here, not in the app.
		int listeners = ((List<?>) ReflectionHelpers.getField(main.getSupportFragmentManager(), "mBackStackChangeListeners")).size();
		remakeView(main, f);
		assertEquals(receivers, receivers(FriendSyncUpdater.FriendSyncUpdaterDidUpdate));
		assertEquals(listeners, ((List<?>) ReflectionHelpers.getField(main.getSupportFragmentManager(), "mBackStackChangeListeners")).size());
		ListView lv = (ListView) f.getView().findViewById(R.id.listView);
		waitRows(lv, 3);
		Adapter a = adapter(lv);
		assertEquals(List.of("A:Anna", "L:李娜", "Z:张伟"), names(a));

		// the alphabet bar offers the sections; touching its lowest label jumps to the Z row
		View bar = f.getView().findViewById(R.id.scrollbar);
		touch(bar, 799);
		// The selected position counts header views, so they are subtracted to index the adapter's
		// rows.
		assertEquals("Z:张伟", names(a).get(lv.getSelectedItemPosition() - lv.getHeaderViewsCount()));
		// the first label, A, is drawn below the search icon row, from labelHeight to twice that
		touch(bar, 2 * (float) ReflectionHelpers.getField(bar, "labelHeight") - 1);
		assertEquals("A:Anna", names(a).get(lv.getSelectedItemPosition() - lv.getHeaderViewsCount()));

		// a row opens that friend's profile
		((ViewGroup) row(lv, 2)).getChildAt(1).performClick();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(UserHomePageActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(peers.get(0).uid, open.getLongExtra("uid", 0));

		// the new-chat screen (C2) lists the same friends with the same bar
		NewChatActivity chat = start(NewChatActivity.class);
		ListView lv3 = (ListView) chat.findViewById(R.id.listView);
		touch(chat.findViewById(R.id.scrollbar), 799);
		assertEquals("Z:张伟", names(adapter(lv3)).get(lv3.getSelectedItemPosition() - lv3.getHeaderViewsCount()));

		// a sync asked for while one runs follows it; then the updater is free for the next start's
		FriendSyncUpdater.getSingleton().startSync();
		FriendSyncUpdater.getSingleton().startSync();
		waitFor("syncs done", () -> !(boolean) ReflectionHelpers.getField(FriendSyncUpdater.getSingleton(), "mIsSyncing"));
		// I4: 李娜 ends the friendship; the next start syncs it away
		Peer.ok(peers.get(1).call("/friend/remove", "fuid", me.uid));
		MainActivity again = start(MainActivity.class);
		ListView lv2 = (ListView) tab(again, 3).getView().findViewById(R.id.listView);
		waitRows(lv2, 2);
		// The friendship the other side ended is stored locally with relation 0. These tests use 2
		// for a friend.
		assertEquals(0, (int) UserEntity.getUser(peers.get(1).uid).getRelation());
		assertTrue(UserEntity.getFriends().size() == 2);
	}
}
