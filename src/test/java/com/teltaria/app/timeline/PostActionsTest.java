/*
 * Exercises what a user does to one post in the home list: like and unlike, comment and reply,
 * delete an own comment, report or delete through the post menu, and page through pictures. Each
 * test first calls friendPost, which logs in, befriends a second account, has it post once and
 * refreshes the home tab. That call fills the shared fields main, me, friend and list, which every
 * later helper reads. Checks go both to the local tables and to the server's copy of the post
 * through detail.
 */
package com.teltaria.app.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.teltaria.app.Peer;
import com.teltaria.app.R;
import com.teltaria.app.activity.ImageShowActivity;
import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.adapter.HomePostAdapter.PostShowItem;
import com.teltaria.app.adapter.HomePostAdapter.PostShowItem.PostItemType;
import com.teltaria.app.model.dao.CommentEntity;
import com.teltaria.app.model.dao.LikeModel;
import com.teltaria.app.model.dao.PostEntity;
import com.teltaria.app.view.imageshow.SlideShowImage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;


public class PostActionsTest extends TimelineTestBase {
	/**
	 * These are set by friendPost, so each helper below needs it to have run earlier in the same
	 * test.
	 */
	private MainActivity main;
	private Peer me;
	private Peer friend;
	private PullToRefreshListView list;

	/** Logs in, makes a friend who posts, and refreshes the home tab. */
	private long friendPost(String text, int pictures) throws Exception {
		main = login("13900000021");
		me = Peer.app();
		friend = Peer.login("13900000022");
		friend.befriend(me);
		long id = friend.post(text, pictures);
		list = list(tab(main, 0).getView(), R.id.list);
		// One post is expected: the friend's post just made.
		refresh(1);
		return id;
	}

	private void refresh(int posts) {
		pull(list, true);
		// Also waits for the refresh indicator to stop, so the next action starts with the list no
		// longer refreshing.
		waitFor("refresh", () -> postIds(posts(list)).size() == posts && !list.isRefreshing());
	}

	private JSONObject detail(long id) {
		// Asks the server as the friend, so the answer reflects what the server holds and not the
		// local cache.
		return Peer.ok(friend.call("/timeline/detail", "post_id", id));
	}

	/** B3: like then unlike; the liker row and the server follow, also after a refresh. */
	@Test
	public void likeAndUnlike() throws Exception {
		long id = friendPost("like me", 0);
		// a like status never set (a post without like_status) shows, and is liked, as not liked
		((PostShowItem) posts(list).getItem(0)).postAssistItem.mPostEntity.setLikeStatus(null);
		row(list, id, PostItemType.PostItemTypeFooter, 0).findViewById(R.id.likeBtn_layout).performClick();
		// The local like count changes right after the click, before the server is waited for.
		assertEquals(1, LikeModel.getCount(id));
		assertTrue(row(list, id, PostItemType.PostItemTypeLikes, 0) != null);
		waitFor("server like", () -> detail(id).optJSONArray("like_users").length() == 1);
		// The refresh stores the post again from server data, so the like must be known to the
		// server as well as kept locally.
		refresh(1);
		assertEquals(1, LikeModel.getCount(id));
		assertEquals(1, (int) PostEntity.getRowByPostId(id).getLikeStatus());

		row(list, id, PostItemType.PostItemTypeFooter, 0).findViewById(R.id.likeBtn_layout).performClick();
		assertEquals(0, LikeModel.getCount(id));
		assertNull(row(list, id, PostItemType.PostItemTypeLikes, 0));
		waitFor("server unlike", () -> detail(id).optJSONArray("like_users").length() == 0);
		refresh(1);
		assertEquals(0, LikeModel.getCount(id));
	}

