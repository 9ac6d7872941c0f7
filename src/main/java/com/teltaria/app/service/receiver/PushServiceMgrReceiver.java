/*
 * Reacts to any broadcast it is registered for; when push is already enabled or no user is logged
 * in, onReceive returns without doing anything.
 */
package com.teltaria.app.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.android.pushservice.PushManager;
import com.teltaria.app.helper.UserHelper;
import com.teltaria.app.location.LService;
import com.teltaria.app.xmpp.XService;

/**
 * 推送服务未启用且用户已登录时，恢复推送并启动位置及消息服务
 */
public class PushServiceMgrReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// 启动/恢复
		if (!PushManager.isPushEnabled(context)) {
			// 未正常恢复
			if (UserHelper.isLogin()) {
				PushManager.resumeWork(context);

				// 启动位置上传及数据接收
				context.startService(new Intent(context, LService.class));
				// Calling startService on a running service delivers a new start request rather
				// than creating a second instance, so repeated broadcasts do not duplicate either
				// service.
				context.startService(new Intent(context, XService.class));
			}
		}
	}
}
