package com.teltaria.app.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin sort key of a name for the A-Z friend list: each Chinese character becomes its
 * upper-case toneless pinyin, other characters are kept (letters upper-cased).
 * "张三" gives "ZHANGSAN", "Tom" gives "TOM".
 */
public class PinYin {
	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as 'v', so the key has only ASCII letters for Chinese characters.
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static String getPinYin(String text) {
		if (text == null) {
			// A null name gives the empty key.
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			String[] pinyins = null;
			try {
				pinyins = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// the format above is a valid combination
			}
			if (pinyins != null && pinyins.length > 0) {
				// Only the first reading of a character with several readings is used.
				sb.append(pinyins[0]);
			} else {
				// Characters with no pinyin are kept, and letters are upper-cased, so "Tom" sorts
				// as "TOM".
				sb.append(Character.toUpperCase(c));
			}
		}
		return sb.toString();
	}
}
