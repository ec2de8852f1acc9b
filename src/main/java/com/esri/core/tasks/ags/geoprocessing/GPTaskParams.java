/*
 * Holds everything needed to submit a geoprocessing job: the parameter list, optional output and
 * processing spatial references, polling and waiting settings, and the names of input and output
 * parameters to fetch after success. generateRequestParams turns it into the submit request's
 * fields. GPJobPollingTask reads the poll interval and wait flag, and GPJobResultsTask reads the
 * parameter names and output spatial reference.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.geometry.SpatialReference;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class GPTaskParams extends GPActionInput {

	private static final long serialVersionUID = 1L;

	private List<GPParameter> parameters;
	private SpatialReference outSpatialRef;
	private SpatialReference processSpatialRef;
	/**
	 * Milliseconds between status fetches during polling; every constructor sets it to 1000.
	 */
	private long pollInterval;
	private GPServiceInfo serviceInfo;
	private GPTaskInfo taskInfo;
	/**
	 * Names that GPJobResultsTask fetches after a successful job; a null array skips that group.
	 * Inputs are fetched as data and outputs as references.
	 */
	private String[] inputParamNames;
	private String[] outputParamNames;
	private boolean waitForCompletion;
	private boolean storeResults;
	private boolean echoMessages;

	/**
	 * All three constructors share these defaults: wait for completion, 1000 ms polling, and
	 * storeResults and echoMessages false. Name arrays a constructor does not take stay null.
	 */
	public GPTaskParams(List<GPParameter> parameters) {
		this.pollInterval = 1000;
		this.waitForCompletion = true;
		this.storeResults = false;
		this.echoMessages = false;
		setParameters(parameters);
	}

	public GPTaskParams(List<GPParameter> parameters, String[] inputParamNames) {
		this.pollInterval = 1000;
		this.waitForCompletion = true;
		this.storeResults = false;
		this.echoMessages = false;
		setParameters(parameters);
		setInputParamNames(inputParamNames);
	}

	public GPTaskParams(List<GPParameter> parameters, String[] inputParamNames, String[] outputParamNames) {
		this.pollInterval = 1000;
		this.waitForCompletion = true;
		this.storeResults = false;
		this.echoMessages = false;
		setParameters(parameters);
		setInputParamNames(inputParamNames);
		setOutputParamNames(outputParamNames);
	}

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		// Insertion order is kept: parameters in list order, then env:outSR and env:processSR when
		// set, then returnZ and returnM. Example: parameters a and b with only an output spatial
		// reference give a, b, env:outSR, returnZ=false, returnM=false.
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		for (GPParameter param : this.parameters) {
			try {
				// A parameter that fails to serialise stops the request and its exception
				// reaches the caller. Parameters with the same name overwrite earlier ones.
				parameters.put(param.getParamName(), param.generateValueParams());
			} catch (Exception e) {
				throw e;
			}
		}
		
		// Spatial references are sent by their ID only.
		if (outSpatialRef != null)
			parameters.put("env:outSR", String.valueOf(outSpatialRef.getID()));
		if (processSpatialRef != null)
			parameters.put("env:processSR", String.valueOf(processSpatialRef.getID()));
		// Geoprocessor sets these from its returnZ and returnM.
		parameters.put("returnZ", String.valueOf(storeResults));
		parameters.put("returnM", String.valueOf(echoMessages));
		return parameters;
	}

	@Override
	public boolean validate() {
		boolean isValid = true;
		// Only a null list fails. An empty list is valid and submits only the environment and flag
		// fields.
		if (parameters == null)
			isValid = false;
		return isValid;
	}

	public void setParameters(List<GPParameter> parameters) {
		this.parameters = parameters;
	}

	public List<GPParameter> getParameters() {
		return this.parameters;
	}

	public SpatialReference getOutSpatialRef() {
		return outSpatialRef;
	}

	public SpatialReference getProcessSpatialRef() {
		return processSpatialRef;
	}

	public void setOutSpatialRef(SpatialReference outSpatialRef) {
		this.outSpatialRef = outSpatialRef;
	}

	public void setProcessSpatialRef(SpatialReference processSpatialRef) {
		this.processSpatialRef = processSpatialRef;
	}

	public long getPollInterval() {
		return pollInterval;
	}

	/**
	 * No range check is made; zero or a negative value makes the polling loop fetch on every pass.
	 */
	public void setPollInterval(long pollInterval) {
		this.pollInterval = pollInterval;
	}

	GPServiceInfo getServiceInfo() {
		return serviceInfo;
	}

	GPTaskInfo getTaskInfo() {
		return taskInfo;
	}

	public void setInputParamNames(String[] inputParams) {
		this.inputParamNames = inputParams;
	}

	public String[] getInputParamNames() {
		return inputParamNames;
	}

	public void setOutputParamNames(String[] outputParams) {
		this.outputParamNames = outputParams;
	}

	public String[] getOutputParamNames() {
		return outputParamNames;
	}

	public void setWaitForCompletion(boolean waitForCompletion) {
		this.waitForCompletion = waitForCompletion;
	}

	public boolean isWaitForCompletion() {
		return waitForCompletion;
	}

	public void setStoreResults(boolean storeResults) {
		this.storeResults = storeResults;
	}

	public boolean isStoreResults() {
		return storeResults;
	}

	public void setEchoMessages(boolean echoMessages) {
		this.echoMessages = echoMessages;
	}

	public boolean isEchoMessages() {
		return echoMessages;
	}

}
