/*
 * Null-safe string checks built on isBlank, plus a list joiner.
 */
package com.pelviro.digitallibrary.utils;

import java.util.List;

/**
 * 字符串工具
 */
public class StringUtils {

	/**
	 * Null, empty and whitespace-only input all count as blank.
	 */
	public static boolean isBlank(CharSequence cs) {
		if (cs == null) {
			return true;
		}
		for (int i = 0; i < cs.length(); i++) {
			if (!Character.isWhitespace(cs.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static boolean isNotBlank(CharSequence cs) {
		return !isBlank(cs);
	}

	public static boolean isNoneBlank(CharSequence cs) {
		return !isBlank(cs);
	}

	/**
	 * Unlike isNotBlank, this is true for whitespace-only text.
	 */
	public static boolean isNotEmpty(CharSequence cs) {
		return cs != null && cs.length() > 0;
	}

	/**
	 * A null list gives null and an empty list gives ""; [a, b] with "," gives "a,b".
	 */
	public static String join(List<String> list, String separator) {
		if (list == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(list.get(i));
		}
		return sb.toString();
	}
}
