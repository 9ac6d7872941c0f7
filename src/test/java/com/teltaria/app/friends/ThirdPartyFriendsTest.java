/*
 * Checks the add-friend sources fed from outside the app: the phone's address book and Weibo
 * friends. A nested ContentProvider stands in for the contacts authority. source opens a row of
 * the add-friend list and waits until the next screen's list has n rows, and rowOf finds a row by
 * a visible name. Each test registers users, logs in, then inspects and clicks rows, confirming
 * results on the server or the SMS shadow. The Weibo test passes its friend list through a system
 * property that it clears in finally, so it cannot leak into later tests.
 */
package com.teltaria.app.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.teltaria.app.Peer;
import com.teltaria.app.R;
import com.teltaria.app.activity.AddFriendActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ThirdPartyFriendsTest extends FriendsTestBase {

	/** The phone's address book: one contact per row of phone numbers. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			// Only phone-number queries are answered; any other contacts path gets a null cursor.
			if (!uri.getPath().startsWith("/data/phones")) {
				return null;
			}
			// The cursor uses the caller's projection, so the app's query must ask for exactly
			// three columns (an id, a name, a number); MatrixCursor rejects a row whose length
			// differs from the column count.
			MatrixCursor c = new MatrixCursor(cols);
			// The numbers carry a country code, spaces and dashes, so the listing and the SMS rely
			// on the app reducing them to bare digits, as the invite assertion shows.
			c.addRow(new Object[] {1L, "王五", "+86 139-0000-0006"});
			c.addRow(new Object[] {2L, "赵六", "137 0000 0009"});
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** Opens the add-friend source at row and answers its list once it holds n rows. */
	private static ListView source(int row, int n) {
		AddFriendActivity add = start(AddFriendActivity.class);
		((ListView) add.findViewById(R.id.listView)).performItemClick(null, row, 0);
		// The clicked row opens another screen; its list is a pull-to-refresh wrapper, and the
		// rows live in its inner ListView.
		ListView lv = (ListView) ((PullToRefreshBase<?>) next(add).findViewById(R.id.listView)).getRefreshableView();
		waitRows(lv, n);
		return lv;
	}

	private static View rowOf(ListView lv, String name) {
		// Scans every adapter position and returns the first row whose visible texts include name;
		// a missing name fails the test instead of returning null.
		for (int i = 0; i < adapter(lv).getCount(); i++) {
			if (visibleTexts(row(lv, i)).contains(name)) {
				return row(lv, i);
			}
		}
		throw new AssertionError(name + " not listed");
	}

	/** I5 + F6 + F3: contacts uploaded at start; a registered contact gets "add", another an SMS invite. */
	@Test
	public void contactsUploadedListedAddedAndInvited() throws Exception {
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		Peer wang = Peer.register("13900000006", "王五君");
		login("13800000006");
		Peer me = Peer.app();
		// Only one of the two contacts' numbers belongs to a registered user, so the server's
		// match list must hold exactly one entry.
		waitFor("contacts uploaded", () -> me.call("/friend/find_from_contacts_ekeouser").optJSONArray("data").length() == 1);

		// Row 1 of the add-friend list is the contacts source, and it must show both contacts.
		ListView lv = source(1, 2);
		View add = rowOf(lv, "王五君").findViewById(R.id.textView);
		assertTrue(visibleTexts(add).contains(lv.getContext().getString(R.string.add_friend)));
		// The resource id of the button's background is checked so the label stays readable
		// against the row.
		assertEquals(R.drawable.gray_btn_red_checked_selector, shadowOf(add.getBackground()).getCreatedFromResId()); // not white on white
		add.performClick();
		waitFor("request", () -> visibleTexts(add).contains(lv.getContext().getString(R.string.sent_add_friend_request)));
		// Relation 1 on the server proves the request was really sent, not just relabelled on
		// screen.
		assertEquals(1, me.call("/user/detail_v2", "uid", wang.uid).getJSONObject("data").getInt("relation"));

		View invite = rowOf(lv, "赵六").findViewById(R.id.textView);
		invite.performClick();
		// The SMS goes to the unregistered contact's number with its spaces removed, and the
		// invite button hides afterwards.
		assertEquals("13700000009", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertTrue(invite.getVisibility() == View.GONE);
	}

	/** F7: Weibo friends bound to an account are listed with "add", the others with "invite". */
	@Test
	public void weiboFriendsRegisteredAndNot() throws Exception {
		// Maps the Weibo id to comma-separated id:name pairs of its friends; only the first pair
		// is bound to an account registered below.
		System.setProperty("weibo.friends.wb-me", "wb-li:李四微博,wb-x:路人甲");
		try {
			Peer.ok(Peer.post("/user/register_v2", "account", "13800000007", "password", "pw", "display_name", "我",
					"weibo_id", "wb-me", "weibo_token", "t"));
			Peer.ok(Peer.post("/user/register_v2", "account", "13900000007", "password", "pw", "display_name", "李四",
					"weibo_id", "wb-li", "weibo_token", "t"));
			login("13800000007");
			// Row 2 of the add-friend list is the Weibo source.
			ListView lv = source(2, 2);
			String invite = lv.getContext().getString(R.string.invite);
			assertTrue(visibleTexts(rowOf(lv, "李四")).contains(lv.getContext().getString(R.string.add_friend)));
			assertTrue(visibleTexts(rowOf(lv, "路人甲")).contains(invite));
		} finally {
			System.clearProperty("weibo.friends.wb-me");
		}
	}
}
