/*
 * Formats date attributes for a popup by wrapping one SimpleDateFormat whose pattern is chosen
 * from a DATE_FORMAT constant. formattedValue accepts epoch milliseconds as a Long or a Date, and
 * falls back to toString for anything else.
 */
package com.esri.core.map.popup;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Specifies the format to use for attribute fields containing dates.
 */
public class PopupDateFormatValue extends PopupFormatValue {

	public static enum DATE_FORMAT {
		SHORTDATE, SHORTMONTHYEAR, LONGMONTHDAYYEAR, DAYSHORTMONTHYEAR, LONGDATE, SHORTDATESHORTTIME, SHORTDATESHORTTIME24, LONGMONTHYEAR, YEAR
	}

	SimpleDateFormat format = null;

	public PopupDateFormatValue() {
		// With no DATE_FORMAT given, the formatter keeps the default SimpleDateFormat pattern for
		// the default locale.
		format = new SimpleDateFormat();
	}

	public PopupDateFormatValue(DATE_FORMAT dateFormat) {
		this();
		setFormat(dateFormat);
	}

	public SimpleDateFormat getFormat() {
		return format;
	}

	public void setFormat(SimpleDateFormat format) {
		this.format = format;
	}

	/**
	 * Changes the pattern on the existing formatter, so a SimpleDateFormat passed to the other
	 * setter is altered in place. For example, YEAR applies "yyyy" and LONGDATE applies "EEEE,
	 * MMMM dd, yyyy". A null argument falls through to the last branch and throws
	 * IllegalArgumentException.
	 */
	public void setFormat(DATE_FORMAT dateFormat) {

		if (DATE_FORMAT.SHORTDATE.equals(dateFormat)) {
			format.applyPattern("MM/dd/yyyy");
		} else if (DATE_FORMAT.LONGMONTHDAYYEAR.equals(dateFormat)) {
			format.applyPattern("MMMM dd, yyyy");
		} else if (DATE_FORMAT.SHORTMONTHYEAR.equals(dateFormat)) {
			format.applyPattern("MMM yyyy");
		} else if (DATE_FORMAT.DAYSHORTMONTHYEAR.equals(dateFormat)) {
			format.applyPattern("dd MMM yyyy");
		} else if (DATE_FORMAT.LONGDATE.equals(dateFormat)) {
			format.applyPattern("EEEE, MMMM dd, yyyy");
		} else if (DATE_FORMAT.SHORTDATESHORTTIME.equals(dateFormat)) {
			format.applyPattern("MM/dd/yyyy h:mm a");
		} else if (DATE_FORMAT.SHORTDATESHORTTIME24.equals(dateFormat)) {
			format.applyPattern("MM/dd/yyyy HH:mm");
		} else if (DATE_FORMAT.LONGMONTHYEAR.equals(dateFormat)) {
			format.applyPattern("MMMM yyyy");
		} else if (DATE_FORMAT.YEAR.equals(dateFormat)) {
			format.applyPattern("yyyy");
		} else {
			throw new IllegalArgumentException("Invalid format");
		}

	}

	@Override
	public String formattedValue(Object value) {
		if (value == null) {
			return "";
		} else {
			if (value instanceof Long) {
				// A Long is read as milliseconds since the epoch, so 0L formats as the epoch
				// instant in the formatter's time zone.
				Date d = new Date((Long) value);
				return format.format(d);
			} else if (value instanceof Date) {
				return format.format((Date) value);
			} else {
				return value.toString();
			}
		}
	}

}
