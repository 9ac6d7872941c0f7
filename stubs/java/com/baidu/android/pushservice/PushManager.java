// Stand-in for Baidu push (com.baidu.android.pushservice.PushManager): there is no push channel here. Push is never
// enabled, which makes the app start its own location and chat services, and start/stop/resume do nothing.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

    public static void startWork(Context context, int loginType, String apiKey) {
    }

    public static void stopWork(Context context) {
    }

    public static void resumeWork(Context context) {
    }

    public static boolean isPushEnabled(Context context) {
        return false;
    }
}
