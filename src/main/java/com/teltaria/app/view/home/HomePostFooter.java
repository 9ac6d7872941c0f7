/*
 * Binds a post's like and comment buttons and carries out both actions. fillView caches the
 * buttons in a ViewHolder in the layout tag, keeps it in a field for onClick and picks the like
 * image from the post's like status. The comment button asks the listener to open comment input
 * with this object as the IpostcommentUi. That input later calls sendComment to post the text,
 * store the returned comment and reload the post's comments. The like button toggles the like
 * locally and on the server through like().
 */
package com.teltaria.app.view.home;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.teltaria.app.R;
import com.teltaria.app.activity.fragment.HomePostEventListener;
import com.teltaria.app.activity.fragment.IpostcommentUi;
import com.teltaria.app.api.CommentAddApi;
import com.teltaria.app.api.LikeApi;
import com.teltaria.app.bean.CommentBean;
import com.teltaria.app.helper.UserHelper;
import com.teltaria.app.model.dao.CommentEntity;
import com.teltaria.app.model.dao.LikeModel;
import com.teltaria.app.model.dao.PostEntity;
import com.teltaria.app.util.HttpClient;

import org.json.JSONObject;

import se.emilsjolander.sprinkles.Transaction;

public class HomePostFooter implements View.OnClickListener, IpostcommentUi {

    Context mContext;
    private ViewHolder viewHolder;
    private HomePostEventListener mListener;
    private PostEntity mPostEntity;
    private int position;

    public HomePostFooter(int position, Context mContext, PostEntity mPostEntity, HomePostEventListener mListener) {
        this.mContext = mContext;
        this.mPostEntity = mPostEntity;
        this.mListener = mListener;
        this.position = position;
    }

    public void fillView(View homePostFooterLayout) {
        // The layout is made visible on every bind, whatever state a recycled layout had.
        homePostFooterLayout.setVisibility(View.VISIBLE);
        viewHolder = (ViewHolder) homePostFooterLayout.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.footerLayout = homePostFooterLayout;
            viewHolder.likeBtn_layout = homePostFooterLayout.findViewById(R.id.likeBtn_layout);
            viewHolder.commentBtn_layout = homePostFooterLayout.findViewById(R.id.commentBtn_layout);
            viewHolder.likeBtn = (ImageView) homePostFooterLayout.findViewById(R.id.likeBtn);
            viewHolder.commentBtn = (ImageView) homePostFooterLayout.findViewById(R.id.commentBtn);

            homePostFooterLayout.setTag(viewHolder);
        }
        viewHolder.likeBtn_layout.setOnClickListener(this);
        viewHolder.commentBtn_layout.setOnClickListener(this);
        // Only a status of exactly 1 counts as liked; null and any other value show the unliked
        // image.
        if (mPostEntity.getLikeStatus() != null && mPostEntity.getLikeStatus() == 1) {
            viewHolder.likeBtn.setImageResource(R.drawable.like_on_bg);
        } else {
            viewHolder.likeBtn.setImageResource(R.drawable.check_like_button);
        }
    }


    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.commentBtn_layout) {
            if (mListener != null) {
                // Passing null as the comment makes this a top-level comment rather than a reply.
                mListener.addComment(position, viewHolder.footerLayout.getHeight(), this, mPostEntity, null);
            }

        } else if (v.getId() == R.id.likeBtn_layout) {
            if (mListener != null) {
                like(mPostEntity);
                // like() changes the status synchronously, so this reads the new value: a post at
                // 0 becomes 1 and shows like_on_bg.
                viewHolder.likeBtn.setImageResource(mPostEntity.getLikeStatus() == 1 ? R.drawable.like_on_bg : R.drawable.check_like_button);
            }

        }

    }

    @Override
    public void sendComment(final PostEntity postEntity, final CommentEntity replyToComment, String text) {
        // The reply target is the answered comment's author id as a string, and a successful
        // response is stored in a committed transaction before the listener reloads the post's
        // comments.
        final Long postId = postEntity.getId();
        CommentAddApi commentAddApi = new CommentAddApi();
        commentAddApi.setPost_id(postId);
        if (replyToComment != null) {
            commentAddApi.setReply_to(replyToComment.getUid() + "");
        }
        commentAddApi.setText(text);
        HttpClient.request(commentAddApi, new HttpClient.HttpResponseHandler(mContext) {
            @Override
            public void onOk(JSONObject json) {
                CommentBean bean = jsonToBean(json, CommentBean.class);
                Transaction t = new Transaction();
                CommentEntity.insertOrIgnoreEntityWithBean(bean, t);
                t.setSuccessful(true);
                t.finish();
                mListener.reloadCommentForPost(postId);
            }
        });

    }

    public void like(final PostEntity post) {
        LikeApi likeApi = new LikeApi();
        likeApi.setPost_id(post.getId());
        // Update the local like state right away; the post is saved once the server confirms
        if (post.getLikeStatus() == null || post.getLikeStatus() == 0) {
            // Operation 1 asks the server to like the post and operation 2, below, to unlike it; a
            // null status is treated as not liked.
            likeApi.setOperation(1);
            post.setLikeStatus(1);
            LikeModel likeModel = new LikeModel();
            likeModel.setPostId(post.getId());
            // The LikeModel row records the current user's like of this post; the unlike branch
            // deletes the same post and user pair.
            likeModel.setUid(UserHelper.getCurrentUserInfo().getId());
            likeModel.save();
            mListener.reloadLikesForPost(post.getId(), true);
        } else {
            likeApi.setOperation(2);
            post.setLikeStatus(0);
            LikeModel.delete(post.getId(), UserHelper.getCurrentUserInfo().getId());
            mListener.reloadLikesForPost(post.getId(), false);
        }
        HttpClient.request(likeApi, new HttpClient.HttpResponseHandler(mContext) {

            @Override
            public void onOk(JSONObject json) {
                // The post, with its changed status, is saved only from onOk, while the LikeModel
                // row was already written before the request.
                post.save();
            }
        });

    }

    static class ViewHolder {
        public View footerLayout;
        public View likeBtn_layout;
        public View commentBtn_layout;
        public ImageView likeBtn;
        public ImageView commentBtn;
    }

}
