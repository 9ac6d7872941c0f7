/*
 * Replaces emoji characters in text with same-size image spans taken from drawable resources named
 * by code point. convertToEmojiText wraps plain text, while spannableToEmoji works in place on an
 * editor's Editable. Both go through addEmojiSpans, which walks the text one code point at a time,
 * compares its lowercase hex form with codePoints and looks up the drawable by name.
 */
package com.teltaria.app.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import java.util.Arrays;
import java.util.List;

/**
 * Emoji：文字里的 emoji 字符（Unicode 码点）显示为图片 drawable/emoji_&lt;码点&gt;
 */
public class EmojiFactory {
	// 十六进制码点，表情面板按此顺序显示
	public static String[] codePoints = {
			"1f600", "1f601", "1f602", "1f603", "1f604", "1f605", "1f606", "1f607", "1f608",
			"1f609", "1f60a", "1f60b", "1f60c", "1f60d", "1f60e", "1f60f", "1f610", "1f611",
			"1f612", "1f613", "1f614", "1f615", "1f616", "1f617", "1f618", "1f619", "1f61a" };

	private static final List<String> codePointList = Arrays.asList(codePoints);

	// 文字中 emoji 图片的边长 (dp)
	private static final int EMOJI_SIZE_DP = 20;

	public static String codePointToString(String codePoint) {
		// "1f600" is parsed in base 16 to 0x1F600. That is above the 16-bit range, so toChars
		// returns a two-char surrogate pair. Non-hex input throws NumberFormatException.
		return new String(Character.toChars(Integer.parseInt(codePoint, 16)));
	}

	public static Drawable getDrawable(Context context, String codePoint) {
		int resId = context.getResources().getIdentifier("emoji_" + codePoint, "drawable", context.getPackageName());
		// getIdentifier returns 0 when no such resource exists; the character then stays as plain
		// text.
		if (resId == 0) {
			return null;
		}
		return context.getResources().getDrawable(resId);
	}

	public static CharSequence convertToEmojiText(Context context, String text) {
		if (text == null) {
			return "";
		}
		SpannableString spannable = new SpannableString(text);
		addEmojiSpans(context, spannable);
		return spannable;
	}

	/**
	 * 输入框内容变化后调用：把新出现的 emoji 字符换成图片
	 */
	public static void spannableToEmoji(Context context, Editable editable) {
		addEmojiSpans(context, editable);
	}

	private static void addEmojiSpans(Context context, Spannable spannable) {
		// Converted to pixels and truncated: at density 1.5, 20 dp becomes 30 px.
		int size = (int) (EMOJI_SIZE_DP * context.getResources().getDisplayMetrics().density);
		String text = spannable.toString();
		int i = 0;
		while (i < text.length()) {
			int codePoint = text.codePointAt(i);
			int end = i + Character.charCount(codePoint);
			String hex = Integer.toHexString(codePoint);
			// Skipping ranges that already carry an ImageSpan lets this run again and again on the
			// same Editable without stacking images.
			if (codePointList.contains(hex) && spannable.getSpans(i, end, ImageSpan.class).length == 0) {
				Drawable drawable = getDrawable(context, hex);
				if (drawable != null) {
					drawable.setBounds(0, 0, size, size);
					spannable.setSpan(new ImageSpan(drawable), i, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			i = end;
		}
	}
}
