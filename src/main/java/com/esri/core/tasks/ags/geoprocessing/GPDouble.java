/*
 * Holds a double geoprocessing parameter, sends it as its decimal string, and reads it from a JSON
 * number token. Equality and hashing compare the raw bit pattern of the value.
 */
package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * GPParameter subclass representing a double parameter type.
 */
public class GPDouble extends GPParameter {
	private static final long serialVersionUID = 1L;

	private double value;
	
	public GPDouble(String name) {
		super();
		setParamName(name);
		dataType = "GPDouble";
	}

	public GPDouble() {
		this("");
	}

	public double getValue() {
		return value;
	}
	
	public void setValue(double value) {
		this.value = value;
	}
	
	// Overrides
	@Override
	public String generateValueParams() {
		// String.valueOf gives Java's text form, so 2.5 becomes "2.5" and 1e10 becomes "1.0E10".
		return String.valueOf(value);
	}
	
	@Override
	public void fromJson(JsonParser jp) throws Exception {
		JsonToken t = jp.getCurrentToken();

		// Both VALUE_NUMBER_FLOAT and VALUE_NUMBER_INT are read, since a JSON integer such as 5
		// arrives as VALUE_NUMBER_INT.
		if (t == JsonToken.VALUE_NUMBER_FLOAT || t == JsonToken.VALUE_NUMBER_INT) {
			value = jp.getDoubleValue();
		}
	}
	
	// Other overrides
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(value);
		// Folds the 64 bits into 32 by XORing the high and low halves, which is the same result
		// Double.hashCode gives.
		result = prime * result + (int) (temp ^ (temp >>> 32));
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
		GPDouble other = (GPDouble) obj;
		// Comparing bits instead of using == makes NaN equal to NaN and 0.0 different from -0.0,
		// which matches hashCode.
		if (Double.doubleToLongBits(value) != Double
				.doubleToLongBits(other.value))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "GPDouble [value=" + value + "]";
	}
	
}
