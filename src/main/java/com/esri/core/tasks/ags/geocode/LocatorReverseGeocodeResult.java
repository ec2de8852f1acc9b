/*
 * Holds a reverse-geocode result: address fields keyed by name, plus the location from
 * BaseLocatorResult, parsed from a JSON object with address and location members. equals and
 * hashCode extend the base class's versions with addressFields.
 */
package com.esri.core.tasks.ags.geocode;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Result for a reverse geocoding.
 * 
 * 
 */
public class LocatorReverseGeocodeResult extends BaseLocatorResult {

	/**
	 * Filled by fromJson; getAddressFields returns this same map, not a copy.
	 */
	HashMap<String, String> addressFields = new HashMap<String, String>();

	/**
	 * @return the addressFields
	 */
	public Map<String, String> getAddressFields() {
		return addressFields;
	}

	public static LocatorReverseGeocodeResult fromJson(JsonParser jsonParser)
			throws Exception {
		LocatorReverseGeocodeResult locatorReverseGeocodeResult = new LocatorReverseGeocodeResult();
		// A closed parser yields an empty result, with no address fields and a null location,
		// rather than an error.
		boolean isClosed = jsonParser.isClosed();
		if (!isClosed) {
			if (!JsonUtils.isStartObject(jsonParser)) {
				throw new EsriServiceException("This response cannot be parsed.");
			}
			// Each pass reads a key and steps to its value; keys other than address and location
			// are skipped whole.
			for (JsonToken jToken = jsonParser.nextToken(); jToken != JsonToken.END_OBJECT; jToken = jsonParser
					.nextToken()) {
				String jFieldName = jsonParser.getCurrentName();
				jToken = jsonParser.nextToken();

				if ("address".equals(jFieldName)) {
					for (jToken = jsonParser.nextToken(); jToken != JsonToken.END_OBJECT; jToken = jsonParser
							.nextToken()) {
						String fieldName = jsonParser.getCurrentName();
						jToken = jsonParser.nextToken();
						// Values are stored as token text; a repeated key keeps its last value.
						locatorReverseGeocodeResult.addressFields.put(
								fieldName, jsonParser.getText());
					}
				} else if ("location".equals(jFieldName)) {
					locatorReverseGeocodeResult.location = (Point) GeometryEngine.jsonToGeometry(jsonParser).getGeometry();
				} else
					jsonParser.skipChildren();
			}
		}
		return locatorReverseGeocodeResult;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("LocatorReverseGeocodeResult [addressFields=");
		builder.append(addressFields);
		builder.append(", location=");
		builder.append("[");
		if (location != null) {
			builder.append(location.getX() + ", " + location.getY());
		}
		builder.append("]");
		builder.append("]");
		return builder.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from super.hashCode, matching equals, which also defers to super.equals first.
		int result = super.hashCode();
		result = prime * result
				+ ((addressFields == null) ? 0 : addressFields.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// Runs after super.equals, so the cast below only happens for the same concrete class.
		if (getClass() != obj.getClass())
			return false;
		LocatorReverseGeocodeResult other = (LocatorReverseGeocodeResult) obj;
		if (addressFields == null) {
			if (other.addressFields != null)
				return false;
		} else if (!addressFields.equals(other.addressFields))
			return false;
		return true;
	}

}
