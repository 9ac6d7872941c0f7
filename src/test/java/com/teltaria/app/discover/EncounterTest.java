/*
 * Robolectric tests of encounters. meet has a second account report a place on the server, then
 * logs the app user in with services and reports a fix nearby. The met account is kept in other
 * for later steps. The tests then follow the unread badge, the encounter list and its map, the
 * record and detail screens, and hiding a user. openDiscoverRow, shows and clickRow drive and read
 * the views.
 */
package com.teltaria.app.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.MapView;
import com.teltaria.app.Peer;
import com.teltaria.app.R;
import com.teltaria.app.activity.EncounterDetailActivity;
import com.teltaria.app.activity.EncounterListActivity;
import com.teltaria.app.activity.EncounterRecordActivity;
import com.teltaria.app.activity.SettingActivity;
import com.teltaria.app.activity.UserHomePageActivity;
import com.teltaria.app.activity.fragment.discover.MineLargerMapActivity;
import com.teltaria.app.activity.fragment.discover.adapter.DiscoverAdapter;
import com.teltaria.app.model.dao.EncounterEntity;
import com.teltaria.app.model.dao.EncounterUserEntity;

import org.junit.Test;

import java.time.Duration;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class EncounterTest extends DiscoverTestBase {
	private Peer other;

	/** Another user stands at a place; the app's user logs in and its device reports a fix 140 m away. */
	private void meet(String otherMobile, String mobile, boolean xmpp) throws Exception {
		other = Peer.login(otherMobile);
		other.call("/encounter/update_location", "latitude", "39.9000", "longitude", "116.4000");
		loginWithServices(mobile, xmpp);
		// 0.001° of latitude is about 111 m, and 0.001° of longitude at 39.9° is about 85 m, so
		// the fix lies about √(111² + 85²) ≈ 140 m from the other user.
		moveTo(39.9010, 116.4010);
	}

	private Activity openDiscoverRow(int position) {
		ListView discover = find(main, ListView.class, l -> l.getAdapter() instanceof DiscoverAdapter);
		// Clicks by position with no row view; 1 opens the encounter list here, and MineTest uses
		// 2 for mines.
		discover.performItemClick(null, position, position);
		return next(main);
	}

	private static boolean shows(Activity a, String text) {
		return visibleTexts(a.getWindow().getDecorView()).contains(text);
	}

	/** I2 + I6: the uploaded location meets another user's; the notice counts on tab 1. */
	@Test
	public void uploadedLocationMeetsNearbyUserAndBadgesTab1() throws Exception {
		meet("13900000001", "13900000002", true);
		// Passes once the text "1" is visible anywhere under the tab bar.
		waitFor("encounter badge", () -> visibleTexts(main.findViewById(R.id.tabs)).contains("1"));
		assertEquals(1, EncounterUserEntity.queryBuilder().list().size());
		assertEquals(1, EncounterEntity.getNotReadCount());

		// on change (past the service's 5-minute interval) the new place is uploaded: a second meeting
		Peer third = Peer.login("13900000009");
		third.call("/encounter/update_location", "latitude", "31.2300", "longitude", "121.4700");
		// Advances the main looper clock six minutes before the next fix, so that fix comes after
		// the interval.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
		moveTo(31.2305, 121.4705);
		// The count rises from 1 to 2 with the second meeting.
		waitFor("second encounter badge", () -> visibleTexts(main.findViewById(R.id.tabs)).contains("2"));

		// the discover tab's view made again (detached, attached) keeps one near-field receiver
		Fragment discover = tab(main, 1);
		// Counts registrations before remaking the view; an equal count after means the old
		// receiver was removed before the new one was added.
		int receivers = receivers(DiscoverAdapter.NFUSER_UPDATED_ACTION);
		remakeView(main, discover);
		assertEquals(receivers, receivers(DiscoverAdapter.NFUSER_UPDATED_ACTION));
	}

	/** E1: discover row → encounter list with the met user (read), map of friends, row → profile. */
	@Test
	public void encounterListShowsMetUserMapAndOpensProfile() throws Exception {
		meet("13900000003", "13900000004", true);
		// Waits for the notice to be stored before befriending, so the list has a cached row to
		// show.
		waitFor("encounter notice synced", () -> EncounterUserEntity.queryBuilder().list().size() == 1); // listed from the cache first
		Peer me = Peer.app();
		me.befriend(other);
		Activity list = openDiscoverRow(1);
		assertTrue(list instanceof EncounterListActivity);
		// The expected header text, built from the same resource with arguments 1 and 0.
		String people = list.getString(R.string.current_city_encounter, 1, 0);
		waitFor("encounter row and map user", () -> shows(list, "用户0003") && shows(list, people));
		// Opening the list marks the notice read, so the unread count drops from 1 to 0.
		assertEquals(0, EncounterEntity.getNotReadCount());

		MapView map = find(list, MapView.class, v -> true);
		// A camera target above 39.8 shows the map is centred near the meeting at 39.9, not at a
		// default spot.
		assertTrue(map.getMap().getCameraPosition().target.latitude > 39.8);
		long t0 = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at the same point form a tap; idling a second lets delayed
		// click handling start the next activity.
		map.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, 20, 20, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 50, MotionEvent.ACTION_UP, 20, 20, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Activity larger = next(list);
		assertTrue(larger instanceof MineLargerMapActivity);
		assertTrue(shows(larger, people));
		ListView rows = find(list, ListView.class, v -> true);
		// The adapter of a ListView with headers counts them in its positions, so index
		// getHeaderViewsCount() is the first data row.
		ImageView line = rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows).findViewById(R.id.line);
		assertEquals(R.drawable.encounter_red_line, shadowOf(line.getDrawable()).getCreatedFromResId()); // drawn as new

		TextView name = find(list, TextView.class, t -> "用户0003".equals(t.getText().toString()));
		clickRow(name);
		// Reads the launched intent without running the activity.
		Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(UserHomePageActivity.class.getName(), profile.getComponent().getClassName());
	}

	/** E2: profile → encounter record with that user → the encounter's detail. */
	@Test
	public void encounterRecordWithOneUserOpensDetail() throws Exception {
		// No XMPP here; the profile and record screens are reached without a chat connection.
		meet("13900000005", "13900000006", false);
		Activity home = start(UserHomePageActivity.class, new Intent(RuntimeEnvironment.getApplication(), UserHomePageActivity.class)
				.putExtra("uid", other.uid));
		waitFor("profile", () -> shows(home, "我们相遇1次"));
		home.findViewById(R.id.meet_record_ll).performClick();
		Activity record = next(home);
		assertTrue(record instanceof EncounterRecordActivity);
		waitFor("record row", () -> EncounterEntity.queryBuilder().list().size() == 1);
		idle();
		// Finds the row by its coordinate text, which starts with the other user's latitude.
		TextView place = find(record, TextView.class, t -> t.getText().toString().contains("39.900"));
		clickRow(place);
		Activity detail = next(record);
		assertTrue(detail instanceof EncounterDetailActivity);
		assertTrue(((TextView) detail.findViewById(R.id.encounter_location)).getText().toString().startsWith("39.900"));
	}

	/** E4: hide from a user on the profile; the user is in the hidden list in settings. */
	@Test
	public void hiddenUserIsListedInSettings() throws Exception {
		meet("13900000007", "13900000008", false);
		Activity home = start(UserHomePageActivity.class, new Intent(RuntimeEnvironment.getApplication(), UserHomePageActivity.class)
				.putExtra("uid", other.uid));
		waitFor("profile", () -> shows(home, "我们相遇1次"));
		home.findViewById(R.id.menuBtnTextView).performClick();
		// The menu opens as a dialog; this picks its entry with the their_stealth text.
		clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), home.getString(R.string.their_stealth));
		waitFor("hidden", () -> Peer.app().call("/encounter/blacklist").optJSONArray("data").length() == 1);

		Activity settings = start(SettingActivity.class);
		settings.findViewById(R.id.not_see).performClick();
		// Idles 200 ms, beyond the 100 ms within which leaving the hidden list asks nothing, so
		// its request goes out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		waitFor("hidden list", () -> shows(settings, "用户0007"));
		assertEquals(View.GONE, settings.findViewById(R.id.user_relation_layout).getVisibility()); // no 加友 button
	}

	/** Clicks the list row that holds view. */
	static void clickRow(android.view.View view) {
		android.view.View v = view;
		// Climbs to the ancestor whose parent is the ListView, which is the row. If view is not
		// inside a ListView, the climb fails with an exception.
		while (!(v.getParent() instanceof ListView)) {
			v = (android.view.View) v.getParent();
		}
		// Clicks the row view itself, so only listeners set on the row react, not the list's
		// item-click listener.
		v.performClick();
	}
}
