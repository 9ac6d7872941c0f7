package com.teltaria.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.teltaria.app.MainApp;
import com.teltaria.app.Peer;
import com.teltaria.app.R;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.timeline.DevicePhotos;
import com.teltaria.server.StandInServer;
import com.teltaria.app.activity.ChatActivity;
import com.teltaria.app.activity.fragment.Chat.SessionFragment;
import com.teltaria.app.helper.UserHelper;
import com.teltaria.app.model.dao.ChatMessage;
import com.teltaria.app.model.dao.ChatSession;
import com.teltaria.app.view.AbstChatItem;
import com.teltaria.app.view.ImageMessageItem;
import com.teltaria.app.view.face.Face;
import com.teltaria.app.xmpp.XmppManager.XmppConnectionState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class ChatJobsTest extends ChatTestBase {

	/**
	 * Starts the chat through MainActivity's showChat, as the app itself does, and casts the
	 * activity that next(main) yields after that call.
	 */
	private ChatActivity openChat(long sessionId) {
		main.showChat(sessionId);
		return (ChatActivity) next(main);
	}

	/**
	 * The click has to come after setText, because the send handler reads the field at click time;
	 * the other order would send an empty text.
	 */
	private static void typeAndSend(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.chat_message)).setText(text);
		chat.findViewById(R.id.send).performClick();
	}

	private static ListView messages(ChatActivity chat) {
		return (ListView) chat.findViewById(R.id.chatMessageList);
	}

	/**
	 * Two messages that arrive while no chat is open must count as unread. Opening the row clears
	 * the count, and a long-click delete removes both the session and its stored messages.
	 * Reopening the chat afterwards lists the session again with no stale preview.
	 */
	@Test
	public void c1SessionListShowsUnreadOpensAndDeletes() throws Exception {
		peer = ChatPeer.login("13900000101");
		loginOnline("13800000101");
		peer.send(me, 1, "first");
		peer.send(me, 1, "second");
		// Delivery over XMPP is asynchronous, so the count is polled; getSession stays null until
		// the first message is stored, hence the null check before reading the count.
		waitFor("2 unread", () -> ChatSession.getSession(peer.uid) != null && ChatSession.getSession(peer.uid).getNotReadCount() == 2);
		ListView list = (ListView) main.findViewById(R.id.sessionListView);
		// The row must show the last message, the unread count and the display name "Peer", which
		// ChatPeer.send puts into every body.
		waitFor("session row", () -> list.getAdapter().getCount() == 1
				&& visibleTexts(list.getAdapter().getView(0, null, list)).containsAll(java.util.Arrays.asList("second", "2", "Peer")));
		// Kept unchanged so that the last assertion can hand it back as a recycled convertView.
		View row = list.getAdapter().getView(0, null, list);

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ChatActivity chat = (ChatActivity) next(main);
		// The unread count is already zero once the activity has started, with no wait.
		assertEquals(0, ChatSession.getSession(peer.uid).getNotReadCount().intValue());
		assertTrue(visibleTexts(messages(chat)).contains("second"));

		// The view is null, so only position 0 tells the listener which session to delete.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("session deleted", () -> ChatSession.getSession(peer.uid) == null
				&& ChatMessage.getAll(peer.uid).isEmpty());
		assertEquals(0, list.getAdapter().getCount());

		// The session is gone and no message is written, yet opening the chat must bring its row
		// back into the list.
		openChat(peer.uid); // left without writing: the list still binds the session's row
		((SessionFragment) tab(main, 2)).updateSessionListView();
		assertTrue(visibleTexts(list.getAdapter().getView(0, null, list)).contains("Peer"));
		// a recycled row shows no preview of the deleted messages
		assertFalse(visibleTexts(list.getAdapter().getView(0, row, list)).contains("second"));
	}

	/**
	 * A text received while no chat is open is stored and counted on the tab badge. Text and a
	 * sticker sent from the chat reach the peer with the right type and content. A sticker
	 * received while the chat is open is shown and left unread-free.
	 */
	@Test
	public void c3TextAndStickersBothWays() throws Exception {
		peer = ChatPeer.login("13900000103");
		loginOnline("13800000103");
		// not open: stored and counted on the chat tab's badge
		peer.send(me, 1, "hello");
		waitFor("badge", () -> visibleTexts(main.findViewById(R.id.tabs)).contains("1"));
		ChatMessage in = ChatMessage.getAll(peer.uid).get(0);
		assertEquals("hello", in.getMessage());
		assertEquals(peer.uid, in.getUid().longValue());

		ChatActivity chat = openChat(peer.uid);
		// a recreated view (as back from the back stack) leaves the chat listed once for incoming messages
		Fragment f = chat.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// remakeView builds the fragment's view again. The frequency check fails if that registers
		// the fragment a second time in ChatMessageReceiverList, which would handle each incoming
		// message twice.
		remakeView(chat, f);
		assertEquals(1, Collections.frequency(MainApp.ChatMessageReceiverList, f));
		typeAndSend(chat, "hi there");
		// Type 1 is plain text, and the uid in the body is the sender's own, the app's user.
		JsonObject out = peer.next();
		assertEquals(1, out.get("type").getAsInt());
		assertEquals("hi there", out.get("content").getAsString());
		assertEquals(me, out.get("uid").getAsLong());

		chat.findViewById(R.id.faceBtn).performClick();
		// The face panel fills in on the main looper, so 200 ms of it are run before the panel's
		// views are searched.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// The predicate skips empty grids and any grid whose items are not Face objects, and it
		// picks the first grid that holds stickers.
		GridView faces = (GridView) find(chat.findViewById(R.id.face), v -> v instanceof GridView
				&& ((GridView) v).getAdapter().getCount() > 0 && ((GridView) v).getAdapter().getItem(0) instanceof Face);
		faces.performItemClick(null, 0, 0);
		Face face = (Face) faces.getAdapter().getItem(0);
		out = peer.next();
		assertEquals(6, out.get("type").getAsInt());
		// A sticker goes out as type 6 with its key in square brackets, for example "[" + key +
		// "]".
		assertEquals("[" + face.key + "]", out.get("content").getAsString());

		// open: shown in the chat, nothing unread
		peer.send(me, 6, "[" + face.key + "]");
		// The count is taken before the message can arrive; the lambda then waits for exactly one
		// more row.
		int before = messages(chat).getAdapter().getCount();
		waitFor("sticker shown", () -> messages(chat).getAdapter().getCount() == before + 1);
		assertEquals(0, ChatSession.getSession(peer.uid).getNotReadCount().intValue());
		// The test waits until no message is left in the sending state, so the outgoing sticker
		// has finished before teardown.
		waitFor("sent progress", () -> ChatMessage.getSendingMessage().isEmpty());
	}

	/**
	 * Two users become friends: the app's user sends a request, and the peer sends one back. The
	 * friend notice then makes the app sync its list, so the peer can be picked from the chat
	 * tab's header to start a new chat.
	 */
	@Test
	public void c2NewChatFromTheChatTabHeader() throws Exception {
		peer = ChatPeer.login("13900000102");
		loginOnline("13800000102");
		// friends: the app's user asks, the peer asks back; the stand-in's friend notice over XMPP
		// makes the app sync its friend list
		Peer.app().call("/friend/request_add", "fuid", peer.uid);
		// Peer.post turns every value into text with String.valueOf, so this string uid and the
		// long uid on the line above send the same form value.
		peer.call("/friend/request_add", "fuid", String.valueOf(me));
		waitFor("friend synced", () -> UserEntity.getUser(peer.uid) != null);

		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
		main.findViewById(R.id.headerAction).performClick();
		Activity picker = next(main);
		ListView friends = (ListView) picker.findViewById(R.id.listView);
		// The test expects the peer's listed name to carry the last four digits of its mobile,
		// 13900000102.
		waitFor("friend listed", () -> rowWith(friends, "用户0102") != null);
		rowWith(friends, "用户0102").performClick();
		// The picker finishes itself, and the chat is started from the picker, not from main.
		assertTrue(picker.isFinishing());
		ChatActivity chat = (ChatActivity) next(picker);
		assertTrue(visibleTexts(chat.findViewById(R.id.titleTextView)).get(0).startsWith("用户0102"));
		typeAndSend(chat, "new chat");
		assertEquals("new chat", peer.next().get("content").getAsString());
	}

	/**
	 * Binds each row fresh, with no convertView. It returns the view with a click listener inside
	 * the first row whose texts contain text. It returns null when no row matches, so waitFor can
	 * keep polling until the list has loaded.
	 */
	private static View rowWith(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row != null && visibleTexts(row).contains(text)) {
				return find(row, View::hasOnClickListeners);
			}
		}
		return null;
	}

	/**
	 * A 1600x1200 red PNG in the cache directory is served by DevicePhotos as the device's only
	 * photo. It is picked in the chat's image grid and sent. The test then checks the upload size
	 * limit, the stored message, the row's final state and how thumbnail addresses are built.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the start command's drawing mode
	public void c4PhotoPickedCompressedUploadedAndSentAsUrl() throws Exception {
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		DevicePhotos.serve(Collections.singletonList(photo.getAbsolutePath()));

		peer = ChatPeer.login("13900000104");
		loginOnline("13800000104");
		peer.send(me, 1, "send me a photo");
		waitFor("peer known", () -> ChatSession.getSession(peer.uid) != null);
		ChatActivity chat = openChat(peer.uid);
		chat.findViewById(R.id.imageBtn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		GridView grid = (GridView) chat.findViewById(R.id.imageGridView);
		grid.getAdapter().getView(1, null, grid).performClick();
		// the grid closed by its button with the photo still picked: sending moves the input bar back no further
		View bar = chat.findViewById(R.id.recoderDrag);
		int margin = ((android.view.ViewGroup.MarginLayoutParams) bar.getLayoutParams()).bottomMargin;
		// While the grid is open, the input bar's bottom margin is at least the grid's height.
		assertTrue(grid.getHeight() > 0 && margin >= grid.getHeight());
		chat.findViewById(R.id.imageBtn).performClick();
		chat.findViewById(R.id.sendImage).performClick();
		// Closing the grid and sending must lower the margin by the grid's height exactly once:
		// with a 300 px grid and a 300 px margin, the margin must end at 0, not at -300.
		assertEquals(margin - grid.getHeight(), ((android.view.ViewGroup.MarginLayoutParams) bar.getLayoutParams()).bottomMargin);

		JsonObject out = peer.next();
		assertEquals(2, out.get("type").getAsInt());
		String url = out.get("content").getAsString();
		assertTrue(url, url.startsWith(StandInServer.baseUrl()));
		try (InputStream in = new URL(url).openStream()) {
			Bitmap got = BitmapFactory.decodeStream(in);
			// The larger side of the fetched image must fit within upload_image_size, so the
			// 1600-pixel photo was scaled down before upload.
			assertTrue(Math.max(got.getWidth(), got.getHeight()) <= chat.getResources().getDimensionPixelSize(R.dimen.upload_image_size));
		}
		ChatMessage sent = ChatMessage.getLatestBySessionId(peer.uid);
		assertEquals(url, sent.getMessage());
		// The stored message keeps the remote address as its text and also points to a local copy
		// that exists on disk.
		assertTrue(new File(sent.getLocalUrl()).exists());
		// once delivered, with no other message in between, its row shows neither the spinner nor the upload bar
		waitFor("delivered", () -> ChatMessage.getLatestBySessionId(peer.uid).getProgress() == ChatMessage.progress_complete);
		idle();
		View row = find(chat.getWindow().getDecorView(), v -> v instanceof AbstChatItem && v.findViewById(R.id.imageUploadProgressBar) != null);
		assertEquals(View.GONE, row.findViewById(R.id.chatItemSending).getVisibility());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.imageUploadProgressBar).getVisibility());
		// an address that already has a query gets the height as one more parameter
		sent.setMessage(url + "?v=1");
		// thumbnailUrl adds the height with "&" when the address already has a query, so "…?v=1"
		// becomes "…?v=1&height=100".
		assertEquals(url + "?v=1&height=100", ImageMessageItem.thumbnailUrl(sent));
	}

	/**
	 * Holding the record button with a drag to x = 400 records a voice message. On release it is
	 * uploaded and sent as type 7 with its length in milliseconds. The peer then fetches the bytes
	 * back from the given address.
	 */
	@Test
	public void c5VoiceHeldRecordedUploadedAndSentWithLength() throws Exception {
		peer = ChatPeer.login("13900000105");
		loginOnline("13800000105");
		peer.send(me, 1, "say something");
		waitFor("peer known", () -> ChatSession.getSession(peer.uid) != null);
		ChatActivity chat = openChat(peer.uid);
		View button = chat.findViewById(R.id.recorderButton);
		// All three events share the same down time; only the real sleeps in between make the
		// recording last.
		long down = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Thread.sleep(100);
		button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, 400, 0, 0));
		// Robolectric's MediaRecorder writes nothing: the test is the microphone and fills the file
		File recording = (File) field(field(chat.getSupportFragmentManager().findFragmentById(android.R.id.content), "voiceManager"), "recordFile");
		Files.write(recording.toPath(), "#!AMR\n voice".getBytes());
		// About 700 ms of real time pass between down and up, which covers the "length > 500"
		// assertion below.
		Thread.sleep(600);
		button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 400, 0, 0));

		JsonObject out = peer.next();
		assertEquals(7, out.get("type").getAsInt());
		assertTrue(out.get("length").getAsLong() > 500);
		try (InputStream in = new URL(out.get("content").getAsString()).openStream()) {
			// The uploaded bytes must come back unchanged from the address in the message.
			assertEquals("#!AMR\n voice", new String(in.readAllBytes()));
		}
	}

	/**
	 * getDeclaredField only sees fields declared on the object's runtime class itself, not
	 * inherited ones, and throws NoSuchFieldException for any other name.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * With the network gone and the connection dropped, a typed message waits in the sending state
	 * until connectivity returns, and then it goes out. A second client then logs in with the same
	 * account. The app must end up connected and authenticated again after that client is thrown
	 * off.
	 */
	@Test
	public void c6ReconnectsSendsOfflineMessagesAndSurvivesLoginElsewhere() throws Exception {
		peer = ChatPeer.login("13900000106");
		loginOnline("13800000106");
		peer.send(me, 1, "hi");
		waitFor("peer known", () -> ChatSession.getSession(peer.uid) != null);
		ChatActivity chat = openChat(peer.uid);

		// network lost: the connection drops and stays down
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the app must not reconnect on its own after the disconnect
		// below.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainApp.xmppManager.xmppConnection.disconnect();
		waitFor("offline", () -> MainApp.xmppManager.getConnectionState() == XmppConnectionState.DisConnected);
		typeAndSend(chat, "written offline");
		waitFor("waiting for resend", () -> ChatMessage.getSendingMessage().size() == 1);
		// poll does not wait, so this only checks that nothing reached the peer up to this point.
		assertNull(peer.inbox.poll());

		// network back: reconnect, then the waiting message goes out
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
		// The broadcast is what lets the app notice the restored network and reconnect.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals("written offline", peer.next().get("content").getAsString());
		waitFor("sent", () -> ChatMessage.getSendingMessage().isEmpty());

		// the same account logged in elsewhere: prosody closes the app's stream with a conflict and
		// the app logs in again, as XmppManager's listener does
		ConnectionConfiguration c = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
		c.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		c.setSASLAuthenticationEnabled(false);
		// Reconnection is off, so that once this client is thrown out it does not come back and
		// push the app off again.
		c.setReconnectionAllowed(false);
		XMPPConnection other = new XMPPConnection(c);
		other.connect();
		// Logs in with the app's own uid, XMPP password and the resource "android", which makes
		// prosody close one of the two streams with a conflict.
		other.login(String.valueOf(me), UserHelper.getCurrentUserInfo().getXmppPassword(), "android");
		// The app's new login throws this client out, so the wait ends when it has lost its
		// connection or its authentication.
		waitFor("kicked out", () -> !other.isConnected() || !other.isAuthenticated());
		waitFor("logged in again", () -> MainApp.xmppManager.getConnectionState() == XmppConnectionState.Connected
				&& MainApp.xmppManager.xmppConnection.isAuthenticated());
		other.disconnect();
	}
}
