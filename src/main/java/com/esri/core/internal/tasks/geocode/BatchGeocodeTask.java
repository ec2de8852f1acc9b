package com.esri.core.internal.tasks.geocode;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskInput;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.ags.geocode.BatchGeocodeResult;

import org.codehaus.jackson.JsonParser;

/**
 * {@link BatchGeocodeTask} performs work to batch geocode a set of addresses
 * and waits for the result asynchronously.
 * 
 */
public class BatchGeocodeTask extends ServiceTask<BatchGeocodeResult> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new batch geocode task object with provided task input, URL to
	 * the service base and {@link UserCredentials}.
	 * 
	 * @param param
	 *            Params for the geocode task.
	 * @param url
	 *            URL for the service base.
	 * @param credentials
	 *            Credentials for the service.
	 */
	public BatchGeocodeTask(TaskInput param, String url,
			UserCredentials credentials) {
		this(param, url, credentials, null);
	}

	/**
	 * Creates a new batch geocode task object with provided task input, URL to
	 * the service base and {@link UserCredentials} and a task listener for result callback.
	 * 
	 * @param param
	 *            Params for the geocode task.
	 * @param url
	 *            URL for the service base.
	 * @param credentials
	 *            Credentials for the service.
	 * @param listener
	 *            Listener to result callback.
	 */
	public BatchGeocodeTask(TaskInput param, String url,
			UserCredentials credentials, final TaskListener<BatchGeocodeResult> listener) {
		super(param, url, credentials, listener);
	}

	@Override
	public BatchGeocodeResult execute() throws Exception {
		// Posts to the service's geocodeAddresses operation. The returned result is built from the
		// whole JSON reply.
		JsonParser jp = JsonRequestHandler.requestJsonWithCredentials(getServiceURL()
				+ "/geocodeAddresses", actionInput.generateRequestParams(),
				getServiceCredentials());
		return BatchGeocodeResult.fromJson(jp);
	}
}
