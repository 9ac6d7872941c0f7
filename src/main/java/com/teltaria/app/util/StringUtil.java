package com.teltaria.app.util;

import java.util.List;

public class StringUtil {

	/**
	 * Joins the items' string forms with the separator: [1, 2, 3] and "," give "1,2,3".
	 */
	public static String join(List<?> list, String separator) {
		StringBuilder sb = new StringBuilder();
		// A null or empty list gives "". Null items are appended as "null".
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (i > 0) {
					sb.append(separator);
				}
				sb.append(list.get(i));
			}
		}
		return sb.toString();
	}
}
