/*
 * Renders one comment line under a post and handles its clicks and comment sending. fillView
 * caches a ViewHolder in the layout tag and keeps it in a field for onClick. It fills the text
 * view with either a plain name-and-text line or a sender, separator, recipient and text line,
 * with each name made a clickable span that opens that user's home page. Tapping the text asks the
 * listener to start a reply, or, on the user's own comment, shows a PopFragment whose delete
 * action calls the delete API and then tells the listener. sendComment, reached through the
 * IpostcommentUi interface, posts a new comment, stores the returned comment locally and asks the
 * listener to reload the post's comments.
 */
package com.teltaria.app.view.home;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltaria.app.MixinActivity;
import com.teltaria.app.R;
import com.teltaria.app.activity.UserHomePageActivity;
import com.teltaria.app.activity.fragment.HomePostEventListener;
import com.teltaria.app.activity.fragment.IpostcommentUi;
import com.teltaria.app.activity.fragment.PopFragment;
import com.teltaria.app.api.CommentAddApi;
import com.teltaria.app.api.DeleteCommentApi;
import com.teltaria.app.bean.CommentBean;
import com.teltaria.app.helper.UserHelper;
import com.teltaria.app.model.dao.CommentEntity;
import com.teltaria.app.model.dao.PostEntity;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.util.EmojiFactory;
import com.teltaria.app.util.HttpClient;
import com.teltaria.app.view.ClickPreventableTextView;

import org.json.JSONObject;

import se.emilsjolander.sprinkles.Transaction;

public class HomePostComments implements View.OnClickListener, IpostcommentUi {

    Context mContext;
    private CommentEntity commentEntity;
    private PostEntity postEntity;
    /**
     * Set by fillView and read by onClick for the layout's height, so fillView must run before a
     * click is handled.
     */
    private ViewHolder viewHolder;
    private HomePostEventListener mListener;
    private int position;

    public HomePostComments(int position, Context mContext, PostEntity postEntity, CommentEntity commentEntity, HomePostEventListener mListener) {
        this.mContext = mContext;
        this.postEntity = postEntity;
        this.commentEntity = commentEntity;
        this.mListener = mListener;
        this.position = position;
    }

