package com.esri.core.geometry;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Stands in for a SpatialReference in Java serialization: it keeps the well
 * known ID, or the well known text when there is no ID.
 */
final class SpatialReferenceProxy implements Serializable {
	private static final long serialVersionUID = 1L;

	private int wkid;
	private String wkt;

	void setReference(SpatialReference sr) {
		wkid = sr.getID();
		wkt = wkid > 0 ? null : sr.getText();
	}

	Object readResolve() throws ObjectStreamException {
		if (wkid > 0)
			return SpatialReference.create(wkid);
		return wkt != null ? SpatialReference.create(wkt) : SpatialReference.createLocal();
	}
}
