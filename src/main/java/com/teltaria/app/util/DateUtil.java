/*
 * Turns epoch-millisecond timestamps into display strings for posts, notifications, encounters and
 * the session list. relativeTime chooses a form by elapsed milliseconds first, then by
 * calendar-day distance from daysAgo, then by year from isThisYear; sessionTime skips the elapsed
 * step. Every pattern goes through format with a China locale, in the device's default time zone.
 */
package com.teltaria.app.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time helpers. All timestamps passed in are epoch milliseconds; getUnixTime is in seconds.
 */
public class DateUtil {
	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;

	/**
	 * Current time in seconds.
	 */
	public static long getUnixTime() {
		return System.currentTimeMillis() / 1000;
	}

	private static String format(String pattern, long time) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
	}

	/**
	 * Days between the calendar day of time and today: 0 today, 1 yesterday.
	 */
	private static int daysAgo(long time) {
		Calendar today = Calendar.getInstance();
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(time);
		if (today.get(Calendar.YEAR) == day.get(Calendar.YEAR)) {
			return today.get(Calendar.DAY_OF_YEAR) - day.get(Calendar.DAY_OF_YEAR);
		}
		// A different year gives MAX_VALUE, so neither the 0 nor the 1 branch matches. 31 December
		// seen on 1 January therefore falls through to the full date, not "昨天".
		return Integer.MAX_VALUE;
	}

	private static boolean isThisYear(long time) {
		Calendar today = Calendar.getInstance();
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(time);
		return today.get(Calendar.YEAR) == day.get(Calendar.YEAR);
	}

	/**
	 * "刚刚", "5分钟前", "3小时前", "昨天 12:30", "05-12 12:30", "2013-05-12".
	 */
	private static String relativeTime(long time) {
		// A time in the future gives a negative difference and so reads as "刚刚".
		long diff = System.currentTimeMillis() - time;
		if (diff < MINUTE) {
			return "刚刚";
		}
		if (diff < HOUR) {
			// Integer division rounds down: 150000 ms gives "2分钟前".
			return diff / MINUTE + "分钟前";
		}
		int days = daysAgo(time);
		if (days == 0) {
			// Reached only at one hour or more on the same calendar day; 3 h 59 min gives "3小时前".
			return diff / HOUR + "小时前";
		}
		if (days == 1) {
			return "昨天 " + format("HH:mm", time);
		}
		if (isThisYear(time)) {
			return format("MM-dd HH:mm", time);
		}
		return format("yyyy-MM-dd", time);
	}

	public static String postTime(long time) {
		return relativeTime(time);
	}

	public static String notificationTime(long time) {
		return relativeTime(time);
	}

	public static String encounterTime(long time) {
		return relativeTime(time);
	}

	/**
	 * Session list: "12:30" today, "昨天" yesterday, "05-12" this year, else "2013-05-12".
	 */
	public static String sessionTime(long time) {
		int days = daysAgo(time);
		if (days == 0) {
			return format("HH:mm", time);
		}
		if (days == 1) {
			return "昨天";
		}
		if (isThisYear(time)) {
			return format("MM-dd", time);
		}
		return format("yyyy-MM-dd", time);
	}

	public static String encounterRecordDate(long time) {
		return format("yyyy-MM-dd", time);
	}

	public static String encounterRecordTime(long time) {
		return format("HH:mm", time);
	}

	public static String getDate(long time) {
		return format("yyyy-MM-dd HH:mm", time);
	}
}
