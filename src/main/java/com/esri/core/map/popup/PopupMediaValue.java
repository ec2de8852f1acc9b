/*
 * Base type for popup media content. fromJson infers the concrete type from the keys it meets:
 * sourceURL or linkURL create an image value, and fields or normalizeField create a chart value.
 * The first such key fixes the instance, and later keys fill it in.
 */
package com.esri.core.map.popup;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Abstract class. Defines the object that represents the media content shown in
 * the popup. The supported object for media is an image or a chart.
 */
public abstract class PopupMediaValue {

	public static enum VALUE_TYPE {
		IMAGE, CHART
	}

	/**
	 * Gets the type of the value
	 * 
	 * @return the value type
	 */
	public abstract VALUE_TYPE getType();

	public static PopupMediaValue fromJson(JsonParser parser) throws Exception {
		if (!JsonUtils.isStartObject(parser)) {
			throw new EsriServiceException("This response cannot be parsed.");
		}
		// Stays null if the object has no recognized key; PopupMediaInfo.fromJson stores that null
		// as it is.
		PopupMediaValue value = null;

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = parser.getCurrentName();
			parser.nextToken();
			if ("sourceURL".equals(fieldname)) {
				if (value == null) {
					value = new PopupImageMediaValue();
				}
				((PopupImageMediaValue) value).sourceURL = parser.getText();
			} else if ("linkURL".equals(fieldname)) {
				if (value == null) {
					value = new PopupImageMediaValue();
				}
				((PopupImageMediaValue) value).linkURL = parser.getText();
			} else if ("fields".equals(fieldname)) {
				if (value == null) {
					value = new PopupChartMediaValue();
				}
				List<String> fields = new ArrayList<String>();
				// Each element's text is collected in order; an empty JSON array yields an empty,
				// non-null fields array.
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					fields.add(parser.getText());
				}
				((PopupChartMediaValue) value).fields = fields
						.toArray(new String[] {});
			} else if ("normalizeField".equals(fieldname)) {
				if (value == null) {
					value = new PopupChartMediaValue();
				}
				((PopupChartMediaValue) value).normalizeField = parser.getText();
			} else {
				// skipChildren passes over nested objects or arrays under unknown keys, so the
				// loop resumes at the next field name.
				parser.skipChildren();
			}
		}
		return value;
	}

}
