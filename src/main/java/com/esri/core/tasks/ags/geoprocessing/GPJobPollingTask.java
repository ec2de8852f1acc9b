/*
 * Submits a geoprocessing job to the service's submitJob endpoint and can then poll the job's
 * jobs/<id> resource until it reaches a terminal status. Each status is reported with the messages
 * that are new since the last report. submitJob must run first: it resets the message counter and
 * stores the job ID that fetching, polling, status queries and cancellation all use. When polling
 * stops, the final message list is stored in the inherited messages field.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

import java.util.Calendar;

abstract class GPJobPollingTask<T> extends GPGeoprocessTask<T> {

	private static final long serialVersionUID = 1L;

	private static final boolean loggingEnabled = false;

	private String jobId;
	private GPJobStatusCallback statusCallback;
	/**
	 * Count of job messages already passed to the status callback; it is -1 until submitJob resets
	 * it to 0.
	 */
	private int messageIndex = -1;

	public GPJobPollingTask(GPTaskParams inputs,String url, UserCredentials userCredentials) {
		super(inputs,url, userCredentials);
	}

	public GPJobPollingTask(GPTaskParams inputs, String url, UserCredentials credentials, TaskListener<T> taskListener) {
		super(inputs, url, credentials, taskListener);
	}

	public void setStatusCallback(GPJobStatusCallback statusCallback) {
		this.statusCallback = statusCallback;
	}

	/**
	 * Fetches the job once. Any error is printed and null is returned, so null also means the
	 * status could not be read.
	 */
	public GPJobResource.JobStatus getJobStatus2() {
		GPJobResource.JobStatus status = null;
		
		try {
			GPJobResource jr = fetchJob(jobId);
			status = jr.getJobStatus();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;		
	}
	
	/**
	 * Requests jobs/<id>/cancel with no parameters and discards the response; request errors reach
	 * the caller.
	 */
	public void cancelJob() throws Exception {
		JsonRequestHandler.requestJsonWithCredentials(getServiceURL() + "/jobs/" + this.jobId + "/" + "cancel", null, getServiceCredentials());
	}

	protected GPJobResource submitJob(boolean poll) throws Exception {		
		GPJobResource job = sendSubmitRequest();
		messageIndex = 0;
		
		// notify without polling
		notifyStatus(job);
		// Must be stored before polling, because pollJobStatus and fetchJob read this field rather
		// than the resource passed in.
		jobId = job.getJobID();
				
		if (poll) {
			GPTaskParams submitParams = (GPTaskParams)getActionInput();
			// The long poll interval from the parameters (1000 by default) is passed on as float
			// milliseconds.
			job = pollJobStatus(job, (float)submitParams.getPollInterval());
		}
		return job;
	}

	/**
	 * Busy-waits without sleeping until the status is CANCELLED, DELETED, FAILED, SUCCEEDED or
	 * TIMED_OUT. The interval is in milliseconds; with 1000, a fetch happens about once a second.
	 * A fetch error in the loop is printed and ends the loop, returning the last known resource.
	 */
	protected GPJobResource pollJobStatus(GPJobResource job, float pollInterval) {
		long lastCheck = Calendar.getInstance().getTimeInMillis();
		long time = Calendar.getInstance().getTimeInMillis();
		long timeLastMessage = Calendar.getInstance().getTimeInMillis();
		
		GPJobResource resource = job;
		float interval = pollInterval;
		boolean polling = true;
		try {
			// The first fetch happens at once, without waiting. If it fails, the status of the
			// submitted resource is used instead, and the callback is not told.
			resource = fetchJob(jobId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		GPJobResource.JobStatus currentJobStatus = resource.getJobStatus();
		
		while (polling) {
			if(GPJobResource.JobStatus.CANCELLED.equals(currentJobStatus) ||
			   GPJobResource.JobStatus.DELETED.equals(currentJobStatus) ||
			   GPJobResource.JobStatus.FAILED.equals(currentJobStatus) ||
			   GPJobResource.JobStatus.SUCCEEDED.equals(currentJobStatus) ||
			   GPJobResource.JobStatus.TIMED_OUT.equals(currentJobStatus)) {
				polling = false;
			}
			else {
				time = Calendar.getInstance().getTimeInMillis();
				
				if(time - lastCheck >= interval) {
					try {
						resource = fetchJob(jobId);
						currentJobStatus = resource.getJobStatus();
						notifyStatus(resource);
					} catch (Exception e) {
						e.printStackTrace();
						polling = false;
					}
					
					// Taken after the fetch returns, so the interval runs from the end of one
					// fetch. With 1000 and fetches taking 300 ms, fetches start about 1300 ms
					// apart.
					lastCheck = Calendar.getInstance().getTimeInMillis();
				}
			}
		}
		
		this.messages = resource.getMessages();
		return resource;
	}

	private void notifyStatus(GPJobResource job) {
		if (statusCallback == null)
			return;
		
		GPMessage[] jobMessages = job.getMessages();
		int jobMessagesLength = jobMessages != null ? jobMessages.length : 0;
		GPMessage[] newMessages = null;
		if (jobMessagesLength > 0) {
			// Each update carries the messages added since the last one. newMessages stays null
			// when the job has none.
			newMessages = new GPMessage[jobMessagesLength - messageIndex];
			// Example: with messageIndex 0 and 3 messages, the array holds 3 and messageIndex
			// becomes 3. A later update with 5 messages then carries the 2 at positions 3 and 4.
			for (int i = messageIndex, j = 0; i < jobMessagesLength; i++, j++)
				newMessages[j] = jobMessages[i];
			messageIndex = jobMessagesLength;
		}
		statusCallback.statusUpdated(job, newMessages);
	}

	/**
	 * Sends the generated task parameters with the credentials and parses the reply as the new job
	 * resource.
	 */
	private GPJobResource sendSubmitRequest() throws Exception {
		GPTaskParams submitParams = (GPTaskParams)getActionInput();
		String url = getServiceURL() + "/submitJob";
		return GPJobResource.fromJson(JsonRequestHandler.requestJsonWithCredentials(url, submitParams.generateRequestParams(), getServiceCredentials()));
	}

	private GPJobResource fetchJob(String jobId) throws Exception {
		GPTaskParams submitParams = (GPTaskParams)getActionInput();
		// Same jobs/<id> URL that GPJobQueryTask uses; no request parameters are sent.
		String url = getServiceURL() + "/" + "jobs" + "/" + jobId;
		return GPJobResource.fromJson(JsonRequestHandler.requestJsonWithCredentials(url, null, getServiceCredentials()));
	}

}
