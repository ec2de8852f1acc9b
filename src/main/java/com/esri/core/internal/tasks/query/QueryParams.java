/*
 * Holds the settings of a feature query and turns them into the string parameters of a query
 * request. Callers fill the fields through setters, several of which return this for chaining, and
 * generateRequestParams then reads every field into an insertion-ordered map. Optional values are
 * written only when set, while returnGeometry, returnIdsOnly, returnZ and returnM are always
 * written. hashCode and equals cover every field, comparing arrays by content, so two instances
 * with the same settings are equal.
 */
package com.esri.core.internal.tasks.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskInput;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.internal.util.Utils;
import com.esri.core.internal.value.DynamicLayerInfo;
import com.esri.core.map.TimeExtent;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.ags.query.OrderByFields;
import com.esri.core.tasks.ags.query.OutStatistics;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class QueryParams extends TaskInput{

	private static final long serialVersionUID = 1L;
	String where;
	String text;
	Geometry geometry;
	SpatialRelationship spatialRel;
	SpatialReference outSR;
	SpatialReference inSR;
	/**
	 * Defaults to true, so geometry is requested unless a caller turns it off.
	 */
	boolean returnGeometry = true;
	String[] outFields;
	int[] objectIds;
	boolean returnIdsOnly = false;
	/**
	 * Only values above zero are written; the default 0 leaves the parameter out of the request.
	 */
	double maxAllowableOffset = 0d;
	int maxFeatures;
	/**
	 * -1 means unset. generateRequestParams never writes this field, but it still takes part in
	 * equals and hashCode.
	 */
	int layerId = -1;
	DynamicLayerInfo dynamicLayer;
	TimeExtent timeExtent;
	/**
	 * Keys are field names and values are sort directions; the map's iteration order sets the
	 * order of the orderByFields clause.
	 */
	Map<String,OrderByFields> orderByFields;
	String[] groupByFields;
	OutStatistics[] outStatistics;
	boolean returnZ = false;
	boolean returnM = false;
	/**
	 * A reference with an ID of zero or more is rebuilt from that ID. Otherwise it is rebuilt from
	 * its WKT text, and a parse failure is printed and yields null. A reference with a negative ID
	 * and no text is returned as given, and a null input yields null.
	 */
	static final SpatialReference normalizeSpatialReference(SpatialReference sref)
	{
		SpatialReference sr = null;
		if (sref != null){
			int sref_id = sref.getID();
			if (sref_id >= 0)
			{
				sr = SpatialReference.create(sref_id);
			}
			else
			{
				String sref_wkt = sref.getText();
				if (sref_wkt != null)
				{
					try{
						sr = SpatialReference.create(sref_wkt);
					} catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
				else 
				{
					sr = sref;
				}
			}	
		}
		
		return sr;
	}
	
	/**
	 * ID of the layer or table to perform the query operation on.
	 * 
	 * @return The layer id or -1 if not set.
	 */
	public int getLayerId() {
		return layerId;
	}
	
	/**
	 * ID of the layer or table to perform the query operation on.
	 * Default is -1.
	 * 
	 * @param layerId the layerId to set
	 */
	public void setLayerId(int layerId) {
		this.layerId = layerId;
	}

	public DynamicLayerInfo getDynamicLayer() {
		return dynamicLayer;
	}


	public void setDynamicLayerInfo(DynamicLayerInfo dynamicLayer) {
		this.dynamicLayer = dynamicLayer;
	}
	
	public boolean hasDynamicLayer()
	{
		return dynamicLayer != null;
	}
	
	public int[] getObjectIds() {
		return objectIds;
	}
	
	public void setObjectIds(int[] objectIds) {
		this.objectIds = objectIds;
	}
	
	public String getWhere() {
		return where;
	}
	public QueryParams setWhere(String where) {
		this.where = where;
		return this;
	}
	public String getText() {
		return text;
	}
	public QueryParams setText(String text) {
		this.text = text;
		return this;
	}
	public double getMaxAllowableOffset() {
		return maxAllowableOffset;
	}
	public void setMaxAllowableOffset(double maxAllowableOffset) {
		this.maxAllowableOffset = maxAllowableOffset;
	}
	/**
	 * @return the maximum number of features to return, or 0 if not set.
	 */
	public int getMaxFeatures() {
		return maxFeatures;
	}
	/**
	 * @param maxFeatures the maximum number of features to return.
	 */
	public void setMaxFeatures(int maxFeatures) {
		this.maxFeatures = maxFeatures;
	}
	public SpatialRelationship getSpatialRelationship() {
		return spatialRel;
	}
	public QueryParams setSpatialRelationship(SpatialRelationship spatialRel) {
		this.spatialRel = spatialRel;
		return this;
	}
	public SpatialReference getOutSpatialReference() {
		return outSR;
	}
	public QueryParams setOutSpatialReference(SpatialReference outSR) {
		this.outSR = outSR;
		return this;
	}
	public boolean isReturnGeometry() {
		return returnGeometry;
	}
	public QueryParams setReturnGeometry(boolean returnGeometry) {
		this.returnGeometry = returnGeometry;
		return this;
	}
	public boolean isReturnIdsOnly() {
		return returnIdsOnly;
	}
	public QueryParams setReturnIdsOnly(boolean returnIdsOnly) {
		this.returnIdsOnly = returnIdsOnly;
		return this;
	}
	public String[] getOutFields() {
		return outFields;
	}
	public QueryParams setOutFields(String[] outFields) {
		this.outFields = outFields;
		return this;
	}
	
	public SpatialReference getInSpatialReference() {
		return inSR;
	}
	public void setInSpatialReference(SpatialReference inSR) {
		this.inSR = inSR;
	}
	
	public TimeExtent getTimeExtent() {
		return timeExtent;
	}
	
	public void setTimeExtent(TimeExtent timeExtent) {
		this.timeExtent = timeExtent;
	}
	
	/**
	 * No field is checked, so every combination of settings counts as valid.
	 */
	@Override
	public boolean validate() {
		return true;
	}
	@Override
	public Map<String, String> generateRequestParams() {
		// LinkedHashMap keeps insertion order, so parameters come out in the order they are put
		// below.
		Map<String,String> requestParams = new LinkedHashMap<String,String>();
		
		if (hasDynamicLayer())
		{
			// A dynamic layer whose toJson throws is printed and skipped, and the rest of the
			// parameters are still built.
			try {
				requestParams.put("layer", dynamicLayer.toJson());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (!Utils.isEmpty(text)) {
			requestParams.put("text", text);
		}
		
		if (!Utils.isEmpty(where)) {
			requestParams.put("where", where);
		}

		if (geometry != null) {
			// A failure part way through keeps the geometry entries already put and skips the rest
			// of this group. For example, if geometryTypeToName throws, geometry and inSR stay in
			// the map without geometryType or spatialRel.
			try {
				requestParams.put("geometry",
						GeometryEngine.geometryToJson(null, geometry));
				// inSR is written only together with a geometry, and only as its numeric ID.
				if (inSR != null)
					requestParams.put("inSR", Integer.toString(inSR.getID()));

				requestParams.put("geometryType",
						JsonUtils.geometryTypeToName(geometry.getType()));
				
				// When no relationship is chosen, the value of INTERSECTS is sent.
				requestParams
						.put("spatialRel",
								spatialRel == null ? SpatialRelationship.INTERSECTS
										.getValue() : spatialRel.getValue());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// outSR is written on its own, independent of geometry, again as its numeric ID only.
		if (outSR != null) {
			requestParams.put("outSR", String.valueOf(outSR.getID()));
		}
		
		if(maxAllowableOffset > 0.0)
			requestParams.put("maxAllowableOffset", Double.toString(maxAllowableOffset));
		
		// Written even at its default value, unlike the optional parameters above.
		requestParams.put("returnGeometry", Boolean.toString(returnGeometry));
		
		requestParams.put("returnIdsOnly", Boolean.toString(returnIdsOnly));
		
		if (!Utils.isEmpty(outFields)) {
			requestParams.put("outFields", JsonUtils.joinStrings(outFields));
		}
		
		// Joined by commas; for example, {3, 7} becomes "3,7".
		if (!Utils.isEmpty(objectIds)) {
			requestParams.put("objectIds", JsonUtils.joinIntegers(objectIds));
		}
		
		if (timeExtent != null) {
			requestParams.put("time", timeExtent.toString());
		}
		
		// For example, a map {"NAME" -> d, "POP" -> null, "" -> x}, where d's text is "DESC",
		// yields "NAME desc,POP". Empty keys are dropped, a null direction writes the field alone,
		// and the direction text is lowercased.
		if (orderByFields != null && !orderByFields.isEmpty()){
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			for(String key : orderByFields.keySet()){
				if (Utils.isEmpty(key)) continue;
				// The first flag puts a comma between written entries but never before the first
				// one, so skipped keys leave no stray commas.
				if (first) first = false; else sb.append(',');
				sb.append(key);
				OrderByFields direction = orderByFields.get(key);
				if (direction != null) sb.append(' ').append(direction.toString().toLowerCase());
			}
			// If every key was empty, nothing was appended and the parameter is left out.
			if (sb.length() > 0) requestParams.put("orderByFields", sb.toString());
		}
		
		if (!Utils.isEmpty(groupByFields)){
			requestParams.put("groupByFieldsForStatistics", JsonUtils.joinStrings(groupByFields));
		}
		
		// Null or empty statistics are skipped, but the brackets are always written, so an array
		// holding only such entries sends "[]".
		if (!Utils.isEmpty(outStatistics)){
			StringBuilder sb = new StringBuilder();
			sb.append('[');
			boolean first = true;
			for(OutStatistics os : outStatistics){
				if (os == null || os.isEmpty()) continue;
				if (first) first =  false; else sb.append(',');
				sb.append(os.toJson());
			}
			sb.append(']');
			requestParams.put("outStatistics", sb.toString());
		}
		
		// Like returnGeometry, the Z and M flags are written even when false.
		requestParams.put("returnZ", Boolean.toString(returnZ));
		
		requestParams.put("returnM", Boolean.toString(returnM));
		
		return requestParams;
		
	}
	public Geometry getGeometry() {
		return geometry;
	}
	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}
	public Map<String, OrderByFields> getOrderByFields() {
		return orderByFields;
	}
	public void setOrderByFields(Map<String, OrderByFields> orderByFields) {
		this.orderByFields = orderByFields;
	}
	public String[] getGroupByFields() {
		return groupByFields;
	}
	public void setGroupByFieldsForStatistics(String[] groupByFields) {
		this.groupByFields = groupByFields;
	}
	public OutStatistics[] getOutStatistics() {
		return outStatistics;
	}
	public void setOutStatistics(OutStatistics[] outStatistics) {
		this.outStatistics = outStatistics;
	}
	
	public boolean isReturnZ() {
		return returnZ;
	}
	public void setReturnZ(boolean returnZ) {
		this.returnZ = returnZ;
	}
	public boolean isReturnM() {
		return returnM;
	}
	public void setReturnM(boolean returnM) {
		this.returnM = returnM;
	}
	
	/**
	 * Combines every field with multiplier 31. Arrays are hashed by content through
	 * Arrays.hashCode, so instances that equals treats as equal get equal codes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((timeExtent == null) ? 0 : timeExtent.hashCode());
		result = prime * result
				+ ((dynamicLayer == null) ? 0 : dynamicLayer.hashCode());
		result = prime * result
				+ ((geometry == null) ? 0 : geometry.hashCode());
		result = prime * result + Arrays.hashCode(groupByFields);
		result = prime * result + ((inSR == null) ? 0 : inSR.hashCode());
		long temp;
		// The double is hashed through its bit pattern, folding the high 32 bits into the low 32.
		temp = Double.doubleToLongBits(maxAllowableOffset);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + layerId;
		result = prime * result + maxFeatures;
		result = prime * result + Arrays.hashCode(objectIds);
		result = prime * result
				+ ((orderByFields == null) ? 0 : orderByFields.hashCode());
		result = prime * result + Arrays.hashCode(outFields);
		result = prime * result + ((outSR == null) ? 0 : outSR.hashCode());
		result = prime * result + Arrays.hashCode(outStatistics);
		result = prime * result + (returnGeometry ? 1231 : 1237);
		result = prime * result + (returnIdsOnly ? 1231 : 1237);
		result = prime * result
				+ ((spatialRel == null) ? 0 : spatialRel.hashCode());
		result = prime * result + ((text == null) ? 0 : text.hashCode());
		result = prime * result + ((where == null) ? 0 : where.hashCode());
		result = prime * result + (returnZ ? 1231 : 1237);
		result = prime * result + (returnM ? 1231 : 1237);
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
		QueryParams other = (QueryParams) obj;
		if (timeExtent == null) {
			if (other.timeExtent != null)
				return false;
		} else if (!timeExtent.equals(other.timeExtent))
			return false;
		if (dynamicLayer == null) {
			if (other.dynamicLayer != null)
				return false;
		} else if (!dynamicLayer.equals(other.dynamicLayer))
			return false;
		if (geometry == null) {
			if (other.geometry != null)
				return false;
		} else if (!geometry.equals(other.geometry))
			return false;
		if (!Arrays.equals(groupByFields, other.groupByFields))
			return false;
		if (inSR == null) {
			if (other.inSR != null)
				return false;
		} else if (!inSR.equals(other.inSR))
			return false;
		if (Double.doubleToLongBits(maxAllowableOffset) != Double
				.doubleToLongBits(other.maxAllowableOffset))
			return false;
		if (layerId != other.layerId)
			return false;
		if (maxFeatures != other.maxFeatures)
			return false;
		if (!Arrays.equals(objectIds, other.objectIds))
			return false;
		if (orderByFields == null) {
			if (other.orderByFields != null)
				return false;
		} else if (!orderByFields.equals(other.orderByFields))
			return false;
		if (!Arrays.equals(outFields, other.outFields))
			return false;
		if (outSR == null) {
			if (other.outSR != null)
				return false;
		} else if (!outSR.equals(other.outSR))
			return false;
		if (!Arrays.equals(outStatistics, other.outStatistics))
			return false;
		if (returnGeometry != other.returnGeometry)
			return false;
		if (returnIdsOnly != other.returnIdsOnly)
			return false;
		// spatialRel is compared with !=, that is by reference rather than through equals.
		if (spatialRel != other.spatialRel)
			return false;
		if (text == null) {
			if (other.text != null)
				return false;
		} else if (!text.equals(other.text))
			return false;
		if (where == null) {
			if (other.where != null)
				return false;
		} else if (!where.equals(other.where))
			return false;
		if(this.isReturnZ() != other.returnZ)
			return false;
		if(this.isReturnM() != other.returnM)
			return false;
		return true;
	}

}
