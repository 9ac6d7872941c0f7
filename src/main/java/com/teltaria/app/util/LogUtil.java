package com.teltaria.app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Logging front: debug lines only in debuggable builds, errors always.
 */
public class LogUtil {
	/**
	 * This stays true until init runs, so debug lines written earlier are still logged.
	 */
	private static boolean sDebug = true;

	public static void init(Context context) {
		sDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static void d(String tag, String msg) {
		if (sDebug) {
			// String.valueOf makes a null message log as "null".
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable t) {
		e(tag, msg, t, true);
	}

	/**
	 * @param printStack whether the stack trace of t is logged too
	 */
	public static void e(String tag, String msg, Throwable t, boolean printStack) {
		if (printStack && t != null) {
			Log.e(tag, String.valueOf(msg), t);
		} else if (t != null) {
			// Only the message and the exception's toString are logged, with no stack trace.
			Log.e(tag, msg + ": " + t);
		} else {
			Log.e(tag, String.valueOf(msg));
		}
	}
}
