/*
 * Sends find parameters to the service's "/find" endpoint and reads the JSON reply into a list of
 * locator results. The reply must open with an object. Its "locations" array becomes the results,
 * a "spatialReference" field is applied to every result whether it comes before or after the
 * array, and any other field is skipped.
 */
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

public class FindGeocodeTask extends ServiceTask<List<LocatorGeocodeResult>> {

	private static final long serialVersionUID = 1L;

	public FindGeocodeTask(FindParams input, String url,
			UserCredentials credentials) {
		this(input, url, credentials, null);
	}

	public FindGeocodeTask(FindParams input, String url,
			UserCredentials credentials,
			final TaskListener<List<LocatorGeocodeResult>> listener) {
		super(input, url, credentials, listener);
	}

	@Override
	public List<LocatorGeocodeResult> execute() throws Exception {
		JsonParser jp = JsonRequestHandler.requestJsonWithCredentials(getServiceURL() + "/find",
				actionInput.generateRequestParams(), getServiceCredentials());

		// A reply that doesn't start with an object ends the task with EsriServiceException.
		if (!JsonUtils.isStartObject(jp)) {
			throw new EsriServiceException("This response cannot be parsed.");
		}

		ArrayList<LocatorGeocodeResult> res = new ArrayList<LocatorGeocodeResult>();
		SpatialReference sr = null;

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String currentName = jp.getCurrentName();
			// Moves from the field name to its value, so each branch below starts on the value
			// token.
			jp.nextToken();

			if ("locations".equals(currentName)) {
				// Each nextToken lands on the start of one element, which fromJson reads; the loop
				// stops at the array's end.
				while (jp.nextToken() != JsonToken.END_ARRAY){
					LocatorGeocodeResult candidate = LocatorGeocodeResult.fromJson(jp);
					if (sr != null)
						candidate.setSpatialreference(sr);

					res.add(candidate);
				}
			} else if ("spatialReference".equals(currentName)) {
				sr = SpatialReference.fromJson(jp);

				// The reference may arrive after the locations, so results already read are
				// updated here; results read later get it in the loop above.
				if (!res.isEmpty()) {
					for (LocatorGeocodeResult locatorGeocodeResult : res) {
						locatorGeocodeResult.setSpatialreference(sr);
					}
				}
			} else {
				// skipChildren passes over the nested object or array of an unknown field; on a
				// scalar value it does nothing.
				jp.skipChildren();
			}
		}
		
		return res;
	}

}
