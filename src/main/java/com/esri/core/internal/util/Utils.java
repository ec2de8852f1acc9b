package com.esri.core.internal.util;

/**
 * Checks for empty values.
 */
public class Utils {

	/**
	 * @return true for null or "".
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * @return true for null or a string of white space only.
	 */
	public static boolean isBlank(String value) {
		return value == null || value.trim().length() == 0;
	}

	/**
	 * @return true for null or an array without elements.
	 */
	public static boolean isEmpty(Object[] values) {
		return values == null || values.length == 0;
	}

	/**
	 * @return true for null or an array without elements.
	 */
	public static boolean isEmpty(int[] values) {
		return values == null || values.length == 0;
	}
}
