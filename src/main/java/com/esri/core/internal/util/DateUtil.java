package com.esri.core.internal.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Reads date attribute values.
 */
public class DateUtil {

	/**
	 * @param value
	 *            a date attribute value: milliseconds since the epoch, a
	 *            {@link Date} or a {@link Calendar}.
	 * @return the time in milliseconds since the epoch, or Long.MIN_VALUE when
	 *         the value is none of these.
	 */
	public static long toMillis(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		if (value instanceof Calendar) {
			return ((Calendar) value).getTimeInMillis();
		}
		return Long.MIN_VALUE;
	}
}
