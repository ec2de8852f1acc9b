/*
 * Carries only a job ID for GPJobQueryTask. It always validates and produces no request parameters
 * (null), since the job ID goes into the URL.
 */
package com.esri.core.tasks.ags.geoprocessing;

import java.util.Map;

class GPJobQueryParams extends GPActionInput {

	private static final long serialVersionUID = 1L;

	private String jobId;

	public GPJobQueryParams(String jobId) {
		setJobId(jobId);
	}

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		return null;
	}

	@Override
	public boolean validate() {
		return true;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}
}
