/*
 * Runs service-area requests against a REST network-analysis service through JsonRequestHandler.
 * getServiceInfo fetches the service description with f=json, and execute sends the task's
 * parameters to the solveServiceArea endpoint under the service URL. Both hand the response parser
 * to the matching fromJson and close it in a finally block, whether parsing succeeds or throws.
 */
package com.esri.core.internal.tasks.service.na;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.ags.na.ServiceAreaResult;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

/**
 * Implementation of ServiceAreaTask and solveServiceArea call of the REST
 * Services Directory.
 */
public class ServiceAreaTask extends ServiceTask<ServiceAreaResult> {
	private static final long serialVersionUID = 1L;

	/**
	 * Both constructors pass their arguments straight to ServiceTask; the second also supplies a
	 * TaskListener.
	 */
	public ServiceAreaTask(ServiceAreaInfo serviceInfo, String URL,
			UserCredentials credentials) {
		super(serviceInfo, URL, credentials);
	}

	public ServiceAreaTask(ServiceAreaInfo serviceInfo, String URL,
			UserCredentials credentials, TaskListener<ServiceAreaResult> listener) {
		super(serviceInfo, URL, credentials, listener);
	}

	/**
	 * Get the ServiceAreaInfo object for this task.
	 * 
	 * @return A ServiceAreaInfo object for this task.
	 * @throws Exception
	 */
	public ServiceAreaInfo getServiceInfo() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		// Only the format parameter is sent, asking for a JSON response.
		params.put("f", "json");
		JsonParser parser = null;
		try {
			parser = JsonRequestHandler.requestJsonWithCredentials(serviceURL,
					params, getServiceCredentials());

			return ServiceAreaInfo.fromJson(parser);
		} finally {
			// The null check covers a request that throws before a parser exists.
			if (parser != null)
				parser.close();
		}
	}

	/**
	 * Execute the solveServiceArea request with the parameters set on this
	 * task.
	 * 
	 * @return ServiceAreaResult parsed from the response.
	 * @throws Exception
	 */
	@Override
	public ServiceAreaResult execute() throws Exception {
		JsonParser parser = null;

		try {			
			// generateRequestParams runs while the arguments are built, so an exception from the
			// parameters stops the call before any request is made.
			parser = JsonRequestHandler.requestJsonWithMode(serviceURL
					+ "/solveServiceArea", actionInput.generateRequestParams(),
					getServiceCredentials(), true);

			return ServiceAreaResult.fromJson(parser);
		} finally {
			if (parser != null)
				parser.close();
		}
	}

}
