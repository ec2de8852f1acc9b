/*
 * Describes network-analysis input features that come from a named service layer and turns them
 * into one JSON object for a request. Constructors or setters fill the fields, and toJson reads
 * them all in one pass. It always writes the fixed type "layer" and the layer name, then adds only
 * the optional parts that are non-null. The layer name is enforced when the JSON is written, not
 * when the object is built. equals and hashCode cover the same four fields.
 */
package com.esri.core.tasks.ags.na;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.internal.value.SpatialFilter;
import com.esri.core.tasks.SpatialRelationship;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

/**
 * Network analysis input features taken from a named layer, optionally narrowed by a where clause and a spatial
 * filter. Can be used for any NAFeatures input of network analysis task parameters, such as point barriers, polyline
 * barriers, polygon barriers, stops, facilities, or incidents.
 */
public class NAFeaturesAsLayer implements NAFeatures {
	/**
	 * Required only by toJson. The constructors and setter accept null, and toJson then throws
	 * IllegalArgumentException.
	 */
	private String			layerName						= null;

	private String			where							= null;
	/**
	 * Only the geometry and the spatial relationship are read from the filter. A filter whose
	 * geometry is null adds nothing to the JSON.
	 */
	private SpatialFilter	spatialFilter					= null;

	/**
	 * Boxed so that null can mean "not set", which leaves the field out of the JSON.
	 */
	private Boolean			doNotLocateOnRestrictedElements	= null;

	/**
	 * Leaves every field null, so a layer name must be set before calling toJson.
	 */
	public NAFeaturesAsLayer() {
	}

	public NAFeaturesAsLayer(String layerName) {
		super();
		this.layerName = layerName;
	}

	public NAFeaturesAsLayer(String layerName, String where) {
		this.layerName = layerName;
		this.where = where;
	}

	/**
	 * The where clause stays null here, so only the spatial filter narrows the layer.
	 */
	public NAFeaturesAsLayer(String layerName, SpatialFilter spatialFilter) {
		this.layerName = layerName;
		this.spatialFilter = spatialFilter;
	}

	/**
	 * Returns the name of the layer.
	 * 
	 * @return Returns the name of the layer.
	 */
	public String getLayerName() {
		return layerName;
	}

	/**
	 * Sets the name of the layer.
	 * 
	 * @param layerName
	 *            The name of the layer.
	 */
	public void setLayerName(String layerName) {
		this.layerName = layerName;
	}

	/**
	 * Returns the where clause specifying the features in the layer to use.
	 * 
	 * @return Returns the where clause specifying the features in the layer to use.
	 */
	public String getWhere() {
		return where;
	}

	/**
	 * Sets the where clause specifying the features in the layer to use.
	 * 
	 * @param where
	 *            String represents the where clause specifying the features in the layer to use.
	 */
	public void setWhere(String where) {
		this.where = where;
	}

	/**
	 * Returns the spatial filter containing the geometry and spatial relationship.
	 * 
	 * @return spatial filter.
	 */
	public SpatialFilter getSpatialFilter() {
		return spatialFilter;
	}

	/**
	 * Sets the spatial filter containing the geometry and spatial relationship.
	 * 
	 * @param spatialFilter
	 *            The spatial filter containing the geometry and spatial relationship.
	 */
	public void setSpatialFilter(SpatialFilter spatialFilter) {
		this.spatialFilter = spatialFilter;
	}

	/**
	 * Returns whether the features specified here should not be located on restricted elements of the network.
	 * 
	 * @return Boolean specifying whether not to locate on restricted elements, or null if not set.
	 */
	public Boolean isDoNotLocateOnRestrictedElements() {
		return doNotLocateOnRestrictedElements;
	}

	/**
	 * Sets whether the features specified here should not be located on restricted elements of the network.
	 * 
	 * @param doNotLocateOnRestrictedElements
	 *            Boolean specifying whether not to locate on restricted elements.
	 */
	public void setDoNotLocateOnRestrictedElements(Boolean doNotLocateOnRestrictedElements) {
		this.doNotLocateOnRestrictedElements = doNotLocateOnRestrictedElements;
	}

	/**
	 * Returns a JSON string that represents the NAFeaturesAsLayer object.
	 * 
	 * @return A JSON string that represents the NAFeaturesAsLayer object.
	 * @throws IllegalArgumentException
	 *             if no layer name is set.
	 */
	@Override
	public String toJson() throws Exception {
		// The JSON is built in memory, and the returned string is complete only after the
		// generator is closed below.
		StringWriter writer = new StringWriter();
		JsonGenerator jsonGen = JsonUtils.createGenerator(writer);
		jsonGen.writeStartObject();
		jsonGen.writeStringField("type", "layer");
		// The "type" field has already gone into the writer, but the exception discards it, so no
		// partial string reaches the caller.
		if (layerName != null) {
			jsonGen.writeStringField("layerName", layerName);
			if (where != null) {
				jsonGen.writeStringField("where", where);
			}
			if (spatialFilter != null) {
				Geometry geometry = spatialFilter.getGeometry();
				if (geometry != null) {
					SpatialRelationship spatialRelationship = spatialFilter.getSpatialRelationship();

					try {
						// The geometry JSON text is written as a string value, so it appears
						// quoted and escaped inside this object rather than as a nested object.
						jsonGen.writeStringField("geometry", GeometryEngine.geometryToJson(null, geometry));
						// spatialRel is written only together with a geometry, so a relationship
						// set without a geometry is dropped.
						if (spatialRelationship != null) {
							jsonGen.writeStringField("spatialRel", spatialRelationship.toString());
						}
					} catch (Exception e) {
						// A geometry that cannot be written is left out.
						e.printStackTrace();
					}
				}
			}
		} else {
			throw new IllegalArgumentException("Must specify layer name for route features");
		}
		// Written with writeStringField, so the value appears as the quoted text "true" or
		// "false", not as a JSON boolean.
		if (doNotLocateOnRestrictedElements != null) {
			jsonGen.writeStringField("doNotLocateOnRestrictedElements",
									 doNotLocateOnRestrictedElements.toString());
		}
		jsonGen.writeEndObject();
		// Closing flushes buffered output into the StringWriter, which is why toString comes after
		// it.
		jsonGen.close();
		return writer.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false. Null maps to 0,
		// so "unset" hashes differently from false.
		result = prime * result
				+ ((doNotLocateOnRestrictedElements == null) ? 0
						: (doNotLocateOnRestrictedElements.booleanValue() ? 1231 : 1237));
		result = prime * result + ((layerName == null) ? 0 : layerName.hashCode());
		result = prime * result + ((spatialFilter == null) ? 0 : spatialFilter.hashCode());
		result = prime * result + ((where == null) ? 0 : where.hashCode());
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
		NAFeaturesAsLayer other = (NAFeaturesAsLayer) obj;
		if (doNotLocateOnRestrictedElements != other.doNotLocateOnRestrictedElements)
			return false;
		if (layerName == null) {
			if (other.layerName != null)
				return false;
		} else if (!layerName.equals(other.layerName))
			return false;
		if (spatialFilter == null) {
			if (other.spatialFilter != null)
				return false;
		} else if (!spatialFilter.equals(other.spatialFilter))
			return false;
		if (where == null) {
			if (other.where != null)
				return false;
		} else if (!where.equals(other.where))
			return false;
		return true;
	}
}
