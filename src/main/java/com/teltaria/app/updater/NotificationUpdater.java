/*
 * Fetches new timeline notifications and new friend notifications, each starting from the time of
 * the newest one stored locally. When the server status is 1, the returned data is persisted
 * through the Api and a refresh action is broadcast. Both methods are static and each sends one
 * asynchronous request; a JSON parse error is only printed.
 */
package com.teltaria.app.updater;

import android.content.Intent;

import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.api.GetNotifyApi;
import com.teltaria.app.api.NoticeFriendApi;
import com.teltaria.app.helper.NotificationHelper;
import com.teltaria.app.model.dao.NoticeFriendEntity;
import com.teltaria.app.model.dao.NotifyModel;
import com.teltaria.app.util.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新通知列表
 */
public class NotificationUpdater {

	public static void syncTimelineNotification() {
		// 获取最新通知的时间戳
		final GetNotifyApi api = new GetNotifyApi();
		NotifyModel notifyModel = NotificationHelper
				.getLatestNotification(NotificationHelper.NotificationPageType.NotificationPageType_TIMELINE
						.getValue());
		// With no stored notification, since is left unset, so the Api's default value is sent.
		if (notifyModel != null) {
			api.setSince(notifyModel.getTime());
		}
		HttpClient.request(api, new HttpClient.HttpResponseHandler(null) {
			@Override
			public void onOk(final JSONObject response) {
				try {					
					if (response.getInt("status") == 1) {
						api.persistence(response.get("data").toString());
						
						// 触发刷新
						if (MainActivity.mBroadcaster != null) {
							// The broadcast action names are plain literals, so receivers must
							// register exactly the same text.
							Intent intent = new Intent("RECEIVE_COMMENT");
							MainActivity.mBroadcaster.sendBroadcast(intent);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
	}

	// 同步好友通知
	public static void syncFriendNotification() {
		final NoticeFriendApi api = new NoticeFriendApi();
		// Friend notifications use their own latest-entry lookup instead of a NotificationHelper
		// page type.
		NoticeFriendEntity noticeFriendEntity = NoticeFriendEntity.getLatestNotification();
		if (noticeFriendEntity != null) {
			api.setSince(noticeFriendEntity.getTime());
		}
		HttpClient.request(api, new HttpClient.HttpResponseHandler(null) {
			@Override
			public void onOk(final JSONObject response) {
				try {
					if (response.getInt("status") == 1) {
						api.persistence(response.get("data").toString());
						// 触发刷新
						if (MainActivity.mBroadcaster != null) {
							Intent intent = new Intent("RECEIVE_Friend");
							MainActivity.mBroadcaster.sendBroadcast(intent);

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
	}
}
