/*
 * Converts between dp and pixels through the display density, rounding to nearest, and reports the
 * display width in pixels.
 */
package com.teltaria.app.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class SdkUtil {

	public static int dp2px(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Density 1.5 and 10 dp give 15.5, which truncates to 15.
		return (int) (dp * density + 0.5f);
	}

	public static int px2dp(Context context, float px) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (px / density + 0.5f);
	}

	public static int getWindowWidth(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}
}
