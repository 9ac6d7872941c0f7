/*
 * Shows a single post with its comments and likes, and lets the user reply through a comment bar
 * pinned below the list. setPostId must be called before the view is created, because
 * onViewCreated seeds the DataUpdateController with that post alone. Adapter events call
 * addComment, which records the reply target and either scrolls at once or waits for the keyboard.
 * OnResize tracks the keyboard, and the scroll listener then aligns the commented item above the
 * bar. The remaining event callbacks forward to the HomePostAdapter.
 */
package com.teltaria.app.activity.fragment.nofify;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.teltaria.app.MixinFragment;
import com.teltaria.app.R;
import com.teltaria.app.Settings;
import com.teltaria.app.activity.fragment.HomePostEventListener;
import com.teltaria.app.activity.fragment.IpostcommentUi;
import com.teltaria.app.activity.fragment.ResizeLayout;
import com.teltaria.app.adapter.HomePostAdapter;
import com.teltaria.app.api.AbstractApi;
import com.teltaria.app.model.dao.CommentEntity;
import com.teltaria.app.model.dao.PostEntity;
import com.teltaria.app.updater.DataUpdateController;
import com.teltaria.app.view.CommentInputView;

import java.util.ArrayList;
import java.util.List;

public class NotifyDetailFragment extends MixinFragment implements
		HomePostEventListener, CommentInputView.InputListener, ResizeLayout.OnResizeListener,
		DataUpdateController.DataUpdateControllerHelper {
	private static final String TAG = "NotifyDetailFragment";
	private PostEntity postEntity;
	private HomePostAdapter adapter;
	private long mPostId;
	private IpostcommentUi ipostcommentUi;
	private PullToRefreshListView pullToRefreshListView;
	private LinearLayout commentLayout;
	private CommentInputView mCommentInputView;
	private CommentEntity mReplyComment;
	/**
	 * Marks that no scroll is pending after the comment bar was opened.
	 */
	private static final int ADD_COMMENT_POSITION_NONE = -1;
	private int addCommentPosition = ADD_COMMENT_POSITION_NONE;
	/**
	 * Visible height of the item being commented on, used to place its bottom just above the bar.
	 */
	private int addCommentItemHeight;
	/**
	 * List height seen on the previous scroll callback; a drop means the keyboard has shrunk the
	 * list.
	 */
	private int lastScrollHeight;
	private DataUpdateController mController;

	public void setPostId(long postId) {
		mPostId = postId;
		// If the post is not stored locally, any earlier post is kept, and the list starts empty
		// when none was ever set.
		PostEntity post = PostEntity.getRowByPostId(postId);
		if (post != null) {
			postEntity = post;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {

		ResizeLayout view = (ResizeLayout) inflater.inflate(
				R.layout.user_timeline_fragment, null);
		view.setOnResizeListener(this);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		commentLayout = (LinearLayout) view.findViewById(R.id.commentLayout);
		mCommentInputView = (CommentInputView) view.findViewById(R.id.commentInputView);
		mCommentInputView.setInputListener(this);
		pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_to_refresh);
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		// setupController installs another scroll listener right after this; the list view holds
		// only one, so that later listener takes over.
		pullToRefreshListView.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				commentLayout.setVisibility(View.GONE);
				mCommentInputView.dismissInput();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});
		setupController();

		// The list holds only the one post; with none stored it starts empty.
		List data = new ArrayList<PostEntity>();
		if (postEntity != null)
			data.add(postEntity);
		mController.setData(data);
	}

	@Override
	public void onPause() {
		// Hides the bar and keyboard so they are not left open when the fragment returns.
		commentLayout.setVisibility(View.GONE);
		mCommentInputView.dismissInput();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		destroyController();
	}

	private void setupController() {
		adapter = new HomePostAdapter(getActivity(), this);
		pullToRefreshListView.setAdapter(adapter);
		mController = new DataUpdateController<>(getActivity(), pullToRefreshListView, adapter, this);
		pullToRefreshListView.getRefreshableView().setOnScrollListener(
				new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						// While a scroll is pending the bar must stay open, since the keyboard
						// appearing itself triggers these callbacks.
						if (addCommentPosition == ADD_COMMENT_POSITION_NONE) {
							commentLayout.setVisibility(View.GONE);
							mCommentInputView.dismissInput();
						}
					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						// The list shrank (keyboard shown): scroll the commented item above the input
						if (addCommentPosition != ADD_COMMENT_POSITION_NONE
								&& lastScrollHeight > view.getHeight()) {
							if (view instanceof ListView) {
								final ListView listView = (ListView) view;
								Handler handler = new Handler();
								// Posting defers the scroll until the current layout pass
								// finishes. Example: with a list height of 1200, a bar of 100 and
								// an item of 300, the item's top lands at 800, so its bottom
								// touches the bar. The pending position is then cleared.
								handler.postDelayed(new Runnable() {

									@Override
									public void run() {
										listView.setSelectionFromTop(
												addCommentPosition,
												listView.getHeight()
														- commentLayout
																.getHeight()
														- addCommentItemHeight);
										addCommentPosition = ADD_COMMENT_POSITION_NONE;
									}
								}, 0);
								
							}
						}
						lastScrollHeight = view.getHeight();
					}
				});
	}

	private void destroyController() {
		if (mController != null) {
			mController.destroy();
			mController = null;
		}
	}

	@Override
	public void onSendClick(String commentContent) {
		sendComment(commentContent);
	}

	private void sendComment(String commentContent) {
		ipostcommentUi.sendComment(postEntity, mReplyComment, commentContent);
		commentLayout.setVisibility(View.GONE);
		mCommentInputView.dismissInput();
	}

	@Override
	public void addComment(int position, int visibleHeight,
			IpostcommentUi ipostcommentUi, PostEntity post,
			CommentEntity replyComment) {
		// The hint is the reply prefix plus the name of the comment's sender, or of the post's
		// sender when replying to the post itself.
		String title = "";
		postEntity = post;
		this.ipostcommentUi = ipostcommentUi;
		mReplyComment = replyComment;
		if (replyComment == null) {
			title = "回复 " + post.getSender().getRemarkOrDisplayName();
		} else {
			title = "回复 " + replyComment.getSender().getRemarkOrDisplayName();
		}
		mCommentInputView.setEditHint(title);

		// With the bar already open, the keyboard has already shrunk the list, so the item is
		// scrolled at once. Otherwise the bar is shown and the scroll waits for the list to
		// shrink.
		if (commentLayout.getVisibility() == View.VISIBLE) {
			pullToRefreshListView.getRefreshableView().setSelectionFromTop(
					position,
					pullToRefreshListView.getRefreshableView().getHeight()
							- commentLayout.getHeight() - visibleHeight);
		} else {
			commentLayout.setVisibility(View.VISIBLE);
			addCommentPosition = position;
			addCommentItemHeight = visibleHeight;
		}
	}

	@Override
	public void reloadCommentForPost(Long postId) {
		adapter.reloadPostCommentsForPostEntity(postId);
	}

	@Override
	public void expandCommentForPost(Long postId) {
		adapter.expandingCommentsForPostEntity(postId);
	}

	@Override
	public void deleteCommentForPost(Long postId, Long commentId) {
		adapter.deleteCommentForPostEntity(postId, commentId);
	}

	@Override
	public void deletePost(Long postId) {
		adapter.deletePost(postId);
	}

	@Override
	public void expandLikesForPost(Long postId) {
		adapter.expandingLikesForPostEntity(postId);
	}

	@Override
	public void reloadLikesForPost(Long postId, boolean isDelete) {
		adapter.reloadPostLikesForPostEntity(postId);
	}

	@Override
	public void OnResize(int w, int h, int oldw, int oldh) {
		// A zero old height is the first layout, not a keyboard change. A shrink from 1800 to 1100
		// counts as the keyboard appearing and stores 700 as its height.
		if (oldh != 0) {
			if (oldh > h) {
				mCommentInputView.keyboardDidAppear();
				Settings.setInt("keyboard_height", (oldh - h));
			} else {
				mCommentInputView.keyboardDidDisappear();
			}
		}
	}

	@Override
	public AbstractApi getRefreshRequestApi() {
		return null;
	}

	@Override
	public AbstractApi getLoadMoreRequestApi() {
		return null;
	}

}
