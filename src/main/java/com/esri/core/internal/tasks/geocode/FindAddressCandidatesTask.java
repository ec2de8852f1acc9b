package com.esri.core.internal.tasks.geocode;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.ags.geocode.LocatorGeocodeResult;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * <p>A FindAddressCandidatesTask performs task to find the best-matching address candidates 
 * for an incomplete or unstandardized address and waits for the result asynchronously. 
 *
 */
public class FindAddressCandidatesTask extends ServiceTask<List<LocatorGeocodeResult>> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new find address candidates task object with provided {@link FindParams}, URL to
	 * the service base and {@link UserCredentials}.
	 * 
	 * @param param
	 *            Params for the find address candidates task.
	 * @param geocodeServiceURL
	 *            URL for the geocode service base. 
	 * @param credentials
	 *            Credentials for the geocode service. 
	 */
	public FindAddressCandidatesTask(FindParams param, String geocodeServiceURL,
			UserCredentials credentials) {
		this(param, geocodeServiceURL, credentials, null);
	}

	/**
	 * Creates a new find address candidates task object with provided {@link FindParams}, URL to
	 * the service base and {@link UserCredentials}, a listener for result callback.
	 * 
	 * @param param
	 *            Params for the find address candidates task.
	 * @param geocodeServiceURL
	 *            URL for the geocode service base. 
	 * @param credentials
	 *            Credentials for the geocode service.
	 * @param listener
	 *            Listener to result callback.
	 */
	public FindAddressCandidatesTask(FindParams param, String geocodeServiceURL,
			UserCredentials credentials, final TaskListener<List<LocatorGeocodeResult>> listener) {
		super(param, geocodeServiceURL, credentials, listener);
	}

	@Override
	public List<LocatorGeocodeResult> execute() throws Exception {
		// Posts to findAddressCandidates. The reply must be a JSON object; otherwise
		// EsriServiceException is thrown before any parsing.
		JsonParser jp = JsonRequestHandler.requestJsonWithCredentials(getServiceURL()
				+ "/findAddressCandidates", actionInput.generateRequestParams(),
				getServiceCredentials());
		
		if (!JsonUtils.isStartObject(jp)) {
			throw new EsriServiceException("This response cannot be parsed.");
		}

		ArrayList<LocatorGeocodeResult> res = new ArrayList<LocatorGeocodeResult>();
		SpatialReference sr = null;

		// Fields may come in any order; each pass reads a field name and then moves onto its
		// value.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String currentName = jp.getCurrentName();
			jp.nextToken();

			if ("candidates".equals(currentName)) {
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					LocatorGeocodeResult candidate = LocatorGeocodeResult.fromJson(jp);
					// If the spatial reference came first, each candidate takes it as it is
					// parsed.
					if (sr != null)
						candidate.setSpatialreference(sr);

					res.add(candidate);
				}
			} else if ("spatialReference".equals(currentName)) {
				sr = SpatialReference.fromJson(jp);

				// If the spatial reference came after the candidates, it is applied to the ones
				// already collected.
				if (!res.isEmpty()) {
					for (LocatorGeocodeResult locatorGeocodeResult : res) {
						locatorGeocodeResult.setSpatialreference(sr);
					}
				}
			} else {
				// Unrecognised fields are skipped along with their nested content, which keeps the
				// parser at the top level.
				jp.skipChildren();
			}
		}
		
		return res;
	}
}
