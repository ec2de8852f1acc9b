/*
 * Fetches the current state of one geoprocessing job in a single request to <service
 * URL>/jobs/<job ID> and parses it as a GPJobResource, with no polling or status callbacks.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

class GPJobQueryTask extends ServiceTask<GPJobResource> {

	private static final long serialVersionUID = 1L;

	public GPJobQueryTask(GPJobQueryParams inputs, String url, UserCredentials credentials, TaskListener<GPJobResource> taskListener) {
		super(inputs, url, credentials, taskListener);
		// validate input
		if (inputs == null)
			throw new EsriServiceException("The geoprocess task requires input parameters");
		// GPJobQueryParams.validate always returns true, so any non-null input is set here.
		if (inputs.validate())
			setActionInput(inputs);
	}

	public GPJobQueryTask(GPJobQueryParams inputs, String url, UserCredentials credentials) {
		this(inputs, url, credentials, null);		
	}

	@Override
	public GPJobResource execute() throws Exception {
		GPJobQueryParams inputs = (GPJobQueryParams) getActionInput();
		
		// A null job ID still forms a URL, ending in the text "null", because string concatenation
		// turns null into that text.
		String url = serviceURL + "/" + "jobs" + "/" + inputs.getJobId();
		return GPJobResource.fromJson(JsonRequestHandler.requestJsonWithCredentials(url, null, getServiceCredentials()));
	}

}
