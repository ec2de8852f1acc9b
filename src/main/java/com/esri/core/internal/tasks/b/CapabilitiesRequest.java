/*
 * Builds the parameters of a GetCapabilities request by adding an optional UPDATESEQUENCE value to
 * those produced by WmsRequest.
 */
package com.esri.core.internal.tasks.b;

import java.util.Map;

public class CapabilitiesRequest extends WmsRequest {

	private static final long serialVersionUID = 1L;
	private String updateSequence;

	/**
	 * Creates a new capabilities request object
	 */
	public CapabilitiesRequest() {
		// Passes the request name to WmsRequest.
		super("GetCapabilities");
	}

	/**
	 * Sets the update sequence for the capabilities request.
	 * 
	 * @param updateSequence the update sequence
	 */
	public void setUpdateSequence(String updateSequence) {
		this.updateSequence = updateSequence;
	}

	/**
	 * The update sequence for the capabilities request.
	 * 
	 * @return the update sequence
	 */
	public String getUpdateSequence() {
		return updateSequence;
	}

	/**
	 * Validates the request
	 */
	@Override
	public boolean validate() {
		// Always true, so the validate check in CapabilitiesTask always passes for this request.
		return true;
	}

	/**
	 * Generates the url parameters for this request
	 */
	@Override
	public Map<String, String> generateRequestParams() {
		Map<String, String> result = super.generateRequestParams();
		// Added only when non-null and non-empty; otherwise the base parameters are returned
		// unchanged.
		if (updateSequence != null && updateSequence.length() > 0)
			result.put("UPDATESEQUENCE", updateSequence);
		return result;
	}

}
