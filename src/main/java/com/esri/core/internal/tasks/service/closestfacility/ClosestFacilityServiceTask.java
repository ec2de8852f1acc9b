package com.esri.core.internal.tasks.service.closestfacility;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.ags.na.ClosestFacilityResult;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

/**
 * The solveClosestFacility call of a closest facility service, and the service description that
 * holds its default parameters.
 */
public class ClosestFacilityServiceTask extends ServiceTask<ClosestFacilityResult> {
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the task; the parameters may be null when only the defaults are fetched.
	 */
	public ClosestFacilityServiceTask(ClosestFacilityParams params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	/**
	 * Creates the task with a listener for its result.
	 */
	public ClosestFacilityServiceTask(ClosestFacilityParams params, String url, UserCredentials credentials,
			TaskListener<ClosestFacilityResult> listener) {
		super(params, url, credentials, listener);
	}

	/**
	 * Reads the service description.
	 * 
	 * @return the parameters with the service's defaults.
	 * @throws Exception
	 */
	public ClosestFacilityParams fetchDefaultParameters() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("f", "json");
		JsonParser parser = null;
		try {
			parser = JsonRequestHandler.requestJsonWithCredentials(serviceURL, params, getServiceCredentials());
			return ClosestFacilityParams.fromJson(parser);
		} finally {
			if (parser != null)
				parser.close();
		}
	}

	/**
	 * Sends the solveClosestFacility request with this task's parameters.
	 * 
	 * @return the routes, facilities, incidents, barriers and messages of the response.
	 * @throws Exception
	 */
	@Override
	public ClosestFacilityResult execute() throws Exception {
		JsonParser parser = null;
		try {
			parser = JsonRequestHandler.requestJsonWithMode(serviceURL + "/solveClosestFacility",
					actionInput.generateRequestParams(), getServiceCredentials(), true);
			return ClosestFacilityResult.fromJson(parser);
		} finally {
			if (parser != null)
				parser.close();
		}
	}
}
