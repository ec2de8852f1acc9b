package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.tasks.CallbackTaskListener;
import com.esri.runtime.ArcGISRuntime;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

/**  
 * A geoprocessing task client. It provides methods for executing a geoprocessing task,
 * submitting jobs and querying their status and results, and reading the task's and
 * service's meta information.
 */
public class Geoprocessor 
{
    /**
     * Runs once when the class loads, so the runtime is set up before any constructor checks the
     * license.
     */
    static 
    {
        ArcGISRuntime.initialize();
    }
	
    /**
     * Wraps the caller's listener for submitJobAndGetResultsAsync and clears the running flag on
     * either outcome.
     */
    private class JobResultCallbackAdapter implements CallbackListener<GPJobResults>
	{

        private GPJobResultCallbackListener listener;

        public JobResultCallbackAdapter(final GPJobResultCallbackListener listener)
        {
            this.listener = listener;
        }
		
		@Override
		public void onCallback(GPJobResults results)
		{
            // Cleared before forwarding so the listener can start another job from inside its
            // callback without hitting the "already running" check.
            setRunning(false);
            listener.onCallback(results.getJobResource(), results.getOutParameters());
		}

		@Override
		public void onError(Throwable e)
		{
            setRunning(false);
			listener.onError(e);
		}
	}


    private String url;
    private UserCredentials credentials;
    private GPJobStatusCallback statusCallback;
    private SpatialReference outSR;
    private SpatialReference processSR;
    
    private boolean returnZ = false;
    private boolean returnM = false;
    /**
     * In milliseconds. Only submitJobAndGetResultsAsync passes it on, as the poll interval.
     */
    private long statusCallbackInterval = 1000;

    /**
     * Set only from job status updates; null until the first update arrives.
     */
    private String jobId;
	private GPJobPollingTask<?> currentJob;
	/**
	 * Atomic because it is cleared on the callback thread and read on the caller's thread.
	 */
	private AtomicBoolean running = new AtomicBoolean(false);

	/**
	 * Creates a new instance of this class given geoprocessing task's url
	 * @param url
	 */
	public Geoprocessor(String url)
	{
		this(url, null);
	}

    /**
     * Creates a new instance of this class given geoprocessing task's url and credentials
     * @param url      URL to a geoprocessing task 
     * @param credentials      user credentials 
     */
    public Geoprocessor(final String url, final UserCredentials credentials) {
        // Without a license neither url nor credentials is set, so later requests run with a null
        // url.
        if (ArcGISRuntime.isLicensed()) {
            setUrl(url);
            setCredentials(credentials);
        }
	}

