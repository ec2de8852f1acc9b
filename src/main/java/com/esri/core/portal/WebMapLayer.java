/*
 * Models one map layer read from JSON, with fromJson walking the object key by key, filling the
 * package-visible fields and handing nested sub-layers, popup info and feature collections to
 * their own parsers. Once the whole object is read, each sub-layer without its own legend flag
 * takes the layer's flag, and sub-layers hidden from the legend are collected into an id list.
 * Getters expose the fields, copying Integer lists into int arrays, and getTitle derives a title
 * from the url when none was parsed. fetchOwningSystemURL asks the server's info endpoint once per
 * layer and shares responses between layers through a small static cache.
 */
package com.esri.core.portal;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.service.ValueFetchTask;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.internal.value.ServerInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectMapper;

public class WebMapLayer {

	static public enum Type {
		ARCGIS, OPEN_STREET_MAP, BING_MAPS_AERIAL, BING_MAPS_ROAD, BING_MAPS_AERIAL_WITH_LABELS, CSV, WMS, KML
	};

	static public enum Mode {
		SNAPSHOT, ONDEMAND, SELECTION
	};

	boolean visible = true;

	float opacity = 1.0f;

	String title;

	Type type = Type.ARCGIS;

	Mode mode = Mode.ONDEMAND;

	boolean featureCollectionEnabled = false;

	FeatureCollection featureCollection = null;

	/**
	 * NaN until JSON supplies "minScale"; test it with Double.isNaN, since NaN never equals
	 * itself.
	 */
	double minScale = Double.NaN;

	double maxScale = Double.NaN;

	String layerId;
	String itemId;
	boolean reference;
	// Set by BaseMap for the entries of baseMapLayers.
	boolean _isBaseLayer;
	/**
	 * Holds the "layerDefinition" object re-serialized as compact JSON text; it is not interpreted
	 * here.
	 */
	String layerDefinitionOverride = null;
	String capabilitiesOverride = null;

	List<Integer> bandIds;

	List<Integer> displayLevels;

	List<Integer> visibleLayerIds;

	// Ids of the sublayers that are hidden from the legend
	List<Integer> invisibleLegendLayerIds;

	/**
	 * Starts empty and fromJson does not add to it; the getter hands out this live list.
	 */
	ArrayList<String> layerDefinitions = new ArrayList<String>();

	WebMapPopupInfo webMapPopupInfo = null;

	/**
	 * Stays null unless JSON has a "layers" array; hasSubLayerIds reports true only for a
	 * non-empty list.
	 */
	List<WebMapSubLayer> subLayers = null;

	boolean showLegend = true;

	String locationType = null;

	String latitudeFieldName = null;

	String longitudeFieldName = null;

	String columnDelimiter = null;

	List<Integer> visibleFolderIds = null;

	List<String> wmsVisibleLayers;

	String wmsVersion;

	List<SpatialReference> spatialRefs;

	Envelope extent;

	String mapUrl;

	String copyright;

	String format;

	String owningSystemUrl = null;

	/**
	 * Marks that fetchOwningSystemURL has already run, so a null result is remembered too and not
	 * fetched again.
	 */
	boolean owningSystemUrlFetched = false;

	protected WebMapLayer() {
	}

	protected WebMapLayer(String title, String url) {
		this.title = title;
		this.url = url;
	}

	String url;

	public String getUrl() {
		return this.url;
	}

	public String getID() {
		return this.layerId;
	}

	public boolean isVisible() {
		return this.visible;
	}

	public String getLayerDefinitionOverride() {
		return layerDefinitionOverride;
	}

	public String getCapabilitiesOverride() {
		return capabilitiesOverride;
	}

	public float getOpacity() {
		return this.opacity;
	}

	public String getLocationType() {
		return locationType;
	}

	public String getLongitudeFieldName() {
		return longitudeFieldName;
	}

	public WebMapPopupInfo getWebMapPopupInfo() {
		return webMapPopupInfo;
	}

	public String getLatitudeFieldName() {
		return latitudeFieldName;
	}

	public String getColumnDelimiter() {
		return columnDelimiter;
	}

