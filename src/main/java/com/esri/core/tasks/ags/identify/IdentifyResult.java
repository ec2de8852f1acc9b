package com.esri.core.tasks.ags.identify;

import com.esri.core.geometry.Geometry;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represent an identify result.
 */
public class IdentifyResult implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	int layerId;
	String layerName;
	Object value;
	String displayFieldName;

	Map<String, Object> attributes;
	Geometry geometry;

	IdentifyResult() {

	}

	/**
	 * Return identified geometry. When returnGeometry = false, there will be no
	 * geometry.
	 * 
	 * @return an Identified geometry
	 */
	public Geometry getGeometry() {
		return geometry;
	}

	/**
	 * Return an integer, representing the unique id of layer.
	 * 
	 * @return int layer id
	 */
	public int getLayerId() {
		return layerId;
	}

	/**
	 * Return a {@link String}, representing the name of layer.
	 * 
	 * @return {@link String} The name of layer.
	 */
	public String getLayerName() {
		return layerName;
	}

	/**
	 * Return the identified value as read from the response text.
	 * 
	 * @return Object of identified value
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * Return a string with the specific field name to identify the geometry.
	 * 
	 * @return The specific field name.
	 */
	public String getDisplayFieldName() {
		return displayFieldName;
	}

	/**
	 * All the attributes and their values in the identified result.
	 * 
	 * @return attributes in a {@link Map}
	 */
	public Map<String, Object> getAttributes() {
		return attributes;
	}

	/**
	 * This expects the parser to sit on the START_OBJECT of one result, and it returns with the
	 * parser on that object's END_OBJECT so the caller can continue in the results array.
	 */
	IdentifyResult parse(JsonParser parser) throws Exception {
		if (!JsonUtils.isStartObject(parser)) {
			throw new EsriServiceException("This identify result cannot be parsed.");
		}
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			final String fieldName = parser.getCurrentName();
			// Steps from the field name onto its value, so each branch below reads or skips the
			// value token.
			parser.nextToken();
			if ("layerId".equals(fieldName)) {
				layerId = parser.getIntValue();
			} else if ("layerName".equals(fieldName)) {
				layerName = parser.getText();
			} else if ("value".equals(fieldName)) {
				// The value is always kept as text, even when the response gives a number.
				value = parser.getText();
			} else if ("displayFieldName".equals(fieldName)) {
				displayFieldName = parser.getText();
			} else if ("attributes".equals(fieldName)) {
				// Every attribute value is stored as its text form, so numeric attributes become
				// Strings. A duplicate key keeps the last value.
				Map<String, Object> attributes = new HashMap<String, Object>();
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					final String key = parser.getCurrentName();
					parser.nextToken();
					final String value = parser.getText();
					attributes.put(key, value);
				}
				this.attributes = attributes;
			} else if ("geometry".equals(fieldName)) {
				geometry = JsonUtils.readGeometry(parser);				
			} else {
				// Skips nested objects or arrays of unknown fields, so their inner END_OBJECT
				// tokens do not end the loop early.
				parser.skipChildren();
			}
		}
		return this;
	}

	/**
	 * Uses the same fields as equals, so equal results share a hash code.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((attributes == null) ? 0 : attributes.hashCode());
		result = prime
				* result
				+ ((displayFieldName == null) ? 0 : displayFieldName.hashCode());
		result = prime * result + ((geometry == null) ? 0 : geometry.hashCode());
		result = prime * result + layerId;
		result = prime * result
				+ ((layerName == null) ? 0 : layerName.hashCode());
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
		IdentifyResult other = (IdentifyResult) obj;
		if (attributes == null) {
			if (other.attributes != null)
				return false;
		} else if (!attributes.equals(other.attributes))
			return false;
		if (displayFieldName == null) {
			if (other.displayFieldName != null)
				return false;
		} else if (!displayFieldName.equals(other.displayFieldName))
			return false;
		if (geometry == null) {
			if (other.geometry != null)
				return false;
		} else if (!geometry.equals(other.geometry))
			return false;
		if (layerId != other.layerId)
			return false;
		if (layerName == null) {
			if (other.layerName != null)
				return false;
		} else if (!layerName.equals(other.layerName))
			return false;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}

	
}
