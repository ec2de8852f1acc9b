/*
 * Parses a geoprocessing job's status response into its id, status, input and output parameter
 * lists, and messages. fromJson walks the top-level object member by member. Object-shaped
 * "results" and "inputs" are handed to GPJobParameter.fromJson, arrays are handled inline, and
 * each message goes to GPMessage.fromJson. Only fromJson fills the fields, and any member that is
 * absent leaves its field null.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GPJobResource {

	/**
	 * Maps the service's status codes to constants; value() returns the code string of a constant.
	 */
	public enum JobStatus {
		CANCELLED("esriJobCancelled"), CANCELLING("esriJobCancelling"), DELETED(
				"esriJobDeleted"), DELETING("esriJobDeleting"), EXECUTING(
				"esriJobExecuting"), FAILED("esriJobFailed"), NEW_JOB(
				"esriJobNew"), SUBMITTED("esriJobSubmitted"), SUCCEEDED(
				"esriJobSucceeded"), TIMED_OUT("esriJobTimedOut"), WAITING(
				"esriJobWaiting");

		private String code;

		public String value() {
			return code;
		}

		private JobStatus(String value) {
			this.code = value;
		}

		/**
		 * The literal is the receiver of every equals call, so a null input is handled; a null or
		 * unknown code returns null, so getJobStatus may be null.
		 */
		public static JobStatus fromString(String jobStatus) {
			if ("esriJobCancelled".equals(jobStatus)) {
				return CANCELLED;
			} else if ("esriJobCancelling".equals(jobStatus)) {
				return CANCELLING;
			} else if ("esriJobDeleted".equals(jobStatus)) {
				return DELETED;
			} else if ("esriJobDeleting".equals(jobStatus)) {
				return DELETING;
			} else if ("esriJobExecuting".equals(jobStatus)) {
				return EXECUTING;
			} else if ("esriJobFailed".equals(jobStatus)) {
				return FAILED;
			} else if ("esriJobNew".equals(jobStatus)) {
				return NEW_JOB;
			} else if ("esriJobSubmitted".equals(jobStatus)) {
				return SUBMITTED;
			} else if ("esriJobSucceeded".equals(jobStatus)) {
				return SUCCEEDED;
			} else if ("esriJobTimedOut".equals(jobStatus)) {
				return TIMED_OUT;
			} else if ("esriJobWaiting".equals(jobStatus)) {
				return WAITING;
			} else
				return null;
		}
	}

	private String jobID;

	private JobStatus jobStatus;

	private GPJobParameter[] inputParameters;

	private GPJobParameter[] outputParameters;

	private GPMessage[] messages;

	public String getJobID() {
		return this.jobID;
	}

	public JobStatus getJobStatus() {
		return this.jobStatus;
	}

	public GPJobParameter[] getInputParameters() {
		return this.inputParameters;
	}

	public GPJobParameter[] getOutputParameters() {
		return this.outputParameters;
	}

	public GPMessage[] getMessages() {
		return this.messages;
	}

	public static GPJobResource fromJson(JsonParser jp) throws Exception {
		if (!JsonUtils.isStartObject(jp))
			throw new EsriServiceException(
					"Unable to parse the Response for this GPJobResource.");

		GPJobResource jobResource = new GPJobResource();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			// Steps from the member name onto its value, so each branch below starts on the value
			// token.
			jp.nextToken();
			if ("jobId".equals(name)) {
				jobResource.jobID = jp.getText();
			} else if ("jobStatus".equals(name)) {
				jobResource.jobStatus = JobStatus.fromString(jp.getText());
			} else if ("results".equals(name)) {
				if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
					jobResource.outputParameters = GPJobParameter
							.fromJson(jp);
				} else if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					ArrayList<GPJobParameter> params = new ArrayList<GPJobParameter>();

					while (jp.nextToken() != JsonToken.END_ARRAY) {
						if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
							jp.nextToken();
							GPJobParameter p = new GPJobParameter();
							p.setParamName(jp.getCurrentName());
							jp.nextToken();
							p.setParamURL(jp.getText());
							jp.nextToken();
							params.add(p);
						} else
							jp.skipChildren();
					}

					jobResource.outputParameters = params
							.toArray(new GPJobParameter[0]);
				}
			} else if ("inputs".equals(name)) {
				if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
					jobResource.inputParameters = GPJobParameter
							.fromJson(jp);
				} else if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					// Each element is passed to GPJobParameter.fromJson, which needs an object,
					// and the parameters of every element are collected into the field.
					ArrayList<GPJobParameter> inputs = new ArrayList<GPJobParameter>();
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						for (GPJobParameter p : GPJobParameter.fromJson(jp))
							inputs.add(p);
					}
					jobResource.inputParameters = inputs
							.toArray(new GPJobParameter[0]);
				}
			} else if ("messages".equals(name)) {
				// A value that is not an array is skipped, and continue goes back to the loop so
				// the next member is read.
				if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
					jp.skipChildren();
					continue;
				}
				ArrayList<GPMessage> messages = new ArrayList<GPMessage>();
				// GPMessage.fromJson is called with the parser on the opening token of each array
				// element.
				while (jp.nextToken() != JsonToken.END_ARRAY)
					messages.add(GPMessage.fromJson(jp));
				jobResource.messages = messages
						.toArray(new GPMessage[] {});
			} else {
				// Unknown members are skipped whole, so that nested values stay out of the member
				// loop.
				jp.skipChildren();
			}
		}

		return jobResource;
	}

}
