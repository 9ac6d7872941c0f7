package com.teltaria.app.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.teltaria.app.Settings;
import com.teltaria.app.activity.ChatActivity;
import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.activity.fragment.NotificationSettingActivity;
import com.teltaria.app.model.dao.ChatMessage;
import com.teltaria.app.model.dao.NotifyModel;

import java.util.List;

/**
 * Timeline notification types and queries, and the system notifications for incoming chat
 * messages and server events.
 */
public class NotificationHelper {

	/**
	 * NotifyModel.type values: 1 comment, 3 mention in a post, 4 like.
	 */
	public enum NotificationType {
		NotificationType_Comment(1),
		NotificationType_Mention(3),
		NotificationType_Like(4);

		private final int value;

		NotificationType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Which notification list is meant; the timeline notifications are the NotifyModel rows.
	 */
	public enum NotificationPageType {
		NotificationPageType_TIMELINE(1);

		private final int value;

		NotificationPageType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * The channel is created only when it is missing. Later changes to its name or importance here
	 * do not reach devices that already have it.
	 */
	private static final String CHANNEL_ID = "messages";
	/**
	 * These ids are fixed and also serve as PendingIntent request codes. A new chat notification
	 * replaces the previous chat one, events replace each other, and the two kinds stay apart.
	 */
	private static final int CHAT_NOTIFICATION_ID = 1;
	private static final int EVENT_NOTIFICATION_ID = 2;

	/**
	 * Notifications of the page, newest first; only the unread ones when onlyNoRead.
	 */
	public static List<NotifyModel> getNotifications(int pageType, boolean onlyNoRead) {
		return NotifyModel.getNotifications(onlyNoRead);
	}

	/**
	 * The newest notification of the page, or null when there is none.
	 */
	public static NotifyModel getLatestNotification(int pageType) {
		return NotifyModel.getLatestNotification();
	}

	/**
	 * Shows a system notification for a received message. Chat messages open their chat through
	 * MainActivity (extra MESSAGENOTIFYCATION=1 and the session id); timeline, friend and
	 * encounter events open MainActivity. Sound and vibration follow the notification settings.
	 */
	public static void showMessageNotification(Context context, ChatMessage message) {
		// A message with no type is shown as text.
		int type = message.getType() == null ? ChatMessage.type_text : message.getType();
		String title;
		String text;
		int id;
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		switch (type) {
			case ChatMessage.type_timelineNotification:
			case ChatMessage.type_friendNotification:
			case ChatMessage.type_encounterNotification:
			case ChatMessage.type_mentionNotification:
				id = EVENT_NOTIFICATION_ID;
				title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
				text = message.getMessage();
				break;
			default:
				id = CHAT_NOTIFICATION_ID;
				title = message.getSender().getRemarkOrDisplayName();
				if (type == ChatMessage.type_image) {
					// Media messages show a placeholder, because their body is a URL or a sticker
					// key rather than readable text.
					text = "[图片]";
				} else if (type == ChatMessage.type_voice) {
					text = "[语音]";
				} else if (type == ChatMessage.type_sticker) {
					text = "[表情]";
				} else {
					text = message.getMessage();
				}
				// The extras ride on the PendingIntent. With FLAG_UPDATE_CURRENT and the shared
				// request code, a newer chat replaces the extras of an older unopened one.
				intent.putExtra("MESSAGENOTIFYCATION", 1);
				// A chat message must carry a session id; a null one throws on longValue().
				intent.putExtra(ChatActivity.SESSION_ID, message.getSessionId().longValue());
				break;
		}

		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		// The FLAG_IMMUTABLE flag exists only from API 23.
		if (Build.VERSION.SDK_INT >= 23) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, flags);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			// Channels exist only from API 26.
			if (nm.getNotificationChannel(CHANNEL_ID) == null) {
				nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "消息",
						NotificationManager.IMPORTANCE_DEFAULT));
			}
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// Sound and vibration are both on when the settings were never stored.
		int defaults = 0;
		if (Settings.getBoolean(NotificationSettingActivity.RING, true)) {
			defaults |= Notification.DEFAULT_SOUND;
		}
		if (Settings.getBoolean(NotificationSettingActivity.VIBRATE, true)) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		builder.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(title)
				.setContentText(text)
				.setTicker(text)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setDefaults(defaults)
				.setContentIntent(pendingIntent);
		nm.notify(id, builder.build());
	}
}
