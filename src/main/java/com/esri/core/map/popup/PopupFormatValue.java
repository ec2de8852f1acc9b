/*
 * Base type for popup value formatters. fromJson chooses the concrete subclass from the keys it
 * finds: dateFormat builds a date formatter, while places or digitSeparator create a number
 * formatter the first time either appears and then configure it.
 */
package com.esri.core.map.popup;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.text.ParseException;
import java.util.Locale;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Defines how an attribute field is formatted within the popup.
 */
public abstract class PopupFormatValue {

	/**
	 * Converts an input object (obtained from attributes) to the formatted
	 * string
	 * 
	 * @param value
	 * @return the formatted string
	 * @throws ParseException
	 */
	public abstract String formattedValue(Object value) throws ParseException;

	public static PopupFormatValue fromJson(JsonParser parser) throws Exception {
		if (!JsonUtils.isStartObject(parser)) {
			throw new EsriServiceException("This response cannot be parsed.");
		}
		PopupFormatValue value = null;
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = parser.getCurrentName();
			parser.nextToken();
			if ("dateFormat".equals(fieldname)) {
				// The text is upper-cased before valueOf, so "shortDate" maps to SHORTDATE; a name
				// outside DATE_FORMAT throws IllegalArgumentException.
				value = new PopupDateFormatValue(PopupDateFormatValue.DATE_FORMAT.valueOf(parser
						.getText().toUpperCase(Locale.ROOT)));
			} else if ("places".equals(fieldname)) {
				// The formatter is created on first use, so places and digitSeparator, in either
				// order, configure the same instance.
				if (value == null) {
					value = new PopupNumberFormatValue();
				}
				((PopupNumberFormatValue) value).setPlaces(parser
						.getIntValue());
			} else if ("digitSeparator".equals(fieldname)) {
				if (value == null) {
					value = new PopupNumberFormatValue();
				}
				((PopupNumberFormatValue) value).setDigitSeparator(parser
						.getBooleanValue());
			} else {
				parser.skipChildren();
			}
		}
		// Returns null when no recognized key appeared in the object.
		return value;
	}
}
