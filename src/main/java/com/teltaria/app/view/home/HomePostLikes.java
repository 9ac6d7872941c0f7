/*
 * Builds the likes line of a home-feed post as a TextView of liker names joined by "、". Each name
 * is a clickable span that opens that user's home page. An optional trailing span shows the total
 * count, and tapping it calls expandLikesForPost on the HomePostEventListener. The whole layout is
 * hidden when LikeModel reports fewer than one like for the post.
 */
package com.teltaria.app.view.home;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.teltaria.app.R;
import com.teltaria.app.activity.UserHomePageActivity;
import com.teltaria.app.activity.fragment.HomePostEventListener;
import com.teltaria.app.model.dao.LikeModel;
import com.teltaria.app.model.dao.PostEntity;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.util.EmojiFactory;

import java.util.List;

public class HomePostLikes {

	Context mContext;

	private PostEntity postEntity;

	private HomePostEventListener mListener;

	private int position;

	public HomePostLikes(int position, Context context, PostEntity postEntity,
			HomePostEventListener listener) {
		this.mContext = context;
		this.postEntity = postEntity;
		this.mListener = listener;
		this.position = position;
	}

	public void fillView(View homePostLikesLayout,
			List<UserEntity> likeUsersForNames, int likeUsersCount) {
		ViewHolder viewHolder = (ViewHolder) homePostLikesLayout.getTag();
		if (viewHolder == null) {
			viewHolder = new ViewHolder();
			viewHolder.likeLayout = homePostLikesLayout;
			viewHolder.likeUserTextView = (TextView) homePostLikesLayout
					.findViewById(R.id.likesTextView);
			homePostLikesLayout.setTag(viewHolder);
		}

		// The total comes from LikeModel for this post, separately from the likeUsersCount
		// parameter. It drives visibility and the number shown, while whether the tail appears
		// compares the name list against likeUsersCount.
		int likeUsersTotalCount = LikeModel
				.getCount(postEntity.getId());
		if (likeUsersTotalCount < 1) {
			viewHolder.likeLayout.setVisibility(View.GONE);
		} else {
			viewHolder.likeLayout.setVisibility(View.VISIBLE);
			SpannableStringBuilder likesPlainText = new SpannableStringBuilder();
			int index = 0;
			String separator = "、";
			// 几个人喜欢
			for (final UserEntity likeUser : likeUsersForNames) {
				// The separator goes only between names, and index advances by its length so the
				// next span starts after it.
				if (likesPlainText.length() > 0) {
					likesPlainText.append(separator);
					index += separator.length();
				}

				String likeUsername = likeUser.getRemarkOrDisplayName();
				int startPos = index;
				// Span bounds use the raw name length, so they line up only if the emoji-converted
				// text has the same length. Example: "Ann" then "Bo" give spans 0–3 and 4–6.
				int endPos = index + likeUsername.length();
				likesPlainText.append(EmojiFactory.convertToEmojiText(
						mContext, likeUsername));
				likesPlainText.setSpan(new ClickableSpan() {
					@Override
					public void updateDrawState(TextPaint ds) {
						ds.setUnderlineText(false);
						ds.setColor(mContext.getResources().getColor(
								R.color.comment_name));
					}

					@Override
					public void onClick(View widget) {
						UserHomePageActivity.startActivity(mContext,
								likeUser.getId());
					}
				}, startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				index = endPos;
			}

			// 还有多少人喜欢
			if (likeUsersForNames.size() < likeUsersCount) {
				likesPlainText.append("...等");
				int startPos = likesPlainText.length();
				likesPlainText.append(likeUsersTotalCount + "人喜欢");
				int endPos = likesPlainText.length();
				final Long postId = postEntity.getId();
				likesPlainText.setSpan(new ClickableSpan() {
					@Override
					public void updateDrawState(TextPaint ds) {
						ds.setUnderlineText(false);
						ds.setColor(mContext.getResources().getColor(
								R.color.comment_name));
					}

					@Override
					public void onClick(View widget) {
						mListener.expandLikesForPost(postId);
					}
				}, startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			viewHolder.likeUserTextView.setText(likesPlainText);
			// Without LinkMovementMethod, taps on a TextView never reach the ClickableSpan onClick
			// handlers.
			viewHolder.likeUserTextView.setMovementMethod(LinkMovementMethod
					.getInstance());
		}
	}

	static class ViewHolder {
		public View likeLayout;
		public TextView likeUserTextView;
	}
}
