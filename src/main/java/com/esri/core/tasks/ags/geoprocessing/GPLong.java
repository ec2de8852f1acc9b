/*
 * Holds a long-integer geoprocessing parameter, sends it as its decimal string, and reads it from
 * a JSON integer token. Equality and hashing use only the value.
 */
package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * GPParameter subclass representing a long parameter type.
 */
public class GPLong extends GPParameter {
	private static final long serialVersionUID = 1L;

	private long value;
	
	public GPLong(String name) {		
		super();
		setParamName(name);
		dataType = "GPLong";
	}
	
	public GPLong() {
		this("");
	}
	
	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}
	
	// Overrides
	@Override
	public String generateValueParams() {
		// Plain decimal text, so 42 is sent as "42" and -7 as "-7".
		return String.valueOf(value);
	}
	
	@Override
	public void fromJson(JsonParser jp) throws Exception {
		JsonToken t = jp.getCurrentToken();
		
		// Only an integer token is read; a float such as 4.5 or a string leaves the value
		// unchanged.
		if (t == JsonToken.VALUE_NUMBER_INT) {
			value = jp.getLongValue();
		}
	}
	
	// Other implementations
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the high 32 bits into the low ones as Long.hashCode does; for a value of 5 the
		// result is 31 + 5 = 36.
		result = prime * result + (int) (value ^ (value >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Only the value is compared, not the parameter name, so two parameters with different
		// names that both hold 5 are equal.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GPLong other = (GPLong) obj;
		if (value != other.value)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "GPLong [value=" + value + "]";
	}
	
}
