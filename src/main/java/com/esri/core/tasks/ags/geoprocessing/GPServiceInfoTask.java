/*
 * Loads the geoprocessing service description from the service URL with the task's credentials.
 * The action input is only checked at construction: null is rejected and an invalid input is
 * cleared, and execute does not read it.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

class GPServiceInfoTask extends ServiceTask<GPServiceInfo> {

	private static final long serialVersionUID = 1L;

	public GPServiceInfoTask(GPActionInput inputs, String url, UserCredentials credentials) {
		this(inputs, url, credentials, null);
	}

	public GPServiceInfoTask(GPActionInput inputs, String url, UserCredentials userCredentials,
			TaskListener<GPServiceInfo> taskListener) {
		super(inputs, url, userCredentials, taskListener);
		// validate input
		if (inputs == null)
			throw new EsriServiceException("The get GP service info task requires input parameters");
		if (!inputs.validate())
			setActionInput(null);
	}

	@Override
	public GPServiceInfo execute() throws Exception {
		// The result depends only on the URL and credentials given at construction.
		return GPServiceInfo.fromUrl(this.serviceURL, this.credentials);
	}

}
