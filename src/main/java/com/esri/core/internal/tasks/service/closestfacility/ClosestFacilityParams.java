package com.esri.core.internal.tasks.service.closestfacility;

import com.esri.core.internal.tasks.service.na.RouteTaskParameters;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.tasks.ags.na.DirectionsLengthUnit;
import com.esri.core.tasks.ags.na.DirectionsOutputType;
import com.esri.core.tasks.ags.na.NAFeatures;
import com.esri.core.tasks.ags.na.NAOutputLine;
import com.esri.core.tasks.ags.na.NATimeOfDayUsage;
import com.esri.core.tasks.ags.na.NATravelDirection;

import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The input of a closest facility request, and the defaults that the service describes.
 */
public class ClosestFacilityParams extends RouteTaskParameters {
	private static final long serialVersionUID = 1L;

	private NAFeatures facilities = null;
	private NAFeatures incidents = null;
	private boolean returnDirections = false;
	private String directionsLanguage = null;
	private DirectionsOutputType directionsOutputType = null;
	private String directionsStyleName = null;
	private DirectionsLengthUnit directionsLengthUnit = DirectionsLengthUnit.SERVER_DEFAULT;
	private String directionsTimeAttributeName = null;
	private boolean returnCFRoutes = true;
	private boolean returnFacilities = false;
	private boolean returnIncidents = false;
	private Double defaultCutoff = null;
	private Integer defaultTargetFacilityCount = null;
	private NATravelDirection travelDirection = null;
	private Long timeOfDay = null;
	private NATimeOfDayUsage timeOfDayUsage = null;

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		if (facilities == null || incidents == null) {
			throw new IllegalArgumentException("Need facilities and incidents in order to find the closest facilities");
		}
		Map<String, String> params = createBaseParams();
		params.put("facilities", facilities.toJson());
		params.put("incidents", incidents.toJson());
		params.put("returnDirections", Boolean.toString(returnDirections));
		if (directionsLanguage != null && directionsLanguage.length() > 0)
			params.put("directionsLanguage", directionsLanguage);
		putIfSet(params, "directionsOutputType", directionsOutputType);
		if (directionsStyleName != null && directionsStyleName.length() > 0)
			params.put("directionsStyleName", directionsStyleName);
		if (directionsLengthUnit != DirectionsLengthUnit.SERVER_DEFAULT)
			putIfSet(params, "directionsLengthUnits", directionsLengthUnit);
		if (directionsTimeAttributeName != null && directionsTimeAttributeName.length() > 0)
			params.put("directionsTimeAttributeName", directionsTimeAttributeName);
		params.put("returnCFRoutes", Boolean.toString(returnCFRoutes));
		params.put("returnFacilities", Boolean.toString(returnFacilities));
		params.put("returnIncidents", Boolean.toString(returnIncidents));
		if (outputLineType != NAOutputLine.SERVER_DEFAULT)
			putIfSet(params, "outputLines", outputLineType);
		putIfSet(params, "defaultCutoff", defaultCutoff);
		putIfSet(params, "defaultTargetFacilityCount", defaultTargetFacilityCount);
		putIfSet(params, "travelDirection", travelDirection);
		putIfSet(params, "timeOfDay", timeOfDay);
		putIfSet(params, "timeOfDayUsage", timeOfDayUsage);
		return params;
	}

	/**
	 * Reads the defaults from a service description.
	 * 
	 * @param parser
	 *            the parser, on the start of the description.
	 * @return the parameters, or null if the parser is not on an object.
	 */
	public static ClosestFacilityParams fromJson(JsonParser parser) throws Exception {
		if (!JsonUtils.isStartObject(parser))
			return null;
		ClosestFacilityParams params = new ClosestFacilityParams();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String field = parser.getCurrentName();
			parser.nextToken();
			boolean isNull = parser.getCurrentToken() == JsonToken.VALUE_NULL;
			if (params.readBaseField(field, parser)) {
				continue;
			} else if ("directionsLanguage".equals(field)) {
				params.directionsLanguage = isNull ? null : parser.getText();
			} else if ("directionsLengthUnits".equals(field)) {
				params.directionsLengthUnit = isNull ? null : DirectionsLengthUnit.get(parser.getText());
			} else if ("directionsTimeAttribute".equals(field)) {
				params.directionsTimeAttributeName = isNull ? null : parser.getText();
			} else if ("defaultCutoff".equals(field)) {
				params.defaultCutoff = isNull ? null : Double.valueOf(parser.getDoubleValue());
			} else if ("defaultTargetFacilityCount".equals(field)) {
				params.defaultTargetFacilityCount = isNull ? null : Integer.valueOf(parser.getIntValue());
			} else if ("travelDirection".equals(field)) {
				params.travelDirection = isNull ? null : NATravelDirection.get(parser.getText());
			} else if ("timeOfDay".equals(field)) {
				params.timeOfDay = isNull ? null : Long.valueOf(parser.getLongValue());
			} else if ("timeOfDayUsage".equals(field)) {
				params.timeOfDayUsage = isNull ? null : NATimeOfDayUsage.get(parser.getText());
			} else {
				parser.skipChildren();
			}
		}
		return params;
	}

	/** @return the facilities. */
	public NAFeatures getFacilities() {
		return facilities;
	}

	/** @param facilities the facilities. */
	public void setFacilities(NAFeatures facilities) {
		this.facilities = facilities;
	}

	/** @return the incidents. */
	public NAFeatures getIncidents() {
		return incidents;
	}

	/** @param incidents the incidents. */
	public void setIncidents(NAFeatures incidents) {
		this.incidents = incidents;
	}

	/** @return whether directions are returned. */
	public boolean isReturnDirections() {
		return returnDirections;
	}

	/** @param returnDirections whether directions are returned. */
	public void setReturnDirections(boolean returnDirections) {
		this.returnDirections = returnDirections;
	}

	/** @return the language of the directions. */
	public String getDirectionsLanguage() {
		return directionsLanguage;
	}

	/** @param directionsLanguage the language of the directions. */
	public void setDirectionsLanguage(String directionsLanguage) {
		this.directionsLanguage = directionsLanguage;
	}

	/** @return the content of the directions. */
	public DirectionsOutputType getDirectionsOutputType() {
		return directionsOutputType;
	}

	/** @param directionsOutputType the content of the directions. */
	public void setDirectionsOutputType(DirectionsOutputType directionsOutputType) {
		this.directionsOutputType = directionsOutputType;
	}

	/** @return the name of the directions style. */
	public String getDirectionsStyleName() {
		return directionsStyleName;
	}

	/** @param directionsStyleName the name of the directions style. */
	public void setDirectionsStyleName(String directionsStyleName) {
		this.directionsStyleName = directionsStyleName;
	}

	/** @return the unit of the lengths in the directions. */
	public DirectionsLengthUnit getDirectionsLengthUnit() {
		return directionsLengthUnit;
	}

	/** @param directionsLengthUnit the unit of the lengths in the directions. */
	public void setDirectionsLengthUnit(DirectionsLengthUnit directionsLengthUnit) {
		this.directionsLengthUnit = directionsLengthUnit;
	}

	/** @return the name of the time attribute of the directions. */
	public String getDirectionsTimeAttributeName() {
		return directionsTimeAttributeName;
	}

	/** @param directionsTimeAttributeName the name of the time attribute of the directions. */
	public void setDirectionsTimeAttributeName(String directionsTimeAttributeName) {
		this.directionsTimeAttributeName = directionsTimeAttributeName;
	}

	/** @return whether the routes are returned. */
	public boolean isReturnCFRoutes() {
		return returnCFRoutes;
	}

	/** @param returnCFRoutes whether the routes are returned. */
	public void setReturnCFRoutes(boolean returnCFRoutes) {
		this.returnCFRoutes = returnCFRoutes;
	}

	/** @return whether the facilities are returned. */
	public boolean isReturnFacilities() {
		return returnFacilities;
	}

	/** @param returnFacilities whether the facilities are returned. */
	public void setReturnFacilities(boolean returnFacilities) {
		this.returnFacilities = returnFacilities;
	}

	/** @return whether the incidents are returned. */
	public boolean isReturnIncidents() {
		return returnIncidents;
	}

	/** @param returnIncidents whether the incidents are returned. */
	public void setReturnIncidents(boolean returnIncidents) {
		this.returnIncidents = returnIncidents;
	}

	/** @return the cost beyond which no facility is looked for. */
	public Double getDefaultCutoff() {
		return defaultCutoff;
	}

	/** @param defaultCutoff the cost beyond which no facility is looked for. */
	public void setDefaultCutoff(Double defaultCutoff) {
		this.defaultCutoff = defaultCutoff;
	}

	/** @return the number of facilities found for each incident. */
	public Integer getDefaultTargetFacilityCount() {
		return defaultTargetFacilityCount;
	}

	/** @param defaultTargetFacilityCount the number of facilities found for each incident. */
	public void setDefaultTargetFacilityCount(Integer defaultTargetFacilityCount) {
		this.defaultTargetFacilityCount = defaultTargetFacilityCount;
	}

	/** @return the direction of travel. */
	public NATravelDirection getTravelDirection() {
		return travelDirection;
	}

	/** @param travelDirection the direction of travel. */
	public void setTravelDirection(NATravelDirection travelDirection) {
		this.travelDirection = travelDirection;
	}

	/** @return the time of day, in milliseconds since the epoch. */
	public Long getTimeOfDay() {
		return timeOfDay;
	}

	/** @param timeOfDay the time of day, in milliseconds since the epoch. */
	public void setTimeOfDay(Long timeOfDay) {
		this.timeOfDay = timeOfDay;
	}

	/** @return how the time of day is used. */
	public NATimeOfDayUsage getTimeOfDayUsage() {
		return timeOfDayUsage;
	}

	/** @param timeOfDayUsage how the time of day is used. */
	public void setTimeOfDayUsage(NATimeOfDayUsage timeOfDayUsage) {
		this.timeOfDayUsage = timeOfDayUsage;
	}
}
