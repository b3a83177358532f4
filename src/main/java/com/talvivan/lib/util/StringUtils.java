package com.talvivan.lib.util;

/**
 * Null-safe string checks and cuts used by the app: a null text is empty, contains nothing and
 * is returned as it is.
 */
public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isNotEmpty(String text) {
		return text != null && !text.isEmpty();
	}

	/**
	 * Digits with an optional decimal part, as the colour parameters (0 to 1) are given, for
	 * example "1" or "0.5". Null, empty, signed or exponent texts are not numeric.
	 */
	public static boolean isNumeric(String text) {
		return text != null && text.matches("\\d+(\\.\\d+)?");
	}

	public static boolean contains(String text, String part) {
		return text != null && part != null && text.contains(part);
	}

	/** The text before the first separator, or the whole text when it has none. */
	public static String substringBefore(String text, String separator) {
		int at = text == null || separator == null ? -1 : text.indexOf(separator);
		return at < 0 ? text : text.substring(0, at);
	}

	/** The text before the last separator, or the whole text when it has none. */
	public static String substringBeforeLast(String text, String separator) {
		int at = text == null || separator == null ? -1 : text.lastIndexOf(separator);
		return at < 0 ? text : text.substring(0, at);
	}
}