	public List<SpatialReference> getSpatialRefs() {
		return spatialRefs;
	}

	public Envelope getExtent() {
		return extent;
	}

	public String getCopyright() {
		return copyright;
	}

	public String getFormat() {
		return format;
	}

	public String getWmsVersion() {
		return wmsVersion;
	}

	public String getMapUrl() {
		return mapUrl;
	}

	public List<String> getWmsVisibleLayers() {
		return wmsVisibleLayers;
	}

	/**
	 * With no parsed title, takes the text between the first and any second "services/" and turns
	 * slashes into underscores, storing it: ".../rest/services/World/Street/MapServer" gives
	 * "World_Street_MapServer". A url without "services/" makes index 1 fail, so the url is
	 * returned and nothing is stored; a null url fails too and null comes back.
	 */
	public String getTitle() {
		try {
			if (title == null) {
				this.title = this.url.split("services/")[1].replace("/", "_");
			}
		} catch (Exception e) {
			return this.url;// no title could be derived from the url
		}
		return title;
	}

	public List<WebMapSubLayer> getLayers() {
		return this.subLayers;
	}

	public String getItemId() {
		return this.itemId;
	}

	public boolean isReference() {
		return this.reference;
	}

	/**
	 * Returns a fresh copy, and an empty array rather than null when there are no ids, unlike
	 * getBandIds and getVisibleFolders.
	 */
	public int[] getVisibleLayers() {
		if (this.visibleLayerIds == null || this.visibleLayerIds.size() == 0)
			return new int[0];

		int index = 0;
		int[] ids = new int[this.visibleLayerIds.size()];
		for (Integer id : this.visibleLayerIds) {
			ids[index++] = id.intValue();
		}

		return ids;
	}

	/**
	 * The list is filled only by the final pass of fromJson, so it is empty when the layer has no
	 * sub-layers.
	 */
	public int[] getInvisibleLegendLayers() {
		if (this.invisibleLegendLayerIds == null
				|| this.invisibleLegendLayerIds.size() == 0)
			return new int[0];

		int index = 0;
		int[] ids = new int[this.invisibleLegendLayerIds.size()];
		for (Integer id : this.invisibleLegendLayerIds) {
			ids[index++] = id.intValue();
		}

		return ids;
	}

	public int[] getDisplayLevels() {
		if (this.displayLevels == null || this.displayLevels.size() == 0)
			return new int[0];

		int index = 0;
		int[] levels = new int[this.displayLevels.size()];
		for (Integer level : this.displayLevels) {
			levels[index++] = level.intValue();
		}

		return levels;
	}

	/**
	 * Null when JSON had no "bandIds" key, but an empty array when the key held an empty list.
	 */
	public int[] getBandIds() {
		if (bandIds == null) {
			return null;
		}

		int[] ret = null;
		// intermediate array
		Integer array[] = bandIds.toArray(new Integer[0]);
		ret = new int[array.length];
		for (int i = 0; i < array.length; i++) {
			ret[i] = array[i];
		}
		return ret;
	}

	public Mode getMode() {
		return this.mode;
	}

	public Type getType() {
		return this.type;
	}

	public boolean isFeatureCollection() {
		return featureCollectionEnabled;
	}

	public FeatureCollection getFeatureCollection() {
		return this.featureCollection;
	}

	public double getMinScale() {
		return minScale;
	}

	public double getMaxScale() {
		return maxScale;
	}

	public ArrayList<String> getLayerDefinitions() {
		return layerDefinitions;
	}

	public boolean hasSubLayerIds() {
		return this.subLayers != null && this.subLayers.size() > 0;
	}

	public boolean isShowLegend() {
		return showLegend;
	}

	/**
	 * Returns null both when the key was absent and when its list was empty.
	 */
	public int[] getVisibleFolders() {
		int[] arr = null;

		if (visibleFolderIds != null && visibleFolderIds.size() > 0) {
			arr = new int[visibleFolderIds.size()];
			int index = 0;
			for (int id : visibleFolderIds) {
				arr[index++] = id;
			}
		}

		return arr;
	}

