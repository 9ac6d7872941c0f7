// Stand-in for Baidu push (com.baidu.android.pushservice.PushManager): there is no push channel here. Push is never
// enabled, which makes the app start its own location and chat services, and start/stop/resume only record the call.
package com.baidu.android.pushservice;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PushManager {

    /** The calls made, by method name, oldest first. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static void startWork(Context context, int loginType, String apiKey) {
        calls.add("startWork");
    }

    public static void stopWork(Context context) {
        calls.add("stopWork");
    }

    public static void resumeWork(Context context) {
        calls.add("resumeWork");
    }

    public static boolean isPushEnabled(Context context) {
        return false;
    }
}
