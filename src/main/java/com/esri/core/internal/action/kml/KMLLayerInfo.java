/*
 * Parses the JSON reply from the KML service into feature infos, folders, network links, a default
 * spatial reference, an extent and per-geometry-type id maps. fromJson walks the top-level object
 * one field at a time and passes featureCollection to parseFeatureCollectionJson. That method
 * calls parseLayer for each entry of its layers array. parseLayer builds an ArcGISFeatureLayer
 * from the layer definition, adds the layer's graphics and records, for each geometry type, how
 * each graphic's original id maps to the id the layer assigned. The optional listener gets each
 * created layer and each network link as soon as it is parsed.
 */
package com.esri.core.internal.action.kml;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.internal.value.KMLFeatureInfo;
import com.esri.core.internal.value.FolderInfo;
import com.esri.core.internal.value.LinkInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Graphic;
import com.esri.core.map.popup.PopupInfo;
import com.esri.map.ArcGISFeatureLayer;
import com.esri.map.ArcGISPopupInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectMapper;

public class KMLLayerInfo {
	List<KMLFeatureInfo> featureInfos = null;
	List<FolderInfo> folders = null;
	List<LinkInfo> networkLinks = null;
	String kmlVersion = null;
	/**
	 * Keyed by geometry type. Each inner map takes a graphic's "id" attribute to the id returned
	 * by addGraphic: a graphic with id 7 added as 0 gives 7 -> 0. A later layer with the same
	 * geometry type replaces the earlier entry.
	 */
	Map<Geometry.Type, Map<Integer, Integer>> layerIdMaps = new HashMap<Geometry.Type, Map<Integer, Integer>>();
	/**
	 * Set only from the lookAtExtent field, together with extent. Both stay null when the reply
	 * has no such object.
	 */
	SpatialReference defaultSpatialReference;
	Envelope extent;

	/**
	 * Default Constructor.
	 */
	KMLLayerInfo() {
	}

	/**
	 * @return the folders containing KML layers.
	 */
	public List<FolderInfo> getFolders() {
		return folders;
	}

	public Map<Geometry.Type, Map<Integer, Integer>> getLayerIdMaps() {
		return layerIdMaps;
	}

	public List<KMLFeatureInfo> getFeatureInfos() {
		return featureInfos;
	}

	public Envelope getExtent() {
		return extent;
	}

	public SpatialReference getDefaultSpatialReference() {
		return defaultSpatialReference;
	}

