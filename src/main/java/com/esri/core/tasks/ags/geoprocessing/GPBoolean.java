/*
 * Holds one boolean geoprocessing parameter, tagged with the "GPBoolean" data type, writes it as
 * the text true or false for requests, and reads it back from a JSON boolean token. The
 * no-argument constructor delegates to the named one, so the data type is set either way.
 */
package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * GPParameter subclass representing a boolean parameter type.
 */
public class GPBoolean extends GPParameter {
	private static final long serialVersionUID = 1L;

	private boolean value;
	
	public GPBoolean(String name) {
		super();
		setParamName(name);
		dataType = "GPBoolean";
	}

	public GPBoolean() {
		this("");
	}
	
	public boolean getValue() {
		return value;
	}
	
	public void setValue(boolean value) {
		this.value = value;
	}
	
	// Overrides
	@Override
	public String generateValueParams() {
		return String.valueOf(value);
	}
	
	@Override
	public void fromJson(JsonParser jp) throws Exception {
		JsonToken t = jp.getCurrentToken();
		
		// Only a JSON true or false token is read; any other token, such as null or a string,
		// leaves the earlier value in place.
		if (t == JsonToken.VALUE_FALSE || t == JsonToken.VALUE_TRUE) {
			value = jp.getBooleanValue();
		}
	}
	
	// Other overrides
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same constants as Boolean.hashCode, so true hashes to 31 + 1231 = 1262 and
		// false to 1268.
		result = prime * result + (value ? 1231 : 1237);
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		// Equality looks only at the value, not the parameter name, so two differently named
		// parameters that both hold true compare equal.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GPBoolean other = (GPBoolean) obj;
		if (value != other.value)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "GPBoolean [value=" + value + "]";
	}
	
}
