/*
 * Tests planting and recycling mines on the screen opened from discover row 2. Each step is
 * checked in the view, where the child count of mine_mymine falls as mines are planted, and on the
 * server through minelist. mines() queries the server again on every call, so each read sees the
 * current list.
 */
package com.teltaria.app.discover;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.teltaria.app.Peer;
import com.teltaria.app.R;
import com.teltaria.app.activity.fragment.discover.MineActivity;
import com.teltaria.app.activity.fragment.discover.adapter.DiscoverAdapter;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;


public class MineTest extends DiscoverTestBase {

	private static JSONArray mines() {
		return Peer.app().call("/encounter/minelist").optJSONArray("data");
	}

	/** E3 + flags: plant three mines (flags 1, 2, 3), a fourth is refused, one recycled frees its flag. */
	@Test
	public void plantRecycleAndReuseMineFlags() throws Exception {
		loginWithServices("13900000011", false);
		moveTo(39.9, 116.4);
		ListView discover = find(main, ListView.class, l -> l.getAdapter() instanceof DiscoverAdapter);
		discover.performItemClick(null, 2, 2);
		MineActivity mine = (MineActivity) next(main);
		LinearLayout left = (LinearLayout) mine.findViewById(R.id.mine_mymine);
		// Starts with three unplanted mines; after planting n of them, 3 - n remain.
		waitFor("mine list", () -> left.getChildCount() == 3);
		for (int n = 1; n <= 3; n++) {
			mine.findViewById(R.id.mine_putmine).performClick();
			// A final copy of n, so the lambda below can capture it.
			final int planted = n;
			waitFor("mine " + n, () -> left.getChildCount() == 3 - planted);
		}
		JSONArray l = mines();
		assertEquals(3, l.length());
		assertEquals(mine.getString(R.string.empty_mine), ((TextView) mine.findViewById(R.id.mine_remaining)).getText().toString());
		mine.findViewById(R.id.mine_putmine).performClick();
		// The fourth plant is refused with a toast carrying the same empty_mine text.
		assertEquals(mine.getString(R.string.empty_mine), ShadowToast.getTextOfLatestToast());

		// recycle one mine through its marker's info window; the next mine takes its flag again
		Marker planted = null;
		for (Marker m : find(mine, MapView.class, v -> true).getMap().getMapScreenMarkers()) {
			// Takes the first marker that has an object attached, skipping markers with none.
			if (planted == null && m.getObject() != null) {
				planted = m;
			}
		}
		View window = mine.getInfoWindow(planted);
		window.findViewById(R.id.mine_recyle).performClick();
		// Recycling returns one mine, so the count goes from 0 to 1 while the server list drops to
		// 2.
		waitFor("recycled", () -> left.getChildCount() == 1);
		assertEquals(2, mines().length());
		mine.findViewById(R.id.mine_putmine).performClick();
		waitFor("replanted", () -> left.getChildCount() == 0);
		int flags = 0;
		for (int i = 0; i < 3; i++) {
			// Sets one bit per flag. Flags 1, 2 and 3 give 2|4|8 = 0b1110, so any duplicate, or a
			// flag of 0 or 4, changes the mask.
			flags |= 1 << mines().optJSONObject(i).optInt("flag");
		}
		assertEquals(0b1110, flags);
	}
}
