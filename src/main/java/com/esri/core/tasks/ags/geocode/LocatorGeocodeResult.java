/*
 * Holds one forward-geocode candidate: its address, score, extent and attributes, plus location
 * and spatialReference from BaseLocatorResult. fromJson accepts two layouts. One has flat members:
 * address or name, location, score, extent and attributes. The other nests a feature object whose
 * geometry and attributes fill the same fields, with the score then read from the attributes'
 * score entry. equals and hashCode compare address, attributes, location and score only.
 */
package com.esri.core.tasks.ags.geocode;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.Point;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Entry for the result of an address geocoding operation. This is returned as
 * forward geocode result.
 * 
 */
public class LocatorGeocodeResult extends BaseLocatorResult {

	private String address;
	/**
	 * Stays 0 when the JSON gives no usable score.
	 */
	private int score;
	private Envelope extent;
	/**
	 * Package-visible and mutable; getAttributes returns this same map, so changes made through it
	 * affect equals and hashCode.
	 */
	HashMap<String, String> attributes = new HashMap<String, String>();

	/**
	 * Returns the address if available which the center of the geometry
	 * represents.
	 * 
	 * @return the address if available
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * Returns the score.
	 * 
	 * @return the score
	 */
	public int getScore() {
		return score;
	}

	/**
	 * Returns the extent of the result geometry.
	 * 
	 * @return the extent of the result geometry.
	 */
	public Envelope getExtent() {
		return extent;
	}

	/**
	 * Returns the associated attributes.
	 * 
	 * @return the associated attributes
	 */
	public Map<String, String> getAttributes() {
		return attributes;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((address == null) ? 0 : address.hashCode());
		result = prime * result
				+ ((attributes == null) ? 0 : attributes.hashCode());
		result = prime * result
				+ ((location == null) ? 0 : location.hashCode());
		result = prime * result + score;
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
		LocatorGeocodeResult other = (LocatorGeocodeResult) obj;
		if (address == null) {
			if (other.address != null)
				return false;
		} else if (!address.equals(other.address))
			return false;
		if (attributes == null) {
			if (other.attributes != null)
				return false;
		} else if (!attributes.equals(other.attributes))
			return false;
		if (location == null) {
			if (other.location != null)
				return false;
		} else if (!location.equals(other.location))
			return false;
		if (score != other.score)
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("GeocodeResult [address=");
		stringBuilder.append(address);
		stringBuilder.append(", location=");
		stringBuilder.append("[");
		if (location != null) {
			// Prints the point as "x, y" inside brackets; a null location gives empty brackets.
			stringBuilder.append(location.getX() + ", " + location.getY());
		}
		stringBuilder.append("]");		
		stringBuilder.append(", score=");
		stringBuilder.append(score);
		stringBuilder.append(", attributes=");
		stringBuilder.append(attributes);
		stringBuilder.append(", spatialReference=");
		stringBuilder.append("[");
		if (spatialReference != null) {
			stringBuilder.append(spatialReference.getID());
			stringBuilder.append(",");
			stringBuilder.append(spatialReference.getText());
		}
		stringBuilder.append("]");
		stringBuilder.append("]");
		return stringBuilder.toString();
	}

	/**
	 * Needs the parser on the object's start, else EsriServiceException; each pass reads a key and
	 * then steps to its value.
	 */
	public static LocatorGeocodeResult fromJson(JsonParser jParser)
			throws Exception {
		if (!JsonUtils.isStartObject(jParser)) {
			throw new EsriServiceException("This response cannot be parsed.");
		}
		LocatorGeocodeResult locatorGeocodeResult = new LocatorGeocodeResult();
		for (JsonToken jToken = jParser.nextToken(); jToken != JsonToken.END_OBJECT; jToken = jParser
				.nextToken()) {
			String jFieldName = jParser.getCurrentName();
			jToken = jParser.nextToken();
			if ("address".equals(jFieldName)) {
				locatorGeocodeResult.address = jParser.getText();
			} else if ("name".equals(jFieldName)) {
				locatorGeocodeResult.address = jParser.getText();
			} else if ("extent".equals(jFieldName)) {
				// extent stays null when readMapGeometry returns null; a non-null result is cast
				// to Envelope.
				MapGeometry mapGeometry = JsonUtils.readMapGeometry(jParser);
				if (mapGeometry != null)
					locatorGeocodeResult.extent = (Envelope) mapGeometry
							.getGeometry();
			} else if ("feature".equals(jFieldName)) {
				for (jToken = jParser.nextToken(); jToken != JsonToken.END_OBJECT; jToken = jParser
						.nextToken()) {
					jFieldName = jParser.getCurrentName();
					jToken = jParser.nextToken();
					if ("geometry".equals(jFieldName)) {
						MapGeometry geometry = GeometryEngine.jsonToGeometry(jParser);
						// A null geometry sets location to null rather than leaving an earlier
						// value.
						locatorGeocodeResult.location = geometry!=null ? (Point) geometry.getGeometry() : null;
					} else if ("attributes".equals(jFieldName)) {
						for (jToken = jParser.nextToken(); jToken != JsonToken.END_OBJECT; jToken = jParser
								.nextToken()) {
							String fieldName = jParser.getCurrentName();
							jToken = jParser.nextToken();
							// Values are stored as token text, so numbers keep their string form;
							// a repeated key keeps its last value.
							locatorGeocodeResult.attributes.put(fieldName,
									jParser.getText());
						}

						// Example: an attribute score of " 87 " trims to 87; "87.5" is truncated
						// to 87.
						String score=locatorGeocodeResult.attributes.get("score");
						if(score!=null)
						{
							try
							{
								locatorGeocodeResult.score=(int) Double.parseDouble(score.trim());
							}
							catch(Exception e)
							{
								// a non-numeric score leaves the score unchanged
							}
						}
					}
				}
			} else if ("location".equals(jFieldName)) {
				locatorGeocodeResult.location = (Point) GeometryEngine
						.jsonToGeometry(jParser).getGeometry();
			} else if ("score".equals(jFieldName)) {
				// A flat score and a feature-attribute score both write the same field, so the
				// later one in the object wins.
				locatorGeocodeResult.score = jParser.getIntValue();
			} else if ("attributes".equals(jFieldName)) {
				for (jToken = jParser.nextToken(); jToken != JsonToken.END_OBJECT; jToken = jParser
						.nextToken()) {
					String fieldName = jParser.getCurrentName();
					jToken = jParser.nextToken();
					// Flat attributes go into the same map as feature attributes; a score entry
					// here does not set the score field.
					locatorGeocodeResult.attributes.put(fieldName,
							jParser.getText());
				}
			} else
				jParser.skipChildren();
		}
		return locatorGeocodeResult;
	}
}
