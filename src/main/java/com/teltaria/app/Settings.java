/*
 * Static front to one private SharedPreferences file: initialize stores the preferences object,
 * and each typed getter and setter reads or writes a single key through it. initialize has to run
 * before any other call, because every method goes through sPrefs.
 */
package com.teltaria.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide key/value settings kept in one SharedPreferences file; initialize must run first
 * (MainApp.init).
 */
public class Settings {
	private static final String PREFS_NAME = "settings";

	/**
	 * Seconds to wait before another verification code may be requested.
	 */
	public static int ReSendCodeInterval = 60;

	/**
	 * Stays null until initialize runs, so any earlier get, set or remove throws
	 * NullPointerException.
	 */
	private static SharedPreferences sPrefs;

	public static void initialize(Context context) {
		sPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return sPrefs.getBoolean(key, defValue);
	}

	public static void setBoolean(String key, boolean value) {
		// commit writes synchronously before returning, so the value is stored once the setter
		// returns. Each setter opens its own editor.
		sPrefs.edit().putBoolean(key, value).commit();
	}

	public static int getInt(String key, int defValue) {
		return sPrefs.getInt(key, defValue);
	}

	public static void setInt(String key, int value) {
		sPrefs.edit().putInt(key, value).commit();
	}

	public static long getLong(String key, long defValue) {
		return sPrefs.getLong(key, defValue);
	}

	public static void setLong(String key, long value) {
		sPrefs.edit().putLong(key, value).commit();
	}

	public static String getString(String key, String defValue) {
		return sPrefs.getString(key, defValue);
	}

	public static void setString(String key, String value) {
		sPrefs.edit().putString(key, value).commit();
	}

	/**
	 * Removing a key that is not there leaves the file unchanged. MixinFragment.countDownReSend
	 * uses this to clear the time of the last code sent.
	 */
	public static void remove(String key) {
		sPrefs.edit().remove(key).commit();
	}
}