	public static KMLLayerInfo fromJson(JsonParser jsonParser,
			CallbackListener<Object> listener)
			throws Exception {

		// response will not have JSON data if there are errors
		if (!JsonUtils.isStartObject(jsonParser)) {
			return null;
		}

		KMLLayerInfo info = new KMLLayerInfo();
		// Each pass reads a field name, moves to its value, and then either consumes the value or
		// skips it with skipChildren. This leaves the parser on the value's last token, so the
		// next nextToken lands on the following field name.
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jsonParser.getCurrentName();
			jsonParser.nextToken();

			if ("featureCollection".equals(fieldname)) {

				// The id maps are filled into info.layerIdMaps in place, while each layer is
				// handed to the listener as soon as it is created.
				parseFeatureCollectionJson(jsonParser, info.layerIdMaps, listener);

			} else if ("featureInfos".equals(fieldname)) {
				// array

				if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
					info.featureInfos = new ArrayList<KMLFeatureInfo>();
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						KMLFeatureInfo kmlFeatureInfo = KMLFeatureInfo.fromJson(jsonParser);

						info.featureInfos.add(kmlFeatureInfo);
					}
				}

			} else if ("folders".equals(fieldname)) {
				// array

				if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
					info.folders = new ArrayList<FolderInfo>();
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						FolderInfo kmlFolder = FolderInfo.fromJson(jsonParser);
						info.folders.add(kmlFolder);
					}
				} else {
					jsonParser.skipChildren();
				}

			} else if ("groundOverlays".equals(fieldname)) {
				// array

				jsonParser.skipChildren();

			} else if ("screenOverlays".equals(fieldname)) {
				// array

				jsonParser.skipChildren();

			} else if ("networkLinks".equals(fieldname)) {
				// array

				if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
					info.networkLinks = new ArrayList<LinkInfo>();
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						LinkInfo kmlNetworkLink = LinkInfo.fromJson(jsonParser);
						info.networkLinks.add(kmlNetworkLink);
						// Each link goes to the listener right after it is parsed, before the rest
						// of the reply is read.
						if (listener != null)
						{
							listener.onCallback(kmlNetworkLink);
						}
					}
				} else {
					jsonParser.skipChildren();
				}

			} else if ("lookAtExtent".equals(fieldname)) {

				if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {

					// A coordinate missing from the object stays NaN in the resulting envelope.
					double xmax = Double.NaN;
					double xmin = Double.NaN;
					double ymax = Double.NaN;
					double ymin = Double.NaN;
					while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
						String fieldName = jsonParser.getCurrentName();
						jsonParser.nextToken();

						if ("spatialReference".equals(fieldName)) {
							info.defaultSpatialReference = SpatialReference.fromJson(jsonParser);
						} else if ("xmax".equals(fieldName)) {
							xmax = jsonParser.getDoubleValue();
						} else if ("xmin".equals(fieldName)) {
							xmin = jsonParser.getDoubleValue();
						} else if ("ymax".equals(fieldName)) {
							ymax = jsonParser.getDoubleValue();
						} else if ("ymin".equals(fieldName)) {
							ymin = jsonParser.getDoubleValue();
						} else {
							jsonParser.skipChildren();
						}
					}
					info.extent = new Envelope(xmin, ymin, xmax, ymax);
				} else {
					jsonParser.skipChildren();
				}

			} else if ("kmlVersion".equals(fieldname)) {
				info.kmlVersion = jsonParser.getText();
			} else {
				jsonParser.skipChildren();
			}
		}
		return info;
	}

	/**
	 * Synchronized on the class, so only one thread runs it at a time. layer and layerIdMap are
	 * set only by the layerDefinition field, so popupInfo and featureSet in the same object use
	 * the layer made by an earlier layerDefinition.
	 */
	synchronized static void parseLayer(JsonParser jsonParser, Map<Geometry.Type, Map<Integer, Integer>> layerIdMaps,
			CallbackListener<Object> listener) throws Exception {

		ArcGISFeatureLayer layer = null;
		Map<Integer, Integer> layerIdMap = null;

		if (jsonParser == null) {
			return;
		}

		if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
			while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = jsonParser.getCurrentName();
				jsonParser.nextToken();

				if ("popupInfo".equals(fieldName)) {

					PopupInfo popupInfo = PopupInfo.fromJson(jsonParser);
					Map<Integer, ArcGISPopupInfo> popupInfos = new HashMap<Integer, ArcGISPopupInfo>();
					// The popup info is stored under key 0 as the map's only entry.
					popupInfos.put(0, new ArcGISPopupInfo(popupInfo));

					layer.setPopupInfos(popupInfos);

				} else if ("featureSet".equals(fieldName)) {

					if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
						Geometry.Type geometryType = null;
						while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
							String field = jsonParser.getCurrentName();
							jsonParser.nextToken();

							if ("features".equals(field)) {
								if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
									while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
										Graphic graphic = Graphic.fromJson(jsonParser);
										if (graphic != null) {
											// The "id" attribute is cast to Integer. When the
											// attribute is absent, null becomes a key of the map,
											// which HashMap allows.
											Integer layerOldId = (Integer) graphic.getAttributeValue("id");
											int objectId = layer.addGraphic(graphic);
											layerIdMap.put(layerOldId, objectId);
										}
									}
								}

							} else if ("geometryType".equals(field)) {
								geometryType = JsonUtils.geometryTypeFromName(jsonParser.getText());
							} else {
								jsonParser.skipChildren();
							}
						}
						// The map is stored even when no geometryType field appeared, and then its
						// key is null.
						layerIdMaps.put(geometryType, layerIdMap);
					}

				} else if ("layerDefinition".equals(fieldName)) {
					ObjectMapper mapper = new ObjectMapper();
					// readTree consumes the whole layer definition object and leaves the parser on
					// its closing brace, which keeps the field loop in step.
					JsonNode node = mapper.readTree(jsonParser);
					
					layer = ArcGISFeatureLayer.createFromLayerDefinition(node.toString());
					// Initialization starts, and the listener gets the layer, before any
					// featureSet graphics are added to it.
					layer.initializeAsync();
					layerIdMap = new HashMap<Integer, Integer>();				
					if (listener != null)
					{
						listener.onCallback(layer);
					}
				} else {
					jsonParser.skipChildren();
				}
			}
		}

	}

	public static void parseFeatureCollectionJson(JsonParser jsonParser,
			Map<Geometry.Type, Map<Integer, Integer>> layerIdMaps, CallbackListener<Object> listener)
			throws Exception {

		if (!JsonUtils.isStartObject(jsonParser)) {
			return;
		}

		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jsonParser.getCurrentName();
			jsonParser.nextToken();

			// Only the layers field is handled, and each array element is handed to parseLayer
			// while the parser is on that element's start token.
			if ("layers".equals(fieldname)) {

				if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						parseLayer(jsonParser, layerIdMaps, listener);
					}
				} else {
					jsonParser.skipChildren();
				}

			}
		}
	}

}
