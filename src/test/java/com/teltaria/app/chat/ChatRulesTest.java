package com.teltaria.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltaria.app.MainApp;
import com.teltaria.app.R;
import com.teltaria.app.activity.ChatActivity;
import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.factory.MessageFactory;
import com.teltaria.app.model.dao.ChatMessage;
import com.teltaria.app.model.dao.ChatSession;
import com.teltaria.app.model.dao.UserBlackListEntity;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.xmpp.MessagePacketListener;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;

public class ChatRulesTest extends ChatTestBase {

	private static Message message(Message.Type type, String body) {
		// The recipient is fixed; the sender is read from uid in the body.
		Message m = new Message("me@localhost", type);
		m.setBody(body);
		return m;
	}

	private static long time = 1700000000000L;

	/** A MessageBean body; each one a millisecond newer than the last (Robolectric's clock stands still). */
	private static String bean(long uid, int type, String content, String more) {
		// content goes in unescaped, so it must hold no quote or backslash. The first bean's
		// create_time is 1700000000001, and each later one adds 1.
		return "{\"uid\":" + uid + ",\"type\":" + type + ",\"content\":\"" + content + "\",\"create_time\":"
				+ ++time + ",\"display_name\":\"Stranger\"" + more + "}";
	}

	/** The count on tab i of the main screen's strip (empty when hidden). */
	private String badge(int i) {
		// The strip's first child holds the tab views; child 1 of each tab is its badge.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
		TextView b = (TextView) ((ViewGroup) tabs.getChildAt(i)).getChildAt(1);
		// isShown is also false when a parent is hidden, which answers "" rather than a stale
		// count.
		return b.isShown() ? b.getText().toString() : "";
	}

	@Test
	public void packetListenerStoresChatTypesAndIgnoresTheRest() throws Exception {
		loginOnline("13800000301");
		MessagePacketListener l = MainApp.xmppManager.getMessagePacketListener();
		// Neither uid is known locally, so the sessions and the user are created only by the
		// packets below.
		long stranger = 990001, blocked = 990002;

		// not chat: IQ, presence, error messages, bodies that are no MessageBean, no body
		l.processPacket(new IQ() {
			@Override
			public String getChildElementXML() {
				return "<query xmlns=\"jabber:iq:version\"/>";
			}
		});
		l.processPacket(new Presence(Presence.Type.available));
		l.processPacket(message(Message.Type.error, bean(stranger, 1, "error", "")));
		l.processPacket(message(Message.Type.chat, "not json"));
		l.processPacket(message(Message.Type.chat, null));
		// None of the five packets may create a session.
		assertNull(ChatSession.getSession(stranger));

		// text, picture, voice from a stranger: one session, counted, its last line per type
		l.processPacket(message(Message.Type.chat, bean(stranger, 1, "hello", "")));
		// An unknown sender is stored as a user under the display_name from the body.
		assertEquals("Stranger", UserEntity.getUser(stranger).getDisplayName());
		assertEquals("hello", ChatSession.getSession(stranger).getLastMessage());
		// A normal-type message is taken as chat just like a chat-type one.
		l.processPacket(message(Message.Type.normal, bean(stranger, 2, "http://x/p.png", "")));
		assertEquals("[图片]", ChatSession.getSession(stranger).getLastMessage());
		l.processPacket(message(Message.Type.chat, bean(stranger, 7, "http://x/v.amr", ",\"length\":2300")));
		assertEquals("[语音]", ChatSession.getSession(stranger).getLastMessage());
		// Three messages give an unread count of 3, one stored row each.
		assertEquals(3, ChatSession.getSession(stranger).getNotReadCount().intValue());
		ChatMessage voice = ChatMessage.getLatestBySessionId(stranger);
		assertEquals(7, (int) voice.getType());
		assertEquals(2300L, voice.getVoiceLength().longValue());
		assertEquals(3, ChatMessage.getAll(stranger).size());

		// near field: its own session, the real type from "st", the anonymity kept
		l.processPacket(message(Message.Type.chat, bean(stranger, 9, "near", ",\"st\":6,\"in\":1,\"in_n\":\"影子\",\"sex\":1")));
		// Near-field messages go under nearFieldChatId, not under the sender's uid.
		ChatMessage nf = ChatMessage.getLatestBySessionId(ChatSession.nearFieldChatId);
		assertEquals(6, (int) nf.getType());
		assertEquals("影子", nf.getAnonymous_name());
		// For this type the session's last message is a single space.
		assertEquals(" ", ChatSession.getSession(ChatSession.nearFieldChatId).getLastMessage());

		// blacklisted users are dropped
		UserBlackListEntity b = new UserBlackListEntity();
		b.setUid(blocked);
		b.save();
		// The entity is saved first, so the reload makes the listener see it.
		MainApp.xmppManager.reloadUserBlackListEntities();
		l.processPacket(message(Message.Type.chat, bean(blocked, 1, "let me in", "")));
		assertNull(ChatSession.getSession(blocked));

		// badges: chat tab sums the one-to-one sessions, the sensing tab counts near field
		waitFor("badges", () -> badge(2).equals("3") && badge(1).equals("1"));

		// the system notification opens that chat through MainActivity
		Notification n = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		// The notification's PendingIntent is read back as the intent it would start.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		// MainActivity started with that intent asks for ChatActivity, which next then builds.
		Activity chat = next(start(MainActivity.class, open));
		assertEquals(stranger, chat.getIntent().getLongExtra(ChatActivity.SESSION_ID, 0));
	}

	@Test
	public void sendingClearsUnread() throws Exception {
		peer = ChatPeer.login("13900000303");
		loginOnline("13800000303");
		// an answer counts as unread until the user writes in that session
		peer.send(me, 1, "hi");
		waitFor("unread", () -> ChatSession.getSession(peer.uid) != null && ChatSession.getSession(peer.uid).getNotReadCount() == 1);
		ChatMessage reply = MessageFactory.getInstance().createTextMessage("good");
		reply.setSessionId(peer.uid);
		MainApp.xmppManager.sendChatMessage(reply);
		// The unread count is zero right after the call, with no wait.
		assertEquals(0, ChatSession.getSession(peer.uid).getNotReadCount().intValue());
		assertEquals("good", peer.next().get("content").getAsString());
	}
}
