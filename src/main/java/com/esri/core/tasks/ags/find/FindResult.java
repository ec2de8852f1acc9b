package com.esri.core.tasks.ags.find;

import com.esri.core.geometry.Geometry;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A feature found by the find operation of a map service: the layer it
 * belongs to, the field whose value matched the search text, and the feature.
 */
public class FindResult implements Serializable {

	private static final long serialVersionUID = 1L;

	int layerId;
	String layerName;
	String foundFieldName;
	Object value;
	String displayFieldName;
	Map<String, Object> attributes;
	Geometry geometry;

	FindResult() {
	}

	/**
	 * @return the id of the layer of the feature.
	 */
	public int getLayerId() {
		return layerId;
	}

	/**
	 * @return the name of the layer of the feature.
	 */
	public String getLayerName() {
		return layerName;
	}

	/**
	 * @return the name of the field whose value matched the search text.
	 */
	public String getFoundFieldName() {
		return foundFieldName;
	}

	/**
	 * @return the value of the field that matched the search text.
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * @return the name of the display field of the layer.
	 */
	public String getDisplayFieldName() {
		return displayFieldName;
	}

	/**
	 * @return the attributes of the feature.
	 */
	public Map<String, Object> getAttributes() {
		return attributes;
	}

	/**
	 * @return the geometry of the feature, null when no geometry was asked
	 *         for.
	 */
	public Geometry getGeometry() {
		return geometry;
	}

	/**
	 * Reads one result object; the parser must be on its start and is left on
	 * its end.
	 */
	public static FindResult fromJson(JsonParser jp) throws Exception {
		if (!JsonUtils.isStartObject(jp)) {
			throw new EsriServiceException("This find result cannot be parsed.");
		}
		FindResult result = new FindResult();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			jp.nextToken();
			if ("layerId".equals(name)) {
				result.layerId = jp.getIntValue();
			} else if ("layerName".equals(name)) {
				result.layerName = jp.getText();
			} else if ("foundFieldName".equals(name)) {
				result.foundFieldName = jp.getText();
			} else if ("value".equals(name)) {
				result.value = jp.getText();
			} else if ("displayFieldName".equals(name)) {
				result.displayFieldName = jp.getText();
			} else if ("attributes".equals(name)) {
				result.attributes = new LinkedHashMap<String, Object>();
				JsonUtils.readAttributes(jp, result.attributes);
			} else if ("geometry".equals(name)) {
				result.geometry = JsonUtils.readGeometry(jp);
			} else {
				jp.skipChildren();
			}
		}
		return result;
	}
}
