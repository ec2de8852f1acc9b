package com.esri.core.tasks.ags.geocode;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

/**
 * The location and spatial reference shared by the results of the locator
 * operations.
 */
public abstract class BaseLocatorResult {

	Point location;

	SpatialReference spatialReference;

	/**
	 * Returns the location of the result.
	 * 
	 * @return the location, or null when the reply held none.
	 */
	public Point getLocation() {
		return location;
	}

	/**
	 * Returns the spatial reference of the location.
	 * 
	 * @return the spatial reference, or null when the reply held none.
	 */
	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	/**
	 * Sets the spatial reference of the location.
	 * 
	 * @param spatialReference
	 *            the spatial reference of the reply.
	 */
	public void setSpatialreference(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((location == null) ? 0 : location.hashCode());
		result = prime * result
				+ ((spatialReference == null) ? 0 : spatialReference.hashCode());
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
		BaseLocatorResult other = (BaseLocatorResult) obj;
		if (location == null) {
			if (other.location != null)
				return false;
		} else if (!location.equals(other.location))
			return false;
		if (spatialReference == null) {
			if (other.spatialReference != null)
				return false;
		} else if (!spatialReference.equals(other.spatialReference))
			return false;
		return true;
	}
}
