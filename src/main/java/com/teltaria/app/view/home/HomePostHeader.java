/*
 * Binds the top part of a home-feed post item: sender name, avatar, post time, post text, a star
 * shown when the sender's is_intimate flag is 1, and a menu button. fillView looks up the child
 * views once, keeps them in a ViewHolder stored as the layout's tag, then rebinds every field from
 * the PostEntity given to the constructor. The menu button opens a BottomDialog offering delete
 * when the sender is the current user and report otherwise. Those choices lead to showDeleteDialog
 * and showReportDialog, which ask for confirmation before calling the server; delete also removes
 * the post locally and passes its id to the HomePostEventListener.
 */
package com.teltaria.app.view.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.teltaria.app.R;
import com.teltaria.app.activity.UserHomePageActivity;
import com.teltaria.app.activity.fragment.HomePostEventListener;
import com.teltaria.app.api.DeletePostApi;
import com.teltaria.app.api.ReportSpamApi;
import com.teltaria.app.helper.UserHelper;
import com.teltaria.app.model.dao.PostEntity;
import com.teltaria.app.util.DateUtil;
import com.teltaria.app.util.DlgUtil;
import com.teltaria.app.util.EmojiFactory;
import com.teltaria.app.util.HttpClient;
import com.teltaria.app.util.ImageLoaderProxy;
import com.teltaria.app.view.RecyclingImageView;
import com.teltaria.app.widget.BottomDialog;

import org.json.JSONObject;

public class HomePostHeader {

    private PostEntity postEntity;

    private int position;

    Context mContext;

    private HomePostEventListener mListener;

    public HomePostHeader(int position, Context context, PostEntity postEntity,
            HomePostEventListener listener) {
        this.position = position;
        this.mContext = context;
        this.postEntity = postEntity;
        this.mListener = listener;
    }

    public void fillView(View homePostHeaderLayout) {
        homePostHeaderLayout.setVisibility(View.VISIBLE);
        // A layout bound before already carries its ViewHolder, so only the first bind of a given
        // layout pays for the findViewById lookups.
        ViewHolder viewHolder = (ViewHolder) homePostHeaderLayout.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.avatarView = (RecyclingImageView) homePostHeaderLayout
                    .findViewById(R.id.avatarImageView);
            viewHolder.avatarIntimateStarView = homePostHeaderLayout
                    .findViewById(R.id.avatarIntimateStar);
            viewHolder.nameView = (TextView) homePostHeaderLayout.findViewById(R.id.nameView);
            viewHolder.postTimeView = (TextView) homePostHeaderLayout
                    .findViewById(R.id.postTimeView);
            viewHolder.postTextView = (TextView) homePostHeaderLayout
                    .findViewById(R.id.postTextView);
            viewHolder.postMenuBtn = homePostHeaderLayout.findViewById(R.id.postMenuBtn);
            homePostHeaderLayout.setTag(viewHolder);
        }

