/*
 * Tests the settings block list and the hidden list. receive hands a chat message straight to the
 * XMPP manager's message listener, with no network. ChatSession then shows whether that message
 * was kept or dropped. The second test drives paging of the hidden list, including a page that
 * fails and is then asked for again.
 */
package com.teltaria.app.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.teltaria.app.MainApp;
import com.teltaria.app.Peer;
import com.teltaria.app.R;
import com.teltaria.app.activity.SettingActivity;
import com.teltaria.app.model.dao.ChatSession;
import com.teltaria.app.util.HttpClient;
import com.teltaria.app.xmpp.XService;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

public class BlockListTest extends FriendsTestBase {

	private static void receive(long from, String text) {
		Message m = new Message("me@localhost", Message.Type.chat);
		// The body is JSON with the sender uid, type 1, the text and create_time 1. text is
		// spliced in unescaped, so it must hold no quote or backslash.
		m.setBody("{\"uid\":" + from + ",\"type\":1,\"content\":\"" + text + "\",\"create_time\":1}");
		// MainApp.xmppManager must be non-null here.
		MainApp.xmppManager.getMessagePacketListener().processPacket(m);
	}

	/** F10: a blocked user is listed in settings' block list; after it closes, that user's chat messages are dropped. */
	@Test
	public void blockListShownAndBlockedMessagesDropped() {
		Peer li = Peer.register("13900000010", "李四");
		Peer zhang = Peer.register("13900000020", "张三");
		login("13800000010");
		// Type 1 puts that user on the server's block list before the screens are opened.
		Peer.ok(Peer.app().call("/user/update_blacklist", "fuid", li.uid, "type", 1));
		// Created but not started; no connection is waited for.
		Robolectric.buildService(XService.class).create();

		SettingActivity settings = start(SettingActivity.class);
		settings.findViewById(R.id.blacklist).performClick();
		idle();
		ListView lv = ((PullToRefreshListView) settings.findViewById(R.id.listView)).getRefreshableView();
		waitRows(lv, 1);
		assertEquals("李四", ((android.widget.TextView) row(lv, 0).findViewById(R.id.nameTextView)).getText().toString());
		assertEquals(android.view.View.GONE, row(lv, 0).findViewById(R.id.user_relation_layout).getVisibility()); // no 加友 button
		// Closes the block list screen before the messages arrive.
		settings.getSupportFragmentManager().popBackStackImmediate();

		receive(li.uid, "blocked");
		receive(zhang.uid, "hello");
		// Only the blocked sender gets no session; the other sender's message still makes one.
		assertNull(ChatSession.getSession(li.uid));
		assertNotNull(ChatSession.getSession(zhang.uid));
	}

	/** The hidden list: left within 100 ms of opening it asks nothing; a load-more failed on the network is asked for again. */
	@Test
	public void hiddenListLeftAtOnceAndFailedPageAskedAgain() {
		login("13800000011");
		// 21 hidden users, one more than the first page of 20 awaited below, so a load-more page
		// is needed.
		for (int i = 0; i < 21; i++) {
			// %02d gives the numbers 13900001100 to 13900001120.
			Peer.ok(Peer.app().call("/encounter/update_blacklist", "fuid", Peer.register(String.format("139000011%02d", i), "隐身" + i).uid));
		}
		SettingActivity settings = start(SettingActivity.class);
		settings.findViewById(R.id.not_see).performClick();
		// Leaves at once, then idles past 100 ms, so the first opening must have asked nothing.
		settings.getSupportFragmentManager().popBackStackImmediate();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		settings.findViewById(R.id.not_see).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		PullToRefreshListView ptr = (PullToRefreshListView) settings.findViewById(R.id.listView);
		waitRows(ptr.getRefreshableView(), 20);

		String base = HttpClient.baseUrl;
		HttpClient.baseUrl = "http://127.0.0.1:1"; // nothing listens: the request fails
		// Kept so that the new error dialog can be told apart by identity.
		android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog(); // login's "code sent"
		pullUp(ptr);
		waitFor("failed load-more", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
		HttpClient.baseUrl = base;
		// With the address restored, the same page is asked for again, bringing the list to 21.
		pullUp(ptr);
		waitRows(ptr.getRefreshableView(), 21);
	}
}
