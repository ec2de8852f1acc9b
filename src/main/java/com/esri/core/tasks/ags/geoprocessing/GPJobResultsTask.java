/*
 * Runs a job to completion and collects its parameters. execute submits the job and always polls,
 * whatever waitForCompletion says. When the job succeeds, it fetches each named input parameter
 * and then each named output parameter, each through its own GPParameterTask request. The results
 * pair the final job resource with those parameters, in that order.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

import java.util.ArrayList;
import java.util.List;

class GPJobResultsTask extends GPJobPollingTask<GPJobResults> {

	private static final long serialVersionUID = 1L;

	public GPJobResultsTask(GPTaskParams inputs, String url, UserCredentials credentials) {
		super(inputs,url, credentials);
	}

	public GPJobResultsTask(GPTaskParams inputs, String url, UserCredentials userCredentials, TaskListener<GPJobResults> taskListener) {
		super(inputs,url, userCredentials, taskListener);
	}

	@Override
	public GPJobResults execute() throws Exception {
		GPJobResource job = submitJob(true);
		GPTaskParams params = (GPTaskParams)getActionInput();
		List<GPParameter> input = new ArrayList<GPParameter>();
		// For any other final status, no parameters are fetched and the result holds an empty
		// array. A failed parameter fetch throws, and the whole result is lost.
		if (job.getJobStatus() == GPJobResource.JobStatus.SUCCEEDED) {
			String[] inputParams = params.getInputParamNames();
			String[] outputParams = params.getOutputParamNames();
			if (inputParams != null)
				for (String name : inputParams)
					input.add(fetchInputParam(job, name));
			if (outputParams != null)
				for (String name : outputParams)
					input.add(fetchOutputParam(job, name));
		}
		
		GPParameter[] parameters = input.toArray(new GPParameter[0]);
		return new GPJobResults(job, parameters);
	}


	private GPParameter fetchOutputParam(GPJobResource job, String paramName) throws Exception {
		// Output parameters are requested as references, without returnType=data, while inputs
		// below ask for the data. Both use the same output spatial reference from the task
		// parameters.
		GPParameterRequest param = new GPParameterRequest(job, paramName, true);
		param.setOutSpatialRef(((GPTaskParams) getActionInput()).getOutSpatialRef());
		GPParameterTask task = new GPParameterTask(param, serviceURL, credentials);
		return task.execute();
	}

	private GPParameter fetchInputParam(GPJobResource job, String paramName) throws Exception {
		GPParameterRequest param = new GPParameterRequest(job, paramName, false);
		param.setOutSpatialRef(((GPTaskParams) getActionInput()).getOutSpatialRef());
		GPParameterTask task = new GPParameterTask(param, serviceURL, credentials);
		return task.execute();
	}

}
