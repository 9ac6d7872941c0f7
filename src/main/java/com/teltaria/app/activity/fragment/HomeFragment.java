/*
 * Home timeline: a pull-to-refresh list of posts, a notification header above it, and a comment
 * input bar at the bottom. onViewCreated first shows up to 10 locally stored posts, then starts a
 * network refresh through DataUpdateController. The controller calls back for HomePostApi
 * requests, and load-more pages by the last post's time. The adapter reports post events through
 * HomePostEventListener. addComment opens the bar and scrolls the tapped post to sit just above
 * it, and sending forwards the text to the IpostcommentUi the adapter supplied. The header shows
 * the unread count and the latest notification; it is refreshed on resume and on each
 * RECEIVE_COMMENT broadcast. Keyboard show and hide are detected from ResizeLayout height changes.
 */
package com.teltaria.app.activity.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.teltaria.app.MixinFragment;
import com.teltaria.app.R;
import com.teltaria.app.Settings;
import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.activity.NotifyActivity;
import com.teltaria.app.adapter.HomePostAdapter;
import com.teltaria.app.api.AbstractApi;
import com.teltaria.app.api.HomePostApi;
import com.teltaria.app.helper.NotificationHelper;
import com.teltaria.app.model.dao.CommentEntity;
import com.teltaria.app.model.dao.NotifyModel;
import com.teltaria.app.model.dao.PostEntity;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.updater.DataUpdateController;
import com.teltaria.app.updater.NotificationUpdater;
import com.teltaria.app.util.ImageLoaderProxy;
import com.teltaria.app.view.CommentInputView;
import com.teltaria.app.view.RecyclingImageView;

import se.emilsjolander.sprinkles.QueryBuilder;

public class HomeFragment extends MixinFragment implements HomePostEventListener, CommentInputView.InputListener, DataUpdateController.DataUpdateControllerHelper, ResizeLayout.OnResizeListener {
    private static String TAG = "HomeFragment";
    /**
     * 底部评论输入区域
     */
    private LinearLayout commentLayout;

    private CommentInputView mCommentInputView;

    /**
     * -1 means no scroll is waiting. Any other value is the list row to bring above the input bar
     * once the list shrinks for the keyboard.
     */
    private static final int ADD_COMMENT_POSITION_NONE = -1;
    private int addCommentPosition = ADD_COMMENT_POSITION_NONE;
    /**
     * Height of the tapped item, subtracted so the item's bottom edge lands on the top of the
     * input bar.
     */
    private int addCommentItemHeight;
    private HomePostAdapter adapter;
    private IpostcommentUi ipostcommentUi;
    private PostEntity mCommentPost;
    private CommentEntity mReplyComment;
    private DataUpdateController mController;
    private PullToRefreshListView pullToRefreshListView;
    private RelativeLayout messageLayout;
    private TextView mNotiCountTextView;
    private RecyclingImageView mNotiAvatarImageView;
    private TextView mNotiContentTextView;
    private BroadcastReceiver mCommentReceiver;

