/*
 * Submits a geoprocessing job and returns its resource. If the parameters ask to wait for
 * completion, which GPTaskParams does by default, the resource is polled to a final status;
 * otherwise it is returned as first sent back by the submit request.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

class GPSubmitJobTask extends GPJobPollingTask<GPJobResource> {

	private static final long serialVersionUID = 1L;

	public GPSubmitJobTask(GPTaskParams inputs, String url, UserCredentials credentials, TaskListener<GPJobResource> taskListener) {
		super(inputs, url, credentials, taskListener);		
	}

	public GPSubmitJobTask(GPTaskParams inputs, String url, UserCredentials credentials) {
		super(inputs, url, credentials);		
	}
	
	@Override
	public GPJobResource execute() throws Exception {		
		GPTaskParams submitParams = (GPTaskParams)getActionInput();
		return submitJob(submitParams.isWaitForCompletion());		
    }
	
}
