/*
 * Keeps the XMPP connection for the signed-in user. onCreate copies that user's server, port, id
 * and password into the private "xmpp" preferences, creates XmppManager, reloads the blacklist and
 * starts watching connectivity. Each start command makes the manager check the login state.
 * onDestroy unregisters the receiver and shuts the manager down.
 */
package com.teltaria.app.xmpp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.teltaria.app.helper.UserHelper;
import com.teltaria.app.model.dao.UserEntity;

/**
 * 聊天连接服务：持有 XmppManager，登录用户的 XMPP 账号写入自己的 SharedPreferences，
 * 启动时连接，网络变化时检查连接，停止时断开（登出会停止本服务）
 */
public class XService extends Service {
    private static final String PREFERENCES_NAME = "xmpp";

    private XmppManager xmppManager;

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 注册时立即收到的粘性广播不算网络变化，连接由 onStartCommand 发起
            if (!isInitialStickyBroadcast()) {
                xmppManager.networkAvailableChange();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before XmppManager is created, so the account is already stored by the time the
        // manager exists.
        saveXmppAccount();
        xmppManager = new XmppManager(this);
        xmppManager.reloadUserBlackListEntities();
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        xmppManager.checkLoginState();
        // START_STICKY asks the system to recreate the service after it is killed, so
        // onStartCommand runs again and checks the login again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregistered first, so no connectivity broadcast reaches the manager after its shutdown.
        unregisterReceiver(connectivityReceiver);
        xmppManager.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * XmppManager 从这里读取 XMPP_HOST、XMPP_PORT(int)、XMPP_ACCOUNT、XMPP_PASS
     */
    public SharedPreferences getSharedPreferences() {
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    // 登录返回的 xmppServer、xmppServerPort、用户 id、xmppPassword
    private void saveXmppAccount() {
        UserEntity user = UserHelper.getCurrentUserInfo();
        // With no signed-in user the stored values are left as they were.
        if (user == null) {
            return;
        }
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("XMPP_HOST", user.getXmppServer());
        // A missing port is not written, so a port stored earlier stays.
        if (user.getXmppServerPort() != null) {
            editor.putInt("XMPP_PORT", user.getXmppServerPort());
        }
        // The XMPP account name is the user id as text.
        editor.putString("XMPP_ACCOUNT", String.valueOf(user.getId()));
        editor.putString("XMPP_PASS", user.getXmppPassword());
        // commit writes synchronously, so the values are saved before onCreate goes on.
        editor.commit();
    }
}
