/*
 * Builds reverse geocode request parameters from a point, a search distance and optional input and
 * output spatial references.
 */
package com.esri.core.internal.tasks.geocode;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskInput;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * {@link ReverseGeocodeParams} encapsulates the parameters to perform reverse geocode a
 * task. 
 * 
 */
public class ReverseGeocodeParams extends TaskInput {

	private static final long serialVersionUID = 1L;

	public Point location;

	public double distance;

	public SpatialReference inSR;

	public SpatialReference outSR;

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		Map<String, String> param = new LinkedHashMap<String, String>();

		String loc;
		// location must be non-null. With no input reference it is sent as plain "x,y", such as
		// "10.5,20.0"; with one, it is sent as point JSON carrying that reference.
		if (inSR == null) {
			loc = location.getX() + "," + location.getY();
		} else {
			loc = GeometryEngine.geometryToJson(inSR, location);
		}

		param.put("location", loc);
		// distance is always sent in its Java text form, so the default 0 gives "0.0".
		param.put("distance", String.valueOf(distance));

		if (outSR != null) {
			param.put("outSR", String.valueOf(outSR.getID()));
		}

		return param;
	}

	@Override
	public boolean validate() {
		return true;
	}
}