	/** B4 + B5: comment, reply to the friend's comment, then delete the own comment (PopFragment). */
	@Test
	public void commentReplyAndDeleteOwnComment() throws Exception {
		long id = friendPost("talk", 0);
		// The friend's comment is added straight on the server, and the refresh brings it in as
		// comment row 0.
		Peer.ok(friend.call("/comment/add", "post_id", id, "text", "first"));
		refresh(1);

		row(list, id, PostItemType.PostItemTypeFooter, 0).findViewById(R.id.commentBtn_layout).performClick();
		send("nice");
		waitFor("comment", () -> CommentEntity.getList(id).size() == 2);
		// The own comment goes after the friend's, as comment row 1.
		assertTrue(visibleTexts(row(list, id, PostItemType.PostItemTypeComments, 1)).toString().contains("nice"));

		// Tapping the friend's comment turns the input into a reply to that user, which the hint
		// shows.
		row(list, id, PostItemType.PostItemTypeComments, 0).findViewById(R.id.commentTextView).performClick();
		EditText input = (EditText) main.findViewById(R.id.commentText);
		assertEquals("回复 用户0022", input.getHint().toString());
		send("thanks");
		waitFor("reply", () -> CommentEntity.getList(id).size() == 3);
		CommentEntity reply = CommentEntity.getList(id).get(2);
		// The reply targets the friend, the author of the tapped comment.
		assertEquals(friend.uid, (long) reply.getReplyToUid());
		assertEquals(3, detail(id).optJSONArray("comments").length());

		// Row 2 is the own reply; tapping it opens the pop-up that holds the delete action.
		row(list, id, PostItemType.PostItemTypeComments, 2).findViewById(R.id.commentTextView).performClick();
		idle();
		main.findViewById(R.id.popDelete).performClick();
		// the row goes in the callback that follows the local delete
		waitFor("deleted", () -> row(list, id, PostItemType.PostItemTypeComments, 2) == null);
		assertEquals(2, CommentEntity.getList(id).size());
		assertEquals(2, detail(id).optJSONArray("comments").length());
	}

	private void send(String text) {
		((EditText) main.findViewById(R.id.commentText)).setText(text);
		main.findViewById(R.id.send).performClick();
	}

	/** B6: the menu of a friend's post reports it; the menu of one's own post deletes it. */
	@Test
	public void reportFriendsPostAndDeleteOwn() throws Exception {
		long id = friendPost("spam", 0);
		long own = me.post("mine", 0);
		refresh(2);

		menu(id);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("reported", () -> visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains(main.getString(R.string.report_spam_success)));

		menu(own);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The own post leaves the list once the main looper runs, while the stored row is waited
		// for on the next line.
		assertEquals(1, postIds(posts(list)).size());
		waitFor("deleted", () -> PostEntity.getRowByPostId(own) == null);
		refresh(1);
		// After a refresh only the friend's post remains, so the server delete went through too.
		assertEquals(id, (long) postIds(posts(list)).get(0));
	}

	/** Opens a post's menu and picks its only entry (delete for own posts, report for others'). */
	private void menu(long id) {
		row(list, id, PostItemType.PostItemTypeHeader, 0).findViewById(R.id.postMenuBtn).performClick();
		Dialog menu = ShadowDialog.getLatestDialog();
		// Picks the entry by view id 0 in the menu dialog's view tree.
		menu.getWindow().getDecorView().findViewById(0).performClick();
		idle();
	}

	/** B7: a tap on the second picture opens the viewer there; it pages through all three. */
	@Test
	public void imageViewerPages() throws Exception {
		long id = friendPost("pictures", 3);
		// imageFrame_1 holds the second of the three pictures, so tapping its child opens the
		// viewer at index 1.
		ViewGroup frame = (ViewGroup) row(list, id, PostItemType.PostItemTypeImage3, 0).findViewById(R.id.imageFrame_1);
		frame.getChildAt(0).performClick();
		Activity viewer = next(main);
		assertTrue(viewer instanceof ImageShowActivity);
		ViewPager pager = find(viewer, ViewPager.class, v -> true);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(2);
		idle();
		assertEquals(2, pager.getCurrentItem());
		int pages = 0;
		for (int i = 0; i < pager.getChildCount(); i++) {
			pages += pager.getChildAt(i) instanceof SlideShowImage ? 1 : 0;
		}
		// Counts the pages built as SlideShowImage children; at least two must exist once the
		// pager sits on the last of three.
		assertTrue(pages >= 2);
	}
}
