/*
 * One media entry of a popup: a title, a caption, a media kind and the content it shows. fromJson
 * reads these from a JSON object, maps the type text onto MEDIA_TYPE, and passes the value object
 * to PopupMediaValue.fromJson. Equality and hashing cover all four properties.
 */
package com.esri.core.map.popup;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.util.Locale;

/**
 * The media object defines what type of information is shown in the popup.
 */
public class PopupMediaInfo {

	public static enum MEDIA_TYPE {
		IMAGE, PIECHART, BARCHART, COLUMNCHART, LINECHART
	}

	String title;
	String caption;
	/**
	 * The kind of presentation; it does not depend on which PopupMediaValue subclass fromJson
	 * builds for value, which is chosen from that object's keys.
	 */
	MEDIA_TYPE type;
	PopupMediaValue value;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public MEDIA_TYPE getType() {
		return type;
	}

	public void setType(MEDIA_TYPE type) {
		this.type = type;
	}

	public PopupMediaValue getValue() {
		return value;
	}

	public void setValue(PopupMediaValue value) {
		this.value = value;
	}

	public static PopupMediaInfo fromJson(JsonParser parser) throws Exception {
		if (!JsonUtils.isStartObject(parser)) {
			throw new EsriServiceException("This response cannot be parsed.");
		}

		PopupMediaInfo value = new PopupMediaInfo();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = parser.getCurrentName();
			parser.nextToken();
			if ("title".equals(fieldname)) {
				value.title = parser.getText();
			} else if ("caption".equals(fieldname)) {
				value.caption = parser.getText();
			} else if ("type".equals(fieldname)) {
				String enumStr = parser.getText();
				// The text is upper-cased before valueOf, so "pieChart" becomes PIECHART; a name
				// outside MEDIA_TYPE throws IllegalArgumentException.
				if (enumStr != null) {
					value.type = MEDIA_TYPE.valueOf(enumStr.toUpperCase(Locale.ENGLISH));
				}
			} else if ("value".equals(fieldname)) {
				// May be null when the value object has none of the image or chart keys.
				value.value = PopupMediaValue.fromJson(parser);
			} else {
				parser.skipChildren();
			}

		}
		return value;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((caption == null) ? 0 : caption.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		// Uses the value's own hashCode, which both media value subclasses base on content, so
		// hashCode stays consistent with equals.
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PopupMediaInfo other = (PopupMediaInfo) obj;
		if (caption == null) {
			if (other.caption != null)
				return false;
		} else if (!caption.equals(other.caption))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		// Enum constants are singletons, so comparing references is enough here and also treats
		// two nulls as equal.
		if (type != other.type)
			return false;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}

}
