/*
 * Base for geoprocessing tasks whose action input is a GPTaskParams: construction rejects a null
 * or invalid input, and the service and task info getters read back from that input. The messages
 * field is filled by subclasses; GPJobPollingTask assigns it when polling ends.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

abstract class GPGeoprocessTask<T> extends ServiceTask<T> {

	private static final long serialVersionUID = 1L;

	protected GPMessage[] messages;
	
	public GPGeoprocessTask(GPTaskParams inputs, String url, UserCredentials credentials) {
		this(inputs, url, credentials, null);
	}

	/**
	 * The input is handed to the superclass before it is checked, so a failing check throws only
	 * after that; GPTaskParams.validate fails only when its parameter list is null.
	 */
	public GPGeoprocessTask(GPTaskParams inputs, String url, UserCredentials userCredentials, TaskListener<T> taskListener) {
		super(inputs, url, userCredentials, taskListener);
		// validate input
		if (inputs == null)
			throw new EsriServiceException("The geoprocess task requires input parameters");
		if (inputs.validate())
			return;
		throw new EsriServiceException("The geoprocess task parameter validation fails");
	}

	public synchronized GPMessage[] getMessages() {
		return messages;
	}

	public GPServiceInfo getServiceInfo() {
		GPTaskParams params = (GPTaskParams) this.getActionInput();
		return params.getServiceInfo();
	}

	public GPTaskInfo getTaskInfo() {
		GPTaskParams params = (GPTaskParams) this.getActionInput();
		return params.getTaskInfo();
	}

}
