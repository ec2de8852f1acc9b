/*
 * Lists the normalization modes with the strings the service uses. toString returns that string,
 * so a constant can be written into a request directly.
 */
package com.esri.core.internal.value;

public enum NormalizationType {
	None(""), ByField("esriNormalizeByField"), ByLog("esriNormalizeByLog"), ByPercentOfTotal(
			"esriNormalizeByPercentOfTotal");
	String serviceValue;
	private NormalizationType(String serviceValue) {
		this.serviceValue = serviceValue;
	}
	public String getServiceValue() {
		return this.serviceValue;
	}
	@Override
	public String toString() {
		return this.serviceValue;
	}
	public static NormalizationType fromString(String v) {
		// Any unmatched or null input, including the empty string, falls back to None.
		NormalizationType type = None;

		if (ByField.getServiceValue().equals(v)) {
			type = ByField;
		} else if (ByLog.getServiceValue().equals(v)) {
			type = ByLog;
		} else if (ByPercentOfTotal.getServiceValue().equals(v)) {
			type = ByPercentOfTotal;
		}

		return type;
	}
}
