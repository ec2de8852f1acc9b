/*
 * Holds a date parameter as a java.util.Date. It is sent as milliseconds since the epoch and read
 * back from a JSON integer of the same unit. Equality and hashing use only the date.
 */
package com.esri.core.tasks.ags.geoprocessing;

import java.util.Date;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * GPParameter subclass representing a date parameter type.<BR>
 * <p>
 * The value is a Java Date on the client and is sent in the request
 * as its time in milliseconds.
 */
public class GPDate extends GPParameter {
	private static final long serialVersionUID = 1L;

	private Date value;
	
	public GPDate(String name) {
		super();
		setParamName(name);
		dataType = "GPDate";
	}
	
	public GPDate() {
		this("");
	}
	
	public Date getValue() {
		return value;
	}
	
	public void setValue(Date value) {
		this.value = value;
	}
	
	// Overrides
	@Override
	public String generateValueParams() {
		// The value must be set first, because getTime is called on it; a Date one second after
		// the epoch produces "1000".
		return String.valueOf(value.getTime());
	}
	
	@Override
	public void fromJson(JsonParser jp) throws Exception {
		JsonToken t = jp.getCurrentToken();

		// Only an integer token is read; a float or string token leaves the value unchanged.
		if (t == JsonToken.VALUE_NUMBER_INT) {
			value = new Date(jp.getLongValue());
		}
	}
	
	// Other overrides
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null date contributes 0, so an unset parameter hashes to 31.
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
		GPDate other = (GPDate) obj;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "GPDate [value=" + value + "]";
	}
	
}
