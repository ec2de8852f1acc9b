/*
 * Represents one step of route directions, read from a JSON feature. Numeric and text values come
 * from its "attributes" object, alongside a compressed geometry string and a list of typed
 * direction strings. Fields are private with no setters, so fromJson is the only way to populate
 * an instance. getGeometry decodes the geometry lazily and caches it in a transient field. equals
 * and hashCode use the compressed string, not the decoded geometry.
 */
package com.esri.core.tasks.ags.na;

import com.esri.core.geometry.Geometry;
import com.esri.core.internal.util.GeometryUtils;
import com.esri.core.internal.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents routing directions for a route.
 */
public class RoutingDirection {
	private double						length, time;
	private String						text;

	/**
	 * Read with getLongValue from the "ETA" attribute, and 0 when that attribute is absent.
	 */
	private long						eta;
	private RoutingManeuver				maneuver;
	/**
	 * Kept as received. getGeometry decodes it only when the geometry is first requested.
	 */
	private String						compressedGeometry;

	/**
	 * Decode cache. Being transient, it is left out of Java serialization, so after
	 * deserialization the geometry is decoded again on first use.
	 */
	private transient Geometry			geometry				= null;

	/**
	 * Null when the JSON has no "strings" field. It is an empty list when the field is present but
	 * holds no usable entries.
	 */
	private List<DirectionsString>	directionsStrings;

	/**
	 * Returns the length of this direction.
	 * 
	 * @return the length of this direction.
	 */
	public double getLength() {
		return length;
	}
	
	/**
	 * Returns the drive time for this direction.
	 * 
	 * @return the drive time for this direction.
	 */
	public double getTime() {
		return time;
	}
	
	/**
	 * Returns the stored list itself, not a copy, and it can be null (see directionsStrings).
	 */
	public List<DirectionsString> getDirectionsStrings() {
		return directionsStrings;
	}

	/**
	 * Returns the text summary for the direction.
	 * 
	 * @return the text summary for the direction.
	 */
	public String getText() {
		return text;
	}

	/**
	 * Returns the estimated time of arrival (ETA) for this direction.
	 * 
	 * @return the estimated time of arrival for this direction.
	 */
	public long getEta() {
		return eta;
	}

	/**
	 * Returns a code for the type of maneuver that occurs at the start of this direction.
	 * 
	 * @return a code for the type of maneuver that occurs at the start of this direction.
	 */
	public RoutingManeuver getManeuver() {
		return maneuver;
	}

	/**
	 * Returns the geometry that corresponds to this direction, decoded from the compressed geometry on first use.
	 * 
	 * @return the geometry that corresponds to this direction.
	 */
	public Geometry getGeometry() {
		// The cache check is on null, so if decoding returns null, decoding is retried on every
		// call.
		if (geometry == null) {
			geometry = GeometryUtils.fromCompressedGeometry(compressedGeometry);
		}

		return geometry;
	}

	/**
	 * Returns null when the parser is not at an object start. Otherwise it walks the top-level
	 * fields until the object's END_OBJECT.
	 */
	public static RoutingDirection fromJson(JsonParser parser) throws Exception {
		if (!JsonUtils.isStartObject(parser)) {
			return null;
		}

		RoutingDirection direction = new RoutingDirection();

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = parser.getCurrentName();
			parser.nextToken();
			if ("attributes".equals(fieldname)) {
				// Only an object value is read. Inside it, attribute names that are not recognized
				// are passed over without being stored.
				if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
					while (parser.nextToken() != JsonToken.END_OBJECT) {
						fieldname = parser.getCurrentName();
						parser.nextToken();
						if ("length".equals(fieldname)) {
							direction.length = parser.getDoubleValue();
						} else if ("time".equals(fieldname)) {
							direction.time = parser.getDoubleValue();
						} else if ("text".equals(fieldname)) {
							direction.text = parser.getText();
						} else if ("ETA".equals(fieldname)) {
							direction.eta = parser.getLongValue();
						} else if ("maneuverType".equals(fieldname)) {
							// The maneuverType text is turned into a RoutingManeuver by
							// fromString.
							direction.maneuver = RoutingManeuver.fromString(parser.getText());
						}
					}
				}
			} else if ("compressedGeometry".equals(fieldname)) {
				direction.compressedGeometry = parser.getText();
			} else if ("strings".equals(fieldname)) {
				// The list is created as soon as the field appears, so a "strings" field that is
				// not an array still gives an empty, non-null list.
				direction.directionsStrings = new ArrayList<DirectionsString>();
				if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
							String string = null;
							String stringType = null;
							while (parser.nextToken() != JsonToken.END_OBJECT) {
								fieldname = parser.getCurrentName();
								parser.nextToken();
								if ("string".equals(fieldname)) {
									string = parser.getText();
								} else if ("stringType".equals(fieldname)) {
									stringType = parser.getText();
								}
							}
							// Both values are checked only after the whole entry has been read, so
							// field order inside it does not matter. An entry whose type or string
							// is missing or blank is dropped; for example {"string":"Main
							// St","stringType":" "} adds nothing.
							if (stringType == null || stringType.trim().length() == 0)
								continue;
							if (string == null || string.trim().length() == 0)
								continue;
							DirectionsString ds = new DirectionsString(
									DirectionsStringType.fromString(stringType), string);
							direction.directionsStrings.add(ds);
						}
					}
				}
			} else {
				// Unknown top-level fields are skipped whole, so their nested content is never
				// read as direction fields.
				parser.skipChildren();
			}
		}

		return direction;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses compressedGeometry rather than the cached geometry, so a direction hashes and
		// compares the same before and after getGeometry is first called.
		result = prime * result
				+ ((compressedGeometry == null) ? 0 : compressedGeometry.hashCode());
		result = prime * result
				+ ((directionsStrings == null) ? 0 : directionsStrings.hashCode());
		result = prime * result + (int) (eta ^ (eta >>> 32));
		long temp;
		temp = Double.doubleToLongBits(length);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((maneuver == null) ? 0 : maneuver.hashCode());
		result = prime * result + ((text == null) ? 0 : text.hashCode());
		temp = Double.doubleToLongBits(time);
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
		RoutingDirection other = (RoutingDirection) obj;
		if (compressedGeometry == null) {
			if (other.compressedGeometry != null)
				return false;
		} else if (!compressedGeometry.equals(other.compressedGeometry))
			return false;
		if (directionsStrings == null) {
			if (other.directionsStrings != null)
				return false;
		} else if (!directionsStrings.equals(other.directionsStrings))
			return false;
		if (eta != other.eta)
			return false;
		if (Double.doubleToLongBits(length) != Double.doubleToLongBits(other.length))
			return false;
		if (maneuver == null) {
			if (other.maneuver != null)
				return false;
		} else if (!maneuver.equals(other.maneuver))
			return false;
		if (text == null) {
			if (other.text != null)
				return false;
		} else if (!text.equals(other.text))
			return false;
		if (Double.doubleToLongBits(time) != Double.doubleToLongBits(other.time))
			return false;
		return true;
	}
}
