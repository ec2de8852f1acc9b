package com.esri.core.tasks.ags.na;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.Graphic;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonGenerator;

/**
 * Network analysis input given either as a list of graphics or as a URL of remote features. When a
 * non-empty URL is set, toJson writes only the URL.
 */
public class NAFeaturesAsFeature implements NAFeatures {

	private List<Graphic> features;

	private boolean hasZ;

	/**
	 * Boxed so that null leaves the flag out of the JSON entirely.
	 */
	private Boolean doNotLocateOnRestrictedElements;

	private boolean compressedRequest;

	private String url;

	private SpatialReference spatialReference;

	/**
	 * Constructor.
	 */
	public NAFeaturesAsFeature() {
		features = new ArrayList<Graphic>();
		hasZ = false;
		doNotLocateOnRestrictedElements = null;
		compressedRequest = false;
		url = null;
		spatialReference = null;
	}

	/**
	 * Constructor.
	 * 
	 * @param features
	 *            The features to represent as an NAFeatures.
	 */
	public NAFeaturesAsFeature(List<Graphic> features) {
		// The caller's list is kept, not copied, so later adds and clears act on that list. Null
		// is allowed because the add methods create a list when needed.
		this.features = features;
		hasZ = false;
		doNotLocateOnRestrictedElements = null;
		compressedRequest = false;
		url = null;
		spatialReference = null;
	}

	/**
	 * Constructor.
	 * 
	 * @param features
	 *            The features to represent as an NAFeatures.
	 * @param hasZ
	 *            A boolean indicating if the geometry should be treated as
	 *            having a Z coordinate .
	 * @param doNotLocateOnRestrictedElements
	 *            A boolean indicating if the stops that are located on
	 *            restricted elements encountered while loading the network
	 *            should be ignored.
	 */
	public NAFeaturesAsFeature(List<Graphic> features, boolean hasZ,
			boolean doNotLocateOnRestrictedElements) {
		this.features = features;
		this.hasZ = hasZ;
		this.doNotLocateOnRestrictedElements = doNotLocateOnRestrictedElements;

		compressedRequest = false;
		url = null;
		spatialReference = null;
	}

	/**
	 * Constructor.
	 * 
	 * @param url
	 *            The url representing the remote input features.
	 */
	public NAFeaturesAsFeature(String url) {
		this.url = url;

		hasZ = false;
		doNotLocateOnRestrictedElements = null;
		compressedRequest = false;
		features = new ArrayList<Graphic>();
		spatialReference = null;
	}

	/**
	 * Constructor.
	 * 
	 * @param url
	 *            The url representing the remote input features.
	 * @param hasZ
	 *            A boolean indicating if the geometry should be treated as
	 *            having a Z coordinate or not.
	 * @param doNotLocateOnRestrictedElements
	 *            A boolean indicating if the stops that are located on
	 *            restricted elements encountered while loading the network
	 *            should be ignored.
	 */
	public NAFeaturesAsFeature(String url, boolean hasZ,
			boolean doNotLocateOnRestrictedElements) {
		this.url = url;

		this.hasZ = hasZ;
		this.doNotLocateOnRestrictedElements = doNotLocateOnRestrictedElements;

		compressedRequest = false;
		features = new ArrayList<Graphic>();
		spatialReference = null;
	}

	/**
	 * Adds feature to the NAFeatures object.
	 * 
	 * @param feature
	 *            The feature to add.
	 */
	public void addFeature(Graphic feature) {
		// A null feature is ignored without error.
		if (feature == null)
			return;

		if (features == null)
			features = new ArrayList<Graphic>();
		features.add(feature);
	}

	/**
	 * Adds feature to the NAFeatures object.
	 * 
	 * @param feature
	 *            The feature to add.
	 */
	public void addFeature(StopGraphic feature) {
		addFeature((Graphic) feature);
	}

