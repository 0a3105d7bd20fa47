/*
 * Static null and default helpers, where blank counts as null, plus int parsing and tokenizing.
 */
package egovframework.baseframework.util;

import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;

/**
 * String helpers: null checks, defaults and number parsing.
 */
public class BaseStringUtil {

	/**
	 * "" for null, "null" or "NULL", otherwise the text trimmed.
	 */
	public String f_NullCheck(String arg) {
		// Only the exact words "null" and "NULL" count, checked before trimming, so " null " gives
		// "null".
		return (arg == null || arg.equals("null") || arg.equals("NULL")) ? "" : arg.trim();
	}

	/**
	 * The default when the text is null or blank.
	 */
	public static String replaceNull(String value, String defaultValue) {
		// " " gives the default, but a non-blank value comes back untrimmed.
		return isNull(value) ? defaultValue : value;
	}

	public static String replaceNull(Object value, String defaultValue) {
		// Any object goes by its toString(), so 0 gives "0", not the default.
		return replaceNull(value == null ? null : value.toString(), defaultValue);
	}

	public static String replaceNull(String value) {
		return replaceNull(value, "");
	}

	/**
	 * 0 when the text is not a whole number.
	 */
	public static int parseInt(String value) {
		try {
			// null fails at trim and also gives 0, as do "12a" and values beyond the int range.
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean isNull(String value) {
		return StringUtils.isBlank(value);
	}

	public static boolean isNotNull(String value) {
		return !isNull(value);
	}

	public static String nullToZero(String value) {
		return replaceNull(value, "0");
	}

	public static String[] toTokenArray(String value, String delimiter) {
		if (value == null) {
			return new String[0];
		}
		// Each delimiter character splits on its own and empty tokens are skipped, so "a,,b" with
		// "," gives [a, b] and ",;" splits on either.
		StringTokenizer tokens = new StringTokenizer(value, delimiter);
		String[] result = new String[tokens.countTokens()];
		for (int i = 0; i < result.length; i++) {
			result[i] = tokens.nextToken();
		}
		return result;
	}
}
