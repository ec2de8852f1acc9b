/*
 * Holds the service-level facts of a WMS capabilities document: version, titles, keywords, the
 * root layer and a service bounding box. getEnvelope swaps the box axes when WmsCrs reports
 * latitude/longitude order for this version. getSpatialReference turns the box's CRS name into an
 * EPSG code, and getCrsList falls back to the root layer's list. findLayerEnvelope searches a
 * layer tree for an extent in a requested CRS.
 */
package com.esri.core.internal.tasks.b;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.List;

public class WmsService {

	public static final String VERSION_1_0_0 = "1.0.0";
	public static final String VERSION_1_1_0 = "1.1.0";
	public static final String VERSION_1_1_1 = "1.1.1";
	public static final String VERSION_1_3_0 = "1.3.0";

	private String name;

	private String version;

	private String serviceUrl;

	private String title;

	private String description;

	private WmsLayer rootLayer = null;

	private List<WmsLayer> layers = null;

	private ArrayList<String> keywords = new ArrayList<String>();

	/**
	 * Null until it is set or until getCrsList first takes the root layer's list.
	 */
	private List<String> crsList = null;

	private WmsCrs boundingBox;

	public String getName() {
		return name;
	}

	public WmsCrs getBoundingBox() {
		return boundingBox;
	}

	public Envelope getEnvelope() {
		Envelope ext = null;
		if (this.boundingBox != null) {
			String crs = this.boundingBox.getSrs();
			// For a 1.3.0 box in EPSG:4326 with minx 40 and miny -10, the returned envelope has
			// xmin -10 and ymin 40.
			if (WmsCrs.isLatLonAxisOrder(version, crs)) {
				return WmsCrs.flipEnvelope(this.boundingBox.getEnvelope());
			} else
				return this.boundingBox.getEnvelope();
		}
		return ext;
	}

	public List<String> getCrsList() {
		if (crsList == null && rootLayer != null) {
			// The root layer's list object itself is kept, so later CRS additions to that layer
			// show here too.
			crsList = rootLayer.getCrsList();
		}
		return crsList;
	}

	public void setCrsList(List<String> crsList) {
		this.crsList = crsList;
	}

	public SpatialReference getSpatialReference() {
		SpatialReference sr = null;
		if (this.boundingBox != null) {
			String srName = this.boundingBox.getSrs();
			if (srName != null) {
				// A result of -1 means the name was neither an EPSG code nor one of the CRS
				// aliases, and null is returned.
				int code = WmsCrs.parseEpsgCode(srName);
				if (code != -1) {
					sr = SpatialReference.create(code);
				}
			}
		}
		return sr;
	}

	public void setBoundingBox(WmsCrs extent) {
		this.boundingBox = extent;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public WmsLayer getRootLayer() {
		return this.rootLayer;
	}

	void setRootLayer(WmsLayer rootLayer) {
		this.rootLayer = rootLayer;
	}

	public List<WmsLayer> getLayers() {
		return layers;
	}

	public void setLayers(List<WmsLayer> layers) {
		this.layers = layers;
	}

	public List<String> getKeywords() {
		return keywords;
	}

	void addKeyword(String keyword) {
		this.keywords.add(keyword);
	}

	/**
	 * Returns an Envelope for a specific layer and specified Spatial Reference.
	 */
	public Envelope findLayerEnvelope(WmsLayer layer, String srsName, SpatialReference sr, String version) {
		Envelope envelope = null;
		// Without a CRS name nothing is matched, and the geographic fallbacks are skipped as well.
		if (srsName == null) {
			return null;
		}
		if (layer != null) {
			if (layer.getBoundingBoxes() != null && layer.getBoundingBoxes().size() > 0) {
				List<WmsCrs> bboxes = layer.getBoundingBoxes();
				for (WmsCrs bbox : bboxes) {
					// The match is an exact string comparison, so "epsg:4326" does not match
					// "EPSG:4326"; the first matching box wins.
					if (srsName.equals(bbox.getSrs())) {
						// The version argument, not this service's field, decides the axis swap.
						if (WmsCrs.isLatLonAxisOrder(version, srsName)) {
							envelope = WmsCrs.flipEnvelope(bbox.getEnvelope());
						} else
							envelope = bbox.getEnvelope();
						return envelope;
					}
				}
			}
			// With no box in the requested CRS, the geographic box, else the LatLon box, is
			// projected from 4326 into sr; a layer with either one never searches its children.
			if (layer.getGeoBox() != null) {
				envelope = (Envelope) GeometryEngine.project(layer.getGeoBox().getEnvelope(),
						SpatialReference.create(4326), sr);
			} else if (layer.getLatLonBox() != null) {
				envelope = (Envelope) GeometryEngine.project(layer.getLatLonBox().getEnvelope(),
						SpatialReference.create(4326), sr);
			} else if (layer.getChildLayers() != null && layer.getChildLayers().size() > 0) {
				List<WmsLayer> children = layer.getChildLayers();
				// Children are searched depth first, and the first non-null envelope is returned.
				for (WmsLayer childLayer : children) {
					envelope = findLayerEnvelope(childLayer, srsName, sr, version);
					if (envelope != null) {
						return envelope;
					}
				}
			}
		}
		// Null when the layer is null or nothing in its subtree matched.
		return envelope;
	}

}