        // The name goes through EmojiFactory so emoji codes in a remark or display name render;
        // tapping it opens the sender's home page, the same as tapping the avatar below.
        viewHolder.nameView.setText(EmojiFactory.convertToEmojiText(mContext,
                postEntity.getSender().getRemarkOrDisplayName()));
        viewHolder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserHomePageActivity.startActivity(mContext, postEntity.getSender().getId());
            }
        });

        viewHolder.postTimeView
                .setText(DateUtil.postTime(postEntity.getTime()));

        // The holder remembers the last avatar URL loaded into this view, so rebinding the same
        // sender skips reloading the image. A different URL triggers a new load. getAvatar() must
        // not return null, since equals is called on it.
        if (!postEntity.getSender().getAvatar().equals(viewHolder.avatarViewURL)) {
            viewHolder.avatarViewURL = postEntity.getSender().getAvatar();
            ImageLoaderProxy.displaySmallAvatar(viewHolder.avatarViewURL, viewHolder.avatarView);
        }
        viewHolder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserHomePageActivity.startActivity(mContext, postEntity.getSender().getId());
            }
        });

        String postText = postEntity.getText();
        // Null or empty text hides the view with GONE. The else branch must set VISIBLE again
        // because a reused holder may still carry GONE from an earlier post.
        if (TextUtils.isEmpty(postText)) {
            viewHolder.postTextView.setVisibility(View.GONE);
        } else {
            viewHolder.postTextView.setVisibility(View.VISIBLE);
            viewHolder.postTextView.setText(EmojiFactory.convertToEmojiText(mContext, postText));
        }

        // INVISIBLE keeps the star's space reserved when the flag is anything other than 1.
        viewHolder.avatarIntimateStarView
                .setVisibility(postEntity.getSender().getIs_intimate() == 1 ? View.VISIBLE
                        : View.INVISIBLE);

        viewHolder.postMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String[] menu;
                // Ids are compared as long values, because == on two boxed Long objects would
                // compare references rather than numbers. Either branch yields a one-entry menu.
                if (postEntity.getSender().getId().longValue() == UserHelper
                        .getCurrentUserInfo().getId().longValue()) {
                    menu = new String[] { mContext.getString(R.string.delete) };
                } else {
                    menu = new String[] { mContext.getString(R.string.report) };
                }

                BottomDialog bottomDialog = new BottomDialog(mContext);
                bottomDialog.setMenu(menu);
                bottomDialog.setMenuSelectListener(new BottomDialog.OnMenuSelect() {
                    @Override
                    public void onItemMenuSelect(int position) {
                        // The chosen index is mapped back to its label, and the label is matched
                        // by string. The single entry therefore routes to delete or report
                        // according to which label was put in the menu.
                        String selected = menu[position];

                        if (selected.equals(mContext.getString(R.string.delete))) {
                            showDeleteDialog();
                        } else if (selected.equals(mContext.getString(R.string.report))) {
                            showReportDialog();
                        }
                    }

                    @Override
                    public void onCancelSelect() {
                    }
                });
                bottomDialog.show();
            }
        });
    }

    /**
     * On confirm, sends a ReportSpamApi request with type 1, the post id as object id and the post
     * text as message. The success message is shown only when the handler's onOk runs.
     */
    private void showReportDialog() {
        DlgUtil.confirm(mContext, mContext.getString(R.string.confirm_report_post),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ReportSpamApi api = new ReportSpamApi();
                        api.setType(1);
                        api.setObject_id(postEntity.getId());
                        api.setMessage(postEntity.getText());
                        HttpClient.request(api, new HttpClient.HttpResponseHandler(mContext) {
                            @Override
                            public void onOk(JSONObject rsp) {
                                DlgUtil.msg(mContext,
                                        mContext.getString(R.string.report_spam_success));
                            }
                        });

                    }
                });
    }

    /**
     * Builds a two-button AlertDialog in which only the positive button deletes; the negative
     * button just dismisses.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("确认删除吗？");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // 1. first delete in local database
                postEntity.deleteAsync();
                // deletePost receives the id straight away, without waiting for the asynchronous
                // local delete or for the server.
                mListener.deletePost(postEntity.getId());

                // 2. then delete in server database
                DeletePostApi deletePostApi = new DeletePostApi();
                deletePostApi.setPost_id(postEntity.getId());
                // The handler is built with a null context and does not override onOk, so the
                // server's answer is not acted on here. The local removal stays in place whatever
                // the request returns.
                HttpClient.request(deletePostApi, new HttpClient.HttpResponseHandler(null));
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    static class ViewHolder {
        public RecyclingImageView avatarView;

        /**
         * Null until the first bind, which makes the first comparison unequal and forces the first
         * avatar load.
         */
        public String avatarViewURL;

        public TextView nameView;

        public TextView postTimeView;

        public View avatarIntimateStarView;

        public TextView postTextView;

        public View postMenuBtn;
    }
}
