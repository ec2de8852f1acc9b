/*
 * Formats numeric attributes with a default-locale NumberFormat. Its fraction digits and grouping
 * come from places and digitSeparator, and values that are not numbers are turned into strings.
 */
package com.esri.core.map.popup;

import java.text.NumberFormat;

/**
 * Specifies how numbers are presented within the popup.
 */
public class PopupNumberFormatValue extends PopupFormatValue {

	NumberFormat format = null;

	public PopupNumberFormatValue() {
		format = NumberFormat.getInstance();
	}

	public PopupNumberFormatValue(int places, boolean digitSeparator) {
		this();
		format.setGroupingUsed(digitSeparator);
		// Minimum and maximum are set to the same value so exactly places digits appear. With 2,
		// 3.5 prints as 3.50 and 3.456 rounds to 3.46.
		format.setMaximumFractionDigits(places);
		format.setMinimumFractionDigits(places);
	}

	/**
	 * Gets the number of decimal places
	 * 
	 * @return the number of decimal places
	 */
	public int getPlaces() {
		// Reports the maximum, which equals the minimum whenever places was set through this
		// class.
		return format.getMaximumFractionDigits();
	}

	/**
	 * Decides the number of decimal places
	 * 
	 * @param places
	 */
	public void setPlaces(int places) {
		format.setMaximumFractionDigits(places);
		format.setMinimumFractionDigits(places);
	}

	public boolean getDigitSeparator() {
		return format.isGroupingUsed();
	}

	/**
	 * Decides whether a grouping separator separates the thousands
	 * 
	 * @param digitSeparator
	 */
	public void setDigitSeparator(boolean digitSeparator) {
		format.setGroupingUsed(digitSeparator);
	}

	@Override
	public String formattedValue(Object value) {
		if (!(value instanceof Number)) {
			return String.valueOf(value);
		} else {
			Number n = (Number) value;
			// Integral values use the long overload, so large longs keep every digit. A Double, or
			// a value whose double and long differ, such as 2.5f, takes the double path.
			if ((value instanceof Double) || n.doubleValue() != n.longValue()) {
				return format.format(n.doubleValue());
			}
			return format.format(n.longValue());
		}
	}

}
