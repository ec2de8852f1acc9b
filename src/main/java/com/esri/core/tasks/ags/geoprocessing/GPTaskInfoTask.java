/*
 * Loads the geoprocessing task description from the service URL with the task's credentials. The
 * action input must be non-null and is set again only when valid, but execute never reads it.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

class GPTaskInfoTask extends ServiceTask<GPTaskInfo> {

	private static final long serialVersionUID = 1L;

	public GPTaskInfoTask(GPActionInput inputs, String url, UserCredentials credentials) {
		this(inputs, url, credentials, null);
	}

	public GPTaskInfoTask(GPActionInput inputs, String url, UserCredentials userCredentials, TaskListener<GPTaskInfo> taskListener) {
		super(inputs, url, userCredentials, taskListener);
		// validate input
		if (inputs == null)
			throw new EsriServiceException("The get GP task info task requires input parameters");
		if (inputs.validate())
			setActionInput(inputs);
	}

	@Override
	public GPTaskInfo execute() throws Exception {
		// Same fetch pattern as GPServiceInfoTask, but the reply is parsed as task info.
		return GPTaskInfo.fromUrl(this.serviceURL, this.credentials);
	}

}
