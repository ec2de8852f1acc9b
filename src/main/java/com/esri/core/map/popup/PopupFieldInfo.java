/*
 * Describes how one attribute field appears in a popup: its name, label, optional value format,
 * visibility, editability and tooltip. fromJson builds one from a JSON object, passes a non-null
 * format object to PopupFormatValue.fromJson, and skips unknown keys.
 */
package com.esri.core.map.popup;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A field represented within popup.
 */
public class PopupFieldInfo {

	String fieldName;
	String label;
	PopupFormatValue format;
	/**
	 * These defaults hold when the JSON leaves out the key: the field is shown and is not
	 * editable.
	 */
	boolean visible = true;
	boolean editable = false;
	String tooltip;
	String stringFieldOption;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public PopupFormatValue getFormat() {
		return format;
	}

	public void setFormat(PopupFormatValue format) {
		this.format = format;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean isEditable) {
		this.editable = isEditable;
	}

	public String getTooltip() {
		return tooltip;
	}

	/**
	 * A hint about the field contents to show in the field prompt
	 * 
	 * @param tooltip
	 */
	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	public static PopupFieldInfo fromJson(JsonParser parser) throws Exception {
		if (!JsonUtils.isStartObject(parser)) {
			throw new EsriServiceException("This response cannot be parsed.");
		}
		PopupFieldInfo value = new PopupFieldInfo();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = parser.getCurrentName();
			// The value token is kept so that a JSON null format can be told apart from a format
			// object.
			JsonToken token = parser.nextToken();
			if ("fieldName".equals(fieldname)) {
				value.setFieldName(parser.getText());
			} else if ("label".equals(fieldname)) {
				value.setLabel(parser.getText());
			} else if ("format".equals(fieldname)
					&& !token.equals(JsonToken.VALUE_NULL)) {
				// PopupFormatValue.fromJson returns null when the object has none of its known
				// keys, so format can still end up null.
				value.setFormat(PopupFormatValue.fromJson(parser));
			} else if ("visible".equals(fieldname)) {
				value.setVisible(parser.getBooleanValue());
			} else if ("isEditable".equals(fieldname)) {
				// The JSON key is isEditable, while the property is named editable.
				value.setEditable(parser.getBooleanValue());
			} else if ("tooltip".equals(fieldname)) {
				value.setTooltip(parser.getText());
			} else if ("stringFieldOption".equals(fieldname)) {
				value.stringFieldOption = (parser.getText());
			} else {
				// A null format also lands here; skipChildren does nothing on it, and format stays
				// null.
				parser.skipChildren();
			}
		}
		return value;
	}
}
