/*
 * String checks run before parsing input: blank, decimal, int and strict date-time text.
 */
package common.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;

public class ValidateUtil {

	/**
	 * null 或空白字符串
	 */
	public static boolean isNull(String value) {
		return value == null || value.trim().length() == 0;
	}

	public static boolean isFloat(String value) {
		return value != null && value.matches("[-+]?\\d+(\\.\\d+)?");
	}

	public static boolean isInt(String value) {
		// A match has at most nine digits, so it always fits in an int.
		return value != null && value.matches("[-+]?\\d{1,9}");
	}

	/**
	 * yyyy-MM-dd HH:mm:ss
	 */
	public static boolean isDateTime(String value) {
		if (isNull(value)) {
			return false;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		// Non-lenient parsing rejects dates such as February 30, and the index check rejects any
		// text after the seconds.
		return format.parse(value, position) != null && position.getIndex() == value.length();
	}
}