    /**
     * The url must contain '/': with none, lastIndexOf returns -1 and substring throws.
     */
    protected void setUrl(final String url) {
        final int taskIndex = url.lastIndexOf('/');
        final String baseURL = url.substring(0, taskIndex);
        // The last part of the URL is the task name, which is URL encoded.
        try {
            // Only the task name segment is encoded; for example ".../GPServer/My Task" becomes
            // ".../GPServer/My+Task". If encoding fails, url keeps its previous value.
            final String tn = URLEncoder.encode(url.substring(taskIndex + 1, url.length()), "UTF-8");
            this.url = baseURL + '/' + tn;
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Gets the URL for executing , or managing the specified geoprocessing task. Read-only.
	 * @return
	 */
	public String getUrl()
	{
		return url;
	}
	
	/**
	 * Sets the user credentials to connect to the geoprocessing task. 
	 * @param credentials
	 */
	public void setCredentials(UserCredentials credentials)
	{
        // Stores the result of getCopy rather than the caller's object; null clears the
        // credentials.
        this.credentials = credentials == null ? null : credentials.getCopy();
	}

	/**
	 * Gets the user credentials used to access the geoprocessing task. 
	 */
	public UserCredentials getCredentials()
	{
		return credentials;
	}

    /**
     * Gets a status callback listener for asynchronous geoprocessing tasks.
     */
    public GPJobStatusCallback getStatusCallback() {
        return statusCallback;
    }

    /**
     * Sets a status callback listener for asynchronous geoprocessing tasks.
     * @param statusCallback a callback listener
     */
    public void setStatusCallback(final GPJobStatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    /**
     * Gets the spatial reference of the output geometries. 
     */
    public SpatialReference getOutSR() {
        return outSR;
    }

    /**
     * Sets the spatial reference of the output geometries. 
     */
    public void setOutSR(SpatialReference outSR) {
        this.outSR = outSR;
    }
    
    /**
     * true if Z dimension should be returned. 
     */
    public void setReturnZ(boolean returnZ) {
        this.returnZ = returnZ;
    }

    /**
     * Gets a true if Z dimension should be returned. 
     */
    public boolean isReturnZ() {
        return returnZ;
    }

    /**
     * true if M dimension should be returned. 
     * @param returnM
     */
    public void setReturnM(boolean returnM) {
        this.returnM = returnM;
    }

    /**
     * Gets a true if M dimension should be returned.
     */
    public boolean isReturnM() {
        return returnM;
    }

    /**
     * Gets the submit frequency in which the servers are queried for job status. The default value is 1000,
     * which is 1 second.  
     */
    public long getStatusCallbackInterval() {
        return statusCallbackInterval;
    }

    /**
     * Sets the submit frequency in which the servers are queried for job status. The default value is 1000,
     * which is 1 second.  
     * @param statusCallbackInterval the frequency in milliseconds in which the servers are queried for job status
     */
    public void setStatusCallbackInterval(long statusCallbackInterval) {
        this.statusCallbackInterval = statusCallbackInterval;
    }
    
    /**
     * Gets the spatial reference in which the geoprocessing is performed.
     */
    public SpatialReference getProcessSR() {
        return processSR;
    }
    
    /**
     * Sets the spatial reference in which the geoprocessing is performed.
     */
    public void setProcessSR(SpatialReference processSR) {
        this.processSR = processSR;
    }
    
    /**
     * Gets true when there is a geoprocessing task that is running. 
     */
    public boolean isRunning()
    {
        return running.get();
    }

    protected void setRunning(final boolean value)
    {
        // Changes the flag only when it holds the opposite value; setting it to its current value
        // does nothing.
        running.compareAndSet(!value, value);
    }

    /**
     * Executes the geoprocessing task on the server using the task's parameters synchronously. It does not return until the run has completed. 
     * @param parameters
     */
    public GPParameter[] execute(List<GPParameter> parameters) throws Exception
    {
        GPTaskParams taskParams = new GPTaskParams(parameters);
        taskParams.setOutSpatialRef(outSR);
        taskParams.setProcessSpatialRef(processSR);
        taskParams.setStoreResults(returnZ);
        taskParams.setEchoMessages(returnM);
        GPExecuteTask exeTask = new GPExecuteTask(taskParams, url, credentials);
        return exeTask.execute();
    }

    /**
     * Executes the geoprocessing task on the server using the task's parameters asynchronously and returns the task's output parameter values.
     * @param parameters
     */
    public void executeAsync(List<GPParameter> parameters, CallbackListener<GPParameter[]> callback)
    {
        GPTaskParams taskParams = new GPTaskParams(parameters);
        taskParams.setOutSpatialRef(outSR);
        taskParams.setProcessSpatialRef(processSR);
        taskParams.setStoreResults(returnZ);
        taskParams.setEchoMessages(returnM);
        GPExecuteTask exeTask = new GPExecuteTask(taskParams, url, credentials, new CallbackTaskListener<GPParameter[]>(callback,
                SwingUtilities.isEventDispatchThread()));
        TaskExecutors.requestExecutor.submit(exeTask);
    }

    /**
     * Submits the geoprocessing task on the server for execution. The GPJobResource keeping the job's status information is passed
     * to the callback. The results are not returned right away; that is, this returns before the task has finished running.
     * @param parameters
     */
    public void submitJobAsync(List<GPParameter> parameters, CallbackListener<GPJobResource> callback)
    {
        GPTaskParams taskParams = new GPTaskParams(parameters);
        taskParams.setOutSpatialRef(outSR);
        taskParams.setProcessSpatialRef(processSR);
        taskParams.setStoreResults(returnZ);
        taskParams.setEchoMessages(returnM);
        // The request returns once the job is accepted, without waiting for its results.
        taskParams.setWaitForCompletion(false);
        // Replaces any earlier job, so cancelJob and job id tracking follow only the latest
        // submission.
        currentJob = new GPSubmitJobTask(taskParams, url, credentials, new CallbackTaskListener<GPJobResource>(callback,
                SwingUtilities.isEventDispatchThread()));
        attachJobCallback(currentJob);
        TaskExecutors.requestExecutor.submit(currentJob);
    }
	
    /**
     * Submits the geoprocessing task on the server for execution. The job's status information and results are
     * passed to the callback when the task finishes running.
     * @param parameters
     * @param outputDataParamNames
     * @param outputImageParamNames
     * @param callback
     */
    public void submitJobAndGetResultsAsync(List<GPParameter> parameters,
            final String[] outputDataParamNames, final String[] outputImageParamNames,
            final GPJobResultCallbackListener callback)
    {
        // Only this method checks and sets the running flag; executeAsync and submitJobAsync leave
        // it alone.
        if (isRunning()) {
            throw new RuntimeException("This task is already running");
        }

        GPTaskParams taskParams = new GPTaskParams(parameters, outputDataParamNames, outputImageParamNames);
        taskParams.setOutSpatialRef(outSR);
        taskParams.setProcessSpatialRef(processSR);
        taskParams.setPollInterval(statusCallbackInterval);
        taskParams.setStoreResults(returnZ);
        taskParams.setEchoMessages(returnM);

        // Set before submission so a second call is rejected while this job is pending; the
        // adapter clears it on success or error.
        setRunning(true);

        currentJob = new GPJobResultsTask(taskParams, url, credentials, new CallbackTaskListener<GPJobResults>(
                new JobResultCallbackAdapter(callback), SwingUtilities.isEventDispatchThread()));
        attachJobCallback(currentJob);
        TaskExecutors.requestExecutor.submit(currentJob);
    }

    /**
     * Gets the status of the last submitted job. This returns a GPJobResource which keeps the job's status information.
     */
    public GPJobResource getJobStatus() throws Exception
    {
        // Uses the id from the latest job's status updates; jobId is null before any update has
        // arrived, and before any job was submitted.
        GPJobQueryParams queryParams = new GPJobQueryParams(jobId);
        return new GPJobQueryTask(queryParams, url, credentials).execute();
    }

    /**
     * Gets the status of the last submitted job. The GPJobResource keeping the job's status information is passed to the callback.
     */
    public void getJobStatusAsync(CallbackListener<GPJobResource> callback)
    {
        GPJobQueryParams queryParams = new GPJobQueryParams(jobId);
        GPJobQueryTask qtask = new GPJobQueryTask(queryParams, url, credentials, new CallbackTaskListener<GPJobResource>(
                callback, SwingUtilities.isEventDispatchThread()));
        TaskExecutors.requestExecutor.submit(qtask);
    }

    /**
     * Cancels the current asynchronous job.
     */
	public void cancelJob()
	{
        // Does nothing if no job has been submitted; a failure is printed, not thrown.
        if (currentJob != null) {
            try {
                currentJob.cancelJob();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
	}

    /**
     * Gets the result of an asynchronous job for a particular output parameter.
     * 
     * @param jobResource
     *            the GPJobResource holding the job's output
     * @param parameterName
     *            the name of the output parameter
     * @param getAsImageResult
     *            true if output parameter is of image type
     * @return the parameter
     * @throws Exception
     */
    public GPParameter getResult(final GPJobResource jobResource, String parameterName, boolean getAsImageResult)
            throws Exception
    {
        GPParameterRequest paramRequest = new GPParameterRequest(jobResource, parameterName, getAsImageResult);
        paramRequest.setOutSpatialRef(outSR);
        return new GPParameterTask(paramRequest, url, credentials).execute();
    }

    /**
     * Gets the result of an asynchronous job for a particular output parameter.
     * 
     * @param jobResource
     *            the GPJobResource holding the job's output
     * @param parameterName
     *            the name of the output parameter
     * @param getAsImageResult
     *            true if output parameter is of image type
     * @param callback
     *            receives the parameter
     */
    public void getResultAsync(final GPJobResource jobResource, String parameterName, boolean getAsImageResult,
            CallbackListener<GPParameter> callback)
    {
        GPParameterRequest paramRequest = new GPParameterRequest(jobResource, parameterName, getAsImageResult);
        paramRequest.setOutSpatialRef(outSR);
        GPParameterTask paramTask = new GPParameterTask(paramRequest, url, credentials, new CallbackTaskListener<GPParameter>(
                callback, SwingUtilities.isEventDispatchThread()));
        TaskExecutors.requestExecutor.submit(paramTask);
    }

    /**
     * Gets the GP service meta information of this geoprocessing service.
     */
    public GPServiceInfo getGPServiceInfo() throws Exception
    {
        GPActionInput input = new GPActionInput();
        // Cuts the task url back to the service root, finding "gpserver" in any case but keeping
        // the url's own case; for example ".../Tools/GPServer/Buffer" becomes
        // ".../Tools/GPServer".
        final String serviceUrl = url.substring(0, url.toLowerCase().lastIndexOf("gpserver") + "gpserver".length());
        return new GPServiceInfoTask(input, serviceUrl, credentials).execute();
    }

    /**
     * Gets the GP service meta information of this geoprocessing service.
     */
    public void getGPServiceInfoAsync(CallbackListener<GPServiceInfo> callback)
    {
        GPActionInput input = new GPActionInput();
        final String serviceUrl = url.substring(0, url.toLowerCase().lastIndexOf("gpserver") + "gpserver".length());
        GPServiceInfoTask infoTask = new GPServiceInfoTask(input, serviceUrl, credentials, new CallbackTaskListener<GPServiceInfo>(
                callback, SwingUtilities.isEventDispatchThread()));
        TaskExecutors.requestExecutor.submit(infoTask);
    }

    /**
     * Gets the meta information of this task.
     */
    public GPTaskInfo getGPTaskInfo() throws Exception
    {
        GPActionInput input = new GPActionInput();
        return new GPTaskInfoTask(input, url, credentials).execute();
    }

    /**
     * Gets the meta information of this task.
     */
    public void getGPTaskInfoAsync(CallbackListener<GPTaskInfo> callback)
    {
        GPActionInput input = new GPActionInput();
        GPTaskInfoTask infoTask = new GPTaskInfoTask(input, url, credentials, new CallbackTaskListener<GPTaskInfo>(callback,
                SwingUtilities.isEventDispatchThread()));
        TaskExecutors.requestExecutor.submit(infoTask);
    }

    private void attachJobCallback(final GPJobPollingTask<?> job)
    {
        // The first update records the job id. If the caller set a status callback, that callback
        // is notified and then installed on the job, so later updates bypass this wrapper and
        // jobId keeps the first id. With no caller callback the wrapper stays and records the id
        // on every update.
        job.setStatusCallback(new GPJobStatusCallback()
        {
            @Override
            public void statusUpdated(GPJobResource jobResource, GPMessage[] messages)
            {
                jobId = jobResource.getJobID();

                if (statusCallback != null) {
                    statusCallback.statusUpdated(jobResource, messages);
                    job.setStatusCallback(statusCallback);
                }
            }
        });
    }

}
