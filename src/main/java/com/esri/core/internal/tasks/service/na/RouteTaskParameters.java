package com.esri.core.internal.tasks.service.na;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.internal.tasks.TaskInput;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.tasks.ags.na.AttributeParameterValue;
import com.esri.core.tasks.ags.na.NAFeatures;
import com.esri.core.tasks.ags.na.NAOutputLine;
import com.esri.core.tasks.ags.na.UTurnRestriction;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;


/**
 * The settings that the route, closest facility and service area requests share: barriers, the
 * network attributes used, and what the result holds. Subclasses add their own inputs to
 * {@link #createBaseParams()}.
 */
public abstract class RouteTaskParameters extends TaskInput {
	private static final long serialVersionUID = 1L;

	protected String impedance = null;
	protected String[] restrictions = null;
	protected UTurnRestriction restrictUTurns = null;
	protected String[] accumulateAttributeNames = null;
	protected AttributeParameterValue[] attributeParameterValues = null;
	protected SpatialReference outputSpatialReference = null;
	protected Boolean useHierarchy = null;
	/**
	 * SERVER_DEFAULT leaves the line type to the service.
	 */
	protected NAOutputLine outputLineType = NAOutputLine.SERVER_DEFAULT;
	protected String travelMode = null;
	protected String outputType = null;
	protected String pointBarrierType = null;
	protected NAFeatures pointBarriers = null;
	protected NAFeatures polylineBarriers = null;
	protected NAFeatures polygonBarriers = null;
	protected boolean returnPointBarriers = false;
	protected boolean returnLineBarriers = false;
	protected boolean returnPolygonBarriers = false;
	protected boolean ignoreRestrictions = false;
	protected boolean ignoreEmptyStops = false;
	protected boolean returnZ = false;
	protected Double outputGeometryPrecision = null;
	protected Unit.EsriUnit outputGeometryPrecisionUnits = null;

	@Override
	public boolean validate() {
		return true;
	}

	/**
	 * Writes the shared settings as request parameters; unset ones are left out.
	 * 
	 * @return the parameters, in a LinkedHashMap.
	 * @throws Exception
	 *             if barriers cannot be written.
	 */
	protected Map<String, String> createBaseParams() throws Exception {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		if (pointBarriers != null)
			params.put("barriers", pointBarriers.toJson());
		if (polylineBarriers != null)
			params.put("polylineBarriers", polylineBarriers.toJson());
		if (polygonBarriers != null)
			params.put("polygonBarriers", polygonBarriers.toJson());
		params.put("returnBarriers", Boolean.toString(returnPointBarriers));
		params.put("returnPolylineBarriers", Boolean.toString(returnLineBarriers));
		params.put("returnPolygonBarriers", Boolean.toString(returnPolygonBarriers));
		if (outputSpatialReference != null)
			params.put("outSR", Integer.toString(outputSpatialReference.getID()));
		if (impedance != null && impedance.length() > 0)
			params.put("impedanceAttributeName", impedance);
		if (restrictions != null)
			params.put("restrictionAttributeNames", JsonUtils.joinStrings(restrictions));
		if (accumulateAttributeNames != null)
			params.put("accumulateAttributeNames", JsonUtils.joinStrings(accumulateAttributeNames));
		if (attributeParameterValues != null) {
			StringWriter writer = new StringWriter();
			JsonGenerator gen = JsonUtils.createGenerator(writer);
			gen.writeStartArray();
			for (AttributeParameterValue value : attributeParameterValues) {
				gen.writeStartObject();
				gen.writeStringField("attributeName", value.getAttributeName());
				gen.writeStringField("parameterName", value.getParameterName());
				gen.writeStringField("value", value.getValue());
				gen.writeEndObject();
			}
			gen.writeEndArray();
			gen.close();
			params.put("attributeParameterValues", writer.toString());
		}
		if (restrictUTurns != null)
			params.put("restrictUTurns", restrictUTurns.toString());
		if (useHierarchy != null)
			params.put("useHierarchy", useHierarchy.toString());
		if (outputGeometryPrecision != null)
			params.put("outputGeometryPrecision", outputGeometryPrecision.toString());
		if (outputGeometryPrecisionUnits != null)
			params.put("outputGeometryPrecisionUnits", unitToString(outputGeometryPrecisionUnits));
		params.put("returnZ", Boolean.toString(returnZ));
		return params;
	}

