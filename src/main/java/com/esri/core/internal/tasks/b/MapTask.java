/*
 * Runs a WMS GetMap request and returns the raw bytes of the response. A query string on the
 * service URL is split into extra parameters, as in CapabilitiesTask, and merged over the
 * request's parameters when the task executes.
 */
package com.esri.core.internal.tasks.b;

import com.esri.core.internal.io.handler.TokenAwareRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.util.HashMap;
import java.util.Map;

public class MapTask extends ServiceTask<byte[]> {
	private static final long serialVersionUID = 1L;

	private String serviceBaseUrl = null;
	private Map<String,String> extraParams = null;
	/**
	 * Creates a task to perform 
	 * <code>GetMap</code> operations on a WMS server.
	 * 
	 * @param parameters
	 *            an object that represents the input of an operation.
	 * @param serviceUrl
	 *            the URL of the service.
	 * @param userCredentials
	 *            the user credentials.
	 * 
	 */

	public MapTask(GetMapRequest parameters, String serviceUrl,
			UserCredentials userCredentials) {
		// Delegating first runs the null and validate checks. Only this constructor splits the
		// URL; the listener constructor leaves serviceBaseUrl and extraParams null, so execute
		// then sends to serviceURL as given.
		this(parameters, serviceUrl, userCredentials, null);
		if(serviceURL.contains("?")){
			String[] parts = serviceURL.split("\\?", 2);
			serviceBaseUrl = parts[0];
			if (parts.length == 2 && parts[1].length() > 0){
				String[] extraParamsList = parts[1].split("&");
				extraParams = new HashMap<String, String>();
				for(int i = 0; i < extraParamsList.length; i++){
					String[] extraParamParts = extraParamsList[i].split("=", -1);
					extraParams.put(extraParamParts[0], extraParamParts.length > 1 ? extraParamParts[1] : "");
				}
			}
		}
	}

	public MapTask(GetMapRequest parameters, String serviceUrl,
			UserCredentials userCredentials,
			TaskListener<byte[]> listener) {
		super(parameters, serviceUrl, userCredentials, listener);
		// The checks run after super has stored the request and URL.
		if(parameters == null)
			throw new EsriServiceException("The WMS get map task requires input parameters");
		if(!parameters.validate())
			throw new EsriServiceException("At least one parameter is missing or incorrect. The parameter might be version number, layer names, spatial reference, bounds, width or height. ");
	}


	@Override
	public byte[] execute() throws Exception {
		Map<String,String> requestParams = actionInput.generateRequestParams();
		// putAll overwrites same-named keys, so parameters from the URL win over the request's
		// own.
		if(extraParams!=null) requestParams.putAll(extraParams);
		return TokenAwareRequestHandler.getBytes(serviceBaseUrl==null?serviceURL:serviceBaseUrl, requestParams, getServiceCredentials());

	}

}
