package com.esri.core.tasks.ags.na;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 *         This class represents an attribute parameter value in a network
 *         analysis task method call.
 * 
 */
public class AttributeParameterValue {
	// The network attribute name.
	private String attributeName;

	// The network attribute parameter name.
	private String parameterName;

	// The network attribute parameter value.
	private String value;

	/**
	 * Constructor.
	 */
	public AttributeParameterValue() {
	}

	/**
	 * Constructor.
	 * 
	 * @param attributeName
	 *            The network attribute name.
	 * @param parameterName
	 *            The network attribute parameter name.
	 * @param value
	 *            The network attribute parameter value.
	 */
	public AttributeParameterValue(String attributeName, String parameterName,
			String value) {
		super();
		this.attributeName = attributeName;
		this.parameterName = parameterName;
		this.value = value;
	}

	/**
	 * Returns the network attribute name.
	 * 
	 * @return The name.
	 */
	public String getAttributeName() {
		return attributeName;
	}

	/**
	 * Set the network attribute name.
	 * 
	 * @param attributeName
	 *            The name.
	 */
	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	/**
	 * Returns the network parameter name.
	 * 
	 * @return The name.
	 */
	public String getParameterName() {
		return parameterName;
	}

	/**
	 * Set the network parameter name.
	 * 
	 * @param parameterName
	 *            The name.
	 */
	public void setParamterName(String parameterName) {
		this.parameterName = parameterName;
	}

	/**
	 * Returns the parameter value.
	 * 
	 * @return The value.
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Set the parameter value.
	 * 
	 * @param value
	 *            The value.
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Reads the parameter from a {@link JsonParser}.
	 * 
	 * @param reader
	 *            The {@link JsonParser} instance.
	 * @return The {@link AttributeParameterValue} instance.
	 * @throws Exception
	 */
	public static AttributeParameterValue fromJson(JsonParser reader)
			throws Exception {
		// Returns null rather than an empty instance when the parser is not on an object start, so
		// callers must check for null.
		if (!JsonUtils.isStartObject(reader))
			return null;

		AttributeParameterValue parameter = new AttributeParameterValue();

		// Each pass reads one field name and then its value. The loop stops on this object's
		// closing brace and leaves the parser on that END_OBJECT.
		while (reader.nextToken() != JsonToken.END_OBJECT) {
			String name = reader.getCurrentName();
			// Moves from the field name to its value, so getText below reads the value and not the
			// name.
			reader.nextToken();

			if ("attributeName".equals(name)) {
				parameter.attributeName = reader.getText();
			} else if ("parameterName".equals(name)) {
				parameter.parameterName = reader.getText();
			} else if ("value".equals(name)) {
				// The value is kept as text whatever its JSON type. A number token arrives in its
				// textual form.
				parameter.value = reader.getText();
			} else {
				// Unknown fields are skipped whole, nested objects or arrays included, so the next
				// pass starts on a field of this object.
				reader.skipChildren();
			}
		}
		return parameter;

	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, with null counted as 0, so equal
		// instances hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((attributeName == null) ? 0 : attributeName.hashCode());
		result = prime * result
				+ ((parameterName == null) ? 0 : parameterName.hashCode());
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
		AttributeParameterValue other = (AttributeParameterValue) obj;
		if (attributeName == null) {
			if (other.attributeName != null)
				return false;
		} else if (!attributeName.equals(other.attributeName))
			return false;
		if (parameterName == null) {
			if (other.parameterName != null)
				return false;
		} else if (!parameterName.equals(other.parameterName))
			return false;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}

}
