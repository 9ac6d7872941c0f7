/*
 * Shows a link text built around the post's total comment count above its comment list, and asks
 * the listener to expand that post's comments when the text is tapped; fillView caches the text
 * view in a ViewHolder kept in the layout tag.
 */
package com.teltaria.app.view.home;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.teltaria.app.R;
import com.teltaria.app.activity.fragment.HomePostEventListener;
import com.teltaria.app.model.dao.PostEntity;

public class HomePostCommentsHeader implements View.OnClickListener {
    Context mContext;
    private PostEntity postEntity;
    private int totalCommentCount;
    private ViewHolder viewHolder;
    private HomePostEventListener mListener;
    private int position;

    public HomePostCommentsHeader(int position, Context mContext, PostEntity postEntity, int totalCommentCount, HomePostEventListener mListener) {
        this.mContext = mContext;
        this.postEntity = postEntity;
        this.totalCommentCount = totalCommentCount;
        this.mListener = mListener;
        this.position = position;
    }

    public void fillView(View commentsHeaderLayout) {
        viewHolder = (ViewHolder) commentsHeaderLayout.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.commentsHeaderTextView = (TextView) commentsHeaderLayout.findViewById(R.id.commentsHeaderTextView);
            commentsHeaderLayout.setTag(viewHolder);
        }
        // The count is fixed at construction, so a changed total needs a new instance before
        // rebinding.
        viewHolder.commentsHeaderTextView.setText("查看全部" + String.valueOf(totalCommentCount) + "条评论...");
        // The listener is reset on each bind so a recycled header expands the post bound to it
        // now.
        viewHolder.commentsHeaderTextView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.commentsHeaderTextView) {
            mListener.expandCommentForPost(postEntity.getId());
        }

    }

    static class ViewHolder {
        public TextView commentsHeaderTextView;
    }

}
