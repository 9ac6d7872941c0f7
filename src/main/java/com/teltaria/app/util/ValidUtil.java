package com.teltaria.app.util;

import java.util.regex.Pattern;

public class ValidUtil {
	// Mainland mobile numbers: 11 digits starting with 1.
	private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");

	public static boolean isPhoneNumber(String phone) {
		// Null never matches. Spaces, dashes or a "+86" prefix make the number fail.
		return phone != null && PHONE.matcher(phone).matches();
	}
}
