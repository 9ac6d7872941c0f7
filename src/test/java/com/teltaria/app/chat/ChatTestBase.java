package com.teltaria.app.chat;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teltaria.app.AppTestBase;
import com.teltaria.app.MainApp;
import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.helper.UserHelper;
import com.teltaria.app.location.LService;
import com.teltaria.app.xmpp.XService;
import com.teltaria.app.xmpp.XmppManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/** Chat tests: prosody, the app's user with its XService, and a peer on its own Smack client. */
public abstract class ChatTestBase extends AppTestBase {
	/**
	 * set by loginOffline, which runs before any test uses the activity
	 */
	protected MainActivity main;
	protected long me;
	/**
	 * set by the test itself; stopChat disconnects it only when a test got that far
	 */
	protected ChatPeer peer;

	@Before
	public void startChatServer() throws Exception {
		startProsody();
		// listeners of an earlier test's activities outlive its application
		MainApp.ChatMessageReceiverList.clear();
	}

	/**
	 * each guard covers a test that failed or ended before the manager or the peer existed
	 */
	@After
	public void stopChat() {
		if (MainApp.xmppManager != null) {
			MainApp.xmppManager.shutdown();
		}
		if (peer != null) {
			peer.xmpp.disconnect();
		}
	}

	/** Logs the app's user in, runs the XService the login starts and waits until it is online. */
	protected void loginOnline(String mobile) {
		loginOffline(mobile);
		startXService();
	}

	/** Logs the app's user in; its XService is not run yet. */
	protected void loginOffline(String mobile) {
		// the location service MainActivity binds to (Robolectric hands over the binder given here)
		LService location = Robolectric.buildService(LService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), LService.class), location.onBind(null));
		// me is read after login, since the current uid is only known once login returns
		main = login(mobile);
		me = UserHelper.getCurrentUid();
	}

	/** Runs the XService the login started and waits until it is online. */
	protected void startXService() {
		Intent service;
		// the login may start other services first, so they are skipped; the assert fails once the
		// queue runs dry without an XService
		do {
			service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertNotNull("XService not started", service);
		} while (!service.getComponent().getClassName().equals(XService.class.getName()));
		Robolectric.buildService(XService.class, service).create().startCommand(0, 1);
		waitFor("xmpp online", () -> MainApp.xmppManager != null
				&& MainApp.xmppManager.getConnectionState() == XmppManager.XmppConnectionState.Connected);
	}

	/** A second user: logged in over HTTP to the stand-in, online with its own Smack 3.2.1 client. */
	protected static class ChatPeer {
		final com.teltaria.app.Peer http;
		final long uid;
		XMPPConnection xmpp;
		/**
		 * next() discards these message types and keeps polling
		 */
		static final java.util.List<Integer> NOTICES = java.util.Arrays.asList(3, 4, 5, 8);
		/**
		 * filled on Smack's listener thread and polled on the test thread, hence a blocking queue
		 */
		final LinkedBlockingQueue<JsonObject> inbox = new LinkedBlockingQueue<JsonObject>();
		private long lastTime;

		private ChatPeer(com.teltaria.app.Peer http) {
			this.http = http;
			this.uid = http.uid;
		}

		static ChatPeer login(String mobile) throws Exception {
			ChatPeer p = new ChatPeer(com.teltaria.app.Peer.login(mobile));
			// the service name matches the "@localhost" addresses send() writes to
			ConnectionConfiguration c = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
			// a plain connection with no TLS and no SASL, and no roster fetch at login
			c.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			c.setSASLAuthenticationEnabled(false);
			c.setRosterLoadedAtLogin(false);
			p.xmpp = new XMPPConnection(c);
			p.xmpp.connect();
			// the listener goes on before login, so messages delivered right at login reach the
			// inbox
			p.xmpp.addPacketListener(pk -> {
				Message m = (Message) pk;
				// messages without a body are dropped; a body that is not JSON throws on the
				// listener thread
				if (m.getBody() != null) {
					p.inbox.add(JsonParser.parseString(m.getBody()).getAsJsonObject());
				}
			}, new PacketTypeFilter(Message.class));
			p.xmpp.login(String.valueOf(p.uid), p.http.xmppPassword, "peer");
			return p;
		}

		/** Sends a MessageBean body to uid@localhost as the app would. */
		void send(long to, int type, String content, Object... more) {
			Map<String, Object> body = new HashMap<String, Object>();
			body.put("uid", uid);
			body.put("type", type);
			body.put("content", content);
			// real and rising times: Robolectric's frozen clock would give every message the same one
			lastTime = Math.max(lastTime + 1, java.time.Instant.now().toEpochMilli());
			body.put("create_time", lastTime);
			body.put("display_name", "Peer");
			// extra key/value pairs in order, overriding the defaults above; an odd count or a
			// non-String key throws
			for (int i = 0; i < more.length; i += 2) {
				body.put((String) more[i], more[i + 1]);
			}
			Message m = new Message(to + "@localhost", Message.Type.chat);
			m.setBody(new Gson().toJson(body));
			xmpp.sendPacket(m);
		}

		/** The next chat message the peer gets, past the server's notices (the app's main looper runs meanwhile). */
		JsonObject next() {
			// a one-slot array so the lambda can hand out what it polled
			JsonObject[] o = new JsonObject[1];
			// each check polls one message; a notice is thrown away and the wait goes on
			waitFor("a message to the peer", () -> (o[0] = inbox.poll()) != null && !NOTICES.contains(o[0].get("type").getAsInt()));
			return o[0];
		}

		JSONObject call(String path, Object... params) {
			return http.call(path, params);
		}
	}
}
