package com.teltaria.app.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltaria.app.MainApp;
import com.teltaria.app.R;
import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.activity.UserHomePageActivity;
import com.teltaria.app.activity.fragment.Chat.ChatFragment;
import com.teltaria.app.helper.UserHelper;
import com.teltaria.app.model.dao.ChatMessage;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.util.DateUtil;
import com.teltaria.app.util.ImageLoaderProxy;
import com.teltaria.app.xmpp.XmppManager;

/**
 * Base of the chat rows. A subclass inflates its bubble into this view and then calls
 * setCommonLayout, which puts the bubble into the common row: the time above (when mNeedTime),
 * the sender's avatar beside it and, for the user's own messages, the sending status.
 */
public abstract class AbstChatItem extends LinearLayout {

	protected Context mContext;
	protected ChatMessage mMessage;
	protected boolean mNeedTime;
	protected ChatFragment mChatFragment;

	/** Shows the sending status again whenever XmppManager reports progress for this row's message. */
	private final BroadcastReceiver mProgressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast is sent for every message, so the id filters it. A row whose message
			// has no id never updates.
			if (mMessage != null && mMessage.getId() != null
					&& mMessage.getId().equals(intent.getStringExtra(XmppManager.CHAT_MESSAGE_ID))) {
				// A broadcast without a progress extra keeps the current value.
				mMessage.setProgress(intent.getFloatExtra(XmppManager.CHAT_MESSAGE_PROGRESS, mMessage.getProgress()));
				updateSendingStatus();
			}
		}
	};

	public AbstChatItem(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The receiver is registered only if the broadcaster already exists when the view is
		// attached.
		if (MainActivity.mBroadcaster != null) {
			MainActivity.mBroadcaster.registerReceiver(mProgressReceiver,
					new IntentFilter(XmppManager.CHAT_MESSAGE_PROGRESS_CHANGE_ACTION));
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (MainActivity.mBroadcaster != null) {
			MainActivity.mBroadcaster.unregisterReceiver(mProgressReceiver);
		}
	}

	private boolean isMine() {
		// This needs mMessage to be set first.
		return mMessage.getUid() == UserHelper.getCurrentUid();
	}

	/**
	 * Call once, after inflating the bubble and setting mMessage. A second call would take the
	 * whole common row as the bubble.
	 */
	protected void setCommonLayout() {
		// the bubble the subclass inflated moves into the content slot of the common row
		View[] bubble = new View[getChildCount()];
		for (int i = 0; i < bubble.length; i++) {
			bubble[i] = getChildAt(i);
		}
		removeAllViews();
		LayoutInflater.from(getContext()).inflate(
				isMine() ? R.layout.chat_item_common_to : R.layout.chat_item_common_from, this);
		ViewGroup content = (ViewGroup) findViewById(R.id.chatItemContent);
		for (View v : bubble) {
			content.addView(v);
		}

		TextView timeTextView = (TextView) findViewById(R.id.chatItemTime);
		if (mNeedTime && mMessage.getTime() != null) {
			timeTextView.setText(DateUtil.sessionTime(mMessage.getTime()));
			timeTextView.setVisibility(VISIBLE);
		} else {
			timeTextView.setVisibility(GONE);
		}

		ImageView avatar = (ImageView) findViewById(R.id.chatItemAvatar);
		// Own messages show the current user's avatar. With no sender, the avatar image is left
		// unset.
		final UserEntity sender = isMine() ? UserHelper.getCurrentUserInfo() : mMessage.getSender();
		if (sender != null) {
			ImageLoaderProxy.displaySmallAvatar(sender.getAvatar(), avatar);
		}
		avatar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// mMessage is read at click time, not when the listener is made.
				UserHomePageActivity.startActivity(mContext, mMessage.getUid());
			}
		});

		View resend = findViewById(R.id.chatItemResend);
		// Only layouts that contain a resend view get the listener.
		if (resend != null) {
			resend.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (MainApp.xmppManager != null) {
						MainApp.xmppManager.resendChatMessage(mMessage);
					}
				}
			});
		}
		updateSendingStatus();
	}

	/**
	 * Own messages: a spinner while sending (progress between 0 and 1), a resend button while
	 * waiting for resend (progress 0), nothing once sent (progress 1).
	 */
	protected void updateSendingStatus() {
		View sending = findViewById(R.id.chatItemSending);
		View resend = findViewById(R.id.chatItemResend);
		// A layout missing either view shows no sending status.
		if (sending == null || resend == null) {
			return;
		}
		float progress = mMessage.getProgress();
		// Progress below 0 or above 1 shows neither the spinner nor resend.
		sending.setVisibility(progress > ChatMessage.progress_waitingForResend
				&& progress < ChatMessage.progress_complete ? VISIBLE : GONE);
		resend.setVisibility(progress == ChatMessage.progress_waitingForResend ? VISIBLE : GONE);
	}
}
