/*
 * Holds a linear-unit parameter as a distance and a unit string, which start as 0 and an empty
 * string. For requests the whole object is serialized by JsonUtils.toJson. fromJson reads the
 * "distance" and "units" members of a response object and skips the rest, and a member that is
 * absent keeps its earlier value. Equality and hashing use both fields.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * GPParameter subclass representing a linear unit parameter type.
 */
public class GPLinearUnit extends GPParameter {
	private static final long serialVersionUID = 1L;

	// The distance field
	private double distance = 0;
	
	// The unit of measure field
	private String units = "";
	
	public double getDistance() {
		return distance;
	}
	
	public String getUnits() {
		return units;
	}
	
	public void setDistance(double distance) {
		this.distance = distance;
	}
	
	public void setUnits(String units) {
		this.units = units;
	}
	
	public GPLinearUnit(String name) {
		super();
		setParamName(name);
		dataType = "GPLinearUnit";
	}

	public GPLinearUnit() {
		this("");
	}
	
	// Overrides
	@Override
	public String generateValueParams() throws Exception {
		return JsonUtils.toJson(this);
	}
	
	@Override
	public void fromJson(JsonParser jp) throws Exception {
		// The parser must be at the start of an object; otherwise an EsriServiceException is
		// thrown and no field changes.
		if (!JsonUtils.isStartObject(jp))
			throw new EsriServiceException(
					"Unable to parse the Response for this GPLinearUnit.");
		
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			// Moves from the member name onto its value before the name is tested.
			jp.nextToken();
			if ("distance".equals(name)) {
				// Jackson's getDoubleValue also converts an integer token, so "distance": 5 reads
				// as 5.0.
				distance = jp.getDoubleValue();
			} else if ("units".equals(name)) {
				units = jp.getText();
			} else {
				// Other members, nested values included, are passed over so the loop stays on
				// member names.
				jp.skipChildren();
			}
		}
	}
	
	// Other overrides
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(distance);
		// The distance is folded from 64 to 32 bits as Double.hashCode does, and units is mixed in
		// after it, with null giving 0.
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((units == null) ? 0 : units.hashCode());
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
		GPLinearUnit other = (GPLinearUnit) obj;
		// Bitwise comparison keeps equals consistent with hashCode, so NaN equals NaN and 0.0
		// differs from -0.0.
		if (Double.doubleToLongBits(distance) != Double
				.doubleToLongBits(other.distance))
			return false;
		if (units == null) {
			if (other.units != null)
				return false;
		} else if (!units.equals(other.units))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "GPLinearUnit [distance=" + distance + ", units=" + units + "]";
	}
	
}
