package com.esri.core.tasks.ags.geocode;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The result of a batch geocode: one located address for each address record
 * sent, in the spatial reference of the reply.
 */
public class BatchGeocodeResult {

	private SpatialReference spatialReference;

	private List<LocatorGeocodeResult> locations = new ArrayList<LocatorGeocodeResult>();

	/**
	 * Returns the spatial reference of the locations.
	 * 
	 * @return the spatial reference, or null when the reply held none.
	 */
	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	/**
	 * Returns the located addresses. The attributes of each one hold the
	 * ResultID of the address record it answers.
	 * 
	 * @return the located addresses.
	 */
	public List<LocatorGeocodeResult> getLocations() {
		return locations;
	}

	/**
	 * Reads a geocodeAddresses reply, {spatialReference, locations[]}; each
	 * location takes the spatial reference of the reply.
	 */
	public static BatchGeocodeResult fromJson(JsonParser jp) throws Exception {
		if (!JsonUtils.isStartObject(jp)) {
			throw new EsriServiceException("This response cannot be parsed.");
		}
		BatchGeocodeResult result = new BatchGeocodeResult();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			jp.nextToken();
			if ("locations".equals(name) && jp.getCurrentToken() == JsonToken.START_ARRAY) {
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					result.locations.add(LocatorGeocodeResult.fromJson(jp));
				}
			} else if ("spatialReference".equals(name)) {
				result.spatialReference = SpatialReference.fromJson(jp);
			} else {
				jp.skipChildren();
			}
		}
		for (LocatorGeocodeResult location : result.locations) {
			location.setSpatialreference(result.spatialReference);
		}
		return result;
	}
}