	/**
	 * @return the unit as the service names it, such as esriMeters for METERS.
	 */
	static String unitToString(Unit.EsriUnit unit) {
		StringBuilder name = new StringBuilder("esri");
		for (String word : unit.name().split("_")) {
			name.append(word.charAt(0)).append(word.substring(1).toLowerCase());
		}
		return name.toString();
	}

	/**
	 * @return the unit that the service names so, or null.
	 */
	static Unit.EsriUnit unitFromString(String name) {
		for (Unit.EsriUnit unit : Unit.EsriUnit.values()) {
			if (unitToString(unit).equals(name))
				return unit;
		}
		return null;
	}

	/**
	 * Puts a parameter when its value is set.
	 */
	protected static void putIfSet(Map<String, String> params, String name, Object value) {
		if (value != null)
			params.put(name, value.toString());
	}

	/**
	 * Reads a JSON array of strings; the parser stands on its start and is left on its end.
	 * 
	 * @param parser
	 *            the parser.
	 * @return the strings, or null if the value is not an array.
	 */
	public static String[] readStringArray(JsonParser parser) throws Exception {
		if (parser.getCurrentToken() != JsonToken.START_ARRAY) {
			parser.skipChildren();
			return null;
		}
		List<String> list = new ArrayList<String>();
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			list.add(parser.getText());
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Reads one of the shared settings from a service description; the parser stands on the
	 * field's value.
	 * 
	 * @return false if the field is not a shared setting.
	 */
	protected boolean readBaseField(String field, JsonParser parser) throws Exception {
		boolean isNull = parser.getCurrentToken() == JsonToken.VALUE_NULL;
		if ("impedance".equals(field)) {
			impedance = isNull ? null : parser.getText();
		} else if ("restrictions".equals(field)) {
			restrictions = isNull ? null : readStringArray(parser);
		} else if ("restrictUTurns".equals(field)) {
			restrictUTurns = isNull ? null : UTurnRestriction.get(parser.getText());
		} else if ("accumulateAttributeNames".equals(field)) {
			accumulateAttributeNames = isNull ? null : readStringArray(parser);
		} else if ("attributeParameterValues".equals(field)) {
			List<AttributeParameterValue> list = new ArrayList<AttributeParameterValue>();
			if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					list.add(AttributeParameterValue.fromJson(parser));
				}
			}
			attributeParameterValues = list.isEmpty() ? null : list.toArray(new AttributeParameterValue[list.size()]);
		} else if ("outputSpatialReference".equals(field)) {
			outputSpatialReference = isNull ? null : SpatialReference.fromJson(parser);
		} else if ("useHierarchy".equals(field)) {
			useHierarchy = isNull ? null : Boolean.valueOf(parser.getBooleanValue());
		} else if ("outputLineType".equals(field)) {
			outputLineType = isNull ? NAOutputLine.SERVER_DEFAULT : NAOutputLine.get(parser.getText());
		} else {
			return false;
		}
		return true;
	}

	/** @return the point barriers. */
	public NAFeatures getPointBarriers() {
		return pointBarriers;
	}

	/** @param pointBarriers the point barriers. */
	public void setPointBarriers(NAFeatures pointBarriers) {
		this.pointBarriers = pointBarriers;
	}

	/** @return the polyline barriers. */
	public NAFeatures getPolylineBarriers() {
		return polylineBarriers;
	}

	/** @param polylineBarriers the polyline barriers. */
	public void setPolylineBarriers(NAFeatures polylineBarriers) {
		this.polylineBarriers = polylineBarriers;
	}

	/** @return the polygon barriers. */
	public NAFeatures getPolygonBarriers() {
		return polygonBarriers;
	}

	/** @param polygonBarriers the polygon barriers. */
	public void setPolygonBarriers(NAFeatures polygonBarriers) {
		this.polygonBarriers = polygonBarriers;
	}

	/** @return the attribute parameter values. */
	public AttributeParameterValue[] getAttributeParameterValues() {
		return attributeParameterValues;
	}

	/** @param attributeParameterValues the attribute parameter values. */
	public void setAttributeParameterValues(AttributeParameterValue[] attributeParameterValues) {
		this.attributeParameterValues = attributeParameterValues;
	}

	/** @return whether point barriers are returned. */
	public boolean getReturnPointBarriers() {
		return returnPointBarriers;
	}

	/** @return whether point barriers are returned. */
	public boolean isReturnPointBarriers() {
		return returnPointBarriers;
	}

	/** @param returnPointBarriers whether point barriers are returned. */
	public void setReturnPointBarriers(boolean returnPointBarriers) {
		this.returnPointBarriers = returnPointBarriers;
	}

	/** @return whether polyline barriers are returned. */
	public boolean getReturnPolylineBarriers() {
		return returnLineBarriers;
	}

	/** @return whether polyline barriers are returned. */
	public boolean isReturnPolylineBarriers() {
		return returnLineBarriers;
	}

	/** @param returnPolylineBarriers whether polyline barriers are returned. */
	public void setReturnPolylineBarriers(boolean returnPolylineBarriers) {
		this.returnLineBarriers = returnPolylineBarriers;
	}

	/** @return whether polygon barriers are returned. */
	public boolean getReturnPolygonBarriers() {
		return returnPolygonBarriers;
	}

	/** @return whether polygon barriers are returned. */
	public boolean isReturnPolygonBarriers() {
		return returnPolygonBarriers;
	}

	/** @param returnPolygonBarriers whether polygon barriers are returned. */
	public void setReturnPolygonBarriers(boolean returnPolygonBarriers) {
		this.returnPolygonBarriers = returnPolygonBarriers;
	}

	/** @return the spatial reference of the output. */
	public SpatialReference getOutSpatialReference() {
		return outputSpatialReference;
	}

	/** @param outSpatialReference the spatial reference of the output. */
	public void setOutSpatialReference(SpatialReference outSpatialReference) {
		this.outputSpatialReference = outSpatialReference;
	}

	/** @return the kind of output lines. */
	public NAOutputLine getOutputLines() {
		return outputLineType;
	}

	/** @param outputLines the kind of output lines. */
	public void setOutputLines(NAOutputLine outputLines) {
		this.outputLineType = outputLines;
	}

	/** @return the names of the attributes accumulated. */
	public String[] getAccumulateAttributeNames() {
		return accumulateAttributeNames;
	}

	/** @param accumulateAttributeNames the names of the attributes accumulated. */
	public void setAccumulateAttributeNames(String[] accumulateAttributeNames) {
		this.accumulateAttributeNames = accumulateAttributeNames;
	}

	/** @return the name of the impedance attribute. */
	public String getImpedanceAttributeName() {
		return impedance;
	}

	/** @param impedanceAttributeName the name of the impedance attribute. */
	public void setImpedanceAttributeName(String impedanceAttributeName) {
		this.impedance = impedanceAttributeName;
	}

	/** @return the names of the restriction attributes. */
	public String[] getRestrictionAttributeNames() {
		return restrictions;
	}

	/** @param restrictionAttributeNames the names of the restriction attributes. */
	public void setRestrictionAttributeNames(String[] restrictionAttributeNames) {
		this.restrictions = restrictionAttributeNames;
	}

	/** @return where U-turns are allowed. */
	public UTurnRestriction getRestrictUTurns() {
		return restrictUTurns;
	}

	/** @param restrictUTurns where U-turns are allowed. */
	public void setRestrictUTurns(UTurnRestriction restrictUTurns) {
		this.restrictUTurns = restrictUTurns;
	}

	/** @return whether the hierarchy is used, or null if not set. */
	public Boolean getUseHierarchy() {
		return useHierarchy;
	}

	/** @param useHierarchy whether the hierarchy is used. */
	public void setUseHierarchy(Boolean useHierarchy) {
		this.useHierarchy = useHierarchy;
	}

	/** @return the precision of the output geometry. */
	public Double getOutputGeometryPrecision() {
		return outputGeometryPrecision;
	}

	/** @param outputGeometryPrecision the precision of the output geometry. */
	public void setOutputGeometryPrecision(Double outputGeometryPrecision) {
		this.outputGeometryPrecision = outputGeometryPrecision;
	}

	/** @return the unit of the output geometry precision. */
	public Unit.EsriUnit getOutputGeometryPrecisionUnits() {
		return outputGeometryPrecisionUnits;
	}

	/** @param outputGeometryPrecisionUnits the unit of the output geometry precision. */
	public void setOutputGeometryPrecisionUnits(Unit.EsriUnit outputGeometryPrecisionUnits) {
		this.outputGeometryPrecisionUnits = outputGeometryPrecisionUnits;
	}

	/** @return whether Z values are returned. */
	public boolean getReturnZ() {
		return returnZ;
	}

	/** @return whether Z values are returned. */
	public boolean isReturnZ() {
		return returnZ;
	}

	/** @param returnZ whether Z values are returned. */
	public void setReturnZ(boolean returnZ) {
		this.returnZ = returnZ;
	}
}
