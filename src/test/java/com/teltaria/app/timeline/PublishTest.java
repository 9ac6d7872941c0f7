/*
 * Publishes a post through PublishActivity, opened from the main screen's header button, and finds
 * it at the top of the home tab. The test installs three device photos and waits until the friend
 * list is stored, so that the mention list can offer the friend. It tries an empty post first,
 * then fills in text, picks two photos and ticks one friend. After the publish screen closes, a
 * refresh must show the new post above the friend's older one, with two image paths, an Image2 row
 * and an Ats row.
 */
package com.teltaria.app.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.teltaria.app.Peer;
import com.teltaria.app.R;
import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.activity.PublishActivity;
import com.teltaria.app.adapter.HomePostAdapter.PostShowItem.PostItemType;
import com.teltaria.app.model.dao.AtModel;
import com.teltaria.app.model.dao.PostEntity;
import com.teltaria.app.model.dao.UserEntity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


public class PublishTest extends TimelineTestBase {

	/** B2: text, two photos from the device and a friend mentioned; the post comes first at home. */
	@Test
	public void publishFromHeaderButtonAppearsAtTop() throws Exception {
		Peer friend = Peer.login("13900000012");
		friend.befriend(Peer.login("13900000011"));
		// These three photos fill the grid after its camera tile, giving four cells.
		DevicePhotos.install(3);
		MainActivity main = login("13900000011");
		friend.post("older", 0);
		waitFor("friend list", () -> UserEntity.getFriends().size() == 1);

		main.findViewById(R.id.headerAction).performClick();
		Activity publish = next(main);
		assertTrue(publish instanceof PublishActivity);
		// Advances the main looper by one second, so that tasks posted with a delay up to then run
		// before the views are read.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		View root = publish.findViewById(R.id.ok_button).getRootView();

		// empty: refused with a message, nothing sent
		publish.findViewById(R.id.ok_button).performClick();
		AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(visibleTexts(refused.getWindow().getDecorView()).contains(publish.getString(R.string.cannt_post_empty_content)));
		refused.dismiss();
		// The refusal keeps the publish screen open.
		assertFalse(publish.isFinishing());

		((EditText) root.findViewById(R.id.contentEditText)).setText("hello world");
		GridView grid = (GridView) root.findViewById(R.id.imageGridView);
		assertEquals(4, grid.getAdapter().getCount()); // camera tile + device photos
		// Positions 1 and 3 are device photos and position 0 is the camera tile, so exactly two
		// photos are picked.
		grid.getAdapter().getView(1, null, grid).performClick();
		grid.getAdapter().getView(3, null, grid).performClick();
		ListView friends = (ListView) root.findViewById(R.id.listView);
		ListAdapter fa = friends.getAdapter();
		// Walks every row of the mention list and ticks only the one that shows the friend's name.
		for (int i = 0; i < fa.getCount(); i++) {
			View v = fa.getView(i, null, friends);
			if (visibleTexts(v).contains("用户0012")) {
				v.findViewById(R.id.checkBox).performClick();
			}
		}
		assertEquals("1", ((android.widget.TextView) root.findViewById(R.id.atCountTextView)).getText().toString());
		publish.findViewById(R.id.ok_button).performClick();
		waitFor("posted", publish::isFinishing);

		PullToRefreshListView list = list(tab(main, 0).getView(), R.id.list);
		pull(list, true);
		// Two posts are expected, the new one and the friend's older one, and the new one must
		// come first.
		waitFor("refresh", () -> postIds(posts(list)).size() == 2);
		long id = postIds(posts(list)).get(0);
		PostEntity post = PostEntity.getRowByPostId(id);
		assertEquals("hello world", post.getText());
		// Image paths are stored comma-separated, so two parts mean both photos were kept.
		assertEquals(2, post.getImagepath().split(",").length);
		assertTrue(row(list, id, PostItemType.PostItemTypeImage2, 0) != null);
		assertEquals(friend.uid, (long) AtModel.getList(id).get(0).getUid());
		assertTrue(row(list, id, PostItemType.PostItemTypeAts, 0) != null);
	}
}
