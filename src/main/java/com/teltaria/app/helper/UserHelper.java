package com.teltaria.app.helper;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.teltaria.app.Settings;
import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.xmpp.XService;

/**
 * The logged-in user: uid and token in Settings (current_login_uid / current_user_token, cleared
 * by MainActivity.logout), the user's row cached in memory.
 */
public class UserHelper {
	public static final String KEY_CURRENT_UID = "current_login_uid";
	public static final String KEY_CURRENT_TOKEN = "current_user_token";

	private static UserEntity sCurrentUser;

	public static boolean isLogin() {
		// Both a non-zero uid and a non-empty token are needed. Either one alone counts as logged
		// out.
		return getCurrentUid() != 0 && !TextUtils.isEmpty(getToken());
	}

	/**
	 * 0 when nobody is logged in.
	 */
	public static long getCurrentUid() {
		return Settings.getLong(KEY_CURRENT_UID, 0);
	}

	public static String getToken() {
		return Settings.getString(KEY_CURRENT_TOKEN, "");
	}

	/**
	 * When a user is already logged in, starts the chat service and MainActivity and answers
	 * true; otherwise answers false and does nothing.
	 */
	public static boolean login(Activity activity) {
		if (!isLogin()) {
			return false;
		}
		activity.startService(new Intent(activity, XService.class));
		activity.startActivity(new Intent(activity, MainActivity.class));
		return true;
	}

	/**
	 * Makes uid the current user, after its row has been stored (LoginApi.persistence), and starts
	 * the chat service. The caller opens MainActivity.
	 */
	public static void login(Activity activity, long uid, String token) {
		Settings.setLong(KEY_CURRENT_UID, uid);
		Settings.setString(KEY_CURRENT_TOKEN, token);
		// Dropping the cached row makes the next getCurrentUserInfo load the new user's row
		// instead of the previous account's.
		sCurrentUser = null;
		activity.startService(new Intent(activity, XService.class));
	}

	/**
	 * The current user's row, cached; null when nobody is logged in or the row is missing.
	 */
	public static synchronized UserEntity getCurrentUserInfo() {
		long uid = getCurrentUid();
		// The row is reloaded when nothing is cached, the cached row has no id, or it belongs to
		// another uid, as after switching accounts. A missing row stays null and is looked up
		// again on every call.
		if (sCurrentUser == null || sCurrentUser.getId() == null || sCurrentUser.getId().longValue() != uid) {
			sCurrentUser = uid == 0 ? null : UserEntity.getUser(uid);
		}
		return sCurrentUser;
	}

	/**
	 * Reads the current user's row again from the database.
	 */
	public static synchronized UserEntity reloadCurrentUserInfo() {
		sCurrentUser = null;
		return getCurrentUserInfo();
	}

	public static synchronized void setUserEntity(UserEntity user) {
		// The row is not checked against the current uid. A row for another user is replaced on
		// the next getCurrentUserInfo.
		sCurrentUser = user;
	}
}
