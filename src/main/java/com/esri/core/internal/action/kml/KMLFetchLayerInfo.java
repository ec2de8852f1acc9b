/*
 * Runs the KML conversion request. The constructor checks the parameters and keeps the listener.
 * execute sends the parameters to the service URL, passes the JSON reply and the listener to
 * KMLLayerInfo.fromJson, and then closes the parser.
 */
package com.esri.core.internal.action.kml;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.CallbackListener;

import org.codehaus.jackson.JsonParser;

/**
 * Fetches a KML file from a URL and creates an ArcGISFeatureLayer by packaging
 * the KML file as a single feature collection.
 */
public class KMLFetchLayerInfo extends ServiceTask<KMLLayerInfo> {

	/**
	 * Read once, when the class loads, from the system property com.esri.kml.serviceUrl, so the
	 * property must be set before the class is first used.
	 */
	static String kmlServiceUrl = System.getProperty("com.esri.kml.serviceUrl", "http://utility.arcgis.com/sharing/kml");
	
	private CallbackListener<Object> callbackListener;

	private static final long serialVersionUID = 1L;
	
	public KMLFetchLayerInfo(KMLFetchLayerInfoParameters param, CallbackListener<Object> listener) {
		super(param, kmlServiceUrl, null);
		callbackListener = listener;
		// A null or empty KML URL makes the constructor throw EsriServiceException, so no task
		// object is returned.
		if(param.validate() == false)
			throw new EsriServiceException("KML file's URL is missing");
	}

	/*
	 * (non-Javadoc)
	 * @see com.esri.core.internal.tasks.ServiceTask#execute()
	 */
	@Override
	public KMLLayerInfo execute() throws Exception {
		JsonParser jp = JsonRequestHandler.requestJsonWithCredentials(serviceURL, actionInput.generateRequestParams(), null);
		try {
			return KMLLayerInfo.fromJson(jp, callbackListener);
		} finally {
			if (!jp.isClosed())
			{
				jp.close();
			}
		}
	}	
		
	
}