    private static final int REQUEST_CODE_NEWCHAT = 2;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout root must be a ResizeLayout, because OnResize below is how keyboard changes
        // are seen.
        ResizeLayout view = (ResizeLayout) inflater.inflate(R.layout.home_fragment, null);
        initView(view);
        view.setOnResizeListener(this);
        //广播提醒
        if(MainActivity.mBroadcaster != null){
            // The receiver is registered on every view creation and unregistered in onDestroyView.
            MainActivity.mBroadcaster.registerReceiver(mCommentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    updateNotReadHeader();
                }
            }, new IntentFilter(MainActivity.RECEIVE_COMMENT));
        }
        return view;
    }

    /**
     * List height seen on the previous onScroll call. A larger value than the current height means
     * the list has shrunk.
     */
    private int lastScrollHeight;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCommentInputView = (CommentInputView) view.findViewById(R.id.commentInputView);
        mCommentInputView.setInputListener(this);
        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.list);
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        // The header row is added before setupController sets the adapter, so it is in place ahead
        // of the posts.
        pullToRefreshListView.getRefreshableView().addHeaderView(getHeadView());
        setupController();
        // Stored posts are shown at once, capped at 10, so the list is not empty while the refresh
        // runs.
        QueryBuilder<PostEntity> queryBuilder = PostEntity.homeQueryBuilder();
        queryBuilder.limit(10);

        mController.setData(queryBuilder.list());
        mController.startRefresh();

        syncNotifications();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateNotReadHeader();
    }

    public void updateNotReadHeader(){

        // Returns early when the header views or the controller do not exist. This covers a resume
        // or broadcast before the view is built, or after destroyController.
        if (messageLayout == null || mNotiCountTextView == null || mController == null)
            return;

        // The unread count is the size of the list that getNotifications(true) returns. A count
        // under 1 hides the header.
        int notReadCount = NotifyModel.getNotifications(true).size();
        if (notReadCount < 1) {
            messageLayout.setVisibility(View.GONE);
        }
        else {
            messageLayout.setVisibility(View.VISIBLE);
        }


        NotifyModel latestNotification = NotifyModel.getLatestNotification();
        if (latestNotification != null) {
            UserEntity sender = latestNotification.getSender();
            String avatar = sender.getAvatar();
            ImageLoaderProxy.displayImage(avatar, mNotiAvatarImageView);

            // Only comment, like and mention types set the text. Any other type keeps the previous
            // text under the new sender's avatar.
            if (latestNotification.getType().intValue() == NotificationHelper.NotificationType.NotificationType_Comment.getValue()) {
                mNotiContentTextView.setText(sender.getRemarkOrDisplayName() + " 回复了你");

            } else if (latestNotification.getType().intValue() == NotificationHelper.NotificationType.NotificationType_Like.getValue()) {
                mNotiContentTextView.setText(sender.getRemarkOrDisplayName() + " 赞了你");

            } else if (latestNotification.getType().intValue() == NotificationHelper.NotificationType.NotificationType_Mention.getValue()) {
                mNotiContentTextView.setText(sender.getRemarkOrDisplayName() + " 发布动态提到了你");

            }

        }
        // The count text is updated even while the header is hidden.
        mNotiCountTextView.setText(notReadCount + "条新消息");
    }

    private void syncNotifications(){
        NotificationUpdater.syncTimelineNotification();
    }

    private View getHeadView() {
        View home_head = LayoutInflater.from(getActivity()).inflate(R.layout.home_head, null);
        messageLayout = (RelativeLayout) home_head.findViewById(R.id.messageLayout);
        messageLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().startActivity(new Intent(getActivity(),NotifyActivity.class));
            }
            
        });
        mNotiCountTextView = (TextView) home_head.findViewById(R.id.messageNumber);
        mNotiAvatarImageView = (RecyclingImageView) home_head.findViewById(R.id.avatarView);
        mNotiContentTextView = (TextView) home_head.findViewById(R.id.messageContent);

        return home_head;
    }


    private void setupController() {
        adapter = new HomePostAdapter(getActivity(), this);
        pullToRefreshListView.getRefreshableView().setAdapter(adapter);
        mController = new DataUpdateController<PostEntity>(getActivity(), pullToRefreshListView, adapter, this);
        pullToRefreshListView.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // While no scroll is waiting, any scroll-state change closes the bar and the
                // keyboard. While one is waiting, the scroll that the keyboard's resize causes
                // must not close the bar just opened.
                if (addCommentPosition == ADD_COMMENT_POSITION_NONE) {//没有待定位的评论时滚动，隐藏评论输入界面
                    commentLayout.setVisibility(View.GONE );
                    mCommentInputView.dismissInput();
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This runs only when a scroll is waiting and the list got shorter since the last
                // call, which is the keyboard appearing.
                if (addCommentPosition != ADD_COMMENT_POSITION_NONE
                        && lastScrollHeight > view.getHeight()) {
                    if (view instanceof ListView) {
                        final ListView listView = (ListView) view;
                        // Posting the work defers the reposition until after the current scroll
                        // callback and layout. The list's height then already reflects the
                        // keyboard.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // Worked example: a list 1100 high, a 100-high bar and a 300-high
                                // item give a top offset of 700. The item then spans 700 to 1000,
                                // which is right above the bar. The waiting position is then
                                // cleared so this happens once.
                                listView.setSelectionFromTop(addCommentPosition, listView.getHeight() - commentLayout.getHeight() - addCommentItemHeight);
                                addCommentPosition = ADD_COMMENT_POSITION_NONE;
                            }
                        }, 0);

                    }
                }
                lastScrollHeight = view.getHeight();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The controller is destroyed here, and the list's adapter is cleared and its reference
        // dropped. The broadcast receiver is handled in onDestroyView instead.
        destroyController();
    }

    private void destroyController() {
        if (mController != null) {
            mController.destroy();
            mController = null;
        }
        if (pullToRefreshListView != null) {
            pullToRefreshListView.setAdapter(null);
            pullToRefreshListView = null;
        }
    }

    private void initView(View view) {
        commentLayout = (LinearLayout) view.findViewById(R.id.commentLayout);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mCommentReceiver != null) {
            // Clearing the field lets the next onCreateView register a fresh receiver without
            // reusing this one.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mCommentReceiver);
            mCommentReceiver = null;
        }
    }

    @Override
    public void onPause() {
        // Leaving the screen always closes the bar and the keyboard.
        commentLayout.setVisibility(View.GONE );
        mCommentInputView.dismissInput();
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void addComment(int position, int itemHeight, final IpostcommentUi ipostcommentUi, final PostEntity post, CommentEntity replyComment) {
        mCommentPost = post;
        this.ipostcommentUi = ipostcommentUi;
        mReplyComment = replyComment;
        if (replyComment == null) {
            mCommentInputView.setEditHint("回复 " + post.getSender().getRemarkOrDisplayName());
        } else {
            mCommentInputView.setEditHint("回复 " + replyComment.getSender().getRemarkOrDisplayName());
        }
        if (commentLayout.getVisibility() == View.VISIBLE) {
            pullToRefreshListView.getRefreshableView().setSelectionFromTop(position + 2,
                    pullToRefreshListView.getRefreshableView().getHeight() - commentLayout.getHeight() - itemHeight);
        } else {
            commentLayout.setVisibility(View.VISIBLE );
            addCommentPosition = position + 2;
            addCommentItemHeight = itemHeight;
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
    public void reloadLikesForPost(Long postId, boolean like) {
        adapter.reloadPostLikesForPostEntity(postId);
    }

    /**
     * Returns true only when the press was used to close an open comment bar.
     */
    public boolean dispatchBackKey() {
        boolean interceptEvent = false;
        if (commentLayout.getVisibility() == View.VISIBLE) {
            commentLayout.setVisibility(View.GONE );
            mCommentInputView.dismissInput();
            interceptEvent = true;
        }
        return interceptEvent;
    }

    // 发表评论
    private void sendComment(final String content) {
        // Uses the post, reply and IpostcommentUi stored by the latest addComment call, so
        // addComment must have run first.
        ipostcommentUi.sendComment(mCommentPost, mReplyComment, content);
        commentLayout.setVisibility(View.GONE );
        mCommentInputView.dismissInput();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onSendClick(String message) {
        sendComment(message);
    }

    @Override
    public AbstractApi getRefreshRequestApi() {
        HomePostApi api = new HomePostApi();
        api.setType("1");
        return api;
    }

    @Override
    public AbstractApi getLoadMoreRequestApi() {
        // Load-more asks for posts older than the last loaded one by passing its time as the max.
        // It needs at least one post already loaded.
        PostEntity lastEntity = (PostEntity) mController.getLastData();
        HomePostApi api = new HomePostApi();
        api.setMax(lastEntity.getTime());
        api.setType("1");
        return api;
    }

    @Override
    public void OnResize(int w, int h, int oldw, int oldh) {

        // An old height of 0 is the first layout and is ignored. A shrink counts as the keyboard
        // appearing and stores its height, so going from 1800 to 1100 saves 700. Any growth counts
        // as it disappearing.
        if (oldh != 0) {
            if (oldh > h) {
                // 软键盘弹出，记录键盘高度
                mCommentInputView.keyboardDidAppear();
                Settings.setInt("keyboard_height", oldh - h);
            } else {
                // 软键盘消失
                mCommentInputView.keyboardDidDisappear();
            }
        }

    }
}
