/*
 * Holds the inputs of a related-records request: the source object ids, the relationship, and what
 * the reply should carry. validate checks that a request can be made. generateRequestParams turns
 * the fields into an ordered name-to-text map. relationshipId, returnGeometry, returnZ and returnM
 * are always sent, even at their defaults; the other parameters are sent only when they are set.
 */
package com.esri.core.internal.tasks.service.query;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskInput;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.internal.util.Utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of the queryRelatedRecords operation of a layer: the source object ids, the
 * relationship and what to return of the related records.
 */
public class RelatedQueryParams extends TaskInput {

	private static final long serialVersionUID = 1L;

	int[] objectIds;

	/**
	 * -1 means no relationship has been chosen, and validate rejects any negative id.
	 */
	int relationshipId = -1;

	String[] outFields;

	/**
	 * Only values above zero are sent.
	 */
	double maxAllowableOffset = 0d;

	SpatialReference outSpatialReference;

	boolean returnGeometry = true;

	String definitionExpression;

	boolean returnZ = false;

	boolean returnM = false;

	public int[] getObjectIds() {
		return objectIds;
	}

	public void setObjectIds(int[] objectIds) {
		this.objectIds = objectIds;
	}

	public int getRelationshipId() {
		return relationshipId;
	}

	public void setRelationshipId(int relationshipId) {
		this.relationshipId = relationshipId;
	}

	public String[] getOutFields() {
		return outFields;
	}

	public void setOutFields(String[] outFields) {
		this.outFields = outFields;
	}

	public double getMaxAllowableOffset() {
		return maxAllowableOffset;
	}

	public void setMaxAllowableOffset(double maxAllowableOffset) {
		this.maxAllowableOffset = maxAllowableOffset;
	}

	public SpatialReference getOutSpatialReference() {
		return outSpatialReference;
	}

	public void setOutSpatialReference(SpatialReference outSpatialReference) {
		this.outSpatialReference = outSpatialReference;
	}

	public boolean isReturnGeometry() {
		return returnGeometry;
	}

	public void setReturnGeometry(boolean returnGeometry) {
		this.returnGeometry = returnGeometry;
	}

	public String getDefinitionExpression() {
		return definitionExpression;
	}

	public void setDefinitionExpression(String definitionExpression) {
		this.definitionExpression = definitionExpression;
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
	 * Needs at least one object id and a relationship id.
	 */
	@Override
	public boolean validate() {
		// Both parts must hold: null or an empty id array fails, as does a relationshipId of -1,
		// even when ids are given.
		return !Utils.isEmpty(objectIds) && relationshipId >= 0;
	}

	@Override
	public Map<String, String> generateRequestParams() {
		// Insertion order is kept, so the parameters come out in the order they are put below.
		Map<String, String> requestParams = new LinkedHashMap<String, String>();
		if (!Utils.isEmpty(objectIds)) {
			// The ids become one value through JsonUtils.joinIntegers; a null or empty array
			// leaves the key out entirely.
			requestParams.put("objectIds", JsonUtils.joinIntegers(objectIds));
		}
		// Sent unconditionally, so an unset id goes out as "-1".
		requestParams.put("relationshipId", Integer.toString(relationshipId));
		if (!Utils.isEmpty(outFields)) {
			requestParams.put("outFields", JsonUtils.joinStrings(outFields));
		}
		if (!Utils.isEmpty(definitionExpression)) {
			requestParams.put("definitionExpression", definitionExpression);
		}
		requestParams.put("returnGeometry", Boolean.toString(returnGeometry));
		// Zero and negative offsets are both omitted; for example, 0.0 and -2.5 send nothing,
		// while 0.5 sends "0.5".
		if (maxAllowableOffset > 0.0) {
			requestParams.put("maxAllowableOffset", Double.toString(maxAllowableOffset));
		}
		if (outSpatialReference != null) {
			// outSR carries only the numeric id of the spatial reference.
			requestParams.put("outSR", String.valueOf(outSpatialReference.getID()));
		}
		requestParams.put("returnZ", Boolean.toString(returnZ));
		requestParams.put("returnM", Boolean.toString(returnM));
		return requestParams;
	}
}