    public void fillView(View commentLayout, boolean showIcon) {
        viewHolder = (ViewHolder) commentLayout.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.commentLayout = commentLayout;
            viewHolder.commentImageView = (ImageView) commentLayout.findViewById(R.id.commentIcon);
            viewHolder.commentTextView = (ClickPreventableTextView) commentLayout.findViewById(R.id.commentTextView);
            // LinkMovementMethod is what lets the ClickableSpans in the text receive taps; it is
            // set once, when the holder is created.
            viewHolder.commentTextView.setMovementMethod(LinkMovementMethod.getInstance());
            commentLayout.setTag(viewHolder);
        }
        viewHolder.commentImageView.setVisibility(showIcon ? View.VISIBLE : View.INVISIBLE);
        // Reassigned on every bind so a recycled text view reports clicks to the object bound to
        // it now.
        viewHolder.commentTextView.setOnClickListener(this);
        // A null or zero recipient id means a plain comment; any other value uses the reply
        // format.
        if (commentEntity.getReplyToUid() == null || commentEntity.getReplyToUid() == 0) {
            viewHolder.commentTextView.setText(singleComment(commentEntity));
        } else {
            viewHolder.commentTextView.setText(multiComment(commentEntity));
        }
    }

    private SpannableStringBuilder multiComment(final CommentEntity comment) {
        UserEntity sendUserEntity = UserEntity.getUser(comment.getUid());
        String senderName = sendUserEntity.getRemarkOrDisplayName();
        String replyToUserName = "";
        // Only a positive recipient id is looked up; otherwise the recipient name stays empty and
        // its span covers nothing.
        if (comment.getReplyToUid() > 0) {
            UserEntity replyToUserEntity = UserEntity.getUser(comment.getReplyToUid());
            replyToUserName = replyToUserEntity.getRemarkOrDisplayName();
        }

        SpannableStringBuilder ssb = new SpannableStringBuilder(EmojiFactory.convertToEmojiText(mContext, senderName));
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                if (view instanceof ClickPreventableTextView) {
                    // When the span sits in a ClickPreventableTextView, a span tap is dropped if
                    // ignoreSpannableClick() is true; otherwise preventNextClick() is called
                    // before the profile opens.
                    if (((ClickPreventableTextView) view).ignoreSpannableClick()) {
                        return;
                    }
                    ((ClickPreventableTextView) view).preventNextClick();
                }
                UserHomePageActivity.startActivity(mContext, comment.getUid());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Names are drawn in the comment_name color without the default link underline.
                ds.setUnderlineText(false);
                ds.setColor(mContext.getResources().getColor(R.color.comment_name));
            }
        }, 0, sendUserEntity.getRemarkOrDisplayName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ssb.append(" 回复 ");
        ssb.append(EmojiFactory.convertToEmojiText(mContext, replyToUserName));
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                if (view instanceof ClickPreventableTextView) {
                    if (((ClickPreventableTextView) view).ignoreSpannableClick()) {
                        return;
                    }
                    ((ClickPreventableTextView) view).preventNextClick();
                }
                UserHomePageActivity.startActivity(mContext, comment.getReplyToUid());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
                ds.setColor(mContext.getResources().getColor(R.color.comment_name));
            }
        }, 4 + senderName.length(), 4 + senderName.length() + replyToUserName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append(": ").append(EmojiFactory.convertToEmojiText(mContext, comment.getText()));
        return ssb;
    }

    /**
     * Produces the sender's name, a colon and the comment text, with only the name range, starting
     * at 0, clickable.
     */
    private SpannableStringBuilder singleComment(final CommentEntity comment) {
        final UserEntity sendUserEntity = UserEntity.getUser(comment.getUid());
        SpannableStringBuilder ssb = new SpannableStringBuilder(EmojiFactory.convertToEmojiText(mContext, comment.getSender().getRemarkOrDisplayName()));
        ssb.append(": ").append(EmojiFactory.convertToEmojiText(mContext, comment.getText()));
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                if (view instanceof ClickPreventableTextView) {
                    if (((ClickPreventableTextView) view).ignoreSpannableClick()) {
                        return;
                    }
                    ((ClickPreventableTextView) view).preventNextClick();
                }
                UserHomePageActivity.startActivity(mContext, comment.getUid());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
                ds.setColor(mContext.getResources().getColor(R.color.comment_name));
            }
        }, 0, sendUserEntity.getRemarkOrDisplayName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.commentTextView) {
            // Someone else's comment opens a reply; the user's own comment offers deletion
            if (commentEntity.getUid().longValue() != UserHelper.getCurrentUserInfo().getId().longValue()) {
                mListener.addComment(position, viewHolder.commentLayout.getHeight(), this, postEntity, commentEntity);
            } else {
                // The PopFragment is shown through MixinActivity.addFragment, so mContext must be
                // a MixinActivity or the cast throws ClassCastException.
                PopFragment popFragment = new PopFragment();
                popFragment.setIpopListenter(new PopFragment.IpopListenter() {
                    @Override
                    public void delete() {
                        if (commentEntity != null) {
                            DeleteCommentApi deleteCommentApi = new DeleteCommentApi();
                            deleteCommentApi.setComment_id(commentEntity.getId());
                            HttpClient.request(deleteCommentApi, new HttpClient.HttpResponseHandler(null) {

                                @Override
                                public void onOk(JSONObject json) {
                                    // The listener is told only from onOk, after the delete
                                    // request succeeds.
                                    mListener.deleteCommentForPost(postEntity.getId(), commentEntity.getId());
                                }
                            });
                        }

                    }
                });
                ((MixinActivity) mContext).addFragment(popFragment, true);
            }
        }
    }

    @Override
    public void sendComment(final PostEntity postEntity, final CommentEntity replyToComment, String text) {
        final Long postId = postEntity.getId();
        CommentAddApi commentAddApi = new CommentAddApi();
        commentAddApi.setPost_id(postId);
        if (replyToComment != null) {
            // The reply target is the author id of the comment being answered, sent as a string; a
            // null comment means a top-level comment on the post.
            commentAddApi.setReply_to(replyToComment.getUid() + "");
        }
        commentAddApi.setText(text);
        HttpClient.request(commentAddApi, new HttpClient.HttpResponseHandler(mContext) {
            @Override
            public void onOk(JSONObject json) {
                CommentBean bean = jsonToBean(json, CommentBean.class);
                Transaction t = new Transaction();
                CommentEntity.insertOrIgnoreEntityWithBean(bean, t);
                // Marking the transaction successful before finish commits the insert, so the
                // reload that follows can read the stored comment.
                t.setSuccessful(true);
                t.finish();
                mListener.reloadCommentForPost(postId);
            }
        });

    }

    static class ViewHolder {
        public View commentLayout;
        public ImageView commentImageView;
        public TextView commentTextView;
    }

}
