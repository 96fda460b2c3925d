/*
 * Parses "yyyy-MM-dd HH:mm:ss" text, optional fractional seconds allowed, into a Timestamp.
 */
package common.util;

import java.sql.Timestamp;

public class ConvertUtil {

	/**
	 * yyyy-MM-dd HH:mm:ss
	 */
	public static Timestamp toDateTime(String value) {
		return Timestamp.valueOf(value);
	}
}
