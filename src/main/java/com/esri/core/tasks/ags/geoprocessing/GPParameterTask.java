package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

class GPParameterTask extends ServiceTask<GPParameter> {

	private static final long serialVersionUID = 1L;
	
	public GPParameterTask(GPParameterRequest inputs, String url, UserCredentials userCredentials) {
		this(inputs, url, userCredentials, null);
	}

	public GPParameterTask(GPParameterRequest inputs, String url, UserCredentials userCredentials, TaskListener<GPParameter> taskListener) {		
		super(inputs, url, userCredentials, taskListener);
		// validate input
		if (inputs == null)
			throw new EsriServiceException("The geoprocess get result task requires input parameters");
		// An input that fails validation is cleared rather than rejected;
		// GPParameterRequest.validate always returns true.
		if (!inputs.validate()) {
			setActionInput(null);
		}
	}

	@Override
	public GPParameter execute() throws Exception {
		GPParameterRequest param = (GPParameterRequest) getActionInput();
		// The request's job resource must be set before execute, since its job ID is part of the
		// URL.
		String url = serviceURL + "/jobs/" + param.getJobResource().getJobID() + "/results/" + param.getParamName();
		return GPParameter.createFromJson(JsonRequestHandler.requestJsonWithCredentials(url, param.generateRequestParams(), getServiceCredentials()));
	}

}
