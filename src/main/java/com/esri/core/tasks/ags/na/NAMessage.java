/*
 * Holds one message that a network analysis service returned: a numeric type code and a text
 * description. Instances are built either directly or by fromJson from a parser positioned on the
 * message object. No setters exist, so only fromJson changes the fields after construction.
 */
package com.esri.core.tasks.ags.na;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents a message returned from a service after it executes its network analysis tasks.
 */
public class NAMessage {
	/**
	 * Defaults to 0 when the JSON has no "type" field.
	 */
	private int		type;
	private String	description	= null;

	public NAMessage() {

	}

	public NAMessage(int type, String description) {
		this.type = type;
		this.description = description;
	}

	/**
	 * Returns the type of message (informative, warning, error, etc.)
	 * 
	 * @return the type of message (informative, warning, error, etc.)
	 */
	public int getType() {
		return type;
	}

	/**
	 * Returns the additional description value of this message.
	 * 
	 * @return the additional description value of this message.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns null when the parser is not at an object start. Otherwise it reads name/value pairs
	 * until the matching END_OBJECT, where the parser is left.
	 */
	public static NAMessage fromJson(JsonParser parser) throws Exception {
		if (!JsonUtils.isStartObject(parser)) {
			return null;
		}

		NAMessage message = new NAMessage();

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = parser.getCurrentName();
			parser.nextToken();
			if ("type".equals(fieldname)) {
				message.type = parser.getIntValue();
			} else if ("description".equals(fieldname)) {
				message.description = parser.getText();
			} else {
				// Unknown fields are skipped whole, including nested objects or arrays, so the
				// loop stays at this object's depth.
				parser.skipChildren();
			}
		}

		return message;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + type;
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
		NAMessage other = (NAMessage) obj;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (type != other.type)
			return false;
		return true;
	}
}
