package com.esri.core.tasks.ags.na;

import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.tasks.service.closestfacility.ClosestFacilityServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.runtime.ArcGISRuntime;

import javax.swing.SwingUtilities;

/**
 * This class is used to perform a closest facility analysis, which finds the
 * routes that connect incidents and facilities.
 * 
 */
public class ClosestFacilityTask {

	static {
		// Runs once, when the class is first loaded, so initialization has happened before any
		// constructor checks the license.
		ArcGISRuntime.initialize();
	}

	String serviceUrl;

	UserCredentials credentials;

	/**
	 * Constructor.
	 * 
	 * @param serviceUrl
	 *            The serviceURL of the service, representing the ClosestFacility task.
	 */
	public ClosestFacilityTask(String serviceUrl) {
		// When the runtime is not licensed, the URL is not stored and stays null.
		if (ArcGISRuntime.isLicensed()) {
			this.serviceUrl = serviceUrl;
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param serviceUrl
	 *            The serviceURL of the service, representing the ClosestFacility task.
	 * @param credentials
	 *            The credentials for the server, or null if none are required.
	 */
	public ClosestFacilityTask(String serviceUrl, UserCredentials credentials) {
		if (ArcGISRuntime.isLicensed()) {
			this.serviceUrl = serviceUrl;
			// Stores the result of getCopy rather than the caller's object. A null argument stays
			// null.
			this.credentials = credentials == null ? null : credentials
					.getCopy();
		}
	}

	/**
	 * Returns the closest facility task's default parameters.
	 * 
	 * @return The default parameters of the closest facility task.
	 * @throws Exception
	 */
	public ClosestFacilityTaskParameters getDefaultParameters() throws Exception {
		// Passes the stored credentials, as solve does.
		ClosestFacilityServiceTask t = new ClosestFacilityServiceTask(null, serviceUrl,
				credentials, null);
		ClosestFacilityTaskParameters retParams = new ClosestFacilityTaskParameters();
		// Replaces the new instance's params object wholesale with the fetched one.
		retParams.params = t.fetchDefaultParameters();
		return retParams;
	}

	/**
	 * Executes a closest facility task operation.
	 * 
	 * @param params
	 *            The parameters of the closest facility task.
	 * @return Result of the closest facility task.
	 * @throws Exception
	 */
	public ClosestFacilityResult solve(ClosestFacilityTaskParameters params)
			throws Exception {
		// Runs on the calling thread and returns only when execute finishes.
		ClosestFacilityServiceTask t = new ClosestFacilityServiceTask(params.getParams(),
				serviceUrl, credentials, null);
		return t.execute();
	}

	/**
	 * Executes a closest facility task operation asynchronously.
	 * 
	 * @param params
	 *            The parameters of the closest facility task.
	 * @param listener
	 *            The {@link ClosestFacilityResult} is passed to this listener
	 *            when the task execution has been completed.
	 * 
	 */
	public void solveAsync(ClosestFacilityTaskParameters params,
			CallbackListener<ClosestFacilityResult> listener) {
		ClosestFacilityServiceTask t = new ClosestFacilityServiceTask(params.getParams(),
				serviceUrl, credentials, new com.esri.core.tasks.CallbackTaskListener<ClosestFacilityResult>(
						listener, SwingUtilities.isEventDispatchThread()));
		// Runs on the shared response executor. This method returns before the solve completes,
		// and the result reaches the listener.
		TaskExecutors.responseExecutor.submit(t);

	}
}