	/**
	 * Adds <code>Graphic</code> features to the NAFeatures object.
	 * 
	 * @param graphics
	 *            Graphic features.
	 */
	public void addFeatures(Graphic[] graphics) {
		if (graphics == null)
			return;

		if (features == null)
			features = new ArrayList<Graphic>();

		for (Graphic g : graphics) {
			// Null entries in the array are skipped.
			if (g != null)
				features.add(g);
		}
	}

	/**
	 * Adds stop features to the NAFeatures object.
	 * 
	 * @param features
	 *            Stop features.
	 */
	public void addFeatures(StopGraphic[] features) {
		// The cast is allowed because Java arrays are covariant. The same array is passed on.
		addFeatures((Graphic[]) features);
	}

	/**
	 * Returns the features represented by the input.
	 * 
	 * @return List of the represented features.
	 */
	public List<Graphic> getFeatures() {
		return features;
	}

	/**
	 * Sets the features to be added to the NAFeatures object.
	 * 
	 * @param graphics
	 *            Graphic features.
	 */
	public void setFeatures(Graphic[] graphics) {
		// Clears the existing list in place, so a list given to the constructor is emptied too. A
		// null argument leaves the features empty.
		if (features == null)
			features = new ArrayList<Graphic>();
		else
			features.clear();

		addFeatures(graphics);
	}

	/**
	 * Sets the features to be added to the NAFeatures object.
	 * 
	 * @param features
	 *            Stop features.
	 */
	public void setFeatures(StopGraphic[] features) {
		setFeatures((Graphic[]) features);
	}

	/**
	 * Clears the features currently within the NAFeatures object.
	 */
	public void clearFeatures() {
		if (features != null)
			features.clear();
	}

	/**
	 * Returns the spatial reference of the represented features.
	 * 
	 * @return represented features spatial reference.
	 */
	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	/**
	 * Sets the spatial reference of the represented features.
	 * 
	 * @param spatialRef
	 *            represented features spatial reference.
	 */
	public void setSpatialReference(SpatialReference spatialRef) {
		// Null is ignored, so this setter cannot clear a spatial reference once it is set.
		if (spatialRef != null)
			this.spatialReference = spatialRef;
	}

	/**
	 * Returns the remote url of the represented features.
	 * 
	 * @return The url of the represented features.
	 */
	public String getURL() {
		return url;
	}

	/**
	 * Sets the remote url of the represented features.
	 * 
	 * @param url
	 *            The url of the represented features.
	 */
	public void setURL(String url) {
		this.url = url;
	}

	/**
	 * Returns the hasZ value of the of the NAFeatures.
	 * 
	 * @return A boolean indicating if the geometry should be treated as having
	 *         a Z coordinate.
	 */
	public boolean isHasZ() {
		return hasZ;
	}

	/**
	 * Sets the hasZ value of the of the NAFeatures.
	 * 
	 * @param hasZ
	 *            A boolean indicating if the geometry should be treated as
	 *            having a Z coordinate.
	 */
	public void setHasZ(boolean hasZ) {
		this.hasZ = hasZ;
	}

	/**
	 * Returns the doNotLocateOnRestrictedElements value indicating if the stops
	 * that are located on restricted elements encountered while loading the
	 * network should be ignored.
	 * 
	 * @return A boolean indicating if the stops that are located on restricted
	 *         elements encountered while loading the network should be ignored.
	 */
	public Boolean isDoNotLocateOnRestrictedElements() {
		return doNotLocateOnRestrictedElements;
	}

	/**
	 * Indicates if the represented features will be written as a compressed
	 * coordinate string.
	 * 
	 * @return Indicates if the represented features will be compressed.
	 */
	public boolean isCompressedRequest() {
		return compressedRequest;
	}

	/**
	 * Sets whether the represented features will be written as a compressed
	 * coordinate string.
	 * 
	 * @param compressedRequest
	 *            Indicates if the represented features will be compressed.
	 */
	public void setCompressedRequest(boolean compressedRequest) {
		this.compressedRequest = compressedRequest;
	}

