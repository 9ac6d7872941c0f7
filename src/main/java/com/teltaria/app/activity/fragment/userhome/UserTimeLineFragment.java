/*
 * Shows one user's posts in a pull-to-refresh list with an inline comment bar. When the view is
 * created it titles the screen with the user's name if a cached user is found, then seeds a
 * DataUpdateController with up to 20 locally stored posts for mUserId and starts a refresh. The
 * controller calls back into getRefreshRequestApi and getLoadMoreRequestApi to build its network
 * requests. Post rows call addComment to open the comment bar; the target row waits in
 * addCommentPosition until the list shrinks for the keyboard, and is then scrolled to sit just
 * above the bar. setUserId must be called before the view is created.
 */
package com.teltaria.app.activity.fragment.userhome;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import com.teltaria.app.api.GetUserTimeLineApi;
import com.teltaria.app.model.dao.CommentEntity;
import com.teltaria.app.model.dao.PostEntity;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.updater.DataUpdateController;
import com.teltaria.app.util.EmojiFactory;
import com.teltaria.app.view.CommentInputView;

import se.emilsjolander.sprinkles.QueryBuilder;

public class UserTimeLineFragment extends MixinFragment implements HomePostEventListener,
		DataUpdateController.DataUpdateControllerHelper,CommentInputView.InputListener,ResizeLayout.OnResizeListener {
	private static final String TAG = "UserTimeLineFragment";

	/**
	 * Whose timeline is shown; it stays 0 if setUserId was never called.
	 */
	private long mUserId;
	/**
	 * Stays null when no cached user exists, in which case the title is left as laid out.
	 */
	private UserEntity mUser;

	private PullToRefreshListView pullToRefreshListView;

	private HomePostAdapter adapter;

	private DataUpdateController mController;

	private CommentInputView mCommentInputView;

	private LinearLayout commentLayout;

	private static final int ADD_COMMENT_POSITION_NONE = -1;
	/**
	 * ListView row to scroll into place once the keyboard shrinks the list; NONE means no scroll
	 * is pending, which also lets scroll-state changes close the comment bar.
	 */
	private int addCommentPosition = ADD_COMMENT_POSITION_NONE;
	/**
	 * Height of the row that opened the comment bar, subtracted so the bottom of that row lines up
	 * with the top of the bar.
	 */
	private int addCommentItemHeight;

	private IpostcommentUi ipostcommentUi;
	private PostEntity postEntity;
	private CommentEntity mReplyComment;
	/**
	 * List height seen by the previous onScroll call, compared with the current height to detect
	 * that the list got shorter.
	 */
	private int lastScrollHeight;

	
	public void setUserId(long userId) {
		this.mUserId = userId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		UserEntity ue = UserEntity.getUser(mUserId);
		if (ue != null) {
			mUser = ue;
		}
		// Cast to ResizeLayout so this fragment receives the size changes that OnResize turns into
		// keyboard shown or hidden.
		ResizeLayout view=(ResizeLayout) inflater.inflate(R.layout.user_timeline_fragment, null);
		view.setOnResizeListener(this);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (mUser != null) {
			((TextView) view.findViewById(R.id.titleTextView))
					.setText(EmojiFactory.convertToEmojiText(getActivity(),
							mUser.getRemarkOrDisplayName() + "的动态"));
		}
		commentLayout = (LinearLayout) view.findViewById(R.id.commentLayout);
		mCommentInputView = (CommentInputView) view.findViewById(R.id.commentInputView);
		mCommentInputView.setInputListener(this);
		pullToRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.pull_to_refresh);
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

		setupController();

		// The first 20 locally stored posts are shown at once, before the network refresh started
		// below replaces or extends them.
		QueryBuilder<PostEntity> queryBuilder = PostEntity
				.queryBuilderByUid(mUserId).limit(20);

		mController.setData(queryBuilder.list());

		// 下拉刷新
		mController.startRefresh();

	}
	
	@Override
	public void onPause() {
		// Closes the bar and the keyboard when leaving, so neither is still open when the fragment
		// comes back.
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
		// The controller owns loading into the adapter and asks this fragment, through the helper
		// interface, for the refresh and load-more requests.
		mController = new DataUpdateController<PostEntity>(getActivity(), pullToRefreshListView,
				adapter, this);
		pullToRefreshListView.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// While a scroll to the commented row is still pending, scrolling does not close
				// the comment bar.
				if(addCommentPosition==ADD_COMMENT_POSITION_NONE){
					commentLayout.setVisibility(View.GONE);
					mCommentInputView.dismissInput();
				}				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if(addCommentPosition!=ADD_COMMENT_POSITION_NONE){
					// The list is now shorter than on the previous call, as happens when the
					// keyboard takes up space.
					if(lastScrollHeight>view.getHeight() && view instanceof ListView){
						final ListView listView=(ListView) view;
						// Posting with no delay runs the repositioning after the current onScroll
						// callback has returned.
						new Handler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								// Example: list 800 px, bar 100 px, row 150 px gives a top of 550,
								// so the row ends at 700, exactly where the bar begins.
								listView.setSelectionFromTop(addCommentPosition,
										listView.getHeight() - commentLayout.getHeight()
												- addCommentItemHeight);
								// Cleared so a later shrink does not scroll again and scroll
								// gestures can close the bar again.
								addCommentPosition=ADD_COMMENT_POSITION_NONE;
							}
						}, 0);
					}
				}
				lastScrollHeight=view.getHeight();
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
	public void onSendClick(String text) {
		sendComment(text);
	}
	
	private void sendComment(String text){
		// Uses the post, the reply target and the callback saved by the most recent addComment
		// call.
		ipostcommentUi.sendComment(postEntity, mReplyComment, text);
		commentLayout.setVisibility(View.GONE);
		mCommentInputView.dismissInput();
	}
	

	@Override
	public void addComment(int position, int itemHeight,IpostcommentUi ipostcommentUi,PostEntity post,CommentEntity replyComment) {
		this.postEntity=post;
		this.ipostcommentUi=ipostcommentUi;
		this.mReplyComment=replyComment;
		// A null replyComment means a reply to the post itself, so the hint names the post's
		// sender; otherwise it names the comment's sender.
		if(replyComment==null){
			mCommentInputView.setEditHint("回复 "+post.getSender().getRemarkOrDisplayName());
		}else{
			mCommentInputView.setEditHint("回复 "+replyComment.getSender().getRemarkOrDisplayName());
		}
		// If the bar is already open, the keyboard space is already taken, so the row is
		// positioned at once; otherwise the bar is shown and positioning waits for onScroll to see
		// the list shrink.
		if (commentLayout.getVisibility() == View.VISIBLE) {
			pullToRefreshListView
					.getRefreshableView()
					.setSelectionFromTop(
							position+1,
							pullToRefreshListView.getRefreshableView().getHeight()
									- commentLayout.getHeight() - itemHeight);
		} else {
			commentLayout.setVisibility(View.VISIBLE);
			addCommentPosition=position+1;
			addCommentItemHeight=itemHeight;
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
	public void reloadLikesForPost(Long postId,boolean like) {
		adapter.reloadPostLikesForPostEntity(postId);
	}

	@Override
	public void OnResize(int w, int h, int oldw, int oldh) {
		// An old height of 0 means the first layout, with no keyboard change to report.
		if(oldh==0){
			return;
		}
		if(oldh>h){
			//	show inputKeybord
			mCommentInputView.keyboardDidAppear();
			// Example: a height change from 1200 to 800 stores 400 as keyboard_height.
			Settings.setInt("keyboard_height", oldh-h);
		}else{
			//dismiss input keyboard
			mCommentInputView.keyboardDidDisappear();
			
		}
		
	}

	@Override
	public AbstractApi getRefreshRequestApi() {
		GetUserTimeLineApi param = new GetUserTimeLineApi();
		param.setUid(mUserId);
		return param;
	}

	@Override
	public AbstractApi getLoadMoreRequestApi() {
		// This is the oldest post loaded so far; when there is none, a null request is returned.
		PostEntity entity = (PostEntity) mController.getLastData();
		GetUserTimeLineApi param = null;
		if (entity != null) {
			param = new GetUserTimeLineApi();
			param.setUid(mUserId);
			// The last post's time is used as the upper bound, so the next page is older posts.
			param.setMax(entity.getTime());
		}
		return param;
	}

}
