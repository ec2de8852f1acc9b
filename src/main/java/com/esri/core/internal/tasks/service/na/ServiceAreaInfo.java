package com.esri.core.internal.tasks.service.na;

import com.esri.core.geometry.Unit;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.tasks.ags.na.NAFeatures;
import com.esri.core.tasks.ags.na.NAOutputLine;
import com.esri.core.tasks.ags.na.NAOutputPolygon;
import com.esri.core.tasks.ags.na.NATravelDirection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The input of a service area request, and the defaults that the service describes.
 */
public class ServiceAreaInfo extends RouteTaskParameters {
	private static final long serialVersionUID = 1L;

	private NAFeatures facilities = null;
	private Double[] defaultBreaks = null;
	private String[] excludeSourcesFromPolygons = null;
	private Boolean mergeSimilarPolygonRanges = null;
	private NAOutputPolygon outputPolygons = null;
	private Boolean overlapLines = null;
	private Boolean overlapPolygons = null;
	private Boolean splitLinesAtBreaks = null;
	private Boolean splitPolygonsAtBreaks = null;
	private Boolean trimOuterPolygon = null;
	private Double trimPolygonDistance = null;
	private Unit.EsriUnit trimPolygonDistanceUnits = null;
	private boolean returnFacilities = false;
	private Long timeOfDay = null;
	private NATravelDirection travelDirection = null;

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		if (facilities == null) {
			throw new IllegalArgumentException("Need at least one facility in order to solve service areas");
		}
		Map<String, String> params = createBaseParams();
		params.put("facilities", facilities.toJson());
		if (defaultBreaks != null)
			params.put("defaultBreaks", JsonUtils.join(defaultBreaks, ","));
		if (excludeSourcesFromPolygons != null)
			params.put("excludeSourcesFromPolygons", JsonUtils.joinStrings(excludeSourcesFromPolygons));
		putIfSet(params, "mergeSimilarPolygonRanges", mergeSimilarPolygonRanges);
		putIfSet(params, "outputPolygons", outputPolygons);
		if (outputLineType != NAOutputLine.SERVER_DEFAULT)
			putIfSet(params, "outputLines", outputLineType);
		putIfSet(params, "overlapLines", overlapLines);
		putIfSet(params, "overlapPolygons", overlapPolygons);
		putIfSet(params, "splitLinesAtBreaks", splitLinesAtBreaks);
		putIfSet(params, "splitPolygonsAtBreaks", splitPolygonsAtBreaks);
		putIfSet(params, "trimOuterPolygon", trimOuterPolygon);
		putIfSet(params, "trimPolygonDistance", trimPolygonDistance);
		if (trimPolygonDistanceUnits != null)
			params.put("trimPolygonDistanceUnits", unitToString(trimPolygonDistanceUnits));
		params.put("returnFacilities", Boolean.toString(returnFacilities));
		putIfSet(params, "timeOfDay", timeOfDay);
		putIfSet(params, "travelDirection", travelDirection);
		return params;
	}

	/**
	 * Reads the defaults from a service description.
	 * 
	 * @param parser
	 *            the parser, on the start of the description.
	 * @return the parameters, or null if the parser is not on an object.
	 */
	public static ServiceAreaInfo fromJson(JsonParser parser) throws Exception {
		if (!JsonUtils.isStartObject(parser))
			return null;
		ServiceAreaInfo info = new ServiceAreaInfo();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String field = parser.getCurrentName();
			parser.nextToken();
			boolean isNull = parser.getCurrentToken() == JsonToken.VALUE_NULL;
			if (info.readBaseField(field, parser)) {
				continue;
			} else if ("defaultBreaks".equals(field)) {
				List<Double> breaks = new ArrayList<Double>();
				if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						breaks.add(Double.valueOf(parser.getDoubleValue()));
					}
				}
				info.defaultBreaks = isNull ? null : breaks.toArray(new Double[breaks.size()]);
			} else if ("excludeSourcesFromPolygons".equals(field)) {
				info.excludeSourcesFromPolygons = isNull ? null : readStringArray(parser);
			} else if ("mergeSimilarPolygonRanges".equals(field)) {
				info.mergeSimilarPolygonRanges = isNull ? null : Boolean.valueOf(parser.getBooleanValue());
			} else if ("outputPolygons".equals(field)) {
				info.outputPolygons = isNull ? null : NAOutputPolygon.get(parser.getText());
			} else if ("overlapLines".equals(field)) {
				info.overlapLines = isNull ? null : Boolean.valueOf(parser.getBooleanValue());
			} else if ("overlapPolygons".equals(field)) {
				info.overlapPolygons = isNull ? null : Boolean.valueOf(parser.getBooleanValue());
			} else if ("splitLinesAtBreaks".equals(field)) {
				info.splitLinesAtBreaks = isNull ? null : Boolean.valueOf(parser.getBooleanValue());
			} else if ("splitPolygonsAtBreaks".equals(field)) {
				info.splitPolygonsAtBreaks = isNull ? null : Boolean.valueOf(parser.getBooleanValue());
			} else if ("trimOuterPolygon".equals(field)) {
				info.trimOuterPolygon = isNull ? null : Boolean.valueOf(parser.getBooleanValue());
			} else if ("trimPolygonDistance".equals(field)) {
				info.trimPolygonDistance = isNull ? null : Double.valueOf(parser.getDoubleValue());
			} else if ("trimPolygonDistanceUnits".equals(field)) {
				info.trimPolygonDistanceUnits = isNull ? null : unitFromString(parser.getText());
			} else if ("travelDirection".equals(field)) {
				info.travelDirection = isNull ? null : NATravelDirection.get(parser.getText());
			} else if ("timeOfDay".equals(field)) {
				info.timeOfDay = isNull ? null : Long.valueOf(parser.getLongValue());
			} else {
				parser.skipChildren();
			}
		}
		return info;
	}

	/** @return the facilities. */
	public NAFeatures getFacilities() {
		return facilities;
	}

	/** @param facilities the facilities. */
	public void setFacilities(NAFeatures facilities) {
		this.facilities = facilities;
	}

	/** @return the breaks, in impedance units. */
	public Double[] getDefaultBreaks() {
		return defaultBreaks;
	}

	/** @param defaultBreaks the breaks, in impedance units. */
	public void setDefaultBreaks(Double[] defaultBreaks) {
		this.defaultBreaks = defaultBreaks;
	}

	/** @return the sources not used for polygons. */
	public String[] getExcludeSourcesFromPolygons() {
		return excludeSourcesFromPolygons;
	}

	/** @param excludeSourcesFromPolygons the sources not used for polygons. */
	public void setExcludeSourcesFromPolygons(String[] excludeSourcesFromPolygons) {
		this.excludeSourcesFromPolygons = excludeSourcesFromPolygons;
	}

	/** @return whether polygons of equal ranges are merged. */
	public Boolean getMergeSimilarPolygonRanges() {
		return mergeSimilarPolygonRanges;
	}

	/** @param mergeSimilarPolygonRanges whether polygons of equal ranges are merged. */
	public void setMergeSimilarPolygonRanges(Boolean mergeSimilarPolygonRanges) {
		this.mergeSimilarPolygonRanges = mergeSimilarPolygonRanges;
	}

	/** @return the kind of output polygons. */
	public NAOutputPolygon getOutputPolygons() {
		return outputPolygons;
	}

	/** @param outputPolygons the kind of output polygons. */
	public void setOutputPolygons(NAOutputPolygon outputPolygons) {
		this.outputPolygons = outputPolygons;
	}

	/** @return whether lines may overlap. */
	public Boolean getOverlapLines() {
		return overlapLines;
	}

	/** @param overlapLines whether lines may overlap. */
	public void setOverlapLines(Boolean overlapLines) {
		this.overlapLines = overlapLines;
	}

	/** @return whether polygons may overlap. */
	public Boolean getOverlapPolygons() {
		return overlapPolygons;
	}

	/** @param overlapPolygons whether polygons may overlap. */
	public void setOverlapPolygons(Boolean overlapPolygons) {
		this.overlapPolygons = overlapPolygons;
	}

	/** @return whether lines are split at the breaks. */
	public Boolean getSplitLinesAtBreaks() {
		return splitLinesAtBreaks;
	}

	/** @param splitLinesAtBreaks whether lines are split at the breaks. */
	public void setSplitLinesAtBreaks(Boolean splitLinesAtBreaks) {
		this.splitLinesAtBreaks = splitLinesAtBreaks;
	}

	/** @return whether polygons are split at the breaks. */
	public Boolean getSplitPolygonsAtBreaks() {
		return splitPolygonsAtBreaks;
	}

	/** @param splitPolygonsAtBreaks whether polygons are split at the breaks. */
	public void setSplitPolygonsAtBreaks(Boolean splitPolygonsAtBreaks) {
		this.splitPolygonsAtBreaks = splitPolygonsAtBreaks;
	}

	/** @return whether the outer polygon is trimmed. */
	public Boolean getTrimOuterPolygon() {
		return trimOuterPolygon;
	}

	/** @param trimOuterPolygon whether the outer polygon is trimmed. */
	public void setTrimOuterPolygon(Boolean trimOuterPolygon) {
		this.trimOuterPolygon = trimOuterPolygon;
	}

	/** @return the trim distance. */
	public Double getTrimPolygonDistance() {
		return trimPolygonDistance;
	}

	/** @param trimPolygonDistance the trim distance. */
	public void setTrimPolygonDistance(Double trimPolygonDistance) {
		this.trimPolygonDistance = trimPolygonDistance;
	}

	/** @return the unit of the trim distance. */
	public Unit.EsriUnit getTrimPolygonDistanceUnits() {
		return trimPolygonDistanceUnits;
	}

	/** @param trimPolygonDistanceUnits the unit of the trim distance. */
	public void setTrimPolygonDistanceUnits(Unit.EsriUnit trimPolygonDistanceUnits) {
		this.trimPolygonDistanceUnits = trimPolygonDistanceUnits;
	}

	/** @return whether the facilities are returned. */
	public boolean isReturnFacilities() {
		return returnFacilities;
	}

	/** @param returnFacilities whether the facilities are returned. */
	public void setReturnFacilities(boolean returnFacilities) {
		this.returnFacilities = returnFacilities;
	}

	/** @return the time of day, in milliseconds since the epoch. */
	public Long getTimeOfDay() {
		return timeOfDay;
	}

	/** @param timeOfDay the time of day, in milliseconds since the epoch. */
	public void setTimeOfDay(Long timeOfDay) {
		this.timeOfDay = timeOfDay;
	}

	/** @return the direction of travel. */
	public NATravelDirection getTravelDirection() {
		return travelDirection;
	}

	/** @param travelDirection the direction of travel. */
	public void setTravelDirection(NATravelDirection travelDirection) {
		this.travelDirection = travelDirection;
	}
}
