/*
 * Describes a request for one parameter value of a job. The job resource and parameter name give
 * the URL that GPParameterTask builds, and generateRequestParams turns the reference flag and
 * output spatial reference into query parameters. Validation always succeeds.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.geometry.SpatialReference;

import java.util.HashMap;
import java.util.Map;

class GPParameterRequest extends GPActionInput {

	private static final long serialVersionUID = 1L;
	private boolean referenceOnly;
	private int outSpatialRef;	
	private GPJobResource jobResource;	
	private String paramName;
	private int[] objectIds;

	public GPParameterRequest(GPJobResource jobResource, String paramName, boolean referenceOnly) {
		setJobResource(jobResource);
		setParamName(paramName);
		setReferenceOnly(referenceOnly);
	}

	/**
	 * Leaves the parameter name null and the reference flag false, so a request built from it asks
	 * for data.
	 */
	public GPParameterRequest(GPJobResource jobResource, int[] objectIds) {
		setJobResource(jobResource);
		setObjectIds(objectIds);
	}

	public int[] getObjectIds() {
		return objectIds;
	}

	public void setObjectIds(int[] objectIds) {
		this.objectIds = objectIds;
	}

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		// Example: a reference-only request with no spatial reference gives just outSR=0, and
		// clearing the flag adds returnType=data. A HashMap keeps no key order.
		Map<String, String> parameters = new HashMap<String, String>();
		if (!referenceOnly) {
			parameters.put("returnType", "data");
		}
		// "0" unless an output spatial reference was set.
		parameters.put("outSR", String.valueOf(outSpatialRef));
		return parameters;
	}

	@Override
	public boolean validate() {
		return true;
	}

	public void setOutSpatialRef(SpatialReference outSpatialRef) {
		this.outSpatialRef = outSpatialRef == null ? 0 : outSpatialRef.getID();
	}

	public GPJobResource getJobResource() {
		return jobResource;
	}

	public void setJobResource(GPJobResource jobResource) {
		this.jobResource = jobResource;
	}
	
	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public void setReferenceOnly(boolean referenceOnly) {
		this.referenceOnly = referenceOnly;
	}

	public boolean isReferenceOnly() {
		return referenceOnly;
	}
}
