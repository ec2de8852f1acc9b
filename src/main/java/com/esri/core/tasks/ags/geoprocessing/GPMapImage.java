/*
 * Holds the properties of a map image returned with a geoprocessing result and fills them from
 * service JSON, either by streaming through a JsonParser or by reading an already-built JsonNode
 * tree. Both readers overwrite only the fields whose keys are present, so values set earlier
 * through the setters stay when a key is absent. The extent and spatial reference are read
 * together from one geometry value. equals and hashCode compare every field except the spatial
 * reference.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.net.URL;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A data structure that defines map image associated with Geoprocessing result.
 */
public class GPMapImage {
	private URL href;
	private int width;
	private int height;
	private Envelope extent;
	private double scale;
	/**
	 * Set only by the streaming fromJson, from the spatial reference carried with the extent
	 * geometry; no setter changes it.
	 */
	private SpatialReference spatialReference;

	/**
	 * Get the URL to map image raw data.
	 * 
	 * @return
	 */
	public URL getHref() {
		return href;
	}

	/**
	 * Get the width of the map image.
	 * 
	 * @return
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Get the height of the map image.
	 * 
	 * @return
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Get the bounding envelope of the map image.
	 * 
	 * @return
	 */
	public Envelope getExtent() {
		return extent;
	}

	/**
	 * Get spatial reference of the map image.
	 * 
	 * @return
	 */
	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	/**
	 * Get the map scale.
	 * 
	 * @return
	 */
	public double getScale() {
		return scale;
	}

	/**
	 * Set the url to the map image raw data.
	 * 
	 * @param href
	 */
	public void setHref(URL href) {
		this.href = href;
	}

	/**
	 * Set the width of map image.
	 * 
	 * @param width
	 */
	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * Set the height of map image.
	 * 
	 * @param height
	 */
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Set the extent of map image.
	 * 
	 * @param extent
	 */
	public void setExtent(Envelope extent) {
		this.extent = extent;
	}

	/**
	 * Set the scale of map image.
	 * 
	 * @param scale
	 */
	public void setScale(double scale) {
		this.scale = scale;
	}

	/**
	 * Expects the parser on the object's START_OBJECT token and consumes tokens up to and
	 * including the matching END_OBJECT, so the caller continues from there. Unknown keys are
	 * skipped whole with skipChildren, so nested objects or arrays under them cannot derail the
	 * loop.
	 */
	public void fromJson(JsonParser jsonParser) throws Exception {
		if (!JsonUtils.isStartObject(jsonParser)) {
			throw new EsriServiceException(
					"Unable to parse the Response for this GPMapImage.");
		}

		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			final String fieldName = jsonParser.getCurrentName();

			jsonParser.nextToken(); // Move to value

			if ("href".equals(fieldName)) {
				// A malformed href string throws MalformedURLException out of this method, and
				// fields read before it stay assigned.
				this.href = new URL(jsonParser.getText());
			} else if ("width".equals(fieldName)) {
				this.width = jsonParser.getIntValue();
			} else if ("height".equals(fieldName)) {
				this.height = jsonParser.getIntValue();
			} else if ("extent".equals(fieldName)) {
				final MapGeometry geom = GeometryEngine.jsonToGeometry(jsonParser);
				// The extent value must describe an envelope; any other geometry type makes this
				// cast throw ClassCastException.
				this.extent = (Envelope) geom.getGeometry();
				this.spatialReference = geom.getSpatialReference();
			} else if ("scale".equals(fieldName)) {
				// Parsing the text form accepts the scale whether it arrives as a JSON number or
				// as a numeric string: 50000 and "50000" both give 50000.0.
				this.scale = Double.parseDouble(jsonParser.getText());
			} else {
				jsonParser.skipChildren();
			}
		}
	}

	/**
	 * Reads from a parsed tree by key lookup, so key order does not matter, and a missing key
	 * leaves the current value in place.
	 */
	public void fromJson(JsonNode objNode) throws Exception {
		JsonNode node;

		node = objNode.get("href");

		if (node != null) {
			this.href = new URL(node.getTextValue());
		}

		node = objNode.get("width");

		if (node != null) {
			this.width = node.getIntValue();
		}

		node = objNode.get("height");

		if (node != null) {
			this.height = node.getIntValue();
		}

		node = objNode.get("extent");

		if (node != null) {

		}

		node = objNode.get("scale");

		if (node != null) {
			this.scale = node.getDoubleValue();
		}
	}

	/**
	 * Combines extent, height, href, scale and width by repeated multiply-by-31. Scale enters
	 * through its raw bits folded to 32 bits (high half XOR low half), which matches the bitwise
	 * comparison in equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((extent == null) ? 0 : extent.hashCode());
		result = prime * result + height;
		result = prime * result + ((href == null) ? 0 : href.hashCode());
		long temp;
		temp = Double.doubleToLongBits(scale);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + width;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}

		GPMapImage other = (GPMapImage) obj;

		if (extent == null) {
			if (other.extent != null) {
				return false;
			}
		} else if (!extent.equals(other.extent)) {
			return false;
		}

		if (height != other.height) {
			return false;
		}

		if (href == null) {
			if (other.href != null) {
				return false;
			}
		} else if (!href.equals(other.href)) {
			return false;
		}

		// Comparing raw bits makes NaN equal to NaN and treats 0.0 and -0.0 as different, which
		// keeps equals consistent with hashCode.
		if (Double.doubleToLongBits(scale) != Double.doubleToLongBits(other.scale)) {
			return false;
		}

		if (width != other.width) {
			return false;
		}
		
		return true;
	}
}