	/**
	 * Kept in insertion order; removeEldestEntry drops the oldest entry when a sixth is added, so
	 * at most five info responses are shared by all layers. Every access is made while
	 * synchronized on this map.
	 */
	static final Map<String, ServerInfo> infoCache =

	new LinkedHashMap<String, ServerInfo>() {
		private static final long serialVersionUID = 1L;
		private static final int maxEntries = 5;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, ServerInfo> eldest) {

			return size() > maxEntries;
		}
	};

	/**
	 * The result is kept per instance. If the fetch throws, the exception propagates before the
	 * flag is set, so a later call tries again.
	 */
	public String fetchOwningSystemURL() throws Exception {

		if (owningSystemUrlFetched)
			return owningSystemUrl;

		ServerInfo val = null;

		// get from the url
		String getFrom = getUrl();
		if (getFrom == null)
			return null;

		// trim off everything after "rest/"
		final int n = getFrom.lastIndexOf("rest/");
		if (n > 0) {

			String trimmed = getFrom.substring(0, n + 5);

			String info = trimmed + "info";

			// get info
			synchronized (infoCache) {
				// The request runs while the lock is held, so callers for any url wait on it. A
				// null response is stored as well, and containsKey then serves it from the cache.
				if (!infoCache.containsKey(info)) {
					val = (new ValueFetchTask(info, null)).execute();
					infoCache.put(info, val);
				} else {
					val = infoCache.get(info);
				}
			}
		}

		owningSystemUrl = val != null ? val.getOwningSystemUrl() : null;
		owningSystemUrlFetched = true;
		return owningSystemUrl;
	}

	/**
	 * Returns null unless the parser is on START_OBJECT, and reads through the matching
	 * END_OBJECT. Each pass reads a field name, steps onto its value and must leave the parser on
	 * that value's last token, which is why unknown keys call skipChildren. Any failure comes out
	 * as a PortalException.
	 */
	protected static WebMapLayer fromJson(JsonParser parser)
			throws PortalException {
		try {
			if (parser.getCurrentToken() != JsonToken.START_OBJECT)
				return null;
			WebMapLayer layer = new WebMapLayer();
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String key1 = parser.getCurrentName();
				parser.nextToken();
				if ("url".equals(key1)) {
					layer.url = parser.getText();
				} else if ("layers".equals(key1)) {
					if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
						layer.subLayers = new ArrayList<WebMapSubLayer>();
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							WebMapSubLayer subLayer = WebMapSubLayer
									.fromJson(parser);
							layer.subLayers.add(subLayer);
							// A sub-layer with an id and a popup gets its popup url from its own
							// layerUrl, or else from the layer url plus its id: ".../MapServer"
							// and id 3 give ".../MapServer/3". The layer url is whatever has been
							// parsed so far, so "url" has to come before "layers" in the object.
							if (subLayer.getLayerId() != -1
									&& subLayer.getWebMapPopupInfo() != null) {
								// subLayer may have it's own layer url which
								// could be a different service from layer's one
								String subLayerURL = subLayer.getLayerURL();
								if (subLayerURL == null
										|| subLayerURL.trim().length() <= 0) {
									subLayer.getWebMapPopupInfo().setLayerUrl(
											layer.getUrl()
													+ "/"
													+ subLayer.getLayerId());
								} else {
									subLayer.getWebMapPopupInfo().setLayerUrl(
											subLayer.getLayerURL());
								}
							}
						}
					} else
						parser.skipChildren();
				} else if ("popupInfo".equals(key1)) {
					layer.webMapPopupInfo = WebMapPopupInfo.fromJson(parser);
				} else if ("showLegend".equals(key1)) {
					layer.showLegend = parser.getBooleanValue();
				} else if ("layerDefinition".equals(key1)) {
					// readTree consumes the whole value, leaving the parser on its closing token
					// as the loop expects.
					layer.layerDefinitionOverride = new ObjectMapper()
							.readTree(parser).toString();
				} else if ("capabilities".equals(key1)) {
					layer.capabilitiesOverride = parser.getText();
				} else if ("visibility".equals(key1)) {
					layer.visible = parser.getBooleanValue();
				} else if ("opacity".equals(key1)) {
					layer.opacity = parser.getFloatValue();
				} else if ("isReference".equals(key1)) {
					layer.reference = parser.getBooleanValue();
				} else if ("title".equals(key1)) {
					layer.title = parser.getText();
				} else if ("itemId".equals(key1)) {
					layer.itemId = parser.getText();
				} else if ("copyright".equals(key1)) {
					layer.copyright = parser.getText();
				} else if ("format".equals(key1)) {
					layer.format = parser.getText();
				} else if ("type".equals(key1)) {
					String type = parser.getText();
					// Known strings set the enum, and the Bing and OpenStreetMap types also
					// replace url with a fixed name; any other string falls back to ARCGIS. A
					// "url" key read after "type" overwrites that name.
					if (type != null) {
						if (type.equals("OpenStreetMap")) {
							layer.type = Type.OPEN_STREET_MAP;
							layer.url = "OpenStreetMap";
						} else if (type.equals("BingMapsAerial")) {
							layer.type = Type.BING_MAPS_AERIAL;
							layer.url = "BingMapsAerial";
						} else if (type.equals("BingMapsRoad")) {
							layer.type = Type.BING_MAPS_ROAD;
							layer.url = "BingMapsRoad";
						} else if (type.equals("BingMapsHybrid")) {
							layer.type = Type.BING_MAPS_AERIAL_WITH_LABELS;
							layer.url = "BingMapsAerialWithLabels";
						} else if (type.equals("CSV")) {
							layer.type = Type.CSV;
						} else if (type.equals("WMS")) {
							layer.type = Type.WMS;
						} else if (type.equals("KML")) {
							layer.type = Type.KML;
						} else {
							layer.type = Type.ARCGIS;
						}
					}
				} else if ("mode".equals(key1)) {
					int mode = parser.getIntValue();
					// 0 gives SNAPSHOT, 1 gives ONDEMAND, and any other integer gives SELECTION.
					if (mode == 0) {
						layer.mode = Mode.SNAPSHOT;
					} else if (mode == 1) {
						layer.mode = Mode.ONDEMAND;
					} else {
						layer.mode = Mode.SELECTION;
					}
				} else if ("displayLevels".equals(key1)) {
					// Entries that raise NumberFormatException are left out of the list.
					layer.displayLevels = new ArrayList<Integer>();
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						try {
							int level = parser.getIntValue();
							layer.displayLevels.add(level);
						} catch (NumberFormatException e) {
							// skip it!
						}
					}
				} else if ("version".equals(key1)) {
					layer.wmsVersion = parser.getText();
				} else if ("mapUrl".equals(key1)) {
					layer.mapUrl = parser.getText();
				}

				else if ("visibleLayers".equals(key1)) {
					layer.visibleLayerIds = new ArrayList<Integer>();
					layer.wmsVisibleLayers = new ArrayList<String>();
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						// Each entry's text always goes into wmsVisibleLayers and, when it parses
						// as an integer, into visibleLayerIds as well: ["0","roads",2] gives names
						// ["0","roads","2"] and ids [0,2].
						boolean isValue = true;
						int layerId = Integer.MIN_VALUE;
						try {
							layer.wmsVisibleLayers.add(parser.getText());
							layerId = Integer.parseInt(parser.getText());
						} catch (Exception e) {
							// skip it!
							isValue = false;
						}
						if (isValue)
							layer.visibleLayerIds.add(new Integer(layerId));
					}
				} else if ("visibleFolders".equals(key1)) {
					layer.visibleFolderIds = new ArrayList<Integer>();
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						// Entries that are not numeric tokens are ignored.
						if (parser.getCurrentToken().isNumeric()) {
							int id = parser.getIntValue();
							layer.visibleFolderIds.add(new Integer(id));
						}
					}
				} else if ("spatialReferences".equals(key1)) {
					layer.spatialRefs = new ArrayList<SpatialReference>();
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						try {
							// Each integer becomes a SpatialReference through create; entries that
							// throw are skipped.
							int wkid = parser.getIntValue();
							SpatialReference spatialRef = SpatialReference
									.create(wkid);
							layer.spatialRefs.add(spatialRef);
						} catch (Exception e) {
							// skip it!
						}
					}
				}

				else if ("extent".equals(key1)) {
					// Accepts only the nested form [[xmin, ymin], [xmax, ymax]]; any other shape
					// throws, and the whole layer then fails as a PortalException. The parser ends
					// on the outer END_ARRAY.
					layer.extent = new Envelope();

					// [[-180, -90], [180, 90]]
					if (parser.getCurrentToken() != JsonToken.START_ARRAY)
						throw new Exception("Unable to parse wms layer extent.");

					if (parser.nextToken() != JsonToken.START_ARRAY)
						throw new Exception("Unable to parse wms layer extent.");

					parser.nextToken();
					layer.extent.setXMin(parser.getDoubleValue());
					parser.nextToken();
					layer.extent.setYMin(parser.getDoubleValue());

					if (parser.nextToken() != JsonToken.END_ARRAY)
						throw new Exception("Unable to parse wms layer extent.");

					if (parser.nextToken() != JsonToken.START_ARRAY)
						throw new Exception("Unable to parse wms layer extent.");

					parser.nextToken();
					layer.extent.setXMax(parser.getDoubleValue());
					parser.nextToken();
					layer.extent.setYMax(parser.getDoubleValue());

					if (parser.nextToken() != JsonToken.END_ARRAY)
						throw new Exception("Unable to parse wms layer extent.");

					if (parser.nextToken() != JsonToken.END_ARRAY)
						throw new Exception("Unable to parse wms layer extent.");
				}

				else if ("bandIds".equals(key1)) {
					layer.bandIds = new ArrayList<Integer>();
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						try {
							layer.bandIds.add(parser.getIntValue());
						} catch (NumberFormatException e) {
							// skip it!
						}
					}
				} else if ("id".equals(key1)) {
					// Kept as text even when the JSON value is a number.
					layer.layerId = parser.getText();
				} else if ("locationInfo".equals(key1)) {
					// Only the three named fields are read; other members are skipped so the inner
					// loop stays on member boundaries.
					if (JsonUtils.isStartObject(parser)) {
						while (parser.nextToken() != JsonToken.END_OBJECT) {
							String fieldName = parser.getCurrentName();
							parser.nextToken();
							if (fieldName.equals("locationType")) {
								layer.locationType = parser.getText();
							} else if (fieldName.equals("latitudeFieldName")) {
								layer.latitudeFieldName = parser.getText();
							} else if (fieldName.equals("longitudeFieldName")) {
								layer.longitudeFieldName = parser.getText();
							} else {
								parser.skipChildren();
							}
						}
					}
				} else if ("columnDelimiter".equals(key1)) {
					layer.columnDelimiter = parser.getText();
				} else if ("featureCollection".equals(key1)) {
					// The flag is set before parsing, so isFeatureCollection reports true even
					// when fromJson returns null.
					layer.featureCollectionEnabled = true;
					layer.featureCollection = FeatureCollection
							.fromJson(parser);
				} else if ("minScale".equals(key1)) {
					layer.minScale = parser.getDoubleValue();
				} else if ("maxScale".equals(key1)) {
					layer.maxScale = parser.getDoubleValue();
				} else {
					parser.skipChildren();
				}
			}
			// set the invisible legend layer ids to be retrieved from this
			// WebMapLayer's subLayers
			if (layer.subLayers != null) {
				layer.invisibleLegendLayerIds = new ArrayList<Integer>();
				for (WebMapSubLayer subLayer : layer.subLayers) {
					if (!subLayer.hasShowLegendSet()) {
						subLayer.showLegend = layer.isShowLegend();
					}
					if (subLayer.layerId != -1 && !subLayer.isShowLegend()) {
						layer.invisibleLegendLayerIds.add(subLayer
								.getLayerId());
					}
				}
			}
			return layer;
		} catch (Exception e) {
			throw new PortalException("Unable to construct a WebMapLayer.", e);
		}
	}
}
