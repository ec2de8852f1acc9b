/*
 * Pairs a job resource with the output parameters passed alongside it; the constructor stores both
 * references exactly as given, and only getters expose them.
 */
package com.esri.core.tasks.ags.geoprocessing;

public class GPJobResults {
	
	private GPParameter[] outParameters;
	private GPJobResource jobResource;
	
	public GPJobResults(GPJobResource jobResource, GPParameter[] outParameters){
		this.jobResource = jobResource;
		this.outParameters = outParameters;
	}

	public GPParameter[] getOutParameters() {
		return outParameters;
	}

	public GPJobResource getJobResource() {
		return jobResource;
	}

}
