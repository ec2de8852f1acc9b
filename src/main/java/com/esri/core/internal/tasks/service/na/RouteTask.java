package com.esri.core.internal.tasks.service.na;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.ags.na.RoutingResult;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

/**
 * The solve call of a route service, and the service description that holds its default
 * parameters.
 */
public class RouteTask extends ServiceTask<RoutingResult> {
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the task; the parameters may be null when only the service description is read.
	 */
	public RouteTask(RouteParameters parameters, String url, UserCredentials credentials) {
		super(parameters, url, credentials);
	}

	/**
	 * Creates the task with a listener for its result.
	 */
	public RouteTask(RouteParameters parameters, String url, UserCredentials credentials,
			TaskListener<RoutingResult> listener) {
		super(parameters, url, credentials, listener);
	}

	/**
	 * Reads the service description.
	 * 
	 * @return the route parameters with the service's defaults.
	 * @throws Exception
	 */
	public RouteParameters getServiceInfo() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("f", "json");
		JsonParser parser = null;
		try {
			parser = JsonRequestHandler.requestJsonWithCredentials(serviceURL, params, getServiceCredentials());
			return RouteParameters.fromJson(parser);
		} finally {
			if (parser != null)
				parser.close();
		}
	}

	/**
	 * Sends the solve request with this task's parameters.
	 * 
	 * @return the routes, stops, barriers and messages of the response.
	 * @throws Exception
	 */
	@Override
	public RoutingResult execute() throws Exception {
		JsonParser parser = null;
		try {
			parser = JsonRequestHandler.requestJsonWithMode(serviceURL + "/solve", actionInput.generateRequestParams(),
					getServiceCredentials(), true);
			return RoutingResult.fromJson(parser);
		} finally {
			if (parser != null)
				parser.close();
		}
	}
}