	/**
	 * Sets the DoNotLocateOnRestrictedElements value.
	 * 
	 * @param doNotLocateOnRestrictedElements
	 *            A boolean indicating if the stops that are located on
	 *            restricted elements encountered while loading the network
	 *            should be ignored.
	 */
	public void setDoNotLocateOnRestrictedElements(
			Boolean doNotLocateOnRestrictedElements) {
		this.doNotLocateOnRestrictedElements = doNotLocateOnRestrictedElements;
	}

	/**
	 * Returns the NAFeatures object as a json string used as input to Network
	 * analysis service.
	 * 
	 * @return The NAFeatures object as a json string.
	 * 
	 * @throws Exception
	 */
	@Override
	public String toJson() throws Exception {
		// The compressed form writes only coordinates and ignores url, spatialReference and the
		// restricted-elements flag. Each geometry is cast to Point. For example, points (1,2) and
		// (3,4) without Z give "1.0,2.0;3.0,4.0". An empty list gives "".
		if (compressedRequest) {
			// "x,y[,z]" per point, separated by ';'
			StringBuilder sb = new StringBuilder();
			if (features != null) {
				for (Graphic graphic : features) {
					Point p = ((Point) graphic.getGeometry());
					sb.append(p.getX());
					sb.append(",");
					sb.append(p.getY());
					if (hasZ) {
						sb.append(",");
						sb.append(p.getZ());
					}
					sb.append(";");
				}
			}
			// Drops the trailing ';' left after the last point.
			if (sb.length() > 0)
				sb.deleteCharAt(sb.length() - 1);
			return sb.toString();
		}

		StringWriter writer = new StringWriter();

		JsonGenerator gen = JsonUtils.createGenerator(writer);
		gen.writeStartObject();
		gen.writeStringField("type", "features");
		// A non-empty URL wins, and hasZ and the features are then left out.
		if (url != null && url.length() > 0)
			gen.writeStringField("url", url);
		else {
			// hasZ is written as the string "true" or "false", not as a JSON boolean. The same
			// holds for the restricted-elements flag below.
			gen.writeStringField("hasZ", Boolean.toString(hasZ));
			if (features != null && features.size() > 0) {
				gen.writeArrayFieldStart("features");

				for (Graphic graphic : features) {
					// Each graphic is serialized with this object's spatial reference and inserted
					// as raw JSON.
					String fs = JsonUtils.graphicToJson(graphic,
							spatialReference);
					gen.writeRawValue(fs);

				}
				gen.writeEndArray();
			} else {
				// Without a URL, a null or empty feature list is rejected.
				throw new IllegalArgumentException(
						"Must specify a url or at least one feature");
			}

		}
		if (doNotLocateOnRestrictedElements != null) {
			gen.writeStringField("doNotLocateOnRestrictedElements",
					doNotLocateOnRestrictedElements.toString());
		}
		gen.writeEndObject();
		// Closing flushes the generator into the writer before the string is read.
		gen.close();
		return writer.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((doNotLocateOnRestrictedElements == null) ? 0
						: doNotLocateOnRestrictedElements.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + ((hasZ) ? 1231 : 1237);
		result = prime * result
				+ ((features == null) ? 0 : features.hashCode());
		result = prime * result
				+ ((spatialReference == null) ? 0 : spatialReference.hashCode());
		// compressedRequest is left out of both hashCode and equals, so instances differing only
		// in it are equal.
		result = prime * result + ((url == null) ? 0 : url.hashCode());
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
		NAFeaturesAsFeature other = (NAFeaturesAsFeature) obj;
		if (doNotLocateOnRestrictedElements != other.doNotLocateOnRestrictedElements)
			return false;
		if (hasZ != other.hasZ)
			return false;
		if (features == null) {
			if (other.features != null)
				return false;
		} else if (!features.equals(other.features))
			return false;
		if (spatialReference == null) {
			if (other.spatialReference != null)
				return false;
		} else if (!spatialReference.equals(other.spatialReference))
			return false;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		return true;
	}
}
