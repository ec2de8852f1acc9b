package com.esri.core.internal.tasks.geocode;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.ags.geocode.LocatorReverseGeocodeResult;

import org.codehaus.jackson.JsonParser;

/**
 * {@link ReverseGeocodeTask} performs task to determine the address at a location.
 * 
 * <p>A {@link ReverseGeocodeTask} performs work to asynchronously reverse geocode a point and
 * returns the result with the provided result callback.
 * 
 *
 */
public class ReverseGeocodeTask extends ServiceTask<LocatorReverseGeocodeResult> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new reverse geocode task object with provided {@link ReverseGeocodeParams}, URL to
	 * the service base and {@link UserCredentials}.
	 * 
	 * @param param
	 *            Params for the geocode task.
	 * @param url
	 *            URL for the service base.
	 * @param credentials
	 *            Credentials for the service.
	 */
	public ReverseGeocodeTask(ReverseGeocodeParams param, String url,
			UserCredentials credentials) {
		this(param, url, credentials, null);
	}

	/**
	 * Creates a new reverse geocode task object with provided {@link ReverseGeocodeParams}, URL to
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
	public ReverseGeocodeTask(ReverseGeocodeParams param, String url,
			UserCredentials credentials, final TaskListener<LocatorReverseGeocodeResult> listener) {
		super(param, url, credentials, listener);
	}

	@Override
	public LocatorReverseGeocodeResult execute() throws Exception {
		// Posts to reverseGeocode with the location, distance and optional outSR from
		// ReverseGeocodeParams. The whole reply is handed to LocatorReverseGeocodeResult to parse.
		JsonParser jp = JsonRequestHandler.requestJsonWithCredentials(getServiceURL()
				+ "/reverseGeocode", actionInput.generateRequestParams(),
				getServiceCredentials());
		return LocatorReverseGeocodeResult.fromJson(jp);
	}
}
