/*
 * Stand-in for the XMPP side of the app's backend (the real one cannot be had), working with this
 * machine's real prosody (stubs/prosody): provisions one XMPP account per app account by in-band
 * registration (user = numeric uid, password = the xmpp_password the login response gives), and
 * logs in as the near-field chat account 100000001 to send the server-originated messages
 * (timeline/friend/encounter notifications and mentions, as the JSON bodies MessagePacketListener
 * reads: {"type":3|4|5|8,...}) and to relay near-field chat sent to 100000001@<domain> to the
 * users in range. When prosody is not running the HTTP side keeps working and chat stays offline.
 *
 * Settings (system properties): xmpp.host (127.0.0.1), xmpp.port (5222), xmpp.domain (localhost,
 * the prosody VirtualHost, also returned as xmpp_server), xmpp.relay.password (the password of the
 * relay account 100000001, "nearfield-relay").
 */
package com.teltaria.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.teltaria.server.Http.obj;

final class XmppBridge {

	/** ChatMessage.type_timelineNotification etc. in the app. */
	static final int TYPE_TIMELINE = 3;
	static final int TYPE_FRIEND = 4;
	static final int TYPE_ENCOUNTER = 5;
	static final int TYPE_MENTION = 8;

	private final StandInServer server;
	private final String host = System.getProperty("xmpp.host", "127.0.0.1");
	private final int port = Integer.getInteger("xmpp.port", 5222);
	private final String domain = System.getProperty("xmpp.domain", "localhost");
	private final String relayPassword = System.getProperty("xmpp.relay.password", "nearfield-relay");
	private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "stand-in-xmpp");
		t.setDaemon(true);
		return t;
	});
	private XMPPConnection relay;
	private volatile boolean stopped;

	XmppBridge(StandInServer server) {
		this.server = server;
	}

	String domain() {
		return domain;
	}

	int port() {
		return port;
	}

	private ConnectionConfiguration config() {
		ConnectionConfiguration c = new ConnectionConfiguration(host, port, domain);
		c.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		c.setSASLAuthenticationEnabled(false);
		c.setCompressionEnabled(false);
		c.setReconnectionAllowed(false);
		c.setRosterLoadedAtLogin(false);
		c.setSendPresence(true);
		return c;
	}

	/**
	 * Creates the XMPP account user@domain. Returns false when an account of that name already
	 * exists (left from an earlier run, with another password); true when it was created or
	 * prosody cannot be reached (chat is then offline).
	 */
	boolean provision(long uid, String password) {
		XMPPConnection c = new XMPPConnection(config());
		try {
			c.connect();
			new AccountManager(c).createAccount(String.valueOf(uid), password);
			return true;
		} catch (XMPPException e) {
			XMPPError err = e.getXMPPError();
			if (err != null && (err.getCode() == 409 || "conflict".equals(err.getCondition()))) {
				return false;
			}
			StandInServer.log("xmpp: cannot provision " + uid + "@" + domain + " (" + e.getMessage() + "); chat offline");
			return true;
		} finally {
			if (c.isConnected()) {
				c.disconnect();
			}
		}
	}

	/** Logs the relay account in (creating it if needed). */
	void start() {
		sender.execute(this::connectRelay);
	}

	private void connectRelay() {
		if (stopped) {
			return;
		}
		String user = String.valueOf(StandInServer.NEAR_FIELD_CHAT_ID);
		XMPPConnection c = new XMPPConnection(config());
		try {
			c.connect();
			try {
				new AccountManager(c).createAccount(user, relayPassword);
			} catch (XMPPException e) {
				// it exists already
			}
			c.login(user, relayPassword, "stand-in-" + Long.toHexString(System.nanoTime()));
			c.addPacketListener(new PacketListener() {
				@Override
				public void processPacket(Packet packet) {
					relayNearField((Message) packet);
				}
			}, new PacketTypeFilter(Message.class));
			relay = c;
			StandInServer.log("xmpp: relay " + user + "@" + domain + " online at " + host + ":" + port);
		} catch (Exception e) {
			StandInServer.log("xmpp: relay account not online (" + e.getMessage() + "); chat notifications off");
			if (c.isConnected()) {
				c.disconnect();
			}
		}
	}

	void stop() {
		stopped = true;
		sender.shutdownNow();
		XMPPConnection c = relay;
		relay = null;
		if (c != null && c.isConnected()) {
			c.disconnect(new Presence(Presence.Type.unavailable));
		}
	}

	/** Sends a JSON body to uid@domain from the relay account (on the sender thread). */
	void sendToUser(long uid, Map<String, Object> body) {
		sendToUser(uid, Http.GSON.toJson(body));
	}

	private void sendToUser(long uid, String json) {
		if (stopped) {
			return;
		}
		sender.execute(() -> {
			XMPPConnection c = relay;
			if (c == null || !c.isConnected() || !c.isAuthenticated()) {
				connectRelay();
				c = relay;
			}
			if (c == null) {
				return;
			}
			Message m = new Message(uid + "@" + domain, Message.Type.chat);
			m.setBody(json);
			c.sendPacket(m);
			StandInServer.log("xmpp -> " + uid + "@" + domain + ": " + json);
		});
	}

	/** Relays a near-field chat message sent to 100000001@domain to the users in range. */
	private void relayNearField(Message m) {
		if (m.getType() == Message.Type.error || m.getBody() == null || m.getFrom() == null) {
			return;
		}
		String from = m.getFrom();
		String node = from.contains("@") ? from.substring(0, from.indexOf('@')) : "";
		long senderUid;
		try {
			senderUid = Long.parseLong(node);
		} catch (NumberFormatException e) {
			return;
		}
		if (!server.isUser(senderUid)) {
			return;
		}
		JsonObject body;
		try {
			body = JsonParser.parseString(m.getBody()).getAsJsonObject();
		} catch (RuntimeException e) {
			StandInServer.log("xmpp: near-field body is not a JSON object: " + m.getBody());
			return;
		}
		// the sender is the one prosody authenticated, whatever the body says
		body.addProperty("uid", senderUid);
		List<Long> to = server.nearFieldRecipients(senderUid, num(body, "lat"), num(body, "lng"));
		StandInServer.log("xmpp: near-field message of " + senderUid + " relayed to " + to);
		String json = Http.GSON.toJson(body);
		for (long uid : to) {
			sendToUser(uid, json);
		}
	}

	private static double num(JsonObject o, String k) {
		try {
			return o.has(k) ? o.get(k).getAsDouble() : 0;
		} catch (RuntimeException e) {
			return 0;
		}
	}

	// ---------------------------------------------------------------- message bodies

	Map<String, Object> timelineMessage(StandInServer.Notice n, StandInServer.User sender) {
		return obj("type", n.type == 3 ? TYPE_MENTION : TYPE_TIMELINE, "uid", sender.uid, "content", n.typeRemark,
				"create_time", n.createTime, "display_name", sender.displayName, "avatar", sender.avatar,
				"notice_id", n.id, "notice_type", n.type, "object_id", n.objectId);
	}

	Map<String, Object> friendMessage(StandInServer.Notice n, StandInServer.User sender) {
		return obj("type", TYPE_FRIEND, "uid", sender.uid, "content", n.message, "create_time", n.createTime,
				"display_name", sender.displayName, "avatar", sender.avatar, "notice_id", n.id);
	}

	Map<String, Object> encounterMessage(StandInServer.Encounter e, StandInServer.User other) {
		return obj("type", TYPE_ENCOUNTER, "uid", other.uid, "create_time", e.time,
				"display_name", other.displayName, "avatar", other.avatar, "encounter_id", e.id, "flag", e.flag);
	}
}
